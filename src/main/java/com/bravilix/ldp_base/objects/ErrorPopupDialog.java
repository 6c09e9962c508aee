/*
 * Shows a non-cancelable Material alert with the title and message held by PopupDialog. Its OK
 * button runs an optional Runnable and then, depending on the close mode passed to the
 * constructor, leaves the activity open, finishes it, or finishes its task affinity.
 */
package com.bravilix.ldp_base.objects;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bravilix.ldp_base.R;

/**
 * Creates specific error popups
 */
public class ErrorPopupDialog extends PopupDialog {

    /**
     * Close modes. Any other int acts like DO_NOT_CLOSE, because the OK handler only acts on 1 and
     * 2.
     */
    public static final int DO_NOT_CLOSE = 0;
    public static final int CLICK_OK_TO_CLOSE_ACTIVITY = 1;
    public static final int CLICK_OK_TO_CLOSE_APP = 2;

    private int clickOKToClose;

    public ErrorPopupDialog(String mTitle, String mMessage, int clickOKToClose) {
        super(mTitle, mMessage);
        this.clickOKToClose = clickOKToClose;
    }

    public void errorPopup(final Context mContext) {
        // Top level method
        errorPopupRunnable(mContext, null);
    }

    /**
     * Nothing is shown, and the runnable never runs, when the context is not an Activity or the
     * activity is already finishing; showing a dialog on a finishing activity's window would fail.
     */
    public void errorPopupRunnable(final Context mContext, final Runnable mRunnable) {
        // Displays an error message; clicking OK runs the runnable and optionally closes the activity or app
        if (mContext instanceof Activity) {
            if (!((Activity) mContext).isFinishing()) {
                new MaterialAlertDialogBuilder(mContext)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                               // The runnable runs before any finish call, so it still sees a live
                               // activity. Because the dialog is not cancelable, back presses and
                               // outside taps do not dismiss it, which leaves OK as the way out.
                               public void onClick(DialogInterface dialog, int which) {
                                   if (mRunnable != null) {
                                       mRunnable.run();
                                   }
                                   if (mContext instanceof Activity) {
                                       // Close activity
                                       if (clickOKToClose != DO_NOT_CLOSE) {
                                           if (clickOKToClose == CLICK_OK_TO_CLOSE_ACTIVITY) {
                                               ((Activity) mContext).finish();
                                           } else if (clickOKToClose == CLICK_OK_TO_CLOSE_APP) {
                                               ((Activity) mContext).finishAffinity();
                                           }
                                       }
                                   }
                               }
                           })
                        .setCancelable(false)
                        .show();
            }
        }
    }

}
