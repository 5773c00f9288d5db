/*
 * Shows an alert dialog with a title, a line of text and one text field. It reports OK, with the
 * typed text, or Cancel to the host activity. updateDialog must be called before the dialog is
 * created, because onCreateDialog copies mTitle and mContent into the views only once. onAttach
 * requires the activity to implement InputBoxDialogListener and throws otherwise.
 */
package com.solrero.orphek.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrero.orphek.R;

public class InputBoxDialogFragment extends DialogFragment {

    /**
     * Both methods receive this fragment, so a listener can read getType() to know which request
     * the answer belongs to.
     */
    public interface InputBoxDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, String input);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    InputBoxDialogListener mListener;

    private EditText edit_text_input;
    private TextView text_dialog_title;
    private TextView text_dialog_content;

    private String mInput;
    private String mType;
    private String mTitle;
    private String mContent;

    /**
     * Only stores the values; a dialog that is already built does not change.
     */
    public void updateDialog(String type, String title, String content) {
        mType = type;
        mTitle = title;
        mContent = content;
    }

    public String getType() {
        return mType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_input_box, null);

        text_dialog_title = (TextView) dialogView.findViewById(R.id.text_dialog_title);
        text_dialog_title.setText(mTitle);

        // Kept so the OK handler can read the field's text at click time. A null title or content
        // shows as empty text.
        edit_text_input = (EditText) dialogView.findViewById(R.id.edit_dialog_input);
        text_dialog_content = (TextView) dialogView.findViewById(R.id.text_dialog_content);
        text_dialog_content.setText(mContent);

        builder.setView(dialogView).setPositiveButton(R.string.dailog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The text is read when the button is tapped, so it holds what the user typed.
                mListener.onDialogPositiveClick(InputBoxDialogFragment.this,edit_text_input.getText().toString());
            }
        }).setNegativeButton(R.string.dailog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mListener.onDialogNegativeClick(InputBoxDialogFragment.this);
            }
        });
        return builder.create();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast is wrapped so that the error names the activity and the interface it lacks.
        try {
            mListener = (InputBoxDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement InputBoxDialogListener");
        }
    }
}
