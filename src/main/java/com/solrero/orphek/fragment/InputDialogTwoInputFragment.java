/*
 * Builds a dialog with two single-line text fields, each under its own description, from a Bundle
 * of optional values. When a button is tapped, both EditText objects go to a callback.
 * onCreateDialog takes the arguments first, then the saved state, then an empty Bundle, so any key
 * may be missing. A missing text is shown blank and a missing button label leaves that button out.
 * One message and one input type are shared by both fields, and the callback comes only from
 * getInstance.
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

public class InputDialogTwoInputFragment extends DialogFragment {

	private static final String TAG = "InputDialogTwoInputFragment";

    /**
     * Keys read by onCreateDialog. KEY_DESCRIPTION_1 and KEY_DESCRIPTION_2 label the first and
     * second fields, KEY_MESSAGE_TYPE holds an int input type, and the rest hold Strings.
     */
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MESSAGE_TYPE = "message_type";
    public static final String KEY_POSITIVE_BTN = "btn_positive";
    public static final String KEY_NEGATIVE_BTN = "btn_negative";
    public static final String KEY_DESCRIPTION_1 = "description1";
    public static final String KEY_DESCRIPTION_2 = "description2";

    /**
     * Stays null unless getInstance sets it; taps then only close the dialog.
     */
    private InputDialogTwoInputFragmentCallback mCallback = null;

    public static interface InputDialogTwoInputFragmentCallback {
        /**
         * input_1 and input_2 are the first and second fields. The receiver reads their text at
         * tap time.
         */
        public void onClickPositiveButton(InputDialogTwoInputFragment fragment, DialogInterface dialogInt, EditText input_1, EditText input_2,  int id);
        public void onClickNegativeButton(InputDialogTwoInputFragment fragment, DialogInterface dialogInt, EditText input_1, EditText input_2,  int id);
    }

    /**
     * Example: a Bundle with only KEY_POSITIVE_BTN "Save" gives empty labels, two blank fields and
     * a single Save button.
     */
    public static InputDialogTwoInputFragment getInstance(Bundle b, InputDialogTwoInputFragmentCallback callback) {
        final InputDialogTwoInputFragment f = new InputDialogTwoInputFragment();

        if (b != null) {
            f.setArguments(b);
        }

        f.mCallback = callback;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fallback order is arguments, then saved state, then this empty Bundle, on which every
        // lookup returns its default.
        Bundle infoBundle = new Bundle();
        if (getArguments() != null) {
            infoBundle = getArguments();
        } else if (savedInstanceState != null) {
            infoBundle = savedInstanceState;
        }


        String title = infoBundle.getString(InputDialogTwoInputFragment.KEY_TITLE, null);
        String message = infoBundle.getString(InputDialogTwoInputFragment.KEY_MESSAGE, null);
        String btnPositive = infoBundle.getString(InputDialogTwoInputFragment.KEY_POSITIVE_BTN, null);
        String btnNegative = infoBundle.getString(InputDialogTwoInputFragment.KEY_NEGATIVE_BTN, null);
        String description1 = infoBundle.getString(InputDialogTwoInputFragment.KEY_DESCRIPTION_1, null);
        String description2 = infoBundle.getString(InputDialogTwoInputFragment.KEY_DESCRIPTION_2, null);
        // Applied to both fields. A missing key gives plain text.
        int messageType = infoBundle.getInt(InputDialogTwoInputFragment.KEY_MESSAGE_TYPE, InputType.TYPE_CLASS_TEXT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_input_box_two_input, null);
        builder.setView(dialogView);

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.text_dialog_title);
        if (title != null) {
            txtTitle.setText(title);
        } else {
            txtTitle.setText("");
        }

        TextView txtDescription1 = (TextView) dialogView.findViewById(R.id.text_dialog_content_1);
        if (description1 != null) {
            txtDescription1.setText(description1);
        } else {
            txtDescription1.setText("");
        }

        TextView txtDescription2 = (TextView) dialogView.findViewById(R.id.text_dialog_content_2);
        if (description2 != null) {
            txtDescription2.setText(description2);
        } else {
            txtDescription2.setText("");
        }


        // Both fields get the same one-line limit and input type, and the same prefilled message
        // when one is present.
        final EditText editText1 = (EditText) dialogView.findViewById(R.id.edit_dialog_input_1);
        editText1.setMaxLines(1);
        editText1.setInputType(messageType);
        if (message != null) {
            editText1.setText(message);
        }

        final EditText editText2 = (EditText) dialogView.findViewById(R.id.edit_dialog_input_2);
        editText2.setMaxLines(1);
        editText2.setInputType(messageType);
        if (message != null) {
            editText2.setText(message);
        }


        // Each button is added only when its label is present.
        if (btnPositive != null) {
            builder.setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) {
                        // The fields are passed rather than strings, so the receiver reads
                        // whatever is typed at the moment of the tap.
                        mCallback.onClickPositiveButton(InputDialogTwoInputFragment.this, dialog, editText1, editText2, id);
                    }
                }
            });
        }

        if (btnNegative != null) {
            builder.setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (mCallback != null) {
                        mCallback.onClickNegativeButton(InputDialogTwoInputFragment.this, dialog, editText1, editText2, id);
                    }
                }
            });
        }

        return builder.create();
    }
}
