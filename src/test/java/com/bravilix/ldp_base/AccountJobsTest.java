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
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.bravilix.ldp_base.password.ChangePasswordActivity;
import com.bravilix.ldp_base.password.ResetPasswordActivity;
import com.bravilix.ldp_base.startapp.LoginActivity;
import com.bravilix.ldp_base.startapp.SplashActivity;
import com.bravilix.ldp_base.startapp.VerifyEmailActivity;
import com.bravilix.ldp_base.userregistration.UserRegistrationActivity;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

/** Start and account jobs A1-A8 (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final FirebaseAuth auth = FirebaseAuth.getInstance();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    // A1
    @Test
    public void startUpCopiesRemoteConfigAndOpensLogin() {
        RemoteConfigParameters.set("new_user_free_coins", "45");
        RemoteConfigParameters.set("do_women_pay", "false");
        RemoteConfigParameters.set("blacklisted_countries", "[\"kp\",\"sy\"]");
        grantStorage();
        SplashActivity splash = open(SplashActivity.class, null);
        SharedPrefUtil pref = new SharedPrefUtil(splash);
        waitFor(() -> pref.getInt("new_user_free_coins", 0) == 45);
        assertFalse(pref.getBoolean("do_women_pay", true));
        assertEquals("[\"kp\",\"sy\"]", pref.getString("blacklisted_countries", ""));
        assertEquals(RemoteConfigParameters.get("ad_unit_id_banner"), pref.getString("ad_type_banner", ""));
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(splash).getId();
        waitFor(() -> adId.equals(pref.getString("advertising_id", "")));
        assertNull(shadowOf(splash).peekNextStartedActivity()); // the splash stays 1.2 s
        idle(1200);
        opens(LoginActivity.class, splash);
        assertTrue(splash.isFinishing());
    }

    // A1: permission denied -> Settings / Run app; force_update_required -> the update dialog
    @Test
    public void startUpPermissionDeniedAndForcedUpdate() {
        SplashActivity splash = open(SplashActivity.class, null);
        idle(1500);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog denied = dialog("Storage permission denied");
        assertEquals("Settings", denied.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        press(denied, AlertDialog.BUTTON_NEGATIVE); // Run app
        opens(LoginActivity.class, splash);

        RemoteConfigParameters.set("force_update_required", "true");
        RemoteConfigParameters.set("force_update_current_version_code", "1000");
        grantStorage();
        SplashActivity outdated = open(SplashActivity.class, null);
        AlertDialog update = dialog("Critical Update Available");
        idle(1500);
        press(update, AlertDialog.BUTTON_POSITIVE);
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
        type(ui(login), R.id.etEmail, "alice@mail.test");
        type(ui(login), R.id.etPassword, "secret12");
        click(ui(login), R.id.btnLogin);
        opens(LandingPageActivity.class, login);
        assertTrue(login.isFinishing());
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        TestSupport.waitForRequests("update-last-login", 1);
        assertTrue(Store.logged("request:update-last-login").get(0).toString().contains(uid));
        String token = TestSupport.await(FirebaseMessaging.getInstance().getToken());
        waitFor(() -> token.equals(Store.value("Tokens/" + uid)));
        assertTrue(Store.logged("request:update-device-token").get(0).toString().contains(token));
    }

    // A2: empty fields, wrong password, unverified user
    @Test
    public void emailLoginRejectsBadInputAndSendsUnverifiedToVerify() {
        signUp("Bea", "female", 1990);
        auth.signOut();
        LoginActivity login = login();
        click(ui(login), R.id.btnLogin);
        assertEquals("Enter your email address", error(ui(login), R.id.etEmail));
        type(ui(login), R.id.etEmail, "bea@mail.test");
        click(ui(login), R.id.btnLogin);
        assertEquals("Enter your password", error(ui(login), R.id.etPassword));
        type(ui(login), R.id.etPassword, "wrong123");
        click(ui(login), R.id.btnLogin);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to log in"));
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(auth.getCurrentUser());

        await(auth.createUserWithEmailAndPassword("cid@mail.test", "secret12"));
        auth.signOut();
        type(ui(login), R.id.etEmail, "cid@mail.test");
        type(ui(login), R.id.etPassword, "secret12");
        click(ui(login), R.id.btnLogin);
        opens(VerifyEmailActivity.class, login);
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
        opens(LandingPageActivity.class, login);
        assertEquals(uid, auth.getCurrentUser().getUid());
        TestSupport.waitForRequests("update-last-login", 1);
    }

    // A3: a new Google account -> registration with the token; an address registered with a password -> error popup
    @Test
    public void googleSignInRoutesNewAccountsAndRefusesPasswordAccounts() {
        LoginActivity login = login();
        GoogleAccounts.add("hank@gmail.test", "Hank Moe");
        google(login);
        Intent registration = opens(UserRegistrationActivity.class, login);
        assertTrue(registration.getBooleanExtra("registration_is_new_google_user", false));
        String token = registration.getStringExtra("registration_new_google_or_facebook_token");
        assertEquals("hank@gmail.test", Store.googleToken(token).get("email"));

        signUp("Ivy", "female", 1993);
        auth.signOut();
        GoogleAccounts.add("ivy@mail.test", "Ivy");
        google(login);
        AlertDialog popup = dialog("Authentication error");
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
        SplashActivity splash = open(SplashActivity.class, null);
        idle(1500);
        LoginActivity login = open(LoginActivity.class, next(splash));
        AlertDialog popup = dialog("Service unavailable");
        assertNull(shadowOf(login).peekNextStartedActivity());
        press(popup, AlertDialog.BUTTON_POSITIVE);
        assertTrue(login.isFinishing());
    }

    // A5: another device's ad id is blacklisted, not this one's
    @Test
    public void registrationCreatesAccountAndProfile() {
        Store.setValue("Blacklisted_Ad_Ids/another-device", true);
        UserRegistrationActivity reg = register();
        waitFor(reg::isFinishing);
        assertEquals("User created successfully", ShadowToast.getTextOfLatestToast());

        Map<String, Object> account = Store.account("carol@mail.test");
        String uid = (String) account.get("uid");
        assertEquals("carolw", account.get("displayName"));
        Map<String, Object> doc = Store.document("Users/" + uid);
        assertEquals("carol@mail.test", doc.get("userEmail"));
        assertEquals("carolw", doc.get("userName"));
        assertEquals("female", doc.get("userGender"));
        assertTrue(context().getSharedPreferences("ldp_base_prefs", 0).contains("is_profile_complete_" + uid));
    }

    // A5: this device's ad id is blacklisted
    @Test
    public void registrationFromBlacklistedDeviceIsRefused() {
        Store.setValue("Blacklisted_Ad_Ids/" + AdvertisingIdClient.getAdvertisingIdInfo(context()).getId(), true);
        register();
        dialog("Blacklisted");
        assertNull(Store.account("carol@mail.test"));
        assertNull(auth.getCurrentUser());
    }

    /** Starts the app (the splash saves the ad id), then registers carol@mail.test from the login screen. */
    private static UserRegistrationActivity register() {
        grantStorage();
        SplashActivity splash = open(SplashActivity.class, null);
        waitFor(() -> !AuthenticationUtil.getAdId(splash).isEmpty());
        LoginActivity login = login();
        type(ui(login), R.id.etEmail, "carol@mail.test");
        click(ui(login), R.id.btnSignup);
        UserRegistrationActivity reg = open(UserRegistrationActivity.class, opens(UserRegistrationActivity.class, login));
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
        return reg;
    }

    // A5: an address already registered; the lookup failing (offline); "Previous" on the second page
    @Test
    public void registrationRefusesKnownAddressAndGoesBackAPage() {
        signUp("Dave", "male", 1985);
        auth.signOut();
        UserRegistrationActivity reg = open(UserRegistrationActivity.class, new Intent(context(), UserRegistrationActivity.class));
        View p0 = page(reg, 0);
        type(p0, R.id.etUserEmail, "dave@mail.test");
        type(p0, R.id.etUserName, "newdave");
        click(p0, R.id.tvNext);
        waitFor(() -> error(p0, R.id.etUserEmail) != null);
        assertEquals("This email address is already registered", error(p0, R.id.etUserEmail));
        assertEquals(0, ((ViewPager2) reg.findViewById(R.id.vpBookLesson)).getCurrentItem());

        Store.offline = true;
        type(p0, R.id.etUserEmail, "dora@mail.test");
        click(p0, R.id.tvNext);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Something went wrong"));
        assertEquals(View.GONE, p0.findViewById(R.id.pbLoading).getVisibility());
        assertEquals(0, ((ViewPager2) reg.findViewById(R.id.vpBookLesson)).getCurrentItem());
        Store.offline = false;
        click(p0, R.id.tvNext);
        click(page(reg, 1), R.id.tvPrev);
        click(page(reg, 0), R.id.tvPrev);
        assertTrue(reg.isFinishing());
    }

    // A5: a new Google user who prefers not to say their gender
    @Test
    public void googleRegistrationKeepsAnUnsaidGender() {
        GoogleAccounts.add("pat@gmail.test", "Pat Doe");
        String token = GoogleAccounts.chooserResult().getStringExtra(GoogleAccounts.EXTRA_ID_TOKEN);
        UserRegistrationActivity reg = open(UserRegistrationActivity.class, new Intent(context(), UserRegistrationActivity.class)
                .putExtra("registration_is_new_google_user", true).putExtra("registration_new_google_or_facebook_token", token));
        View p0 = page(reg, 0);
        ((RadioButton) p0.findViewById(R.id.rbBoth)).setChecked(true);
        click(p0, R.id.tvNext);
        click(page(reg, 1), R.id.tvFinish);
        waitFor(reg::isFinishing);
        Map<String, Object> doc = Store.document("Users/" + auth.getCurrentUser().getUid());
        assertEquals("Pat Doe", doc.get("userName"));
        assertEquals("", doc.get("userGender"));
        assertEquals("", new SharedPrefUtil(reg).getString("user_gender", null));
    }

    // A6
    @Test
    public void verifyEmailThenTryLoginOpensLanding() {
        await(auth.createUserWithEmailAndPassword("kim@mail.test", "secret12"));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        VerifyEmailActivity verify = verifyScreen(login);
        assertEquals("kim@mail.test", ((TextView) verify.findViewById(R.id.tvEmail)).getText().toString());
        click(ui(verify), R.id.btnSendEmail);
        waitFor(() -> Store.logged("verification_email").contains("kim@mail.test"));
        assertEquals(true, Store.account("kim@mail.test").get("verificationPending"));
        assertEquals("Resend email", ((TextView) verify.findViewById(R.id.btnSendEmail)).getText().toString());

        AuthMail.clickVerificationLink("kim@mail.test");
        click(ui(verify), R.id.btnTryLogin);
        waitFor(verify::isFinishing);
        login.restart().resume();
        opens(LandingPageActivity.class, login.get());
    }

    // A6: cancel
    @Test
    public void verifyEmailCancelSignsOutToLogin() {
        await(auth.createUserWithEmailAndPassword("lee@mail.test", "secret12"));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        VerifyEmailActivity verify = verifyScreen(login);
        click(ui(verify), R.id.btnCancelLogin);
        assertTrue(verify.isFinishing());
        assertNull(auth.getCurrentUser());
        login.restart().resume();
        idle(0);
        assertNull(shadowOf(login.get()).peekNextStartedActivity());
        assertFalse(login.get().isFinishing());
    }

    // A7 and its empty field
    @Test
    public void resetPasswordSendsMail() {
        signUp("Mia", "female", 1992);
        auth.signOut();
        LoginActivity login = login();
        type(ui(login), R.id.etEmail, "mia@mail.test");
        click(ui(login), R.id.tvResetPassword);
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, opens(ResetPasswordActivity.class, login));
        click(ui(reset), R.id.btnResetPassword);
        waitFor(() -> Store.logged("password_reset_email").contains("mia@mail.test"));
        press(dialog("Password reset email sent"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());

        ResetPasswordActivity empty = open(ResetPasswordActivity.class, null);
        click(ui(empty), R.id.btnResetPassword);
        assertEquals("Enter your email address", error(ui(empty), R.id.etEmail));
        assertEquals(1, Store.logged("password_reset_email").size());

        TestSupport.signIn("Mia");    // signed in, her own address passed in from the login screen
        ResetPasswordActivity mine = open(ResetPasswordActivity.class,
                new Intent(context(), ResetPasswordActivity.class).putExtra("registration_email_address", "mia@mail.test"));
        click(ui(mine), R.id.btnResetPassword);
        assertNull(error(ui(mine), R.id.etEmail));
        waitFor(() -> Store.logged("password_reset_email").size() == 2);
    }

    // A8
    @Test
    public void changePasswordThenSignInWithIt() {
        signUp("Nora", "female", 1991);
        ChangePasswordActivity change = open(ChangePasswordActivity.class, null);
        type(ui(change), R.id.etPassword, "tulip42");
        type(ui(change), R.id.etConfirmPassword, "tulip42");
        click(ui(change), R.id.btnChangePassword);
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
        ChangePasswordActivity change = open(ChangePasswordActivity.class, null);
        String[][] cases = {{"tulipxx", "tulipxx", "Password must include a number"},
                {"4821|7", "4821|7", "Password must include a letter"},
                {"tulip42", "tulip43", "The passwords do not match"}};
        for (String[] c : cases) {
            type(ui(change), R.id.etPassword, c[0]);
            type(ui(change), R.id.etConfirmPassword, c[1]);
            click(ui(change), R.id.btnChangePassword);
            int field = c[2].startsWith("The") ? R.id.etConfirmPassword : R.id.etPassword;
            assertEquals(c[2], error(ui(change), field));
            ((TextView) change.findViewById(field)).setError(null);
        }
        assertFalse(change.isFinishing());
        assertEquals("secret12", Store.account("omar@mail.test").get("password"));
    }

    private static void grantStorage() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static LoginActivity login() {
        LoginActivity login = open(LoginActivity.class, null);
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

    /** The login screen sends its signed-in, unverified user to VerifyEmailActivity and stays below. */
    private static VerifyEmailActivity verifyScreen(ActivityController<LoginActivity> login) {
        Intent intent = opens(VerifyEmailActivity.class, login.get());
        login.pause().stop();
        return open(VerifyEmailActivity.class, intent);
    }

    /** The view of the registration page once the pager shows it (the pager scrolls on frames). */
    private static View page(UserRegistrationActivity reg, int position) {
        ViewPager2 pager = reg.findViewById(R.id.vpBookLesson);
        for (int i = 0; i < 100; i++) {
            idle(50);
            Fragment f = reg.getSupportFragmentManager().findFragmentByTag("f" + position);
            if (pager.getCurrentItem() == position && f != null && f.getView() != null && f.getView().isShown()) return f.getView();
        }
        throw new AssertionError("page " + position + " not shown; showing " + pager.getCurrentItem());
    }

    private static Intent next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent opens(Class<?> screen, Activity activity) {
        Intent intent = next(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static AlertDialog dialog(String title) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog).contains(title));
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View ui(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(0);
    }

    private static String error(View root, int id) {
        CharSequence e = ((TextView) root.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static String text(AlertDialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }
}
