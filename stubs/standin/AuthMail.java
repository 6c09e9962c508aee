// Stand-in: the mailbox side of the Firebase Auth stand-in. What a user's click on the link of a
// verification e-mail would do (tests call it).
package standin;

import java.util.Map;

public final class AuthMail {
    private AuthMail() {}

    /**
     * Verifies the account of the address, whose verification e-mail (FirebaseUser.sendEmailVerification) was sent.
     * The app sees it after FirebaseUser.reload().
     */
    public static void clickVerificationLink(String email) {
        synchronized (Store.class) {
            Map<String, Object> account = Store.account(email);
            if (account == null) throw new IllegalStateException("No account for " + email);
            if (!Boolean.TRUE.equals(account.get("verificationPending")))
                throw new IllegalStateException("No verification e-mail was sent to " + email);
            account.put("verificationPending", false);
            account.put("emailVerified", true);
        }
    }
}
