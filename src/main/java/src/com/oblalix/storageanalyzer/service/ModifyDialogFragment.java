package com.oblalix.storageanalyzer.service;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.h;
import android.widget.CheckBox;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.core.StorageFragment;
import com.oblalix.storageanalyzer.util.DebugLog;

/**
 * Dialog for one step of a modify task, picked by the "_type" value: 1 help before an SD request,
 * 2 outcome of an SD request, 3 warning before an SD request, 4 not enough space, 5 file name
 * conflict. Every button press is passed on to the StorageFragment tagged "_frag_data".
 */
public class ModifyDialogFragment extends h implements DialogInterface.OnClickListener {

    @Override
    public Dialog c(Bundle savedInstanceState) {
        DebugLog.logDebug(DebugLog.sdCardTag, "creating dialog");
        int type = k().getInt("_type");
        android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(n());
        switch (type) {
            case 1:
                builder.a(R.string.dialog_sd_request_title).c(R.layout.sd_request_help).b(
                        q().getString(R.string.sd_help_button), this);
                break;
            case 2:
                // A write request shows different text for 2048 and 4096. A read request shows the
                // same error for both. Any other result is shown as a cancelled request.
                if (k().getBoolean("_sd_write")) {
                    int result = k().getInt("_sd_result");
                    switch (result) {
                        case 2048:
                            DebugLog.logDebug(DebugLog.sdCardTag, "child was selected");
                            builder.a(R.string.write_sd_wf_title).b(R.string.write_sd_wf_message);
                            break;
                        case 4096:
                            DebugLog.logDebug(DebugLog.sdCardTag, "wrong folder was selected");
                            builder.a(R.string.write_sd_error_title).b(R.string.write_sd_error_message);
                            break;
                        default:
                            DebugLog.logDebug(DebugLog.sdCardTag, "request was cancelled");
                            builder.a(R.string.write_sd_canc_title).b(R.string.write_sd_canc_message);
                            break;
                    }
                } else {
                    int result = k().getInt("_sd_result");
                    switch (result) {
                        case 2048:
                        case 4096:
                            DebugLog.logDebug(DebugLog.sdCardTag, "wrong folder was selected");
                            builder.a(R.string.read_sd_error_title).b(R.string.read_sd_error_message);
                            break;
                        default:
                            DebugLog.logDebug(DebugLog.sdCardTag, "request was cancelled");
                            builder.a(R.string.read_sd_canc_title).b(R.string.read_sd_canc_message);
                            break;
                    }
                }
                // Read and write outcomes share these three buttons. onClick maps positive to
                // repeat without help, neutral to repeat with help, and negative to cancel.
                builder.a(R.string.sd_repeat_positive_button, this);
                builder.b(R.string.sd_repeat_negative_button, this);
                builder.c(R.string.sd_repeat_help_button, this);
                break;
            case 3:
                builder.a(R.string.del_sd_vol_warning_title).b(R.string.del_sd_vol_warning_message);
                builder.a(R.string.sd_warning_positive_button, this);
                builder.b(R.string.sd_warning_negative_button, this);
                builder.c(R.string.sd_warning_help_button, this);
                break;
            case 4:
                builder.a(R.string.insufficient_space_title).b(R.string.insufficient_space_message)
                        .a(R.string.insufficient_space_ok, this)
                        .b(R.string.insufficient_space_cancel, this);
                break;
            case 5:
                builder.a(R.string.same_name_title).c(R.layout.same_name)
                        .a(R.string.same_name_rename, this)
                        .b(R.string.same_name_cancel, this);
        }
        return builder.b();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        DebugLog.logDebug(DebugLog.sdCardTag, "dialog cancelled");
        this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no r() or no "_frag_data" fragment, the choice cannot continue or cancel the task.
        // The app is made to crash so the task does not go on unattended.
        if (r() == null) {
            // really shouldn't happen
            throw new RuntimeException("Modify process has become stale. Cancelling by crashing application");
        }
        StorageFragment sf = (StorageFragment)r().a("_frag_data");
        if (sf == null) {
            throw new RuntimeException("Modify process has become stale. Cancelling by crashing application");
        }

        int type = k().getInt("_type");
        switch (type) {
            // Type 1 builds only one button, so any press continues the task.
            case 1:
                DebugLog.logDebug(DebugLog.sdCardTag, "help dialog - button clicked");
                sf.continueTask();
                break;
            case 2:
                DebugLog.logDebug(DebugLog.sdCardTag, "repeat dialog closed - moving task on");
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DebugLog.logDebug(DebugLog.sdCardTag, "skip help");
                        sf.repeatSdRequest(false);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        DebugLog.logDebug(DebugLog.sdCardTag, "repeat (with help)");
                        sf.repeatSdRequest(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        DebugLog.logDebug(DebugLog.sdCardTag, "cancel");
                        sf.cancelTask();
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        DebugLog.logDebug(DebugLog.sdCardTag, "continue to sd request, no help");
                        sf.repeatSdRequest(false);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        DebugLog.logDebug(DebugLog.sdCardTag, "show help prior to sd request");
                        sf.repeatSdRequest(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        DebugLog.logDebug(DebugLog.sdCardTag, "cancel");
                        sf.cancelTask();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        DebugLog.logDebug(DebugLog.modifyTag, "cancel due to not enough space");
                        sf.cancelTask();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        DebugLog.logDebug(DebugLog.modifyTag, "continue despite space warning");
                        sf.continueTask();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // This cast holds only because c() built the dialog with builder.b(). The checkbox
                // comes from R.layout.same_name, and a missing view only skips saving the choice.
                android.support.v7.app.b objAlert = (android.support.v7.app.b)dialog;
                CheckBox checkAlways = (CheckBox) objAlert.findViewById(R.id.same_name_never_ask);
                SharedPreferences.Editor setEditor =  PreferenceManager.getDefaultSharedPreferences(objAlert.getContext()).edit();
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        DebugLog.logDebug(DebugLog.modifyTag, "continue, skipping files");
                        // The choice is stored only when "never ask" is ticked. The stored value
                        // matches the button pressed.
                        if (checkAlways != null && checkAlways.isChecked()) {
                            setEditor.putString(a(R.string.settings_key_rename), a(R.string.settings_rename_skip));
                        }
                        sf.resolveNameConflict(false);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        DebugLog.logDebug(DebugLog.modifyTag, "continue, renaming files");
                        if (checkAlways != null && checkAlways.isChecked()) {
                            setEditor.putString(a(R.string.settings_key_rename), a(R.string.settings_rename_rename));
                        }
                        sf.resolveNameConflict(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        DebugLog.logDebug(DebugLog.modifyTag, "cancel due to conflicting file names");
                        if (checkAlways != null && checkAlways.isChecked()) {
                            setEditor.putString(a(R.string.settings_key_rename), a(R.string.settings_rename_cancel));
                        }
                        sf.cancelTask();
                        break;
                    default:
                        break;

                }
                // Applied once for every press, even when nothing was put. apply() writes in the
                // background, so a read right after may still find the old value.
                setEditor.apply();
                break;
        }
    }
}
