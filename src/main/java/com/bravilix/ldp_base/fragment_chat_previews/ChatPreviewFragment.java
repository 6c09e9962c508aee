package com.bravilix.ldp_base.fragment_chat_previews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.bravilix.ldp_base.LandingPageActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.objects.ChatPreviewModel;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's chats newest first, five per page, with native ad placeholders in the list and
 * one live listener that moves the most recently updated chat to the top.
 */
public class ChatPreviewFragment extends Fragment {

    private static final String TAG = "ChatPreviewFragment";

    // Views
    private View pbLoadingEndlessScroller;
    private LinearLayout llEmptyList;
    private RecyclerView rvChatPreviewList;
    private ImageView ivScrollToTop;
    private View pbLoading;

    // Data
    private boolean loadingChatPreviews = false;
    private boolean hasReachedBottom = false;
    private static final int RECORD_PER_PAGE = 5;
    /**
     * Paging starts only once the adapter holds at least this many items; removeChatEntry lowers
     * it so a shortened list can still page. For example, 5 loaded, 1 removed, threshold 4.
     */
    private int scrollLoadThreshold = RECORD_PER_PAGE;
    private List<ChatPreviewModel> chatPreviewList = new ArrayList<>();
    private ChatPreviewListAdapter chatPreviewListAdapter;
    private ListenerRegistration registrationDynamicListener;
    /**
     * Last document of the previous page; the next query starts after it, and null means start
     * from the newest chat.
     */
    private DocumentSnapshot dssCursor;

    // Receivers
    private BroadcastReceiver brExitChat;

