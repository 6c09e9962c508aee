package com.bravilix.ldp_base.objects;

/**
 * Base of the app's popups: the title and message that a subclass shows.
 */
public class PopupDialog {
    protected String title;
    protected String message;

    public PopupDialog(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
