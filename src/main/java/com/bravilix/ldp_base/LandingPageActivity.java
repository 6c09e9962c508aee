/*
 * The app's main screen after sign-in, with five fragment tabs, a right-side navigation drawer and
 * a live credit count. On create it checks for both a Firebase user and the app's own logged-in
 * flag. If either is missing it hands off to the login screen. Otherwise it wires the pager to the
 * tab strip, fills the drawer, starts the coin listener, shows a launch popup, runs the consent
 * check and, after a short delay, a billing membership check. Membership, staff and gender-exempt
 * flags, read through shared preferences and utilities, decide which drawer items and header
 * blocks are visible. The adapter stores the match and chat fragments in fields so their database
 * listeners, and the coin listener, can be removed before sign-out or unsubscribe.
 */
package com.bravilix.ldp_base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.bravilix.ldp_base.chat.ChatActivity;
import com.bravilix.ldp_base.editprofile.EditProfileActivity;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.fragment_chat_previews.ChatPreviewFragment;
import com.bravilix.ldp_base.fragment_match.MatchFragment;
import com.bravilix.ldp_base.fragment_meet.MeetFragment;
import com.bravilix.ldp_base.fragment_picks.PicksFragment;
import com.bravilix.ldp_base.fragment_post.PostFragment;
import com.bravilix.ldp_base.membership.RulesActivity;
import com.bravilix.ldp_base.membership.SubscriptionActivity;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.ChatPreviewModel;
import com.bravilix.ldp_base.objects.MatchModel;
import com.bravilix.ldp_base.password.ChangePasswordActivity;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.report.ReportActivity;
import com.bravilix.ldp_base.startapp.LoginActivity;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.BillingUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.EEUConsentUtil;
import com.bravilix.ldp_base.verification.VerificationActivity;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.List;

/**
 * Acts as its own drawer item listener, so every menu tap arrives in onNavigationItemSelected.
 */