    // ========== 1. UI setup ==========

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_preview, container, false);
    }

    // Populate the Chats RecyclerView with previews of active chats
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize views
        llEmptyList = view.findViewById(R.id.llEmptyChatList);
        pbLoading = view.findViewById(R.id.pbLoading);
        pbLoadingEndlessScroller = view.findViewById(R.id.pbLoadingEndlessScroller);
        rvChatPreviewList = view.findViewById(R.id.rvChats);
        ivScrollToTop = view.findViewById(R.id.ivScrollToTop);

        // Current user's ID
        String chatUserId = FirebaseCommunication.getCurrentUserId();

        // Implement list
        chatPreviewListAdapter = new ChatPreviewListAdapter(getActivity(), chatPreviewList, pbLoading, chatUserId, this);
        rvChatPreviewList.setAdapter(chatPreviewListAdapter);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvChatPreviewList.setLayoutManager(linearLayoutManager);

        // Load more chats at the bottom and toggle the scroll-to-top button
        rvChatPreviewList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false only at the bottom; the flags stop a second
                // request while one is running or after the last page.
                if (!rvChatPreviewList.canScrollVertically(1)  // If it's at the bottom
                        && !hasReachedBottom  // If there's more data to load
                        && !loadingChatPreviews
                        && chatPreviewListAdapter.getItemCount() >= scrollLoadThreshold) {

                    // Set before the request so further scroll events during loading don't start
                    // it again.
                    loadingChatPreviews = true;
                    pbLoadingEndlessScroller.setVisibility(View.VISIBLE);
                    loadNextChats();
                }

                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    ivScrollToTop.setVisibility(View.GONE);

                } else {
                    ivScrollToTop.setVisibility(View.VISIBLE);
                }
            }
        });

        ivScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rvChatPreviewList.scrollToPosition(0);
            }
        });

        // A recreated view replaces the receiver of the earlier one
        if (brExitChat != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brExitChat);
        // Clear the unread count of a chat when the user leaves it
        brExitChat = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String partnerId = intent.getStringExtra("partner_id");
                // The chatroom ID is built from both user IDs, so it matches the IDs stored on the
                // previews.
                String chatroomId = Utilities.getChatroomId(chatUserId, partnerId);
                int chatroomPosition = chatPreviewListAdapter.getPositionById(chatroomId);
                if (chatroomPosition >= 0) {
                    // The holder is null when the row isn't laid out, for example when it is
                    // scrolled off screen.
                    ChatPreviewListAdapter.ChatPreviewListHolder listHolder = (ChatPreviewListAdapter.ChatPreviewListHolder) rvChatPreviewList.findViewHolderForAdapterPosition(chatroomPosition);
                    chatPreviewListAdapter.clearUnreadCount(chatroomPosition, listHolder);
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brExitChat, new IntentFilter("broadcast_exit_chat"));

        // Load data
        refreshUI();
    }

    // Reset the list and load it from the start
    private void refreshUI() {
        pbLoading.setVisibility(View.VISIBLE);
        // Clearing the cursor makes the next load fetch the first page again.
        dssCursor = null;
        chatPreviewList.clear();
        chatPreviewListAdapter.notifyDataSetChanged();
        scrollLoadThreshold = RECORD_PER_PAGE;
        hasReachedBottom = false;
        loadingChatPreviews = false;

        //Conditionally load more data if the user isn't logged out
        if (AuthenticationUtil.isLoggedIn(getContext())) {
            loadNextChats();
        } else {
            // A logged-out user gets no query, only the ad placeholder; the empty view still shows
            // because placeholders aren't counted as chats.
            addNativeAd();
            updateEmptyListAndUnreadCount();
            pbLoading.setVisibility(View.GONE);
        }
    }

    //Native ads are added here
    private void addNativeAd() {
        //Appends a placeholder item for a native ad at the end of the list
        int posToAdd = chatPreviewList.size();
        //If there are no items, add a dummy item for the ad. Otherwise, only append the ad if the previous thing isn't a dummy already
        if (posToAdd == 0) {
            // Placeholders are recognised by a null chatroom ID; countTrueChatPreviewModels and
            // the dynamic listener rely on this.
            ChatPreviewModel adChatPreview = new ChatPreviewModel();
            chatPreviewList.add(adChatPreview);
            chatPreviewListAdapter.notifyItemInserted(chatPreviewList.size() - 1);
        } else if (chatPreviewList.get(posToAdd - 1).getChatroomId() != null) {
            // Chats from later pages are appended after the earlier placeholder, so each page gets
            // its own ad, but two placeholders are never adjacent at the end.
            ChatPreviewModel adChatPreview = new ChatPreviewModel();
            chatPreviewList.add(adChatPreview);
            chatPreviewListAdapter.notifyItemInserted(chatPreviewList.size() - 1);
        }
    }


    // ========== 2. Data setup ==========

    // Load the next batch of chats and attach a dynamic listener to the collection
    public void loadNextChats() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        OnCompleteListener<QuerySnapshot> ocl = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                pbLoading.setVisibility(View.GONE);
                if (task.isSuccessful() && task.getResult() != null) {
                    int numChatPreviews = task.getResult().size();
                    if (numChatPreviews >= 1) {
                        // Keep the last document as the cursor before adding the rows, so the next
                        // page continues after this one.
                        dssCursor = task.getResult().getDocuments().get(
                                task.getResult().size() - 1);
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            ChatPreviewModel chatPreviewModel = document.toObject(ChatPreviewModel.class);
                            updateStaticChatEntries(chatPreviewModel);
                        }
                        // A short page means the collection is exhausted. For example, 3 results
                        // with a page size of 5 stops further paging.
                        if (numChatPreviews < RECORD_PER_PAGE) {
                            pbLoadingEndlessScroller.setVisibility(View.GONE);
                            hasReachedBottom = true;
                        }
                    } else {
                        pbLoadingEndlessScroller.setVisibility(View.GONE);
                        hasReachedBottom = true;
                    }
                    loadingChatPreviews = false;
                    // Only registers once, so every later page reuses the same listener.
                    initializeDynamicListener();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.failed_to_load_chat_list_prompt,
                            task.getException()), Toast.LENGTH_LONG).show();
                    // A failed page can be asked for again by scrolling
                    pbLoadingEndlessScroller.setVisibility(View.GONE);
                    loadingChatPreviews = false;
                }
                // Append a native ad placeholder
                addNativeAd();
                // Runs on success and failure alike, so the ad and empty view always reflect the
                // list.
                updateEmptyListAndUnreadCount();
            }
        };
        String currentUserId = FirebaseCommunication.getCurrentUserId();
        Query qry = db.collection("Alerts").document(currentUserId)
                .collection("Alert_Chats")
                .orderBy("lastMessageTime", Query.Direction.DESCENDING)
                .limit(RECORD_PER_PAGE);
        if (dssCursor != null) {
            qry = qry.startAfter(dssCursor);
        }
        qry.get().addOnCompleteListener(ocl);
    }

    // Listen for the most recently updated chat
    private void initializeDynamicListener() {
        String currentUserId = FirebaseCommunication.getCurrentUserId();
        Query qry = FirebaseFirestore.getInstance().collection("Alerts").document(currentUserId)
                .collection("Alert_Chats")
                .orderBy("lastMessageTime", Query.Direction.DESCENDING)
                .limit(1);
        // Guards against stacking listeners, since this runs after every page load.
        if (registrationDynamicListener == null) {
            registrationDynamicListener = qry.addSnapshotListener(newChatListener);
        }
    }

    private EventListener<QuerySnapshot> newChatListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException error) {
            if (error != null) {
                Log.e(TAG, getString(
                        R.string.failed_to_update_match_dynamically_prompt, error.getMessage()));
                error.printStackTrace();
            } else if (!value.getMetadata().hasPendingWrites()) {  // Skip events with pending local writes
                // With limit(1) this holds at most the newest chat. The first event usually
                // returns the chat already at position 0, which is then replaced in place.
                for (QueryDocumentSnapshot document : value) {
                    ChatPreviewModel chatPreviewModel = document.toObject(ChatPreviewModel.class);
                    // Skips documents that can't be mapped or that lack a chatroom ID, which would
                    // look like ad placeholders.
                    if (chatPreviewModel != null && chatPreviewModel.getChatroomId() != null) {
                        updateDynamicChatEntry(chatPreviewModel);
                    }
                }
            }
        }
    };

    // Update a chat preview view item with a chat preview document
    private void updateDynamicChatEntry(ChatPreviewModel chatPreviewModel) {
        // A negative position means the chat isn't in the list yet.
        int chatroomPosition = chatPreviewListAdapter.getPositionById(chatPreviewModel.getChatroomId());

        // Already first: replace in place so the row updates without moving.
        if (chatroomPosition == 0) {  // If a first-rank chat preview is updated
            chatPreviewList.set(chatroomPosition, chatPreviewModel);
            chatPreviewListAdapter.notifyItemChanged(chatroomPosition);

        } else if (chatroomPosition >= 0) {  // If the updated preview is in the list but not first-rank
            // Remove before inserting at 0 so the chat appears only once in the list.
            chatPreviewList.remove(chatroomPosition);
            chatPreviewListAdapter.notifyItemRemoved(chatroomPosition);
            llEmptyList.setVisibility(View.GONE);
            chatPreviewList.add(0, chatPreviewModel);  // Add the preview to the beginning of the list
            chatPreviewListAdapter.notifyItemInserted(0);

        } else {  // If the document is not part of the chat preview list
            llEmptyList.setVisibility(View.GONE);
            chatPreviewList.add(0, chatPreviewModel);
            chatPreviewListAdapter.notifyItemInserted(0);
        }
        // The Chat tab badge follows the new unread count
        updateEmptyListAndUnreadCount();

        // Service account users keep their scroll position; everyone else is taken to the updated
        // chat.
        if(!AuthenticationUtil.isServiceAccountUser(getContext(), FirebaseCommunication.getCurrentUserId()))
            rvChatPreviewList.scrollToPosition(0);
    }

    // Append a chat preview loaded by the paged query
    private void updateStaticChatEntries(ChatPreviewModel chatPreviewModel) {
        // Paged results arrive newest first, so appending keeps the order by lastMessageTime.
        chatPreviewList.add(chatPreviewModel);
        chatPreviewListAdapter.notifyItemInserted(chatPreviewList.size() - 1);
        llEmptyList.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        pbLoadingEndlessScroller.setVisibility(View.GONE);
    }

    //Remove a chat preview by its chatroom ID
    public void removeChatEntry(String chatroomID){
        int position = chatPreviewListAdapter.getPositionById(chatroomID);
        if(position >= 0){
            // Only real chats are found by ID, so placeholders are never removed here.
            chatPreviewList.remove(position);
            chatPreviewListAdapter.notifyItemRemoved(position);
            //Lower the load threshold since one item was removed
            scrollLoadThreshold--;
        }
        //Always update to confirm if the list is empty still
        updateEmptyListAndUnreadCount();
    }

    // Show the empty list view if there are no chat previews, and update the unread count
    private void updateEmptyListAndUnreadCount() {
        // Ad placeholders don't count, so a list holding only a placeholder still shows the empty
        // view.
        if (chatPreviewList == null || countTrueChatPreviewModels() == 0) {
            llEmptyList.setVisibility(View.VISIBLE);
        } else {
            llEmptyList.setVisibility(View.GONE);
        }
        // The unread count only goes to LandingPageActivity; other hosts get no update.
        if (getActivity() instanceof LandingPageActivity)
            ((LandingPageActivity) getActivity()).updateChatTabUnreadCount(LandingPageActivity.TAB_POSITION_CHAT, chatPreviewList);
    }


    // ========== 3. Helper methods ==========

    //Retrieve how many records are actually chat preview Models
    private int countTrueChatPreviewModels() {
        int count = 0;
        for (ChatPreviewModel chatPreviewModel : chatPreviewList) {
            if (chatPreviewModel != null && chatPreviewModel.getChatroomId() != null) {
                count++;
            }
        }
        return count;
    }

    // Instance factory method
    public static ChatPreviewFragment newInstance(String param1, String param2) {
        ChatPreviewFragment fragment = new ChatPreviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void deregisterDynamicListener() {
        if (registrationDynamicListener != null) {
            registrationDynamicListener.remove();
        }
    }

    @Override
    public void onDestroy() {
        // Stops Firestore updates so the listener doesn't touch views of a destroyed fragment.
        if (registrationDynamicListener != null) {
            registrationDynamicListener.remove();
        }
        // Pairs with the registration in onViewCreated.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(brExitChat);
        super.onDestroy();
    }
}
