// Stand-in: the user's consent for the UMP consent stand-in. It starts REQUIRED; the consent form's
// show records it as OBTAINED for the rest of the app's life (static, so a new ConsentInformation
// sees it too).
package standin;

import com.google.android.ump.ConsentInformation.ConsentStatus;

public final class Consent {
    private static int status = ConsentStatus.REQUIRED;

    private Consent() {}

    public static synchronized int status() {
        return status;
    }

    /** The user consented in the form. */
    public static synchronized void obtained() {
        status = ConsentStatus.OBTAINED;
    }

    /** Back to REQUIRED (between tests). */
    public static synchronized void reset() {
        status = ConsentStatus.REQUIRED;
    }
}
