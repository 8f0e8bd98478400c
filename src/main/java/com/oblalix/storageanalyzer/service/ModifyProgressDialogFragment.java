/*
 * Shows a non-cancelable progress dialog for a running ModifyTask and lets the user stop it.
 * showModifyDialog fills a fresh arguments bundle from the task and adds the fragment under
 * "_frag_modify". attachTask later refreshes that same bundle from the task. bindDialog copies the
 * bundle into the views; it runs from onShow once the dialog's views exist, and from attachTask
 * when a dialog is already present. The negative button calls cancelOperation on the
 * StorageFragment tagged "_frag_data".
 */
package com.oblalix.storageanalyzer.service;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.core.StorageFragment;

/**
 * Progress dialog for a running ModifyTask. Its views are filled from the values the task writes
 * into getArguments().
 */
public class ModifyProgressDialogFragment extends DialogFragment implements DialogInterface.OnClickListener,
        DialogInterface.OnShowListener {

    public void attachTask(ModifyTask task, Resources res) {
        // Passes false where showModifyDialog passes true, and writes into the bundle already
        // attached. This needs the arguments set by showModifyDialog, since getArguments() would
        // otherwise be null.
        task.saveProgressState(getArguments(), false, res);
        Dialog dialog = getDialog();
        // Before the dialog is created there is nothing to update; onShow binds the refreshed
        // values later.
        if (dialog != null) {
            bindDialog(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(R.layout.dialog_modify_progress);
        // Together with setCanceledOnTouchOutside(false) and df.setCancelable(false), neither back
        // nor an outside tap closes the dialog, so only the negative button ends it from the UI.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.deleting_negative, this);
        AlertDialog d = builder.create();
        // Binding waits for onShow because the views from setView are only found once the dialog
        // has built its content.
        d.setOnShowListener(this);
        d.setCanceledOnTouchOutside(false);
        return d;
    }

    private void bindDialog(Dialog d) {
        TextView textView = d.findViewById(R.id.dialog_modify_title);
        textView.setText(getArguments().getString("_title"));
        // Types 1 to 5 choose which of the two sections is visible: 1 shows delete only, 2 copy
        // only, 3 both, and 4 and 5 neither. Other values leave the layout's own visibility.
        switch (getArguments().getInt("_type")) {
            case 1:
                d.findViewById(R.id.dialog_modify_copy_layout).setVisibility(View.GONE);
                d.findViewById(R.id.dialog_modify_delete_layout).setVisibility(View.VISIBLE);
                break;
            case 2:
                d.findViewById(R.id.dialog_modify_copy_layout).setVisibility(View.VISIBLE);
                d.findViewById(R.id.dialog_modify_delete_layout).setVisibility(View.GONE);
                break;
            case 3:
                d.findViewById(R.id.dialog_modify_copy_layout).setVisibility(View.VISIBLE);
                d.findViewById(R.id.dialog_modify_delete_layout).setVisibility(View.VISIBLE);
                break;
            case 4:
            case 5:
                // neither
                d.findViewById(R.id.dialog_modify_copy_layout).setVisibility(View.GONE);
                d.findViewById(R.id.dialog_modify_delete_layout).setVisibility(View.GONE);
                break;
        }
        switch (getArguments().getInt("_type")) {
            case 2:
            case 3:
                textView = d.findViewById(R.id.dialog_modify_message_copy);
                textView.setText(getArguments().getString("_copy_title"));
                ProgressBar progressBar = d.findViewById(R.id.dialog_modify_copy_bytes_progress);
                progressBar.setMax(getArguments().getInt("_copy_progress_bytes_max"));
                progressBar.setProgress(getArguments().getInt("_copy_progress_bytes"));
                textView = d.findViewById(R.id.dialog_modify_copy_bytes_label);
                textView.setText(getArguments().getString("_message_copy_bytes"));
                // For type 3, control falls through into case 1 so the delete section is filled
                // after the copy section. Types 4, 5 and any others fill only the title.
                if (getArguments().getInt("_type") == 2) return; // if only copying
            case 1:
                textView = d.findViewById(R.id.dialog_modify_message_delete);
                textView.setText(getArguments().getString("_delete_title"));
                progressBar = d.findViewById(R.id.dialog_modify_delete_files_progress);
                progressBar.setMax(getArguments().getInt("_delete_progress_max"));
                progressBar.setProgress(getArguments().getInt("_delete_progress"));
                textView = d.findViewById(R.id.dialog_modify_delete_files_label);
                textView.setText(getArguments().getString("_delete_message"));
                break;
        }
    }

    public static ModifyProgressDialogFragment showModifyDialog(FragmentManager fm,
            ModifyTask task, Resources res) {
        ModifyProgressDialogFragment df = new ModifyProgressDialogFragment();
        Bundle bundle = new Bundle();
        task.saveProgressState(bundle, true, res);
        df.setArguments(bundle);
        df.setCancelable(false);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(df, "_frag_modify");
        // commitAllowingStateLoss lets this run even after the activity has saved its state.
        // executePendingTransactions adds the fragment before the method returns it.
        fragmentTransaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
        return df;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button acts. With no getFragmentManager() the press is ignored, but a missing
        // "_frag_data" throws, so the task never keeps running after a cancel request.
        if (which == DialogInterface.BUTTON_NEGATIVE && getFragmentManager() != null) {
            StorageFragment sf = (StorageFragment)getFragmentManager().findFragmentByTag("_frag_data");
            if (sf == null) {
                throw new RuntimeException("Unable to cancel file modification task - attempt to stop by killing application");
            }
            sf.cancelOperation();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        bindDialog((AlertDialog) dialog);
    }

}
