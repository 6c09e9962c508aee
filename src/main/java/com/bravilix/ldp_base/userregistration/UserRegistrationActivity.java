/*
 * Runs a paged sign-up flow in a ViewPager2 whose pages are fragments. Swiping is off, so pages
 * change only through swipeToNextFragment and swipeToPrevFragment, which the fragments call. Each
 * page posts its input as a fragment result on "user_registration_channel", marked by a
 * "user_registration_tag" value, and the listener copies it into this activity's fields. A tag 4
 * result starts account creation: after a check on the advertising ID, createUserProfile either
 * creates an email/password account in Firebase Auth or signs in with a Google or Facebook token.
 * It then sends the profile to the server and finishes. The email flow shows four pages; the
 * Google or Facebook flow shows two.
 */
package com.bravilix.ldp_base.userregistration;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class UserRegistrationActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    /**
     * Read from the launching intent. This flag or the Facebook flag switches to the two-page flow
     * and to token sign-in instead of password sign-up.
     */
    private boolean isNewGoogleUser = false;
    private boolean isNewFacebookUser = false;
    /**
     * Filled only once Firebase returns the signed-in user inside createUserProfile.
     */
    private String userId = "";
    /**
     * Starts as the intent's email ("" if absent). It is replaced by the tag 1 result, or in the
     * Google or Facebook flow by the Firebase user's email.
     */
    private String userEmail = "";
    private String userName = "";
    private String userPassword = "";
    /**
     * Stays "" until the gender page reports. "" is also what that page sends for its third
     * choice.
     */
    private String userGender = "";
    private List<String> listImageFileName = new ArrayList<>();
    private String photoFileName = "";
    /**
     * Shared progress overlay. It is also handed to the FirebaseCommunication and ServerAPI calls,
     * which receive it along with the work they run.
     */
    private View pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);

        // A non-empty email here makes the adapter pre-fill the first page with it.
        userEmail = getIntent().hasExtra("registration_email_address") ? getIntent().getStringExtra("registration_email_address") : "";
        isNewGoogleUser = getIntent().getBooleanExtra("registration_is_new_google_user", false);
        isNewFacebookUser = getIntent().getBooleanExtra("registration_is_new_facebook_user", false);

        viewPager = findViewById(R.id.vpBookLesson);
        pbLoading = findViewById(R.id.pbLoading);

        // The adapter gets only the combined Google-or-Facebook flag, which fixes the page count
        // at 2 or 4.
        RegistrationFragmentStateAdapter adapter = new RegistrationFragmentStateAdapter(getSupportFragmentManager(), getLifecycle(), userEmail, isNewGoogleUser || isNewFacebookUser);
        viewPager.setAdapter(adapter);

        // do not allow swipeing
        viewPager.setUserInputEnabled(false);

        // With this activity passed as lifecycle owner, results are delivered while it is at least
        // started. A page submitted again overwrites the fields stored for its tag.
        getSupportFragmentManager().setFragmentResultListener("user_registration_channel",
                this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
                        // Each tag fills only its own fields; unknown tags fall to default and
                        // change nothing.
                        switch (result.getString("user_registration_tag")){
                            case "user_registration_tag_1": {
                                userEmail = result.getString("user_email");
                                userName = result.getString("user_name");
                                break;
                            }
                            case "user_registration_tag_2": {
                                userPassword = result.getString("user_password");
                                break;
                            }
                            case "user_registration_tag_3": {
                                userGender = result.getString("user_gender");
                                break;
                            }
                            // Final step. The spinner is shown before the check, and
                            // createUserProfile is the Runnable handed to runIfNotBlacklisted
                            // together with the advertising ID and the spinner.
                            case "user_registration_tag_4": {
                                pbLoading.setVisibility(View.VISIBLE);
                                String advertisingId = AuthenticationUtil.getAdId(UserRegistrationActivity.this);
                                FirebaseCommunication.runIfNotBlacklisted(UserRegistrationActivity.this, advertisingId, new Runnable() {
                                    @Override
                                    public void run() {
                                        createUserProfile();
                                    }
                                }, pbLoading);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Lets a page show the shared spinner; nothing in this method hides it again.
     */
    public void turnOnPbLoading(){
        pbLoading.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the path from the intent flags. The email path needs the tag 1 email and the tag 2
     * password; if either is missing or empty, an error dialog appears and Firebase is not
     * contacted.
     */
    private void createUserProfile(){
        if(!isNewGoogleUser && !isNewFacebookUser) {
            if (userEmail != null && !userEmail.isEmpty()) {
                if (userPassword != null && !userPassword.isEmpty()) {
                    FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                    pbLoading.setVisibility(View.VISIBLE);
                    // Account creation is asynchronous, so all later steps run inside this
                    // completion listener.
                    firebaseAuth.createUserWithEmailAndPassword(userEmail, userPassword).addOnCompleteListener(
                            new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.isSuccessful()) {
                                        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
                                        // The new account's uid is used as the id for both the
                                        // Firebase profile update and the server profile.
                                        userId = currentUser.getUid();

                                        // Chained steps: update the Firebase user's name, then
                                        // send the server profile with the gender, then show the
                                        // success toast and finish. Each step starts inside the
                                        // previous step's Runnable.
                                        FirebaseCommunication.updateFirebaseUser(UserRegistrationActivity.this,
                                                userId, userName,
                                                null, new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        User user = new User(userEmail, userId, userName);
                                                        user.setUserGender(userGender);

                                                        ServerAPI.updateProfile(UserRegistrationActivity.this, user, true,
                                                                pbLoading, new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(UserRegistrationActivity.this, R.string.user_created_successfully, Toast.LENGTH_SHORT).show();
                                                                        finish();
                                                                    }
                                                                });
                                                    }
                                                });
                                    } else {
                                        // On failure the exception text is shown and the spinner
                                        // hidden, so the user stays on the last page and can tap
                                        // again.
                                        Toast.makeText(UserRegistrationActivity.this, getString(R.string.signup_failed, task.getException()), Toast.LENGTH_SHORT).show();

                                        pbLoading.setVisibility(View.GONE);
                                    }
                                }
                            }
                    );
                } else {
                    // Reached only when no password result arrived or it was empty.
                    DialogUtil.errorPopup(this, getString(R.string.password_is_empty),
                            getString(R.string.password_cannot_be_empty_please_try_again_or_contact_developer_if_the_problem_persists), true);
                }
            } else {
                // Reached when no email is known from the intent or from the tag 1 result.
                DialogUtil.errorPopup(this, getString(R.string.username_is_empty),
                        getString(R.string.username_cannot_be_empty_please_try_again_or_contact_developer_if_the_problem_persists), true);
            }
        }else {
            // Token sign-in path, with the intent's token or "" when absent. This branch needs one
            // of the two flags, so isNewGoogleUser false here means a Facebook sign-up.
            FirebaseCommunication.firebaseAuthWithGoogleOrFacebook(this,
                    getIntent().hasExtra("registration_new_google_or_facebook_token") ?
                            getIntent().getStringExtra("registration_new_google_or_facebook_token") : "",
                    new Runnable() {
                        @Override
                        public void run() {
                            // Email, id and name come from the signed-in Firebase user, with ""
                            // for any null value. They replace whatever the pages reported; only
                            // the gender comes from a page.
                            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                            userEmail = currentUser.getEmail() != null ? currentUser.getEmail() : "";
                            userId = currentUser.getUid() != null ? currentUser.getUid() : "";
                            userName = currentUser.getDisplayName() != null ? currentUser.getDisplayName() : "";

                            User user = new User(userEmail, userId, userName);
                            user.setUserGender(userGender);

                            ServerAPI.updateProfile(UserRegistrationActivity.this, user, true,
                                    pbLoading, new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(UserRegistrationActivity.this, R.string.user_created_successfully, Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                        }
                    }, pbLoading, isNewGoogleUser);
        }
    }

    /**
     * Has no upper bound check; ViewPager2 clamps an index past the last page to the last one.
     */
    public void swipeToNextFragment(){
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }

    /**
     * Back from the first page leaves the flow. For a Google sign-up it also signs the Google
     * client out before finishing; a Facebook sign-up finishes without a sign-out.
     */
    public void swipeToPrevFragment(){
        if(viewPager.getCurrentItem() - 1 < 0){
            if(isNewGoogleUser){
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .build();
                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
                mGoogleSignInClient.signOut();
            }
            finish();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Builds pages by position. The Google or Facebook flow gets gender then terms; the email flow
     * gets email/username, password, gender, then terms. The tag 1 to 3 results therefore arrive
     * in page order.
     */
    public static class RegistrationFragmentStateAdapter extends FragmentStateAdapter {
        private boolean isNewGoogleOrFacebookUser;
        private String email;

        public RegistrationFragmentStateAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, String email, boolean isNewGoogleOrFacebookUser){
            super(fragmentManager, lifecycle);
            this.email = email;
            this.isNewGoogleOrFacebookUser = isNewGoogleOrFacebookUser;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returned only for a position none of the branches handles, which getItemCount keeps
            // from being asked for.
            Fragment fragment = new Fragment();
            if(isNewGoogleOrFacebookUser){
                if(position == 0){
                    return new UserRegistrationGenderPrefFragment();
                } else if(position == 1){
                    return new UserRegistrationTermsFragment();
                }
            } else {
                if(position == 0){
                    if(email != null && !email.isEmpty()){
                        // newInstance already stores the email under the same key; the bundle
                        // below replaces those arguments with an equal one.
                        fragment = UserRegistrationEmailUsernameFragment.newInstance(email);
                        Bundle bundle = new Bundle();
                        bundle.putString("registration_email_address", email);
                        fragment.setArguments(bundle);
                        return fragment;
                    }
                    else {
                        fragment = new UserRegistrationEmailUsernameFragment();
                        return fragment;
                    }
                } else if(position == 1){
                    fragment = new UserRegistrationPasswordFragment();
                    return fragment;
                } else if(position == 2){
                    fragment = new UserRegistrationGenderPrefFragment();
                    return fragment;
                } else if(position == 3){
                    fragment = new UserRegistrationTermsFragment();
                    return fragment;
                }
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            if(isNewGoogleOrFacebookUser){
                return 2;
            } else {
                return 4;
            }
        }
    }

    private static final String TAG = "UserRegistrationActivity.java";
}
