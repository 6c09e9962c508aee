/*
 * Shows a paged feed of posts from the Firestore "Posts" collection, newest first, or by
 * recentLikeCount in trending mode. loadNextPosts fetches pages of five, each continuing after the
 * last document of the previous page. Scrolling to the bottom asks for the next page. A swipe, the
 * trending toggle, a successful child activity or the adapter's callback each go through
 * refreshPostLists, which clears the list and the cursor. loadingPosts, hasReachedBottom,
 * dssCursor and loadGeneration are shared by the scroll listener and the query callback, which use
 * them to gate page requests and drop stale results.
 */
package com.bravilix.ldp_base.fragment_post;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.objects.Post;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.Utilities;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.ArrayList;
import java.util.List;

public class PostFragment extends Fragment {

    private static final String TAG = "PostFragment.java";

    /**
     * loadingPosts starts true so scrolling cannot load a page before the first load from
     * onViewCreated completes.
     */
    private boolean loadingPosts = true, hasReachedBottom = false;
    /**
     * Chooses the sort field for every query: recentLikeCount when true, postDateCreated
     * otherwise, both descending.
     */
    private boolean showTrending = false;
    /**
     * The Firestore limit per page. A page shorter than this ends the feed, and the scroll trigger
     * also needs at least this many rows.
     */
    private static final int RECORD_PER_PAGE = 5;

    private RecyclerView rvPostList;
    private SwipeRefreshLayout srlChatList;
    private TextView tvEmptyPostList;
    /**
     * Last document of the most recent non-empty page; null makes the next query start from the
     * top.
     */
    private DocumentSnapshot dssCursor;
    /**
     * Raised by each refresh, so a query started before it is ignored when it completes.
     */
    private int loadGeneration;
    private View pbLoading, pbLoadingEndlessScroller;
    private ImageView ivScrollToTop;
    /**
     * Shared by reference with postListAdapter, so every change here is followed by a notify call.
     */
    private List<Post> postList = new ArrayList<>();
    private PostListAdapter postListAdapter;
    private FloatingActionButton fabCreate;
    private FloatingActionButton fabHot;
    private BroadcastReceiver brPostLikeInitiate, brPostLikeComplete;

