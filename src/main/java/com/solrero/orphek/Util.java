/*
 * Helpers for alert dialogs and for starting or leaving activities. The two instance dialog
 * methods cast their context to Activity, so they need an Activity. They show nothing while that
 * activity is finishing, and they cannot be dismissed by back or outside taps. The static
 * navigation helpers mark the intent with whether a result is expected, turn off the animation and
 * clear activities above the target.
 */
package com.solrero.orphek;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public class Util {
    public static final String INTENT_EXPECT_RESULT_FLAG = "expect_result";

    /**
     * Shows a confirm/cancel alert with the alert icon. Either listener may be null, in which case
     * the button just closes the dialog.
     */
    public void showDialog(Context context, String title,String message, DialogInterface.OnClickListener onConfirmListener,
                           DialogInterface.OnClickListener onCancelListener){

        AlertDialog.Builder alert  = new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(R.string.msg_yes, onConfirmListener)
                .setNegativeButton(R.string.msg_cancel, onCancelListener)
                .setIcon(android.R.drawable.ic_dialog_alert);
        alert.setCancelable(false);
        // A non-Activity context makes this cast throw ClassCastException. Skipping show while
        // finishing avoids attaching a window to a dying activity.
        if (!((Activity)context).isFinishing())
            alert.show();
    }

    public void showMsg(Context context, String message, DialogInterface.OnClickListener onConfirmListener){
        AlertDialog.Builder alert  = new AlertDialog.Builder(context);
        alert.setMessage(message);
        alert.setTitle(context.getString(R.string.msg_notice));
        alert.setPositiveButton(context.getResources().getString(R.string.msg_ok), onConfirmListener);
        alert.setCancelable(false);
        if (!((Activity)context).isFinishing())
            alert.show();
    }

    public static void moveToActivity(
            Activity fromActivity,
            Intent intent
    ) {
        // CLEAR_TOP means that if the target is already in the task, the activities above it are
        // closed and it comes forward instead of stacking a copy.
        intent.putExtra(INTENT_EXPECT_RESULT_FLAG, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fromActivity.startActivity(intent);
    }

    public static void backToActivity(
            Activity fromActivity
    ) {
        fromActivity.finish();
    }

    public static  void moveToActivityForResult(
            Activity fromActivity,
            Intent intent,
            int requestCode
    ) {
        // Same as moveToActivity, but the extra is true and the result is delivered to
        // fromActivity under requestCode.
        intent.putExtra(INTENT_EXPECT_RESULT_FLAG, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    public static void showCommandSentMsg(Context context)
    {

        // Unlike the instance methods, this accepts any Context and checks for finishing only when
        // the context is an Activity.
        if (context instanceof  Activity && ((Activity) context).isFinishing())
            return;
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Success");
        alert.setMessage("Command sent");
        alert.setPositiveButton("OK", null);
        alert.show();
    }
}
