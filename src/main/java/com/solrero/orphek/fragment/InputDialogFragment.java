/*
 * Builds a one-field text input dialog from a Bundle of optional values and passes button taps,
 * with the EditText, to a callback supplied through getInstance. onCreateDialog reads the
 * arguments, falling back to the saved state and then to an empty Bundle, so every key may be
 * absent. A missing title or description shows as empty text, a missing message leaves the field
 * blank, and a missing button label means that button is not added. The callback is held only in a
 * field, never in the Bundle.
 */
package com.solrero.orphek.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrero.orphek.R;

public class InputDialogFragment extends DialogFragment {

	private static final String TAG = "InputDialogFragment";

    /**
     * Keys read by onCreateDialog. All values are Strings except KEY_MESSAGE_TYPE, which holds an
     * int input type.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MESSAGE_TYPE = "message_type";
    public static final String KEY_POSITIVE_BTN = "btn_positive";
    public static final String KEY_NEGATIVE_BTN = "btn_negative";
    public static final String KEY_DESCRIPTION = "description";

    /**
     * Set only by getInstance. When it is null, a button tap just closes the dialog.
     */
    private InputDialogFragmentCallback mCallback = null;

    public static interface InputDialogFragmentCallback {
        /**
         * The EditText itself is passed, not its text, so the receiver reads the current input and
         * can change the field.
         */
        public void onClickPositiveButton(InputDialogFragment dialog, DialogInterface dialogInt, EditText edit_text_input, int id);
        public void onClickNegativeButton(InputDialogFragment dialog, DialogInterface dialogInt, EditText edit_text_input, int id);
    }

    /**
     * Example: a Bundle with KEY_TITLE "Rename" and KEY_POSITIVE_BTN "OK" but no negative key
     * gives a titled dialog with a single OK button.
     */
    public static InputDialogFragment getInstance(Bundle b, InputDialogFragmentCallback callback) {
        final InputDialogFragment f = new InputDialogFragment();

        // With a null Bundle the arguments stay unset, and onCreateDialog falls back to
        // savedInstanceState or an empty Bundle.
        if (b != null) {
            f.setArguments(b);
        }

        f.mCallback = callback;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle infoBundle = new Bundle();
        if (getArguments() != null) {
            infoBundle = getArguments();
        } else if (savedInstanceState != null) {
            infoBundle = savedInstanceState;
        }

        String title = infoBundle.getString(InputDialogFragment.KEY_TITLE, null);
        String message = infoBundle.getString(InputDialogFragment.KEY_MESSAGE, null);
        String btnPositive = infoBundle.getString(InputDialogFragment.KEY_POSITIVE_BTN, null);
        String btnNegative = infoBundle.getString(InputDialogFragment.KEY_NEGATIVE_BTN, null);
        String description = infoBundle.getString(InputDialogFragment.KEY_DESCRIPTION, null);
        // Defaults to plain text when the key is missing.
        int messageType = infoBundle.getInt(InputDialogFragment.KEY_MESSAGE_TYPE, InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_input_box, null);
        builder.setView(dialogView);

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.text_dialog_title);
        if (title != null) {
            txtTitle.setText(title);
        } else {
            txtTitle.setText("");
        }

        TextView txtDescription = (TextView) dialogView.findViewById(R.id.text_dialog_content);
        if (description != null) {
            txtDescription.setText(description);
        } else {
            txtDescription.setText("");
        }

        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_dialog_input);
        // Limited to one line and set to the caller's input type, e.g. InputType.TYPE_CLASS_NUMBER
        // for digits only.
        editText.setMaxLines(1);
        editText.setInputType(messageType);
        if (message != null) {
            editText.setText(message);
        }

        // Button labels come only from the Bundle. Without KEY_POSITIVE_BTN, no positive button
        // appears.
        if (btnPositive != null) {
            builder.setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) {
                        mCallback.onClickPositiveButton(InputDialogFragment.this, dialog, editText, id);
                    }
                }
            });
        }

        if (btnNegative != null) {
            builder.setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) {
                        mCallback.onClickNegativeButton(InputDialogFragment.this, dialog, editText, id);
                    }
                }
            });
        }


        // Create the AlertDialog object and return it
        return builder.create();
    }
}
