/*
 * Shows the prompts a file modification task raises and passes the user's answer to the
 * StorageFragment tagged "_frag_data". onCreateDialog picks the title, message or layout and the
 * buttons from the "_type" argument, and for access prompts also from "_sd_write" and
 * "_sd_result". onClick reads "_type" again and maps the pressed button to continueOperation,
 * resolveOperation, cancelOperation or clearFinishedOperation. Dismissing the dialog goes through
 * onCancel, which counts as the negative button. Both methods need the arguments bundle set before
 * the dialog is shown, because getArguments() would otherwise be null.
 */
package com.oblalix.storageanalyzer.service;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.core.StorageFragment;
import com.oblalix.storageanalyzer.util.DebugLog;

/**
 * One instance is the listener for every button it adds, so onClick must tell the dialogs apart by
 * "_type" rather than by the dialog that called it.
 */
public class ModifyDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DebugLog.logDebug(DebugLog.sdCardTag, "creating dialog");
        // onClick reads the same "_type" value again. A value matching none of the cases below
        // leaves the builder empty, which gives a dialog with no title or buttons.
        int type = getArguments().getInt("_type");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        switch (type) {
            case ModifyTask.DIALOG_ALERT_SD:
                // The help dialog has only one button, so in onClick any press or a back dismissal
                // leads to clearFinishedOperation.
                builder.setTitle(R.string.dialog_sd_request_title).setView(R.layout.sd_request_help).setNegativeButton(
                        getResources().getString(R.string.sd_help_button), this);
                break;
            case ModifyTask.DIALOG_ALERT_ACCESS:
                // A write request shows different text for SD_RESULT_MATCH and SD_RESULT_MISMATCH.
                // A read request shows the same error for both. Any other result is shown as a
                // cancelled request.
                if (getArguments().getBoolean("_sd_write")) {
                    int result = getArguments().getInt("_sd_result");
                    switch (result) {
                        case ModifyTask.SD_RESULT_MATCH:
                            DebugLog.logDebug(DebugLog.sdCardTag, "child was selected");
                            builder.setTitle(R.string.write_sd_wf_title).setMessage(R.string.write_sd_wf_message);
                            break;
                        case ModifyTask.SD_RESULT_MISMATCH:
                            DebugLog.logDebug(DebugLog.sdCardTag, "wrong folder was selected");
                            builder.setTitle(R.string.write_sd_error_title).setMessage(R.string.write_sd_error_message);
                            break;
                        default:
                            DebugLog.logDebug(DebugLog.sdCardTag, "request was cancelled");
                            builder.setTitle(R.string.write_sd_canc_title).setMessage(R.string.write_sd_canc_message);
                            break;
                    }
                } else {
                    int result = getArguments().getInt("_sd_result");
                    switch (result) {
                        case ModifyTask.SD_RESULT_MATCH:
                        case ModifyTask.SD_RESULT_MISMATCH:
                            DebugLog.logDebug(DebugLog.sdCardTag, "wrong folder was selected");
                            builder.setTitle(R.string.read_sd_error_title).setMessage(R.string.read_sd_error_message);
                            break;
                        default:
                            DebugLog.logDebug(DebugLog.sdCardTag, "request was cancelled");
                            builder.setTitle(R.string.read_sd_canc_title).setMessage(R.string.read_sd_canc_message);
                            break;
                    }
                }
                // All three buttons are added for both read and write results. onClick maps
                // positive to continueOperation(false), neutral to continueOperation(true) and
                // negative to cancelOperation.
                builder.setPositiveButton(R.string.sd_repeat_positive_button, this);
                builder.setNegativeButton(R.string.sd_repeat_negative_button, this);
                builder.setNeutralButton(R.string.sd_repeat_help_button, this);
                break;
            case ModifyTask.DIALOG_ALERT_VOLUME:
                builder.setTitle(R.string.del_sd_vol_warning_title).setMessage(R.string.del_sd_vol_warning_message);
                builder.setPositiveButton(R.string.sd_warning_positive_button, this);
                builder.setNegativeButton(R.string.sd_warning_negative_button, this);
                builder.setNeutralButton(R.string.sd_warning_help_button, this);
                break;
            // Only two buttons are added here. In onClick, positive goes to clearFinishedOperation
            // and negative goes to cancelOperation.
            case ModifyTask.DIALOG_ALERT_SPACE:
                builder.setTitle(R.string.insufficient_space_title).setMessage(R.string.insufficient_space_message)
                        .setPositiveButton(R.string.insufficient_space_ok, this)
                        .setNegativeButton(R.string.insufficient_space_cancel, this);
                break;
            case ModifyTask.DIALOG_ALERT_RENAME:
                // The same_name layout supplies the same_name_never_ask checkbox that onClick
                // reads. This is the last case, so it needs no break.
                builder.setTitle(R.string.same_name_title).setView(R.layout.same_name)
                        .setPositiveButton(R.string.same_name_rename, this)
                        .setNeutralButton(R.string.same_name_skip, this)
                        .setNegativeButton(R.string.same_name_cancel, this);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        DebugLog.logDebug(DebugLog.sdCardTag, "dialog cancelled");
        // Routing a back press or outside tap through the negative path cancels the task for the
        // access, volume, space and rename dialogs, and clears it for the SD help dialog, so every
        // dismissal reaches StorageFragment.
        this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no getFragmentManager() or no "_frag_data" fragment, the choice cannot continue or cancel the task.
        // The app is made to crash so the task does not go on unattended.
        if (getFragmentManager() == null) {
            // really shouldn't happen
            throw new RuntimeException("Modify process has become stale. Cancelling by crashing application");
        }
        // The cast assumes the "_frag_data" tag holds a StorageFragment; any other fragment under
        // that tag throws ClassCastException.
        StorageFragment sf = (StorageFragment)getFragmentManager().findFragmentByTag("_frag_data");
        // A missing data fragment gets the same crash as a missing manager.
        if (sf == null) {
            throw new RuntimeException("Modify process has become stale. Cancelling by crashing application");
        }

        int type = getArguments().getInt("_type");
        switch (type) {
            case ModifyTask.DIALOG_ALERT_SD:
                DebugLog.logDebug(DebugLog.sdCardTag, "help dialog - button clicked");
                // Every button of this dialog ends here, whatever value which has.
                sf.clearFinishedOperation();
                break;
            case ModifyTask.DIALOG_ALERT_ACCESS:
                DebugLog.logDebug(DebugLog.sdCardTag, "repeat dialog closed - moving task on");
                // which values other than the three buttons fall to default, so no StorageFragment
                // method is called.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DebugLog.logDebug(DebugLog.sdCardTag, "skip help");
                        sf.continueOperation(false);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        DebugLog.logDebug(DebugLog.sdCardTag, "repeat (with help)");
                        sf.continueOperation(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        DebugLog.logDebug(DebugLog.sdCardTag, "cancel");
                        sf.cancelOperation();
                        break;
                    default:
                        break;
                }
                break;
            case ModifyTask.DIALOG_ALERT_VOLUME:
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DebugLog.logDebug(DebugLog.sdCardTag, "continue to sd request, no help");
                        sf.continueOperation(false);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        DebugLog.logDebug(DebugLog.sdCardTag, "show help prior to sd request");
                        sf.continueOperation(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        DebugLog.logDebug(DebugLog.sdCardTag, "cancel");
                        sf.cancelOperation();
                        break;
                    default:
                        break;
                }
                break;
            case ModifyTask.DIALOG_ALERT_SPACE:
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        DebugLog.logDebug(DebugLog.modifyTag, "cancel due to not enough space");
                        sf.cancelOperation();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        DebugLog.logDebug(DebugLog.modifyTag, "continue despite space warning");
                        // Going on despite the space warning calls clearFinishedOperation, not
                        // continueOperation. The neutral value falls to default because no neutral
                        // button was added.
                        sf.clearFinishedOperation();
                        break;
                    default:
                        break;
                }
                break;
            case ModifyTask.DIALOG_ALERT_RENAME:
                // This cast holds only because onCreateDialog built the dialog with builder.create(). The checkbox
                // comes from R.layout.same_name, and a missing view only skips saving the choice.
                AlertDialog alert = (AlertDialog)dialog;
                CheckBox checkAlways = alert.findViewById(R.id.same_name_never_ask);
                // The editor is opened for every button, but a value is put only when the checkbox
                // exists and is ticked.
                SharedPreferences.Editor setEditor =  PreferenceManager.getDefaultSharedPreferences(alert.getContext()).edit();
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        DebugLog.logDebug(DebugLog.modifyTag, "continue, skipping files");
                        if (checkAlways != null && checkAlways.isChecked()) {
                            // Each branch stores its own value under the same settings_key_rename
                            // key, so the last ticked choice replaces any earlier one.
                            setEditor.putString(getString(R.string.settings_key_rename), getString(R.string.settings_rename_skip));
                        }
                        // resolveOperation receives false for skip here and true for rename below.
                        sf.resolveOperation(false);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        DebugLog.logDebug(DebugLog.modifyTag, "continue, renaming files");
                        if (checkAlways != null && checkAlways.isChecked()) {
                            setEditor.putString(getString(R.string.settings_key_rename), getString(R.string.settings_rename_rename));
                        }
                        sf.resolveOperation(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        DebugLog.logDebug(DebugLog.modifyTag, "cancel due to conflicting file names");
                        // A back dismissal arrives here through onCancel, so a ticked checkbox
                        // saves the cancel choice even without a button press.
                        if (checkAlways != null && checkAlways.isChecked()) {
                            setEditor.putString(getString(R.string.settings_key_rename), getString(R.string.settings_rename_cancel));
                        }
                        sf.cancelOperation();
                        break;
                    default:
                        break;

                }
                // apply() writes asynchronously. When nothing was put, it changes no stored value.
                setEditor.apply();
                break;
        }
    }
}
