/*
 * Drives sign-in for email and password typed into the form, and for Google through the sign-in
 * intent; the same provider check also serves Facebook when its last argument is false. Google
 * results arrive in arlSignInGoogle, which passes the ID token and email to
 * checkNewGoogleOrFacebookUser. That method looks up the sign-in methods already used with the
 * email. It then either rejects a mismatched provider, signs in through FirebaseCommunication, or
 * hands the token to registration for a new account. Successful sign-ins go through
 * checkEmailVerificationStatus to loginSequence, which registers the device token, records the
 * login and opens the landing page.
 */
package com.bravilix.ldp_base.startapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.UserInfo;
import com.bravilix.ldp_base.LandingPageActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.password.ResetPasswordActivity;
import com.bravilix.ldp_base.userregistration.UserRegistrationActivity;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.List;

// Activity for handling login by email/password, Google or Facebook
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    private TextInputEditText etEmail, etPassword;
    /**
     * These hold the last trimmed form input. btnSignupClick and tvResetPasswordClick overwrite
     * email as well, not only the login button.
     */
    private String email, password;
    private SwitchMaterial switchEmailSignIn;
    private LinearLayout llEmailSignIn;
    private View pbLoading;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * This is registered as a field initializer because AndroidX requires
     * registerForActivityResult to be called before the activity is started. signInGoogle launches
     * through it.
     */
    ActivityResultLauncher<Intent> arlSignInGoogle =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // Without a result Intent there is no account to read, so the user
                            // gets a toast and the spinner shown by the Google button is hidden.
                            if (result.getData() != null) {
                                // getSignedInAccountFromIntent wraps the outcome in a Task.
                                // getResult(ApiException.class) rethrows a sign-in failure as
                                // ApiException, which the catch below turns into an error popup.
                                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                                try {
                                    // Google Sign In was successful, authenticate with Firebase
                                    GoogleSignInAccount account = task.getResult(ApiException.class);
                                    String email = account.getEmail();
                                    Log.d(TAG, "firebaseAuthWithGoogle:" + account.getId());
                                    // Check if user registered using a different method (e.g. user registered as facebook but login w/ Google) (final argument true indicates Google)
                                    checkNewGoogleOrFacebookUser(account.getIdToken(), email, true);
                                } catch (ApiException e) {
                                    // The exception is passed as a format argument, so its text
                                    // appears inside the popup message.
                                    String message = getString(R.string.failed_to_sign_in_via_google_please_contact_the_developer_prompt, e);
                                    DialogUtil.errorPopup(LoginActivity.this, "Login error", message, false);
                                    e.printStackTrace();
                                    pbLoading.setVisibility(View.GONE);
                                }
                            } else {
                                Toast.makeText(LoginActivity.this, R.string.failed_to_sign_in_via_google_please_contact_the_developer, Toast.LENGTH_LONG).show();
                                pbLoading.setVisibility(View.GONE);
                            }
                        }
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs a process-wide handler for uncaught exceptions on every thread. It replaces any
        // handler set earlier, such as the one SplashActivity installs.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(LoginActivity.this));

        // These flags lay the content out behind the status bar, so the layout itself must leave
        // room for it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setContentView(R.layout.activity_login);

        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        // Progress bar while data is loading
        pbLoading = findViewById(R.id.pbLoading);

        //////////////////////////////////////////// GOOGLE SIGN IN //////////////////////////////////////////
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_sign_in_web_client_id))
                .requestEmail()
                .build();

        // The options request an ID token for the web client ID and the user's email.
        // checkNewGoogleOrFacebookUser needs both: the email to look up existing methods and the
        // token to sign in to Firebase.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        SignInButton sibGoogle = findViewById(R.id.sibGoogle);
        sibGoogle.setSize(SignInButton.SIZE_WIDE);
        sibGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown before the picker opens. The result callback or later steps
                // hide it again.
                pbLoading.setVisibility(View.VISIBLE);
                signInGoogle();
            }
        });

        //////////////////////////////////////////// EMAIL SIGN IN //////////////////////////////////////////
        switchEmailSignIn = findViewById(R.id.switchEmailSignIn);
        llEmailSignIn = findViewById(R.id.llEmailSignIn);
        // The email form's visibility follows the switch; its starting visibility comes from the
        // layout.
        switchEmailSignIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    llEmailSignIn.setVisibility(View.VISIBLE);
                } else {
                    llEmailSignIn.setVisibility(View.GONE);
                }
            }
        });
    }

    /////////////////////////////////// START GOOGLE SIGN IN CODE ///////////////////////////////////
    // Start Google Sign In process
    private void signInGoogle() {
        // The intent opens Google's account picker, and the result returns to arlSignInGoogle.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        arlSignInGoogle.launch(signInIntent);
    }

    // Check if user registered using a different method (Google or Facebook)
    private void checkNewGoogleOrFacebookUser(String signInToken, String email, final boolean isAuthWithGoogle) {
        // A non-empty method list means the email already has an account. An empty list means a
        // new user, who is sent to registration with the token. A failed lookup or a null result
        // only shows a toast.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        mAuth.fetchSignInMethodsForEmail(email)
                .addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
                    @Override
                    public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
                        if (task.isSuccessful() && task.getResult() != null && task.getResult().getSignInMethods() != null) {
                            List<String> signInMethods = task.getResult().getSignInMethods();

                            if (signInMethods.size() > 0) {
                                // && binds tighter than ||, so this reads as (Google without
                                // google.com) or (Facebook without facebook.com). For example,
                                // methods ["google.com", "password"] with Google give false and
                                // sign-in proceeds, while ["password"] gives true.
                                boolean notCorrectAuthProvider = isAuthWithGoogle && !signInMethods.contains(GoogleAuthProvider.PROVIDER_ID) ||
                                        !isAuthWithGoogle && !signInMethods.contains(FacebookAuthProvider.PROVIDER_ID);
                                if (notCorrectAuthProvider) {
                                    // Wrong login method
                                    String header = getString(R.string.authentication_error);
                                    String loginMethod = isAuthWithGoogle ? "Google" : "Facebook";
                                    // The message names the provider that was tried and lists the
                                    // stored methods, so the user can see which login to use
                                    // instead.
                                    String message = getString(R.string.unable_to_authenticate_using_x_the_login_method_associated_with_this_email_address_is_y, loginMethod, Utilities.listToStringComma(signInMethods));
                                    DialogUtil.errorPopup(LoginActivity.this, header, message, false);

                                    // Remove user from Google sign in storage
                                    AuthenticationUtil.logoutGoogle(LoginActivity.this);
                                    // The Google session is signed out first, so the next Google
                                    // attempt shows the account picker again instead of reusing
                                    // the rejected account.
                                    pbLoading.setVisibility(View.GONE);
                                } else {
                                    // Legitimate user already registered w/ chosen method.
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            checkEmailVerificationStatus();
                                        }
                                    };

                                    // FirebaseCommunication receives the token, the provider
                                    // choice, pbLoading and a runnable. The runnable continues
                                    // into the same checkEmailVerificationStatus step used by
                                    // email login.
                                    FirebaseCommunication.firebaseAuthWithGoogleOrFacebook(LoginActivity.this, signInToken, runnable, pbLoading, isAuthWithGoogle);
                                }
                            } else {
                                // New user; sign up using Google/Facebook
                                pbLoading.setVisibility(View.GONE);

                                // Only one of the two provider keys is set to tell registration
                                // which provider issued the token. This activity is not finished,
                                // so going back returns here.
                                Intent in = new Intent(LoginActivity.this, UserRegistrationActivity.class);
                                if (isAuthWithGoogle) {
                                    in.putExtra("registration_is_new_google_user", true);
                                } else {
                                    in.putExtra("registration_is_new_facebook_user", true);
                                }
                                in.putExtra("registration_new_google_or_facebook_token", signInToken);
                                startActivity(in);
                            }
                        } else {
                            // The lookup failed, or returned no method list; the Task's exception
                            // is shown in the toast.
                            Toast.makeText(LoginActivity.this, getString(R.string.failed_to_authenticate_prompt, task.getException()), Toast.LENGTH_LONG).show();
                            pbLoading.setVisibility(View.GONE);
                        }
                    }
                });
    }

    ////////////////////////////////////////////### START EMAIL SIGN IN CODE ###/////////////////////////////////////////////
    @Override
    protected void onStart() {
        super.onStart();

        // This runs every time the activity becomes visible, including after returning from
        // VerifyEmailActivity or registration. The country check comes first and blocks both
        // branches. Admins skip the email-verification check and go straight to loginSequence. If
        // the user is not logged in, nothing happens and the form stays.
        if (AuthenticationUtil.isConnectedFromBlacklistedCountry(LoginActivity.this)) {
            String message = "You are connecting from a country in which our service is unavailable. " +
                    "Please contact us if you have any questions.";
            DialogUtil.errorPopup(LoginActivity.this, "Service unavailable", message, true);
        } else if (AuthenticationUtil.isLoggedIn(LoginActivity.this)) {
            if (AuthenticationUtil.isAdmin(LoginActivity.this)) {
                loginSequence();
            } else {
                // User already logged in, proceed to home.
                checkEmailVerificationStatus();
            }
        }
    }

    // Button click for logging in (email/password)
    public void btnLoginClick(View view) {
        // Both values are trimmed, so a password typed as " abc " is sent as "abc".
        email = etEmail.getText().toString().trim();
        password = etPassword.getText().toString().trim();

        // Checks run in order: email present, email format, then password present. The first
        // failure sets an error on its field and returns before any network call.
        if (email.equals("")) {
            etEmail.setError(getString(R.string.enter_email));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError(getString(R.string.enter_correct_email));
            return;
        }
        if (password.equals("")) {
            etPassword.setError(getString(R.string.enter_password));
            return;
        }

        // Connectivity is checked before the spinner is shown, so an offline user gets the dialog
        // with no spinner to hide.
        if (Utilities.connectionAvailable(this)) {
            pbLoading.setVisibility(View.VISIBLE);

            // Authenticate using Firebase
            FirebaseAuth mAuth = FirebaseAuth.getInstance();
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                checkEmailVerificationStatus();
                            } else {
                                // If sign in fails, display a message to the user.
                                Toast.makeText(LoginActivity.this, getString(R.string.failed_to_login, task.getException()), Toast.LENGTH_LONG).show();
                                pbLoading.setVisibility(View.GONE);
                            }
                        }
                    });
        } else {
            DialogUtil.errorPopup(LoginActivity.this, getString(R.string.internet_unavailable), getString(R.string.you_are_not_connected_to_the_internet_please_try_again_later), false);
        }
    }

    // If non-Google/non-Facebook user and email not verified then redirect to verify email page
    private void checkEmailVerificationStatus() {
        // Goes through the provider entries and stops at the first Google, Facebook or password
        // entry. Entries with other provider IDs are passed over. Google and Facebook accounts
        // skip the verification check.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        for (UserInfo profile : user.getProviderData()) {
            // Id of the provider (ex: google.com)
            String providerId = profile.getProviderId();
            if (providerId.equals(GoogleAuthProvider.PROVIDER_ID) || providerId.equals(FacebookAuthProvider.PROVIDER_ID)) {
                // User logged in using Google or Facebook
                loginSequence();
                break;
            } else if (providerId.equals(EmailAuthProvider.PROVIDER_ID)) {
                // User logged in using email
                if (user.isEmailVerified()) {
                    // Redirect to main page
                    loginSequence();
                } else {
                    // Redirect to verify email page
                    Toast.makeText(LoginActivity.this, R.string.email_not_verified_please_verify_email_to_proceed, Toast.LENGTH_SHORT).show();
                    // This activity stays open underneath. When VerifyEmailActivity finishes,
                    // onStart runs again and repeats this check.
                    startActivity(new Intent(LoginActivity.this, VerifyEmailActivity.class));
                    pbLoading.setVisibility(View.GONE);
                }
                break;
            }
        }
    }
    ////////////////////////////////////////////### END EMAIL SIGN IN CODE ###/////////////////////////////////////////////


    private void loginSequence() {
        // Registers the device token and records the login time for the current user ID before
        // navigating.
        FirebaseCommunication.initializeDeviceToken(LoginActivity.this);
        ServerAPI.updateLastLogin(LoginActivity.this, FirebaseCommunication.getCurrentUserId());

        Toast.makeText(LoginActivity.this, R.string.login_successful, Toast.LENGTH_SHORT).show();
        pbLoading.setVisibility(View.GONE);
        Intent intent = new Intent(LoginActivity.this, LandingPageActivity.class);
        startActivity(intent);
        // Finishing removes the login screen, so going back from the landing page does not return
        // here.
        finish();
    }
    /////////////////////////////////////////# END LOGIN CODE #/////////////////////////////////////////////

    /////////////////////////////////////////# LOGIN ELEMENTS #/////////////////////////////////////////////
    public void btnSignupClick(View view) {
        // A typed email is passed to registration only if it matches the email pattern; otherwise
        // registration opens empty.
        Intent in = new Intent(LoginActivity.this, UserRegistrationActivity.class);

        email = etEmail.getText().toString().trim();
        if (email != null && !email.isEmpty()) {
            // Check format of email
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                in.putExtra("registration_email_address", email);
            }
        }
        startActivity(in);
    }

    public void tvResetPasswordClick(View view) {
        // Uses the same email rule and the same extra key as btnSignupClick, so
        // ResetPasswordActivity reads "registration_email_address" too.
        Intent in = new Intent(LoginActivity.this, ResetPasswordActivity.class);

        email = etEmail.getText().toString().trim();
        if (email != null && !email.isEmpty()) {
            // Check format of email
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                in.putExtra("registration_email_address", email);
            }
        }
        startActivity(in);
    }
    /////////////////////////////////////////# END LOGIN ELEMENTS #/////////////////////////////////////////////
}
