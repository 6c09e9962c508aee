/*
 * Shows a paged list of the signed-in user's not-yet-matched match records, read from Firestore
 * and newest first. onViewCreated sets up the RecyclerView, a scroll listener and a local
 * broadcast receiver, then calls refreshUI, which resets the paging state and calls
 * loadNextMatches. Each page continues after the last document of the previous page, and a
 * successful page attaches one snapshot listener that puts newly arriving matches at the top.
 * After each load, a model with no match id is appended as a native ad holder. Every change to the
 * list refreshes the empty view and the activity's unread count.
 */
package com.bravilix.ldp_base.fragment_match;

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
import com.bravilix.ldp_base.objects.MatchModel;
import com.bravilix.ldp_base.util.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;

public class MatchFragment extends Fragment {

    private static final String TAG = "MatchFragment";
    /**
     * Page size for every query; a page returning fewer documents than this marks the end of the
     * list.
     */
    private static final int RECORD_PER_PAGE = 5;
    private LinearLayout llEmptyList;
    private View pbLoading;
    private View pbLoadingEndlessScrollerLike;
    private RecyclerView rvLikesYou;
    private MatchListAdapter matchListAdapter;
    private BroadcastReceiver brRemoveMatch;
    /**
     * Minimum adapter item count before reaching the bottom may request another page;
     * removeMatchHolder lowers it by one per removed row, and refreshUI resets it.
     */
    private int scrollLoadThreshold = RECORD_PER_PAGE;
    /**
     * Last document of the most recent non-empty page; null means the next query starts from the
     * newest match.
     */
    private DocumentSnapshot dssCursor;
    private List<MatchModel> listMatchModels = new ArrayList<>();
    /**
     * True while a page request is outstanding, so repeated scroll events at the bottom cannot
     * start overlapping queries.
     */
    private boolean loadingMatches = false;
    private boolean hasReachedBottom = false;
    /**
     * Non-null once the newest-match listener is attached, which keeps initializeDynamicListener
     * from attaching a second one.
     */
    private ListenerRegistration registrationDynamicListenerLike;
    private ImageView ivScrollToTop;

    public MatchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.llEmptyList = view.findViewById(R.id.llEmptyList);
        this.pbLoading = view.findViewById(R.id.pbLoadingLike);
        this.pbLoadingEndlessScrollerLike = view.findViewById(R.id.pbLoadingEndlessScrollerLike);
        this.rvLikesYou = view.findViewById(R.id.rvLikesYou);
        this.ivScrollToTop = view.findViewById(R.id.ivScrollToTop);

        this.matchListAdapter =
            new MatchListAdapter(getActivity(), listMatchModels, pbLoading, this);

