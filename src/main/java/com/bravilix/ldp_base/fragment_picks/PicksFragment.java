package com.bravilix.ldp_base.fragment_picks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through user cards one at a time in a ViewPager2 that cannot be swiped, appending batches
 * from a Firestore query as the end nears. After a set number of advances, a countdown overlay
 * hides the pager until it is dismissed.
 */
public class PicksFragment extends Fragment {

    private static final String TAG = "PicksFragment";
    /**
     * Number of profile documents requested per query batch.
     */
    private static final int RECORD_PER_READ = 5;
    /**
     * Length of the countdown overlay in milliseconds.
     */
    private static final int TIMER_COUNT_DOWN_START = 10000; // 10 seconds
    /**
     * User id of the last profile advanced to, persisted under "picks_cursor" so a later launch
     * resumes after it.
     */
    private String  fsCursor = "";
    private List<User> listUsers = new ArrayList<>();
    private boolean hasWrappedAround = false;
    private ViewPager2 viewPager;
    private ProfileFragmentStateAdapter viewPagerAdapter;
    private View pbLoading;
    private TextView tvEmptyList;
    /**
     * Advances left before the countdown overlay appears.
     */
    private int countdownToTimer = 0;
    private LinearLayout llTimer;
    private Button btnDismiss;
    private TextView tvCountDown;
    private ProgressBar pbCountDown;
    private long startCountDown = 0;
    private AdLoader adLoader;
    private boolean loadingNextProfiles = false;
    private TemplateView templateView;
    private SharedPreferences sharedPreferences;
    /**
     * Last document of the previous batch. The next query starts after it, and null means start
     * from the first result.
     */
    private DocumentSnapshot dsCursor;