public class LandingPageActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "LandingPageActivity";
    /**
     * Tab indexes shared by loadTabs, the adapter switch and the badge updaters; all three must
     * keep the same order.
     */
    public static final int TAB_POSITION_MATCH = 3;
    public static final int TAB_POSITION_CHAT = 4;

    /**
     * Registered in a field initializer, so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. OK and CANCELED results are accepted silently;
     * any other code only raises a toast.
     */
    private ActivityResultLauncher<Intent> arlChildActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            switch (result.getResultCode()) {
                case Activity.RESULT_OK:
                    break;
                case Activity.RESULT_CANCELED:
                    break;
                default:
                    // For example, a child finishing with result code 2 shows the message
                    // formatted with "2".
                    Toast.makeText(LandingPageActivity.this, getString(R.string.unexpected_result_during_child_activity_result_code_x,String.valueOf(result.getResultCode())), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    });

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private TabFragmentStateAdapter viewPagerAdapter;
    /**
     * Set by TabFragmentStateAdapter when it builds the match page, and null until then;
     * deregisterListeners checks for that.
     */
    private MatchFragment matchFragment;
    /**
     * Filled the same way as matchFragment, for the chat page.
     */
    private ChatPreviewFragment chatPreviewFragment;

    private ImageView ivUserPhoto, ivMenu;
    private TextView tvUserName, tvUserMood, tvCoinCount;
    private DrawerLayout dlLandingPage;
    private NavigationView nvDrawer;
    private Menu menuNavigationDrawer;
    private MenuItem mnuSearchUser, mnuCreditsSection, mnuLogin, mnuLogout, mnuUnsubscribe, mnuPassword;
    private LinearLayout llCoins, llPremier, llNavigationHeader;
    private View pbLoading;

    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    /**
     * Both receivers only re-run refreshNavigationDrawer. They are registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver brRefreshDrawer, brRefreshMembership;

    /**
     * Kept together with velCoinCount so the same listener can be removed from the same reference.
     * Both stay null when onCreate takes the login redirect.
     */
    private DatabaseReference drCoinCount;
    private ValueEventListener velCoinCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The emoji provider is installed before setContentView inflates the layout, since emoji
        // views need a provider installed by then.
        EmojiManager.install(new GoogleEmojiProvider());
        super.onCreate(savedInstanceState);
        // Replaces the process-wide handler, so an uncaught exception on any thread goes to
        // ExceptionHandler from here on.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_landing_page);
        // Both a Firebase session and the app's own logged-in flag are needed. If either is
        // missing, the else branch sends the user to login.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && AuthenticationUtil.isLoggedIn(this)) {
            // The ads SDK is initialised here, and its completion is not acted on.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                }
            });

            pbLoading = findViewById(R.id.pbLoading);

            tabLayout = findViewById(R.id.tabMain);
            viewPager = findViewById(R.id.vpMain);
            dlLandingPage = findViewById(R.id.dlLandingPage);
            ivMenu = findViewById(R.id.ivMenu);
            ivMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer opens from the right; that edge must match the gravity the layout
                    // gives the drawer.
                    dlLandingPage.openDrawer(Gravity.RIGHT);
                }
            });
            // Navigation Drawer
            nvDrawer = findViewById(R.id.nvBrowse);
            // Item taps go to onNavigationItemSelected below.
            nvDrawer.setNavigationItemSelectedListener(this);
            // Navigation Drawer Menu Items
            menuNavigationDrawer = nvDrawer.getMenu();
            // These items are cached so refreshNavigationMenu can toggle them without looking them
            // up again.
            mnuLogin = menuNavigationDrawer.findItem(R.id.mnuLogin);
            mnuLogout = menuNavigationDrawer.findItem(R.id.mnuLogout);
            mnuUnsubscribe = menuNavigationDrawer.findItem(R.id.mnuUnsubscribe);
            mnuPassword = menuNavigationDrawer.findItem(R.id.mnuPassword);
            mnuSearchUser = menuNavigationDrawer.findItem(R.id.mnuSearchUser);
            mnuCreditsSection = menuNavigationDrawer.findItem(R.id.mnuCreditsSection);
            // Navigation Drawer Header Items
            View headerView = nvDrawer.getHeaderView(0);
            ivUserPhoto = headerView.findViewById(R.id.ivUserPhoto);
            tvUserName = headerView.findViewById(R.id.tvUserName);
            tvUserMood = headerView.findViewById(R.id.tvUserMood);
            tvCoinCount = headerView.findViewById(R.id.tvCoinCount);
            llNavigationHeader = headerView.findViewById(R.id.llNavigationHeader);
            llCoins = headerView.findViewById(R.id.llCoins);
            llPremier = headerView.findViewById(R.id.llPremier);
            // A tap anywhere on the header opens profile editing, through the same login gate as
            // the Profile menu item.
            llNavigationHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditProfileActivity();
                }
            });

            // Refreshes the drawer when a local broadcast with the action
            // "landing_page_refresh_drawer" arrives. Senders must use that exact string.
            brRefreshDrawer = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    refreshNavigationDrawer();
                }
            };
            LocalBroadcastManager.getInstance(LandingPageActivity.this).registerReceiver(brRefreshDrawer,
                    new IntentFilter("landing_page_refresh_drawer"));

            // Listens for the membership UI broadcast and does the same refresh, so the coin or
            // premium block follows membership changes made elsewhere.
            brRefreshMembership = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    refreshNavigationDrawer();
                }
            };
            LocalBroadcastManager.getInstance(LandingPageActivity.this).registerReceiver(brRefreshMembership,
                    new IntentFilter("broadcast_membership_ui"));

            // Order matters. The adapter and tab listener must exist before loadTabs adds tabs, so
            // the first tab's selection drives the pager. The drawer views must be found before
            // refreshNavigationDrawer. pbLoading is hidden only once the coin listener reports or
            // fails.
            setViewPager();
            loadTabs();
            refreshNavigationDrawer();
            attachCoinCountListener();
            launchPopUp();

            // The consent check runs with no completion callback; nothing here waits for its
            // result.
            EEUConsentUtil.checkEEUConsent(this,null);

            // The membership check is posted 100 ms later on the main looper, so it runs after
            // onCreate has returned.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkMembershipAsync();
                }
            },100);
        }
        else {
            // finish() removes this screen, so Back from login does not return to a landing page
            // that never set itself up.
            startActivity(new Intent(LandingPageActivity.this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Asks BillingUtil whether the user holds a membership. The answer arrives through
     * membershipHandler.onResponse, is saved to shared preferences, and then the drawer is redrawn
     * from that saved value.
     */
    private void checkMembershipAsync() {
        PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Only a successful response carrying a non-null purchase list gets past this
                // check.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                    }
                }
            }
        };
        BillingUtil.MembershipHandler membershipHandler = new BillingUtil.MembershipHandler() {
            @Override
            public void onResponse(boolean isMember) {
                Log.e(TAG, "billing isMember: " + isMember);
                BillingUtil.setIsMemberSharedPref(LandingPageActivity.this, isMember);
                // The menu refresh is posted to the main thread, where view visibility has to be
                // changed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshNavigationMenu();
                    }
                });
            }

            @Override
            public void showProducts() {

            }
        };
        // The instance is not kept; all further work happens through the two callbacks passed in.
        new BillingUtil(this, listener, membershipHandler);
    }

    /**
     * Links the pager and tab strip both ways. With five pages and an offscreen limit of 4, every
     * page is created and kept alive once the pager lays out.
     */
    private void setViewPager() {
        viewPagerAdapter = new TabFragmentStateAdapter(getSupportFragmentManager(), getLifecycle());
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setOffscreenPageLimit(4);
        // Swiping is turned off, so pages change only through tab selection.
        viewPager.setUserInputEnabled(false);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Selecting a tab that is already selected fires onTabReselected, which does
                // nothing, so the two listeners do not loop.
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        };
        viewPager.registerOnPageChangeCallback(callback);
    }

    /**
     * Clears and rebuilds the five tabs. Their order (Picks 0, Meet 1, Post 2, Match 3, Chat 4)
     * must match the adapter's positions and the TAB_POSITION constants.
     */
    private void loadTabs() {
        tabLayout.removeAllTabs();
        TabLayout.Tab tabPicks = tabLayout.newTab().setText("Picks");
        tabLayout.addTab(tabPicks);
        TabLayout.Tab tabMeet = tabLayout.newTab().setText("Meet");
        tabLayout.addTab(tabMeet);
        TabLayout.Tab tabPost = tabLayout.newTab().setText("Post");
        tabLayout.addTab(tabPost);
        TabLayout.Tab tabMatches = tabLayout.newTab().setText("Match");
        tabLayout.addTab(tabMatches);
        TabLayout.Tab tabChat = tabLayout.newTab().setText("Chat");
        tabLayout.addTab(tabChat);
    }

    /**
     * Adds up the unread counts of all chat previews and shows the total on the tab at index,
     * capped at 99. For example, chats with 40, 50 and 20 unread total 110 and show 99. An empty
     * list gives 0, which hides the badge. index must name an existing tab, or getTabAt returns
     * null.
     */
    public void updateChatTabUnreadCount(int index, List<ChatPreviewModel> chatList) {
        int unreadCount = 0;
        for (ChatPreviewModel chat: chatList) {
            unreadCount += chat.getUnreadCount();
        }

        BadgeDrawable badge = tabLayout.getTabAt(index).getOrCreateBadge();
        tabLayout.getTabAt(index).getOrCreateBadge().setBackgroundColor(getColor(R.color.red));
        // A badge number of 0 or less is hidden and reset, so a stale number never shows when the
        // badge reappears.
        if(unreadCount <= 0) {
            badge.setVisible(false);
            badge.setNumber(0);
        } else if (unreadCount <= 99) {
            badge.setVisible(true);
            badge.setNumber(unreadCount);
        } else {
            badge.setVisible(true);
            badge.setNumber(99);
        }
    }

    /**
     * Counts matches that have a match id and are not yet read, then badges the tab the same way
     * as the chat tab. For example, three matches, one read and one with a null id, give a badge
     * of 1.
     */
    public void updateMatchTabUnreadCount(int index, List<MatchModel> matchList) {
        int unreadCount = 0;
        for (MatchModel match: matchList) {
            if(match.getMatchId() != null && !match.isMatchIsRead()) {
                unreadCount++;
            }
        }

        BadgeDrawable badge = tabLayout.getTabAt(index).getOrCreateBadge();
        tabLayout.getTabAt(index).getOrCreateBadge().setBackgroundColor(getColor(R.color.red));
        if(unreadCount <= 0) {
            badge.setVisible(false);
            badge.setNumber(0);
        } else if (unreadCount <= 99) {
            badge.setVisible(true);
            badge.setNumber(unreadCount);
        } else {
            badge.setVisible(true);
            badge.setNumber(99);
        }
    }

    /**
     * Detaches the fragments' dynamic listeners and the coin listener. The fragment checks cover
     * pages the adapter has not built yet. It runs before sign-out and unsubscribe, while the
     * current user id is still available.
     */
    public void deregisterListeners() {
        if(matchFragment!= null) {
            matchFragment.deregisterDynamicListener();
        }
        if(chatPreviewFragment!= null) {
            chatPreviewFragment.deregisterDynamicListener();
        }
        if(drCoinCount != null && velCoinCount != null) {
            drCoinCount.removeEventListener(velCoinCount);
        }
    }

    /**
     * Listeners are removed before signOut, then Google sign-out runs. Login is opened and this
     * activity finished, so Back cannot return to the signed-out screen.
     */
    private void logoutUser() {
        deregisterListeners();
        FirebaseAuth.getInstance().signOut();
        AuthenticationUtil.logoutGoogle(LandingPageActivity.this);
        Toast.makeText(this, R.string.you_have_been_logged_out, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(LandingPageActivity.this, LoginActivity.class));
        finish();
    }

    /**
     * Closes the drawer, then loads the current user's name, photo and mood into the header views.
     * The menu visibility pass runs as the callback after that fetch.
     */
    private void refreshNavigationDrawer() {
        dlLandingPage.closeDrawer(Gravity.RIGHT);
        Runnable runAfterDataFetched = new Runnable() {
            @Override
            public void run() {
                refreshNavigationMenu();
            }
        };
        // The drawer header widgets are handed straight to the fetch, which fills them;
        // runAfterDataFetched chains the menu refresh after it.
        FirebaseCommunication.fetchUserBasics(LandingPageActivity.this, FirebaseCommunication.getCurrentUserId(), tvUserName, ivUserPhoto, R.drawable.default_user, tvUserMood, null, null, null, runAfterDataFetched, null, true);
    }

    /**
     * Sets header and menu visibility from stored flags. Gender-exempt users see neither the coin
     * nor the premium block, and no credits section. Other users see the premium block if the
     * saved membership flag is set, and the coin block otherwise. Login state swaps login for
     * logout, password and unsubscribe. Only staff see user search.
     */
    private void refreshNavigationMenu() {
        if(BillingUtil.isGenderExempt(LandingPageActivity.this)) {
            llCoins.setVisibility(View.GONE);
            llPremier.setVisibility(View.GONE);
        } else {
            if(BillingUtil.isMemberSharedPref(LandingPageActivity.this)) {
                llCoins.setVisibility(View.GONE);
                llPremier.setVisibility(View.VISIBLE);
            } else {
                llCoins.setVisibility(View.VISIBLE);
                llPremier.setVisibility(View.GONE);
            }
        }
        if(AuthenticationUtil.isLoggedIn(LandingPageActivity.this)) {
            mnuPassword.setVisible(true);
            mnuUnsubscribe.setVisible(true);
            mnuLogin.setVisible(false);
            mnuLogout.setVisible(true);
        } else {
            mnuPassword.setVisible(false);
            mnuUnsubscribe.setVisible(false);
            mnuLogin.setVisible(true);
            mnuLogout.setVisible(false);
        }
        if(AuthenticationUtil.isStaff(LandingPageActivity.this)) {
            mnuSearchUser.setVisible(true);
        } else {
            mnuSearchUser.setVisible(false);
        }
        if(BillingUtil.isGenderExempt(LandingPageActivity.this)) {
            mnuCreditsSection.setVisible(false);
        } else {
            mnuCreditsSection.setVisible(true);
        }
    }

    /**
     * Opens profile editing for the current user under the "user_id" extra, but only when
     * runIfLoggedIn lets the runnable through.
     */
    private void startEditProfileActivity() {
        AuthenticationUtil.runIfLoggedIn(LandingPageActivity.this, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LandingPageActivity.this, EditProfileActivity.class);
                intent.putExtra("user_id", FirebaseCommunication.getCurrentUserId());
                startActivity(intent);
            }
        });
    }

    /**
     * Nothing is deleted until the user confirms in the dialog. On confirm, the loading view is
     * shown, listeners are removed, and the server request is given pbLoading to manage.
     */
    private void unsubscribe() {
        Runnable unsubscribe = new Runnable() {
            @Override
            public void run() {
                pbLoading.setVisibility(View.VISIBLE);
                deregisterListeners();
                ServerAPI.unsubscribeUser(LandingPageActivity.this,pbLoading);
            }
        };
        DialogUtil.showDialogConfirmCancel(LandingPageActivity.this, getString(R.string.unsubscribe), getString(R.string.are_you_sure_your_user_data_and_authentication_info_will_be_permanently_deleted), unsubscribe);
    }

    /**
     * Each known item id starts a screen, opens a URL or runs an action; unknown ids do nothing.
     * Returning false tells NavigationView not to mark the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int optionID = item.getItemId();
        if (optionID == R.id.mnuProfile) {
            startEditProfileActivity();
        } else if (optionID == R.id.mnuPassword) {
            AuthenticationUtil.runIfLoggedIn(LandingPageActivity.this, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LandingPageActivity.this, ChangePasswordActivity.class);
                    startActivity(intent);
                }
            });
        } else if (optionID == R.id.mnuAbout) {
            startActivity(new Intent(LandingPageActivity.this, AboutActivity.class));
        } else if (optionID == R.id.mnuTerms) {
            // Terms, privacy, guidelines and safety tips open their URLs from string resources
            // through ACTION_VIEW, so an installed browser handles them.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_terms))));
        } else if (optionID == R.id.mnuSubscribe) {
            startActivity(new Intent(LandingPageActivity.this, SubscriptionActivity.class));
        } else if (optionID == R.id.mnuRules) {
            startActivity(new Intent(LandingPageActivity.this, RulesActivity.class));
        } else if (optionID == R.id.mnuVerification) {
            startActivity(new Intent(LandingPageActivity.this, VerificationActivity.class));
        } else if (optionID == R.id.mnuTranslation) {
            startActivity(new Intent(LandingPageActivity.this, TranslationSettingActivity.class));
        } else if (optionID == R.id.mnuPrivacy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy))));
        } else if (optionID == R.id.mnuCommunityGuidelines) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_community_guidelines))));
        } else if (optionID == R.id.mnuDatingSafetyTips) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_dating_safety_tips))));
        } else if (optionID == R.id.mnuVersionHistory) {
            startActivity(new Intent(LandingPageActivity.this, VersionHistoryActivity.class));
        } else if (optionID == R.id.mnuReport) {
            startActivity(new Intent(LandingPageActivity.this, ReportActivity.class));
        } else if (optionID == R.id.mnuUnsubscribe) {
            unsubscribe();
        } else if (optionID == R.id.mnuLogin) {
            // The item can still be tapped when visible, so login state is checked again before
            // opening the login screen.
            if(AuthenticationUtil.isLoggedIn(LandingPageActivity.this)) {
                Toast.makeText(this, R.string.you_are_already_logged_in, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(LandingPageActivity.this, LoginActivity.class));
            }
        } else if (optionID == R.id.mnuLogout) {
            // Logout has two gates, the login check and then a confirmation dialog, before
            // logoutUser runs.
            AuthenticationUtil.runIfLoggedIn(LandingPageActivity.this, new Runnable() {
                @Override
                public void run() {
                    Runnable runnableConfirmLogout = new Runnable() {
                        @Override
                        public void run() {
                            logoutUser();
                        }
                    };
                    DialogUtil.showDialogConfirmCancel(LandingPageActivity.this, getString(R.string.logout), getString(R.string.are_you_sure_you_want_to_logout), runnableConfirmLogout);
                }
            });

        } else if (optionID == R.id.mnuSearchUser) {
            // Shown only to staff by refreshNavigationMenu. The typed text is passed to the
            // profile screen as "profile_user_id".
            DialogUtil.showInputDialog(LandingPageActivity.this, "Search user", "Find user by user ID.", "", new DialogUtil.InputDialogCallback() {
                @Override
                public void onSubmit(String input) {
                    Intent intent = new Intent(LandingPageActivity.this, ProfileActivity.class);
                    intent.putExtra("profile_user_id", input);
                    startActivity(intent);
                }
            });
        }
        return false;
    }

    /**
     * Uses a launch counter in shared preferences. Starting from 0 while not rated, launches one
     * and two show the notice and raise the counter to 1 and 2. Launch three finds 2 or more,
     * shows the rating prompt and resets the counter to 0, so the prompt returns every third
     * launch until has_rated is set. After that the notice shows on every launch and the counter
     * keeps growing.
     */
    private void launchPopUp() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_preference_name), MODE_PRIVATE);
        int rater_counter = prefs.getInt("pref_rate_counter", 0);
        boolean hasRated = prefs.getBoolean("has_rated", false);
        if (!hasRated && rater_counter >= 2) {//set 2nd popup
            DialogUtil.showDialogPositiveNegative(this, getString(R.string.welcome_back),
                    getString(R.string.are_you_enjoying_datepal_we_are_keen_to_get_your_feedback),
                    getString(R.string.yes), getString(R.string.no), false, new Runnable() {
                        @Override//typically pressed yes
                        public void run() {
                            String title = getString(R.string.rate_datepal);
                            String subtitle = getString(R.string.please_help_us_by_leaving_a_positive_rating_on_google_play_store);
                            String positive = getString(R.string.rate_now);
                            String negative = getString(R.string.later);

                            // Rate Now action
                            Runnable leftAction = new Runnable() {
                                @Override
                                public void run() {
                                    // Choosing "rate now" marks the user as rated before leaving
                                    // for the store, so the prompt is not shown again.
                                    prefs.edit().putBoolean("has_rated", true).apply();
                                    rateApp();
                                }
                            };

                            // Later Action
                            Runnable rightAction = null;

                            DialogUtil.showDialogPositiveNegative(LandingPageActivity.this, title, subtitle, positive, negative, false, leftAction, rightAction);
                        }
                    }, new Runnable() {
                        @Override//typically pressed no
                        public void run() {
                            // Answering no also sets has_rated, so an unhappy user is not asked
                            // again. The follow-up offers a chat instead.
                            prefs.edit().putBoolean("has_rated", true).apply();
                            String title = getString(R.string.tell_us_more);
                            String subtitle = getString(R.string.we_are_sorry_to_hear_that_please_inform_your_personal_assistant_about_your_problem);
                            String positive = getString(R.string.chat_now);
                            String negative = getString(R.string.later);

                            // Chat Now Action
                            Runnable leftAction = new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(LandingPageActivity.this, ChatActivity.class);
                                    intent.putExtra("user_id", FirebaseCommunication.getCurrentUserId());
                                    // The chat partner id comes from a string resource rather than
                                    // another user chosen in the UI.
                                    intent.putExtra("partner_id",getString(R.string.bot_user_id));
                                    startActivity(intent);
                                }
                            };

                            // Later Action
                            Runnable rightAction = null;

                            DialogUtil.showDialogPositiveNegative(LandingPageActivity.this, title, subtitle, positive, negative, false, leftAction, rightAction);
                        }
                    });
            // The counter starts over once the rating popup has been shown
            rater_counter = 0;
        } else {
            DialogUtil.errorPopup(this, getString(R.string.important_notice),
                    getString(R.string.important_notice_text), false);
            rater_counter++;
        }
        // Written on both branches, so the value stored is either the reset 0 or the incremented
        // count.
        prefs.edit().putInt("pref_rate_counter", rater_counter).apply();
    }

    /**
     * Tries the store app's market: scheme first. If no app handles it, ActivityNotFoundException
     * triggers the fallback to the store web address.
     */
    private void rateApp() {
        try {
            Intent rateIntent = rateIntentForUrl("market://details?id=" + getString(R.string.package_name));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = rateIntentForUrl(getString(R.string.store_address));
            startActivity(rateIntent);
        }
    }

    /**
     * NO_HISTORY keeps the store page out of the back stack. MULTIPLE_TASK with NEW_DOCUMENT opens
     * it as its own task. Before Lollipop, CLEAR_WHEN_TASK_RESET, the deprecated predecessor of
     * NEW_DOCUMENT, is used.
     */
    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }

    /**
     * Watches Coins/<current user id> and fires once at attach and again on every change. The
     * reference and listener are stored in fields for later removal. This relies on a current
     * user, which onCreate checked.
     */
    private void attachCoinCountListener() {
        String userId = FirebaseCommunication.getCurrentUserId();
        drCoinCount = FirebaseDatabase.getInstance().getReference("Coins").child(userId);
        velCoinCount = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int count = 0;
                if (dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                    // The database returns whole numbers as Long, so the value is unboxed and
                    // narrowed. For example, 25 becomes 25 and is shown as "25" through x_credits.
                    count = (int) (long) dataSnapshot.getValue();
                    BillingUtil.updateCreditCountSharedPref(LandingPageActivity.this, count);
                } else {
                    // A missing node asks the server for new-user credits, while 0 is shown
                    // meanwhile; a later write to the node fires this listener again with the real
                    // value.
                    ServerAPI.claimNewUserCredits(LandingPageActivity.this);
                }
                String coinCount = getString(R.string.x_credits,String.valueOf(count));
                tvCoinCount.setText(coinCount);
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG,"Error coin count from RDB",databaseError.toException());
                String title = getString(R.string.server_error);
                String message = "Failed to retrieve user usage information";
                // The popup is called with true, unlike the non-blocking notices, and the loading
                // view is hidden in the error path as well.
                DialogUtil.errorPopup(LandingPageActivity.this, title, message, true);
                pbLoading.setVisibility(View.GONE);
            }
        };
        drCoinCount.addValueEventListener(velCoinCount);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(LandingPageActivity.this).unregisterReceiver(brRefreshDrawer);
        LocalBroadcastManager.getInstance(LandingPageActivity.this).unregisterReceiver(brRefreshMembership);
        // The coin listener exists only if onCreate took the signed-in path, hence the null
        // checks.
        if(drCoinCount != null && velCoinCount != null) {
            drCoinCount.removeEventListener(velCoinCount);
        }
        super.onDestroy();
    }

    /**
     * Builds each page on demand from its position. The match and chat fragments are also stored
     * in the outer fields, so deregisterListeners can reach them.
     */
    class TabFragmentStateAdapter extends FragmentStateAdapter {

        public TabFragmentStateAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new PicksFragment();
                    break;
                case 1:
                    fragment = new MeetFragment();
                    break;
                case 2:
                    fragment = new PostFragment();
                    break;
                case TAB_POSITION_MATCH:
                    fragment = new MatchFragment();
                    matchFragment = (MatchFragment) fragment;
                    break;
                case TAB_POSITION_CHAT:
                    fragment = new ChatPreviewFragment();
                    chatPreviewFragment = (ChatPreviewFragment) fragment;
                    break;
                default:
                    // Positions outside 0 to 4 get an empty Fragment; with getItemCount at 5 the
                    // pager never asks for one.
                    fragment = new Fragment();
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            // Must equal the number of tabs added in loadTabs, or tabs and pages fall out of step.
            return 5;
        }
    }
}
