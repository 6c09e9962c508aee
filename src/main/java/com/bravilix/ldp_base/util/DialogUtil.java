/*
 * Wraps Material alert dialogs in static helpers that take plain strings and Runnable actions.
 * Each helper shows its dialog only when the context is an Activity that is not finishing;
 * otherwise nothing is shown and no action runs. The confirm and error variants delegate to the
 * more general helpers with fixed labels or no extra action. Button actions are optional and
 * skipped when null, except in the input dialog, whose callback is always invoked on submit.
 */
package com.bravilix.ldp_base.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bravilix.ldp_base.R;

public class DialogUtil {
    // Pop-up error message
    public static void errorPopup(final Context context, String title, String message, final boolean closeActivityOnClick) {
        // Same as errorPopupRunnable with no extra action, so OK only dismisses the dialog and, if
        // asked, closes the activity.
        errorPopupRunnable(context, title, message, closeActivityOnClick, null);
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch, so pressing OK is the only way
     * out, and the runnable runs before the activity is finished.
     */
    public static void errorPopupRunnable(final Context context, String title, String message, final boolean closeActivityOnClick, Runnable runnable) {
        // Requires an Activity so the dialog has a window to attach to, and skips activities that
        // are finishing because their window is going away.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (runnable != null) {
                                runnable.run();
                            }
                            // Only closeActivityOnClick decides whether to finish; a false flag
                            // leaves the activity open after OK.
                            if (context instanceof Activity && closeActivityOnClick) {
                                ((Activity) context).finish();
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }


    // Show a dialog with an OK button
    public static void showDialogOK(final Context context, String title, String message, final Runnable runOnOK) {
        // Not cancelable, so runOnOK can only be reached by pressing OK; if the dialog is skipped,
        // it never runs.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (runOnOK != null) {
                                runOnOK.run();
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();

        }
    }

    // Show a dialog with a Confirm and Cancel button
    public static void showDialogConfirmCancel(final Context context, String title, String message, final Runnable runOnPositive) {
        // Cancel has no action and the dialog is not cancelable, so only Confirm leads to any
        // work.
        showDialogPositiveNegative(
                context,
                title,
                message,
                context.getString(R.string.confirm),
                context.getString(R.string.cancel),
                false,
                runOnPositive,
                null);
    }

    // Show a dialog with a positive and negative button
    public static void showDialogPositiveNegative(final Context context, String title, String message, String positiveString, String negativeString, boolean cancelable, final Runnable runOnPositive, final Runnable runOnNegative) {
        // With cancelable true, back or an outside touch closes the dialog without running either
        // action.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (runOnPositive != null) {
                                runOnPositive.run();
                            }
                        }
                    })
                    .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (runOnNegative != null) {
                                runOnNegative.run();
                            }
                        }
                    })
                    .setCancelable(cancelable)
                    .show();
        }
    }

    // Show a dialog with a positive, neutral and negative button
    public static void showDialog3Buttons(final Context context, String title, String message, String positiveString, String neutralString, String negativeString,
                                          boolean cancelable, final Runnable runOnPositive, final Runnable runOnNeutral, final Runnable runOnNegative) {
        // The arguments run positive, neutral, negative; a dismissal by back or an outside touch,
        // when allowed, runs none of the three actions.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (runOnPositive != null) {
                                runOnPositive.run();
                            }
                        }
                    })
                    .setNeutralButton(neutralString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (runOnNeutral != null) {
                                runOnNeutral.run();
                            }
                        }
                    })
                    .setNegativeButton(negativeString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (runOnNegative != null) {
                                runOnNegative.run();
                            }
                        }
                    })
                    .setCancelable(cancelable)
                    .show();
        }
    }


    /**
     * The callback is called without a null check on submit, so it must be non-null. The text is
     * trimmed, e.g. "  hi " arrives as "hi" and blank input arrives as an empty string.
     */
    public static void showInputDialog(Context context, String title, String message, String pre_set_text, InputDialogCallback callback) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            // Create an EditText view to get user input
            final EditText editText = new EditText(context);
            // Prefills the field so the user starts from the given value instead of an empty box.
            editText.setText(pre_set_text);

            // Create the dialog
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

            builder.setTitle(title)
                    .setMessage(message)
                    .setView(editText)
                    .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the user clicks submit, call the callback method with the entered text
                            String inputText = editText.getText().toString().trim();
                            callback.onSubmit(inputText);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Left empty because a dialog button press closes the dialog by itself;
                        // cancel makes no callback.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the user clicks cancel, dismiss the dialog
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Receives only the trimmed text on submit; cancelling produces no call.
     */
    public interface InputDialogCallback {
        void onSubmit(String inputText);
    }


}
