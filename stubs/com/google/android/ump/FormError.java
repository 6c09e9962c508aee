// Stand-in for Google's User Messaging Platform (UMP consent SDK): no consent service here; an
// error of an update or a form (the stand-in raises none).
package com.google.android.ump;

public class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