    private AdListener adListener = new AdListener(){
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Collapse the ad slot when no ad loads, so no blank template stays on screen.
            templateView.setVisibility(View.GONE);
        }
    };

    private Handler handlerTimer = new Handler();
    private Runnable runnableTimer = new Runnable(){
        @Override
        public void run() {

            //determine if timer is finished
            long millis = TIMER_COUNT_DOWN_START - (int)(System.currentTimeMillis() - startCountDown);
            if(millis > 0){

                //get time left
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                String strTimeLeft =  String.format("%d:%02d", minutes, seconds);
                tvCountDown.setText(strTimeLeft);
                // Re-posts itself every second. The chain stops only once the remaining time
                // reaches zero.
                handlerTimer.postDelayed(this, 1000);
            }else{

                //timer is done - show the dismiss button
                btnDismiss.setVisibility(View.VISIBLE);
                pbCountDown.setVisibility(View.GONE);
            }
        }
    };

    public PicksFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pbLoading = view.findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.VISIBLE);

        tvEmptyList = view.findViewById(R.id.tvEmptyList);

        llTimer = view.findViewById(R.id.llTimer);
        llTimer.setVisibility(View.GONE);

        btnDismiss = view.findViewById(R.id.btnDismiss);
        btnDismiss.setVisibility(View.GONE);
        // Dismissing ends the overlay and shows the pager again, which has already moved on.
        btnDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDismiss.setVisibility(View.GONE);
                llTimer.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
            }
        });

        tvCountDown = view.findViewById(R.id.tvCountDown);
        pbCountDown = view.findViewById(R.id.pbCountDown);


        if(AuthenticationUtil.isAdmin(getContext())) {
            // Admins get 99999 advances before the first overlay. The reset in nextProfile
            // restores 5 for everyone.
            countdownToTimer = 99999;
        }else{
            countdownToTimer = 5;
        }

        templateView = view.findViewById(R.id.templateViewPicks);

        viewPager = view.findViewById(R.id.vpPost);

        viewPagerAdapter = new ProfileFragmentStateAdapter(getChildFragmentManager(), getLifecycle(), listUsers);
        viewPager.setAdapter(viewPagerAdapter);
        // Swiping is off, so every move goes through nextProfile, which counts advances and saves
        // the cursor.
        viewPager.setUserInputEnabled(false);

        // Keeps neighbouring cards created ahead of time. Since createFragment is where the next
        // batch is requested, this also starts the fetch earlier.
        viewPager.setOffscreenPageLimit(4);

        sharedPreferences = getActivity().getSharedPreferences(getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        fsCursor = sharedPreferences.getString("picks_cursor", "");
        if(fsCursor == null || fsCursor.isEmpty()){
            loadNextProfiles(false);
        }else {
            // The first batch waits for this lookup. On failure dsCursor stays null and the query
            // starts from the top.
            FirebaseFirestore.getInstance().collection("Users").document(fsCursor).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    // The lookup can complete after the fragment has left its activity.
                    if (!isAdded()) {
                        return;
                    }
                    if(task.isSuccessful() && task.getResult() != null){
                        dsCursor = task.getResult();
                    }else{
                        Log.e(TAG, "Error loading the initial cursor document : " + task.getException());
                    }

                    loadNextProfiles(false);
                }
            });

        }

    }

    /**
     * Loads the next RECORD_PER_READ profiles after dsCursor and appends them. With
     * shouldTriggerNext, advances once the batch arrives.
     */
    private void loadNextProfiles(boolean shouldTriggerNext) {

        OnCompleteListener<QuerySnapshot> onCompleteListener = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The request can complete after the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                // Cleared before the results are handled, so a nextProfile call made from here is
                // not treated as still loading.
                loadingNextProfiles = false;
                if (task.isSuccessful() && task.getResult() != null) {
                    pbLoading.setVisibility(View.GONE);

                    int documentCount = task.getResult().size();
                    if (documentCount >= 1) {
                        tvEmptyList.setVisibility(View.GONE);
                        // The cursor moves to the batch's last document even when that document is
                        // skipped below, so skipped documents are not fetched again.
                        dsCursor = task.getResult().getDocuments().get(documentCount - 1);

                        for (DocumentSnapshot doc : task.getResult().getDocuments()) {
                            User user = doc.toObject(User.class);
                            String viewerUserId = FirebaseCommunication.getCurrentUserId();

                            // Drops the viewer's own profile and documents with no user id.
                            if (user != null && user.getUserId() != null && !user.getUserId().isEmpty() && !user.getUserId().equals(viewerUserId)) {
                                listUsers.add(user);
                                viewPagerAdapter.notifyItemInserted(listUsers.size() - 1);
                            }
                        }

                        if(shouldTriggerNext) nextProfile();
                    } else {
                        // An empty batch means the end of the results. The empty message shows
                        // only if nothing was ever loaded.
                        if (listUsers.size() == 0) {
                            tvEmptyList.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Log.e(getString(R.string.failed_to_load_user_cards), task.getException().toString());
                    DialogUtil.errorPopup(getActivity(), getString(R.string.server_connection_error), getString(R.string.failed_to_load_user_profiles_prompt, task.getException()), false);
                    // Clears only the saved cursor. dsCursor in memory is unchanged.
                    resetCursor();
                }
            }
        };

        Query query = FirebaseCommunication.screenedProfileQuery(getActivity(), RECORD_PER_READ, "profileScore", true);
        if(dsCursor != null){
            try {
                query = query.startAfter(dsCursor);
            } catch (Exception e){
                // If startAfter rejects the snapshot, the saved cursor is cleared and the query
                // runs from the first result.
                resetCursor();
            }
        }

        // Set before the request so nextProfile shows the "loading" toast rather than the
        // end-of-list dialog.
        loadingNextProfiles = true;
        query.get().addOnCompleteListener(onCompleteListener);

        // Load ads
        adLoader = AdsUtil.getNativeAdLoader(getContext(), templateView, adListener);
        adLoader.loadAd(new AdRequest.Builder().build());

    }

    private void resetCursor() {
        Log.e(TAG, "Resetting Firebase query cursor...");
        // commit writes synchronously, unlike the apply used when saving the cursor.
        sharedPreferences.edit().remove("picks_cursor").commit();
    }

    /**
     * Advances one card if one is loaded. Otherwise it shows a loading toast or offers to start
     * over.
     */
    public void nextProfile() {
        int currentPos = viewPager.getCurrentItem();

        if (listUsers != null) {
            if (currentPos + 1 < listUsers.size()) {

                //if we've reached the time limit to view profiles, then start the timer here...
                countdownToTimer--;
                // Each advance counts down. At zero the overlay and timer start and the counter
                // goes back to 5.
                if(countdownToTimer <= 0){
                    viewPager.setVisibility(View.GONE);
                    pbLoading.setVisibility(View.GONE);
                    llTimer.setVisibility(View.VISIBLE);

                    btnDismiss.setVisibility(View.GONE); //timer is running, so don't show the dismiss button yet...
                    pbCountDown.setVisibility(View.VISIBLE);

                    startCountDown = System.currentTimeMillis();
                    handlerTimer.postDelayed(runnableTimer, 0);

                    countdownToTimer = 5;
                }

                // The pager still advances behind the overlay.
                viewPager.setCurrentItem(currentPos + 1);

                String userIdLastProfileLookedAt = listUsers.get(currentPos + 1).getUserId();
                // Saves the id of the card now shown, so a later launch resumes after it.
                sharedPreferences.edit().putString("picks_cursor", userIdLastProfileLookedAt).apply();
                return;
            }
        }

        if(loadingNextProfiles) {
            Toast.makeText(getContext(), R.string.loading_profile_please_try_again, Toast.LENGTH_SHORT).show();
        }else {
            String errorTitle = getString(R.string.empty_query_result);
            String errorMessage = getString(R.string.you_have_reached_the_end_of_profile_picks);
            Runnable actionStartOver = new Runnable() {
                @Override
                public void run() {
                    tvEmptyList.setVisibility(View.GONE);
                    // Restarts from the top but keeps listUsers. New cards are appended after the
                    // old ones, and shouldTriggerNext moves onto the first of them.
                    dsCursor = null;
                    loadNextProfiles(true);
                }
            };

            String strStartOver = getString(R.string.start_over);
            String strCancel = getString(R.string.cancel);

            DialogUtil.showDialogPositiveNegative(getActivity(), errorTitle, errorMessage, strStartOver, strCancel, false, actionStartOver, null);
        }
    }

    /**
     * Holds the same list instance as the fragment, so appends there are visible here.
     */
    class ProfileFragmentStateAdapter extends FragmentStateAdapter {
        List<User> listUsers;
        public ProfileFragmentStateAdapter(@NonNull @NotNull FragmentManager fragmentManager, @NonNull @NotNull Lifecycle lifecycle, List<User> listUsers) {
            super(fragmentManager, lifecycle);
            this.listUsers = listUsers;
        }

        @NonNull
        @NotNull
        @Override
        public Fragment createFragment(int position) {
            // Nearing the end of the loaded list: fetch the next batch
            if(listUsers != null && position+1 >= listUsers.size()){
                // Building the last loaded card requests the next batch.
                loadNextProfiles(false);
            }

            Fragment fragmentUserCard = new UserCardFragment();
            Bundle bundle = new Bundle();
            bundle.putString("user_id", listUsers.get(position).getUserId());
            fragmentUserCard.setArguments(bundle);
            return fragmentUserCard;
        }

        @Override
        public int getItemCount() {
            // Also toggles the empty-list message each time the pager asks for the count.
            if(listUsers == null || listUsers.size() == 0) {
                tvEmptyList.setVisibility(View.VISIBLE);
                return 0;
            }else{
                tvEmptyList.setVisibility(View.GONE);
            }
            return listUsers.size();
        }
    }


    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     *
     * @param param1 Unused.
     * @param param2 Unused.
     * @return A new instance of fragment PicksFragment.
     */
    public static PicksFragment newInstance(String param1, String param2) {
        // Both parameters are ignored and the bundle stays empty.
        PicksFragment fragment = new PicksFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_picks, container, false);
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown, which updates this view.
        handlerTimer.removeCallbacks(runnableTimer);
        super.onDestroyView();
    }
}
