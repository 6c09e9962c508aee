/*
 * Shows other users' profiles in a two-column staggered grid, paging through Firestore ten records
 * at a time. refreshProfileList reads the saved sort field, resets cursors and flags, bumps
 * listGeneration and asks for the first page. loadNextProfiles builds a query from the current
 * cursor; its completion callback appends users plus one ad placeholder and decides whether more
 * pages remain. Reaching the bottom of the grid, swipe-to-refresh and an OK result from the
 * preference screen drive these two methods. The list object is shared with ProfileSnippetAdapter,
 * so each change here is followed by a matching notify call.
 */
package com.bravilix.ldp_base.fragment_meet;

import android.app.Activity;
import android.content.Intent;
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.preference.PreferenceActivity;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.ListOptions;
import com.bravilix.ldp_base.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

public class MeetFragment extends Fragment {

    private static final String TAG = "MeetFragment";
    /**
     * Number of grid columns, and also the length of the array passed to
     * findFirstCompletelyVisibleItemPositions.
     */
    private static final int NUM_SPANS = 2;
    /**
     * Page size given to the query; a page shorter than this is read as the end of the data, or as
     * the end of the first pass in shuffled mode.
     */
    private static final int RECORD_PER_PAGE = 10;

    private View pbLoading;
    private TextView tvEmptyList;

    // Endless scroll
    private View pbLoadingEndlessScroller;
    private RecyclerView rvUserList;
    private SwipeRefreshLayout srlList;
    private ProfileSnippetAdapter profileSnippetAdapter;
    private FloatingActionButton fabPreferences;
    private ImageView ivScrollToTop;

    /**
     * True while a page is in flight, so the scroll listener does not fire a second request; the
     * callback clears it on both success and failure.
     */
    private boolean loadingProfiles = false;
    /**
     * Once set, the scroll listener stops loading pages until refreshProfileList clears it.
     */
    private boolean hasReachedBottom = false;
    /**
     * Marks that the query has switched to its second pass; an empty page before the switch
     * triggers one more load rather than ending the list.
     */
    private boolean hasWrappedAround = false;
    private boolean isShuffled = false;
    /**
     * Smallest adapter item count at which reaching the bottom loads another page. It drops by one
     * for each document the callback skips: a first page of 10 that holds the current user yields
     * 9 cards plus 1 ad, which is 10 items against a threshold of 9.
     */
    private int endlessScrollerTriggerThreshold = RECORD_PER_PAGE;

    private List<User> userCardModelList = new ArrayList<User>();
    /**
     * Non-shuffled cursor: the last raw document of the latest page, used with startAfter; null
     * means start from the first record.
     */
    private DocumentSnapshot dssCursor;
    /**
     * Shuffled cursor: the exclusive upper bound on userId for the next query, moved to the id of
     * the last user shown.
     */
    private String fsCursor = "";
    /**
     * Random push id chosen at refresh; it is the lower bound of the second pass, so that pass
     * stops where the first one began.
     */
    private String fsStart = "";
    /**
     * Read from shared preferences at refresh and passed through processSortFieldDataIntegrity
     * before every query.
     */
    private String sortByField = "";
    /** Counts the list's restarts, so a page requested before a refresh is not added after it. */
    private int listGeneration = 0;