        this.rvLikesYou.setAdapter(matchListAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        this.rvLikesYou.setLayoutManager(linearLayoutManager);
        this.rvLikesYou.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false when the list cannot move further down, that is,
                // when the last row is in view.
                if (!rvLikesYou.canScrollVertically(1)) {
                    // Reach bottom
                    if (!hasReachedBottom && !loadingMatches) {
                        // Example: with five rows loaded and one removed, the threshold drops to
                        // 4, so the four remaining rows still allow the next page to load.
                        if (matchListAdapter.getItemCount() >= scrollLoadThreshold) {
                            loadingMatches = true;
                            pbLoadingEndlessScrollerLike.setVisibility(View.VISIBLE);
                            loadNextMatches();
                        }
                    }
                }

                // Update scroll to top button
                if(linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0){
                    ivScrollToTop.setVisibility(View.GONE);
                }else{
                    ivScrollToTop.setVisibility(View.VISIBLE);
                }
            }
        });

        ivScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rvLikesYou.scrollToPosition(0);
            }
        });

        // Broadcast receivers
        // A recreated view replaces the receiver registered for the earlier one.
        if (brRemoveMatch != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(brRemoveMatch);
        }
        // Removes the row whose id arrives in the "match_id" extra; a missing, null or empty
        // extra, or an id not in the list, changes nothing.
        this.brRemoveMatch = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                //extract the match id from intent
                if(intent.hasExtra("match_id") && intent.getStringExtra("match_id") != null && !intent.getStringExtra("match_id").isEmpty()){
                    String matchId = intent.getStringExtra("match_id");
                    MatchModel matchModel = getMatchModel(matchId);
                    if(matchModel != null){
                        removeMatchHolder(matchModel);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(brRemoveMatch,
            new IntentFilter("broadcast_remove_match_holder_upon_match_event"));

        refreshUI();
    }

    /**
     * Clears rows and paging state before loading the first page again; a logged-out user gets no
     * query, only the ad holder and the empty view.
     */
    private void refreshUI(){
        // Reinitialize UI
        this.dssCursor = null;
        this.pbLoading.setVisibility(View.VISIBLE);
        listMatchModels.clear();
        matchListAdapter.notifyDataSetChanged();
        scrollLoadThreshold = RECORD_PER_PAGE;
        hasReachedBottom = false;
        loadingMatches = false;

        if(AuthenticationUtil.isLoggedIn(getContext())) {
            loadNextMatches();
        }else{
            addNativeAd();
            updateEmptyListAndUnreadCount();
            pbLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search that skips entries with a null id, such as ad holders; returns null when no
     * entry has the given id.
     */
    public MatchModel getMatchModel(String matchId){
        if(listMatchModels != null && listMatchModels.size() > 0){
            for(MatchModel matchModel : listMatchModels){
                if(matchModel != null && matchModel.getMatchId() != null && matchModel.getMatchId().equals(matchId)){
                    return matchModel;
                }
            }
        }
        return null;
    }

    /**
     * Appends an id-less model as the ad holder only when the list is empty or its last entry is a
     * real match. As a result, a holder follows each page and repeated calls never stack two
     * holders in a row.
     */
    private void addNativeAd(){
        int size = listMatchModels.size();
        if(size == 0){
            // Add native ad holder
            MatchModel matchModel = new MatchModel();
            listMatchModels.add(matchModel);
            matchListAdapter.notifyItemInserted(listMatchModels.size()-1);
        }else{
            if(listMatchModels.get(size-1).getMatchId() != null){
                MatchModel matchModel = new MatchModel();
                listMatchModels.add(matchModel);
                matchListAdapter.notifyItemInserted(listMatchModels.size()-1);
            }
        }
    }

    /**
     * Fetches one page and appends its rows. Callers must clear loadingMatches only through the
     * completion listener, which also updates the cursor and the end flag.
     */
    private void loadNextMatches() {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        // Request matches
        OnCompleteListener<QuerySnapshot> onCompleteListener = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The request can complete after the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                pbLoading.setVisibility(View.GONE);
                if(task.isSuccessful() && task.getResult() != null){
                    int size = task.getResult().size();
                    if(size >= 1){
                        // Stores the last document so the next call continues after it.
                        dssCursor= task.getResult().getDocuments().get(size-1);
                        for (QueryDocumentSnapshot snapshot : task.getResult()) {
                            MatchModel matchModel = snapshot.toObject(MatchModel.class);
                            updateStaticMatchEntries(matchModel);
                        }
                        // Example: a page of 3 documents is below 5, so no further page is
                        // requested.
                        if(size < RECORD_PER_PAGE){
                            // End of list
                            pbLoadingEndlessScrollerLike.setVisibility(View.GONE);
                            hasReachedBottom = true;
                        }
                    }else{
                        // List end
                        pbLoadingEndlessScrollerLike.setVisibility(View.GONE);
                        hasReachedBottom = true;
                    }
                    // Cleared only after the results are applied, so a scroll during the request
                    // cannot start a second load.
                    loadingMatches = false;

                    // Initialize a dynamic listener for new matches
                    initializeDynamicListener();
                }
                else{
                    // A failed page ends this load, so reaching the bottom again retries it.
                    loadingMatches = false;
                    pbLoadingEndlessScrollerLike.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),
                            getString(R.string.failed_to_load_match_list_prompt, task.getException()),
                            Toast.LENGTH_LONG).show();
                }
                // Runs after both success and failure, so even a failed first load leaves an ad
                // holder and a correct empty view.
                addNativeAd();
                updateEmptyListAndUnreadCount();
            }
        };
        String currentUserId = FirebaseCommunication.getCurrentUserId();
        // Reads the current user's Matches subcollection under Interactions, keeping entries
        // addressed to that user that are not yet matched, newest event first.
        Query baseQuery = firestore.collection("Interactions")
            .document(currentUserId).collection("Matches")
            .whereEqualTo("matchRecipientId", currentUserId)
            .whereEqualTo("matchIsMatched", false)
            .orderBy("matchEventTime", Query.Direction.DESCENDING)
            .limit(RECORD_PER_PAGE);

        // If cursor is present, continue from the cursor
        Query query;
        // startAfter leaves out the cursor document itself, so pages do not repeat their boundary
        // row.
        if (dssCursor != null)
            query = baseQuery.startAfter(dssCursor);
        else
            query = baseQuery;
        query.get().addOnCompleteListener(onCompleteListener);
    }

    /**
     * Uses the same filters and order as the paged query but a limit of 1, so only the newest
     * match is observed; it is attached only once.
     */
    private void initializeDynamicListener() {
        String currentUserId = FirebaseCommunication.getCurrentUserId();
        Query query = FirebaseFirestore.getInstance().collection("Interactions")
                .document(currentUserId).collection("Matches")
                .whereEqualTo("matchRecipientId", currentUserId)
                .whereEqualTo("matchIsMatched", false)
                .orderBy("matchEventTime", Query.Direction.DESCENDING)
                .limit(1);
        if (registrationDynamicListenerLike == null) {
            registrationDynamicListenerLike = query.addSnapshotListener(dynamicMatchListener);
        }
    }

    /** Dynamic listener observes new matches only with limit 1*/
    private EventListener<QuerySnapshot> dynamicMatchListener = new EventListener<QuerySnapshot>(){
        @Override
        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
            if (e != null) {
                Log.e(TAG, getString(R.string.failed_to_update_match_dynamically_prompt, e.getMessage()));
                e.printStackTrace();
                return;
            }
            // Only update UI if there is no pending write
            if (!snapshots.getMetadata().hasPendingWrites()) {
                // The first snapshot usually repeats the newest row already loaded by the first
                // page; updateDynamicMatchEntry's index check stops it from being added twice.
                for (QueryDocumentSnapshot documentSnapshot : snapshots) {
                    MatchModel matchModel = documentSnapshot.toObject(MatchModel.class);
                    if(matchModel != null && matchModel.getMatchId() != null){
                        updateDynamicMatchEntry(matchModel);
                    }
                }
            }
        }
    };

    /**
     * Inserts the match at the top only if the adapter does not already hold its id. It scrolls to
     * the top and refreshes the unread count in both cases.
     */
    private void updateDynamicMatchEntry(MatchModel matchModel) {
        // Show and add match to listMatchModels
        if(matchListAdapter.getIndex(matchModel.getMatchId()) < 0){
            llEmptyList.setVisibility(View.GONE);
            listMatchModels.add(0, matchModel);
            matchListAdapter.notifyItemInserted(0);
        }
        rvLikesYou.scrollToPosition(0);

        if (getActivity() instanceof LandingPageActivity) {
            ((LandingPageActivity) getActivity()).updateMatchTabUnreadCount(LandingPageActivity.TAB_POSITION_MATCH, listMatchModels);
        }
    }

    /**
     * Appends a paged row at the end and hides the empty view and both loading indicators.
     */
    private void updateStaticMatchEntries(MatchModel matchModel) {
        listMatchModels.add(matchModel);
        matchListAdapter.notifyItemInserted(listMatchModels.size()-1);
        llEmptyList.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        pbLoadingEndlessScrollerLike.setVisibility(View.GONE);
    }

    /**
     * Removes the row at the adapter's index for the id. The empty view and unread count are
     * refreshed even when the id is absent.
     */
    public void removeMatchHolder(MatchModel matchModel){
        int index = matchListAdapter.getIndex(matchModel.getMatchId());
        if(index >= 0) {
            listMatchModels.remove(index);
            matchListAdapter.notifyItemRemoved(index);
            // Lowers the threshold by one for each removed row, so the shrunken list can still
            // trigger the next page.
            scrollLoadThreshold--;
        }
        updateEmptyListAndUnreadCount();
    }

    /**
     * The empty view depends only on real matches, so a list holding only ad holders still shows
     * it; the activity receives the whole list, holders included.
     */
    private void updateEmptyListAndUnreadCount(){
        if(listMatchModels != null && countTrueMatchModels() != 0){
            this.llEmptyList.setVisibility(View.GONE);
        }else{
            this.llEmptyList.setVisibility(View.VISIBLE);
        }

        if (getActivity() instanceof LandingPageActivity) {
            ((LandingPageActivity) getActivity())
                    .updateMatchTabUnreadCount(LandingPageActivity.TAB_POSITION_MATCH, listMatchModels);
        }
    }

    /**
     * Counts entries with a non-null match id, which excludes the ad holders added by addNativeAd.
     */
    private int countTrueMatchModels(){
        int trueMatchModels = 0;
        for(MatchModel matchModel : listMatchModels){
            if(matchModel != null && matchModel.getMatchId() != null){
                trueMatchModels++;
            }
        }
        return trueMatchModels;
    }

    public static MatchFragment newInstance(String param1, String param2) {
        MatchFragment fragment = new MatchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_match, container, false);
    }

    /**
     * Removes the snapshot listener but keeps the registration field set, so a later
     * initializeDynamicListener call will not attach a new listener.
     */
    public void deregisterDynamicListener(){
        if(registrationDynamicListenerLike != null) {
            registrationDynamicListenerLike.remove();
        }
    }

    /**
     * Stops the snapshot listener and the broadcast receiver so that neither calls into this
     * fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        if(registrationDynamicListenerLike != null) {
            registrationDynamicListenerLike.remove();
        }
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(brRemoveMatch);
        super.onDestroy();
    }
}
