// Stand-in for Google's User Messaging Platform (UMP consent SDK): no consent service here; the
// parameters of an update (the stand-in asks no one, so they hold nothing).
package com.google.android.ump;

public class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
