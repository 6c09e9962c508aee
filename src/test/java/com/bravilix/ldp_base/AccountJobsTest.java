package com.bravilix.ldp_base;

import static com.bravilix.ldp_base.TestSupport.await;
import static com.bravilix.ldp_base.TestSupport.context;
import static com.bravilix.ldp_base.TestSupport.signUp;
import static com.bravilix.ldp_base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.bravilix.ldp_base.password.ChangePasswordActivity;
import com.bravilix.ldp_base.password.ResetPasswordActivity;
import com.bravilix.ldp_base.startapp.LoginActivity;
import com.bravilix.ldp_base.startapp.SplashActivity;
import com.bravilix.ldp_base.startapp.VerifyEmailActivity;
import com.bravilix.ldp_base.userregistration.UserRegistrationActivity;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import standin.AuthMail;
import standin.GoogleAccounts;
import standin.RemoteConfigParameters;
import standin.Store;

/** Jobs A1-A8 of issue 8: start-up, log-in, Google sign-in, routing, registration, verify e-mail, reset and change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    @Before
    public void setUp() {
        TestSupport.reset();
        // The host's part: Android creates the manifest's FirebaseInitProvider at process start; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bravilix.ldp_base.firebaseinitprovider");
    }

    // A1
    @Test
    public void startUpCopiesRemoteConfigAndOpensLogin() {
        RemoteConfigParameters.set("new_user_free_coins", "45");
        RemoteConfigParameters.set("do_women_pay", "false");
        RemoteConfigParameters.set("blacklisted_countries", "[\"kp\",\"sy\"]");
        grantStorage();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        SharedPrefUtil pref = new SharedPrefUtil(splash);
        waitFor(() -> pref.getInt("new_user_free_coins", 0) == 45);
        assertEquals(2, pref.getInt("reward_coin_increment", 0));
        assertFalse(pref.getBoolean("do_women_pay", true));
        assertTrue(pref.getBoolean("do_men_pay", false));
        assertEquals("[\"kp\",\"sy\"]", pref.getString("blacklisted_countries", ""));
        assertEquals(RemoteConfigParameters.get("ad_unit_id_app_open"), pref.getString("ad_type_app_open", ""));
        assertNull(shadowOf(splash).peekNextStartedActivity()); // the splash stays 1.2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(LoginActivity.class.getName(), screen(next(splash)));
        assertTrue(splash.isFinishing());
    }

    // A1: storage permission denied -> Settings / Run app; force_update_required -> the update dialog
    @Test
    public void startUpPermissionDeniedAndForcedUpdate() {
        SplashActivity splash = deniedSplash();
        AlertDialog denied = dialog();
        assertTrue(text(denied).contains("Storage permission denied"));
        assertEquals("Settings", denied.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Run app
        assertEquals(LoginActivity.class.getName(), screen(next(splash)));

        SplashActivity other = deniedSplash();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Settings
        Intent settings = next(other);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context().getPackageName(), settings.getDataString());
        assertTrue(other.isFinishing());

        RemoteConfigParameters.set("force_update_required", "true");
        RemoteConfigParameters.set("force_update_current_version_code", "1000");
        grantStorage();
        SplashActivity outdated = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog update = dialog();
        assertTrue(text(update).contains("Critical Update Available"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = next(outdated); // the store, never the login screen
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(RemoteConfigParameters.get("force_update_store_url"), store.getDataString());
        assertTrue(outdated.isFinishing());
    }

    // A2
    @Test
    public void emailLoginOpensLandingAndRecordsLastLogin() {
        String uid = signUp("Alice", "female", 1995);
        auth.signOut();
        LoginActivity login = login();
        type(login, R.id.etEmail, "alice@mail.test");
        type(login, R.id.etPassword, "secret12");
        click(login, R.id.btnLogin);
        assertEquals(LandingPageActivity.class.getName(), screen(next(login)));
        assertTrue(login.isFinishing());
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        TestSupport.waitForRequests("update-last-login", 1);
        assertTrue(Store.logged("request:update-last-login").get(0).toString().contains(uid));
    }

    // A2: empty fields, wrong password, unverified user
    @Test
    public void emailLoginRejectsBadInputAndSendsUnverifiedToVerify() {
        signUp("Bea", "female", 1990);
        auth.signOut();
        LoginActivity login = login();
        click(login, R.id.btnLogin);
        assertEquals("Enter your email address", error(login, R.id.etEmail));
        type(login, R.id.etEmail, "bea@mail.test");
        click(login, R.id.btnLogin);
        assertEquals("Enter your password", error(login, R.id.etPassword));
        type(login, R.id.etPassword, "wrong123");
        click(login, R.id.btnLogin);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to log in"));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(auth.getCurrentUser());

        await(auth.createUserWithEmailAndPassword("cid@mail.test", "secret12"));
        auth.signOut();
        type(login, R.id.etEmail, "cid@mail.test");
        type(login, R.id.etPassword, "secret12");
        click(login, R.id.btnLogin);
        assertEquals(VerifyEmailActivity.class.getName(), screen(next(login)));
        assertFalse(login.isFinishing());
    }

    // A3
    @Test
    public void googleSignInOfKnownUserOpensLanding() {
        GoogleAccounts.add("gina@gmail.test", "Gina Lopez");
        String token = GoogleAccounts.chooserResult().getStringExtra(GoogleAccounts.EXTRA_ID_TOKEN);
        await(auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)));
        String uid = auth.getCurrentUser().getUid();
        auth.signOut();
        LoginActivity login = login();
        google(login);
        assertEquals(LandingPageActivity.class.getName(), screen(next(login)));
        assertEquals(uid, auth.getCurrentUser().getUid());
        TestSupport.waitForRequests("update-last-login", 1);
    }

    // A3: a new Google account -> registration; an address registered with a password -> error popup
    @Test
    public void googleSignInRoutesNewAccountsAndRefusesPasswordAccounts() {
        LoginActivity login = login();
        GoogleAccounts.add("hank@gmail.test", "Hank Moe");
        google(login);
        Intent registration = next(login);
        assertEquals(UserRegistrationActivity.class.getName(), screen(registration));
        assertTrue(registration.getBooleanExtra("registration_is_new_google_user", false));
        String token = registration.getStringExtra("registration_new_google_or_facebook_token");
        assertEquals("hank@gmail.test", Store.googleToken(token).get("email"));

        signUp("Ivy", "female", 1993);
        auth.signOut();
        GoogleAccounts.add("ivy@mail.test", "Ivy");
        google(login);
        AlertDialog popup = dialog();
        assertTrue(text(popup).contains("Authentication error"));
        assertTrue(text(popup).contains("Unable to authenticate using Google. The login method associated with this email address is password"));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(auth.getCurrentUser());
    }

    // A4
    @Test
    public void loginFromBlacklistedCountryShowsPopupThatClosesTheScreen() {
        signUp("Jon", "male", 1988); // signed in: blocked all the same
        RemoteConfigParameters.set("blacklisted_countries", "[\"kp\",\"ru\"]");
        shadowOf(context().getSystemService(TelephonyManager.class)).setSimCountryIso("ru");
        grantStorage();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(splash)).setup().get();
        AlertDialog popup = dialog();
        assertTrue(text(popup).contains("Service unavailable"));
        assertNull(shadowOf(login).peekNextStartedActivity());
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }

    // A5
    @Test
    public void registrationCreatesAccountAndProfile() {
        LoginActivity login = login();
        type(login, R.id.etEmail, "carol@mail.test");
        click(login, R.id.btnSignup);
        UserRegistrationActivity reg = Robolectric.buildActivity(UserRegistrationActivity.class, next(login)).setup().get();
        View p0 = page(reg, 0);
        assertEquals("carol@mail.test", ((TextView) p0.findViewById(R.id.etUserEmail)).getText().toString());
        type(p0, R.id.etUserName, "CarolW");
        click(p0, R.id.tvNext);
        View p1 = page(reg, 1);
        type(p1, R.id.etUserPassword, "garden7");
        type(p1, R.id.etConfirmPassword, "garden7");
        click(p1, R.id.tvNext);
        View p2 = page(reg, 2);
        ((RadioButton) p2.findViewById(R.id.rbWomen)).setChecked(true);
        click(p2, R.id.tvNext);
        click(page(reg, 3), R.id.tvFinish);
        waitFor(reg::isFinishing);
        assertEquals("User created successfully", ShadowToast.getTextOfLatestToast());

        Map<String, Object> account = Store.account("carol@mail.test");
        String uid = (String) account.get("uid");
        assertEquals("garden7", account.get("password"));
        assertEquals("carolw", account.get("displayName"));
        Map<String, Object> doc = Store.document("Users/" + uid);
        assertEquals("carol@mail.test", doc.get("userEmail"));
        assertEquals("carolw", doc.get("userName"));
        assertEquals("female", doc.get("userGender"));
        assertTrue(context().getSharedPreferences("ldp_base_prefs", 0).contains("is_profile_complete_" + uid));
    }

    // A5: an address already registered; "Previous" on the second page
    @Test
    public void registrationRefusesKnownAddressAndGoesBackAPage() {
        signUp("Dave", "male", 1985);
        auth.signOut();
        UserRegistrationActivity reg = Robolectric.buildActivity(UserRegistrationActivity.class,
                new Intent(context(), UserRegistrationActivity.class)).setup().get();
        View p0 = page(reg, 0);
        type(p0, R.id.etUserEmail, "dave@mail.test");
        type(p0, R.id.etUserName, "newdave");
        click(p0, R.id.tvNext);
        waitFor(() -> ((TextView) p0.findViewById(R.id.etUserEmail)).getError() != null);
        assertEquals("This email address is already registered", error(p0, R.id.etUserEmail));
        assertEquals(0, pager(reg).getCurrentItem());

        type(p0, R.id.etUserEmail, "dora@mail.test");
        click(p0, R.id.tvNext);
        click(page(reg, 1), R.id.tvPrev);
        click(page(reg, 0), R.id.tvPrev);
        assertTrue(reg.isFinishing());
    }

    // A6
    @Test
    public void verifyEmailThenTryLoginOpensLanding() {
        await(auth.createUserWithEmailAndPassword("kim@mail.test", "secret12"));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        VerifyEmailActivity verify = verifyScreen(login);
        assertEquals("kim@mail.test", ((TextView) verify.findViewById(R.id.tvEmail)).getText().toString());
        click(verify, R.id.btnSendEmail);
        waitFor(() -> Store.logged("verification_email").contains("kim@mail.test"));
        assertEquals(true, Store.account("kim@mail.test").get("verificationPending"));
        assertEquals("Resend email", ((TextView) verify.findViewById(R.id.btnSendEmail)).getText().toString());

        AuthMail.clickVerificationLink("kim@mail.test");
        click(verify, R.id.btnTryLogin);
        waitFor(verify::isFinishing);
        login.restart().resume();
        assertEquals(LandingPageActivity.class.getName(), screen(next(login.get())));
    }

    // A6: cancel
    @Test
    public void verifyEmailCancelSignsOutToLogin() {
        await(auth.createUserWithEmailAndPassword("lee@mail.test", "secret12"));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        VerifyEmailActivity verify = verifyScreen(login);
        click(verify, R.id.btnCancelLogin);
        assertTrue(verify.isFinishing());
        assertNull(auth.getCurrentUser());
        login.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login.get()).peekNextStartedActivity());
        assertFalse(login.get().isFinishing());
    }

    // A7 (and its empty field)
    @Test
    public void resetPasswordSendsMail() {
        signUp("Mia", "female", 1992);
        auth.signOut();
        LoginActivity login = login();
        type(login, R.id.etEmail, "mia@mail.test");
        click(login, R.id.tvResetPassword);
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next(login)).setup().get();
        click(reset, R.id.btnResetPassword);
        waitFor(() -> Store.logged("password_reset_email").contains("mia@mail.test"));
        AlertDialog sent = dialog();
        assertTrue(text(sent).contains("Password reset email sent"));
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reset.isFinishing());

        ResetPasswordActivity empty = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        click(empty, R.id.btnResetPassword);
        assertEquals("Enter your email address", error(empty, R.id.etEmail));
        assertEquals(1, Store.logged("password_reset_email").size());
    }

    // A8
    @Test
    public void changePasswordThenSignInWithIt() {
        signUp("Nora", "female", 1991);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.etPassword, "tulip42");
        type(change, R.id.etConfirmPassword, "tulip42");
        click(change, R.id.btnChangePassword);
        waitFor(change::isFinishing);
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        auth.signOut();
        await(auth.signInWithEmailAndPassword("nora@mail.test", "tulip42"));
        assertEquals("nora@mail.test", auth.getCurrentUser().getEmail());
    }

    // A8: the screen's rules
    @Test
    public void changePasswordRulesShowTheirMessages() {
        signUp("Omar", "male", 1987);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        String[][] cases = {
                {"tulipxx", "tulipxx", "Password must include a number"},
                {"ab1", "ab1", "Password must have a minimum length of 6 characters"},
                {"tulip42", "tulip43", "The passwords do not match"}};
        for (String[] c : cases) {
            type(change, R.id.etPassword, c[0]);
            type(change, R.id.etConfirmPassword, c[1]);
            click(change, R.id.btnChangePassword);
            int field = c[2].startsWith("The") ? R.id.etConfirmPassword : R.id.etPassword;
            assertEquals(c[2], error(change, field));
            ((TextView) change.findViewById(field)).setError(null);
        }
        assertFalse(change.isFinishing());
        assertEquals("secret12", Store.account("omar@mail.test").get("password"));
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A splash whose storage request the user denied. */
    private static SplashActivity deniedSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        return splash;
    }

    private static LoginActivity login() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CompoundButton) login.findViewById(R.id.switchEmailSignIn)).setChecked(true);
        return login;
    }

    /** Taps the Google button; the chooser answers with the account added last. */
    private static void google(LoginActivity login) {
        ((ViewGroup) login.findViewById(R.id.sibGoogle)).getChildAt(0).performClick(); // the button inside SignInButton
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        assertEquals(GoogleAccounts.ACTION_SIGN_IN, request.getAction());
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, GoogleAccounts.chooserResult());
    }

    /** The login screen sends its signed-in, unverified user to VerifyEmailActivity, and stays below. */
    private static VerifyEmailActivity verifyScreen(ActivityController<LoginActivity> login) {
        Intent intent = next(login.get());
        assertEquals(VerifyEmailActivity.class.getName(), screen(intent));
        login.pause().stop();
        return Robolectric.buildActivity(VerifyEmailActivity.class, intent).setup().get();
    }

    private static ViewPager2 pager(UserRegistrationActivity reg) {
        return reg.findViewById(R.id.vpBookLesson);
    }

    /** The view of the registration page once the pager shows it. */
    private static View page(UserRegistrationActivity reg, int position) {
        View[] view = new View[1];
        for (int i = 0; i < 100 && view[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            androidx.fragment.app.Fragment f = reg.getSupportFragmentManager().findFragmentByTag("f" + position);
            if (pager(reg).getCurrentItem() == position && f != null && f.getView() != null && f.getView().isShown()) view[0] = f.getView();
        }
        assertEquals(position, pager(reg).getCurrentItem());
        return view[0];
    }

    private static Intent next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static AlertDialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(Activity activity, int id) {
        return error(activity.getWindow().getDecorView(), id);
    }

    private static String error(View root, int id) {
        CharSequence e = ((TextView) root.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Every text the dialog shows. */
    private static String text(AlertDialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
