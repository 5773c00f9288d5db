/*
 * Shows a plain alert dialog whose title, message and up to two buttons come from an optional
 * Bundle, and reports which button was tapped to a callback set in getInstance. onCreateDialog
 * looks for values in the arguments, then in the saved state, then in an empty Bundle. It calls
 * each builder setter only when that value is present, so a missing key leaves that part out of
 * the dialog.
 */
package com.solrero.orphek.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {

	private static final String TAG = "MessageDialogFragment";

    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_POSITIVE_BTN = "btn_positive";
    public static final String KEY_NEGATIVE_BTN = "btn_negative";

    /**
     * Only getInstance assigns it. When it is null, taps dismiss the dialog without notifying
     * anyone.
     */
    private MessageDialogFragmentCallback mCallback = null;

    public static interface MessageDialogFragmentCallback {
        public void onClickPositiveButton(MessageDialogFragment dialog, DialogInterface dialogInt, int id);
        public void onClickNegativeButton(MessageDialogFragment dialog, DialogInterface dialogInt, int id);

    }

    /**
     * Example: a Bundle with KEY_MESSAGE "Delete?", KEY_POSITIVE_BTN "Yes" and KEY_NEGATIVE_BTN
     * "No" gives a two-button message dialog with no title.
     */
    public static MessageDialogFragment getInstance(Bundle b, MessageDialogFragmentCallback callback) {
        final MessageDialogFragment f = new MessageDialogFragment();

        if (b != null) {
            f.setArguments(b);
        }

        f.mCallback = callback;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle infoBundle = new Bundle();
        // Arguments take priority over savedInstanceState. With neither, every lookup below
        // returns null.
        if (getArguments() != null) {
            infoBundle = getArguments();
        } else if (savedInstanceState != null) {
            infoBundle = savedInstanceState;
        }


        String title = infoBundle.getString(MessageDialogFragment.KEY_TITLE, null);
        String message = infoBundle.getString(MessageDialogFragment.KEY_MESSAGE, null);
        String btnPositive = infoBundle.getString(MessageDialogFragment.KEY_POSITIVE_BTN, null);
        String btnNegative = infoBundle.getString(MessageDialogFragment.KEY_NEGATIVE_BTN,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A missing title is left off the builder entirely, not shown as empty text.
        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        if (btnPositive != null) {
            builder.setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) {
                        // id is the button constant that AlertDialog passes, which here is
                        // DialogInterface.BUTTON_POSITIVE.
                        mCallback.onClickPositiveButton(MessageDialogFragment.this, dialog, id);
                    }
                }
            });
        }

        if (btnNegative != null) {
            builder.setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) {
                        mCallback.onClickNegativeButton(MessageDialogFragment.this, dialog, id);
                    }
                }
            });
        }


        // Create the AlertDialog object and return it
        return builder.create();
    }
}
