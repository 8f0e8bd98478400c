package com.oblalix.storageanalyzer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A question with up to three buttons, an optional text field (extra "input" is its hint,
 * "input_result" its text) and an optional checkbox (extra "checkbox" is its label,
 * "checkbox_result" its state). The answer goes to the listener, found again by its fragment tag
 * after the dialog is recreated.
 */
public class ConfirmDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public interface DialogResultListener {
        /**
         * @param resultCode Activity.RESULT_OK for the positive button, RESULT_CANCELED for the
         *                   negative button or a cancel, RESULT_FIRST_USER for the neutral button
         */
        void onDialogResult(int resultCode, String tag, Bundle extras);
    }

    private DialogResultListener listener;
    private EditText input;
    private CheckBox checkBox;

    public static ConfirmDialog show(FragmentManager manager, DialogResultListener listener, String title, String message,
                                     String positive, String negative, String neutral, boolean cancelable,
                                     boolean cancelOnTouchOutside, String tag, Bundle extras) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle args = new Bundle();
        args.putString("_title", title);
        args.putString("_message", message);
        args.putString("_positive", positive);
        args.putString("_negative", negative);
        args.putString("_neutral", neutral);
        args.putBoolean("_touch_outside", cancelOnTouchOutside);
        if (listener instanceof Fragment) {
            args.putString("_listener", ((Fragment) listener).getTag());
        }
        args.putBundle("_extras", extras != null ? extras : new Bundle());
        dialog.setArguments(args);
        dialog.listener = listener;
        dialog.setCancelable(cancelable);
        dialog.show(manager, tag);
        return dialog;
    }

    public static ConfirmDialog showDialog(FragmentManager manager, DialogResultListener listener, String title, String message,
                                           String positive, String negative, String neutral, boolean cancelable,
                                           boolean cancelOnTouchOutside, String tag, Bundle extras) {
        return show(manager, listener, title, message, positive, negative, neutral, cancelable, cancelOnTouchOutside, tag, extras);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        Bundle extras = args.getBundle("_extras");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("_title"))
                .setMessage(args.getString("_message"))
                .setPositiveButton(args.getString("_positive"), this);
        if (args.getString("_negative") != null) {
            builder.setNegativeButton(args.getString("_negative"), this);
        }
        if (args.getString("_neutral") != null) {
            builder.setNeutralButton(args.getString("_neutral"), this);
        }

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, 0, padding, 0);
        if (extras.containsKey("input")) {
            input = new EditText(getActivity());
            input.setSingleLine(true);
            input.setHint(extras.getString("input"));
            input.setText(extras.getString("input_result"));
            layout.addView(input);
        }
        if (extras.containsKey("checkbox")) {
            checkBox = new CheckBox(getActivity());
            checkBox.setText(extras.getString("checkbox"));
            layout.addView(checkBox);
        }
        if (layout.getChildCount() > 0) {
            builder.setView(layout);
        }

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean("_touch_outside"));
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                deliver(Activity.RESULT_OK);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                deliver(Activity.RESULT_FIRST_USER);
                break;
            default:
                deliver(Activity.RESULT_CANCELED);
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        deliver(Activity.RESULT_CANCELED);
    }

    private void deliver(int resultCode) {
        Bundle extras = new Bundle(getArguments().getBundle("_extras"));
        if (input != null) {
            extras.putString("input_result", input.getText().toString());
        }
        if (checkBox != null) {
            extras.putBoolean("checkbox_result", checkBox.isChecked());
        }
        DialogResultListener target = listener;
        if (target == null && getActivity() != null) {
            target = (DialogResultListener) ActivityMain.findFragment(
                    getActivity().getSupportFragmentManager(), getArguments().getString("_listener"));
        }
        if (target != null) {
            target.onDialogResult(resultCode, getTag(), extras);
        }
    }
}