    /**
     * RESULT_CANCELED, such as backing out of CreatePostActivity, is silent; any other code that
     * is not OK shows a toast.
     */
    private ActivityResultLauncher<Intent> arlChildActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // reload results
                        refreshPostLists();
                    } else if (result.getResultCode() != Activity.RESULT_CANCELED) {
                        Toast.makeText(getContext(), "Unexpected result during child activity (result code: " + result.getResultCode() + ")", Toast.LENGTH_LONG).show();
                    }
                }
            });

    public PostFragment() {
    }

    /**
     * Both parameters are ignored, and the arguments Bundle stays empty.
     */
    public static PostFragment newInstance(String param1, String param2) {
        PostFragment fragment = new PostFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        EmojiManager.install(new GoogleEmojiProvider());

        super.onViewCreated(view, savedInstanceState);

        tvEmptyPostList = view.findViewById(R.id.tvEmptyForumList);
        pbLoading = view.findViewById(R.id.pbLoading);
        // The spinner and the empty label start visible. The query callback and updatePostEntry
        // hide them once results or the first valid post arrive.
        pbLoading.setVisibility(View.VISIBLE);
        tvEmptyPostList.setVisibility(View.VISIBLE);
        pbLoadingEndlessScroller = view.findViewById(R.id.pbLoadingEndlessScroller);
        ivScrollToTop = view.findViewById(R.id.ivScrollToTop);

        rvPostList = view.findViewById(R.id.rvChats);
        srlChatList = view.findViewById(R.id.srlChatList);
        // The adapter gets the refresh runnable and the child launcher, so a row can reload the
        // feed or open screens whose RESULT_OK triggers a reload.
        postListAdapter = new PostListAdapter(getActivity(), postList, pbLoading, new Runnable() {
            @Override
            public void run() {
                refreshPostLists();
            }
        }, arlChildActivity);
        rvPostList.setAdapter(postListAdapter);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rvPostList.setLayoutManager(linearLayoutManager);
        rvPostList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // canScrollVertically(1) is false when the list cannot move further down. The item
                // count includes placeholder rows. Setting loadingPosts before the call blocks
                // further triggers from later scroll events until the query completes.
                if (!rvPostList.canScrollVertically(1) && !hasReachedBottom && !loadingPosts && postListAdapter.getItemCount() >= RECORD_PER_PAGE) {
                    loadingPosts = true;
                    pbLoadingEndlessScroller.setVisibility(View.VISIBLE);

                    loadNextPosts();
                }

                // The button shows whenever row 0 is not fully visible, including when
                // findFirstCompletelyVisibleItemPosition returns -1 because no row is fully
                // visible.
                if (linearLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    ivScrollToTop.setVisibility(View.GONE);
                } else {
                    ivScrollToTop.setVisibility(View.VISIBLE);
                }
            }
        });

        srlChatList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPostLists();
            }
        });

        fabCreate = view.findViewById(R.id.fabCreate);
        fabCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getContext(), CreatePostActivity.class);
                        arlChildActivity.launch(intent);
                    }
                };

                // CreatePostActivity opens only through runIfProfileComplete and through
                // arlChildActivity, so a successful post refreshes the list.
                AuthenticationUtil.runIfProfileComplete(getActivity(), r, pbLoading);
            }
        });

        fabHot = view.findViewById(R.id.fabHot);
        setFabHotColor();
        fabHot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sort field changes, so the old cursor belongs to the other ordering;
                // refreshPostLists below drops it.
                showTrending = !showTrending;
                setFabHotColor();

                if (showTrending) {
                    Toast.makeText(getContext(), R.string.showing_trending_posts, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.showing_all_posts, Toast.LENGTH_SHORT).show();
                }

                refreshPostLists();
            }
        });

        ivScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                rvPostList.scrollToPosition(0);
            }
        });

        // Utilities builds both receivers around the adapter and the RecyclerView; they listen for
        // the two like broadcasts by action name.
        brPostLikeInitiate = Utilities.getBrPostLikeInitiate(getContext(), postListAdapter, rvPostList);
        // Both receivers are unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brPostLikeInitiate, new IntentFilter("broadcast_post_like_initiate"));
        brPostLikeComplete = Utilities.getBrPostLikeComplete(getContext(), postListAdapter, rvPostList);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brPostLikeComplete, new IntentFilter("broadcast_post_like_complete"));

        // dssCursor is still null, so the first page comes from the top of the current ordering.
        loadNextPosts();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getContext here and getActivity at registration both reach the same app-wide
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(brPostLikeInitiate);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(brPostLikeComplete);
    }

    private void setFabHotColor() {
        if (showTrending) {
            fabHot.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.gray)));
        } else {
            fabHot.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.status_red)));
        }
    }

    /**
     * Clearing the cursor and the list and raising loadGeneration together restart paging from the
     * top and drop any older query's result. For example, a page query starts at generation 2 and
     * the user then swipes (generation 3); the old result sees 2 != 3 and returns without
     * appending.
     */
    private void refreshPostLists() {
        pbLoading.setVisibility(View.VISIBLE);
        tvEmptyPostList.setVisibility(View.VISIBLE);
        dssCursor = null;
        postList.clear();
        postListAdapter.notifyDataSetChanged();
        hasReachedBottom = false;
        loadGeneration++;

        loadNextPosts();
    }

    public void loadNextPosts() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Captured when the query starts, then compared with the field when it completes.
        final int generation = loadGeneration;
        OnCompleteListener<QuerySnapshot> onCompleteListener = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (generation != loadGeneration) {
                    return;
                }
                pbLoading.setVisibility(View.GONE);
                srlChatList.setRefreshing(false);
                if (task.isSuccessful() && task.getResult() != null) {
                    int resultsCount = task.getResult().size();
                    if (resultsCount > 0) {
                        // The cursor moves to the page's last document before posts are added,
                        // even if that document is later skipped for lacking an ID.
                        dssCursor = task.getResult().getDocuments().get(resultsCount - 1);

                        for (QueryDocumentSnapshot dss : task.getResult()) {
                            Post post = dss.toObject(Post.class);
                            updatePostEntry(post);
                        }

                        // Fewer than five results means no more pages; for example, 3 results set
                        // hasReachedBottom and scrolling stops loading.
                        if (resultsCount < RECORD_PER_PAGE) {
                            pbLoadingEndlessScroller.setVisibility(View.GONE);
                            hasReachedBottom = true;
                        }

                        // An empty Post follows every non-empty page as a placeholder row, so a
                        // full page of 5 posts adds 6 rows.
                        Post adSlotPost = new Post();
                        postList.add(adSlotPost);
                        postListAdapter.notifyItemInserted(postList.size() - 1);
                    } else {
                        // An empty page ends paging without a placeholder row; the cursor keeps
                        // the previous page's last document.
                        pbLoadingEndlessScroller.setVisibility(View.GONE);
                        hasReachedBottom = true;
                    }

                    loadingPosts = false;
                } else {
                    // Scrolling to the bottom can ask for the page again.
                    pbLoadingEndlessScroller.setVisibility(View.GONE);
                    loadingPosts = false;
                    // getString inserts the exception into the prompt's format placeholder.
                    Toast.makeText(getActivity(), getString(R.string.failed_to_load_posts_prompt, task.getException()), Toast.LENGTH_LONG).show();
                }
            }
        };

        // Firestore applies limit and orderBy regardless of call order. startAfter resumes after
        // the cursor document's value in the sort field, which is why toggling the sort clears the
        // cursor.
        Query query = db.collection("Posts").limit(RECORD_PER_PAGE).orderBy((showTrending ? "recentLikeCount" : "postDateCreated"), Query.Direction.DESCENDING);
        if (dssCursor != null) {
            query = query.startAfter(dssCursor);
        }
        query.get().addOnCompleteListener(onCompleteListener);
    }

    private void updatePostEntry(Post post) {
        // Posts without an ID are logged and dropped, so the empty label and spinners stay as they
        // were.
        if (post.getPostId() == null || post.getPostId().isEmpty()) {
            Log.i(TAG, "Error retrieving post ID");
            return;
        }
        postList.add(post);
        postListAdapter.notifyItemInserted(postList.size() - 1);

        // Indicators are hidden per post, so the empty label disappears as soon as one valid post
        // arrives.
        tvEmptyPostList.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        pbLoadingEndlessScroller.setVisibility(View.GONE);
        srlChatList.setRefreshing(false);
    }
}