    /**
     * Created as a field initialiser so that registration happens before the fragment starts,
     * which the Activity Result API requires. OK reloads the list so a changed sort preference
     * takes effect, CANCELED is ignored, and any other code is shown in a toast.
     */
    private ActivityResultLauncher<Intent> arlChildActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        refreshProfileList(); // Reload the profile list
                    } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
                        // Do nothing
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.unexpected_result_during_child_activity_result_code_x, String.valueOf(result.getResultCode())), Toast.LENGTH_LONG).show();
                    }
                }
            });

    public MeetFragment() {
        // Required empty public constructor
    }

    public static MeetFragment newInstance(String param1, String param2) {
        MeetFragment fragment = new MeetFragment();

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
        View view = inflater.inflate(R.layout.fragment_meet, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pbLoading = view.findViewById(R.id.pbLoading);
        // Stays visible until the first request completes, whether it succeeds or fails.
        pbLoading.setVisibility(View.VISIBLE);
        tvEmptyList = view.findViewById(R.id.tvEmptyList);
        pbLoadingEndlessScroller = view.findViewById(R.id.pbLoadingEndlessScroller);
        rvUserList = view.findViewById(R.id.rvList);
        srlList = view.findViewById(R.id.srlList);
        // The adapter gets this same list object, so clears and appends made here are exactly what
        // it displays.
        profileSnippetAdapter = new ProfileSnippetAdapter(getActivity(), userCardModelList, pbLoading);
        ivScrollToTop = view.findViewById(R.id.ivScrollToTop);

        rvUserList.setAdapter(profileSnippetAdapter);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(NUM_SPANS, RecyclerView.VERTICAL);
        rvUserList.setLayoutManager(staggeredGridLayoutManager);
        rvUserList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads only when the grid cannot scroll further down, more pages are expected, no
                // page is loading, and the adapter holds at least the threshold number of items.
                if (!rvUserList.canScrollVertically(1) && // hit the end
                        hasReachedBottom == false &&
                        loadingProfiles == false &&
                        profileSnippetAdapter.getItemCount() >= endlessScrollerTriggerThreshold) {
                    // Set before loading so that repeated onScrolled calls at the bottom do not
                    // start a second request. The answer's callback clears it.
                    loadingProfiles = true;
                    pbLoadingEndlessScroller.setVisibility(View.VISIBLE);
                    loadNextProfiles();
                } // end of if
                // Only the first column's first fully visible position decides the arrow: 0 hides
                // it, and anything else, including -1 when no item is fully visible, shows it.
                int[] firstVisibleItems = new int[NUM_SPANS];
                int firstVisibleItem = 0;
                firstVisibleItems = staggeredGridLayoutManager.findFirstCompletelyVisibleItemPositions(firstVisibleItems);
                firstVisibleItem = firstVisibleItems[0];
                if (firstVisibleItem == 0) {
                    ivScrollToTop.setVisibility(View.GONE);
                } else {
                    ivScrollToTop.setVisibility(View.VISIBLE);
                }
            }
        });

        // Set up swipe to refresh
        srlList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The refresh spinner keeps turning until the callback calls setRefreshing(false).
                refreshProfileList();
            }
        });

        fabPreferences = view.findViewById(R.id.fabPreferences);
        fabPreferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PreferenceActivity.class);
                // Launched through the registered launcher so the preference screen's result
                // reaches the callback above.
                arlChildActivity.launch(intent);
            }
        });

        ivScrollToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rvUserList.scrollToPosition(0);
            }
        });

        // First load; the same path runs on each refresh.
        refreshProfileList();
    }

    /**
     * Restarts the list. The mode and cursors are set first because loadNextProfiles reads them,
     * and the generation is bumped before the list is cleared so any page already in flight is
     * dropped instead of being appended.
     */
    private void refreshProfileList() {
        pbLoading.setVisibility(View.VISIBLE);
        // The empty message shows during the reload and is hidden once a non-empty page arrives.
        tvEmptyList.setVisibility(View.VISIBLE);
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(getContext());
        sortByField = sharedPrefUtil.getString("pref_sort_by_field", ListOptions.getBrowseSortOptionsDefault(getActivity()));
        isShuffled = ListOptions.isShuffled(getActivity(), sortByField);
        if (isShuffled == true) {
            // One fresh random push id is both the first upper bound and the stop point of the
            // second pass, so each refresh starts the shuffled list at a different place in userId
            // order.
            fsCursor = fsStart = FirebaseCommunication.getPushId();
            Toast.makeText(getActivity(), R.string.shuffling_profiles, Toast.LENGTH_SHORT).show();
        } else {
            // Only dssCursor is reset, because non-shuffled queries never read fsCursor.
            dssCursor = null;
        }
        listGeneration++;
        userCardModelList.clear();
        profileSnippetAdapter.notifyDataSetChanged();
        hasReachedBottom = false;
        hasWrappedAround = false;
        loadNextProfiles();
    }
    private void loadNextProfiles() {
        // Captured when the request is made, so the callback can tell whether a refresh ran in the
        // meantime.
        final int requestGeneration = listGeneration;
        OnCompleteListener onCompleteListener = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The request can complete after the fragment has left its activity, or after a
                // refresh has started the list over.
                if (!isAdded() || requestGeneration != listGeneration) {
                    return;
                }
                if (task.isSuccessful() && task.getResult() != null) {
                    pbLoading.setVisibility(View.GONE);
                    pbLoadingEndlessScroller.setVisibility(View.GONE);
                    srlList.setRefreshing(false);
                    // Clearing the flag lets the scroll listener ask for the next page.
                    loadingProfiles = false;
                    int numRecords = task.getResult().size();
                    if (numRecords > 0) {
                        tvEmptyList.setVisibility(View.GONE);
                        // Taken from the raw page, even if that document is skipped below, so
                        // startAfter continues past everything already read.
                        dssCursor = task.getResult().getDocuments().get(numRecords - 1);
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            User user = document.toObject(User.class);
                            String currentUserId = FirebaseCommunication.getCurrentUserId();
                            // Documents that don't map to a User, lack a userId or belong to the
                            // signed-in user are not shown; each lowers the scroll threshold.
                            if (user != null &&
                                    user.getUserId() != null &&
                                    !user.getUserId().equals(currentUserId)) {
                                fsCursor = user.getUserId();
                                userCardModelList.add(user);
                                profileSnippetAdapter.notifyItemInserted(userCardModelList.size() - 1);
                            } else {
                                endlessScrollerTriggerThreshold--;
                            }
                        }
                        // A short page ends a non-shuffled list. In the shuffled first pass it
                        // loads again: with hasWrappedAround still false, that query repeats
                        // userId below fsCursor, and its empty answer moves the list to the second
                        // pass below. A short page in the second pass ends the list.
                        if (numRecords < RECORD_PER_PAGE) {
                            if (isShuffled) {
                                if (hasWrappedAround) {
                                    hasReachedBottom = true;
                                } else {
                                    loadNextProfiles();
                                }
                            } else {
                                hasReachedBottom = true;
                            }
                        }
                        // A User with no userId is added after every non-empty page; the adapter
                        // draws such entries as full-width ad slots, so a full page of 10 adds 11
                        // items.
                        User thisIsAnAd = new User();
                        userCardModelList.add(thisIsAnAd);
                        profileSnippetAdapter.notifyItemInserted(userCardModelList.size() - 1);
                    } else {
                        // The first empty page switches to the second pass and loads again; the
                        // next empty page stops loading, and the empty message shows only if
                        // nothing was added. In non-shuffled mode the flag is set too, but that
                        // query still starts after dssCursor.
                        if (hasWrappedAround == false) {
                            hasWrappedAround = true;
                            // With this literal as the upper bound, the second-pass query asks for
                            // userIds below it and above fsStart.
                            fsCursor = "zzzzzzzzzzzzzzzzzzzzzzzzzzzz";
                            loadNextProfiles();
                        } else {
                            if (userCardModelList.size() == 0) {
                                tvEmptyList.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // Failure path: logs the exception, shows an error dialog and hides every
                    // spinner.
                    Log.i(getString(R.string.failed_to_load_user_cards), task.getException().toString());
                    DialogUtil.errorPopup(getActivity(), getString(R.string.server_connection_error), getString(R.string.failed_to_load_user_profiles_prompt, task.getException()), false);
                    pbLoading.setVisibility(View.GONE);
                    // A failed page ends this load, so reaching the bottom again retries it.
                    pbLoadingEndlessScroller.setVisibility(View.GONE);
                    srlList.setRefreshing(false);
                    loadingProfiles = false;
                }
            } // end of onComplete
        }; // end of onCompleteListener

        // Normalised on every call, since the preference value read at refresh is passed in as it
        // stands.
        sortByField = ListOptions.processSortFieldDataIntegrity(sortByField);
        Query query = FirebaseCommunication.screenedProfileQuery(getActivity(), RECORD_PER_PAGE, sortByField, false);
        // Move cursor
        if (isShuffled == true) {
            if (hasWrappedAround == false) {
                // First pass: userIds below the cursor, which starts at the random id and then
                // follows the last user shown.
                query = query.whereLessThan("userId", fsCursor);
            } else {
                // Second pass: userIds between fsStart and the cursor, so it covers the part of
                // the range the first pass did not read.
                query = query.whereLessThan("userId", fsCursor)
                        .whereGreaterThan("userId", fsStart);
            }
        } else {
            // Move cursor
            if (dssCursor != null) {
                // Without a cursor, the query starts at the first record.
                query = query.startAfter(dssCursor);
            }
        }

        // Asynchronous; the listener runs later on completion, which is why it checks isAdded and
        // the generation.
        query.get()
                .addOnCompleteListener(onCompleteListener);
    }
}
