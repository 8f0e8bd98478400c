/*
 * Builds the about dialog. It inflates a body layout and fills its text from a format resource
 * with a fixed version string and the app name. It applies markup through AppUtils and makes links
 * in the text tappable, then wraps the view in an alert dialog whose OK button only dismisses it.
 */
package com.oblalix.storageanalyzer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.View;
import android.widget.TextView;

import com.oblalix.storageanalyzer.util.AppUtils;

public class AboutDialogFragment extends DialogFragment {

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an attached activity there is no context or inflater, so the default dialog is
        // returned instead.
        if (getActivity() == null) return super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_about_body, null);
        TextView textView = view.findViewById(R.id.text_about);
        final String text = String.format(getString(R.string.about_details), "2.0.6",
                getString(R.string.app_name));
        textView.setText(AppUtils.applyMarkup(text));
        final MovementMethod currentMethod = textView.getMovementMethod();
        // The movement method is replaced only when it is not already a link handler, so taps on
        // links in the text are handled.
        if (currentMethod == null || !(currentMethod instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        builder.setTitle(String.format(getString(R.string.about_title), getString(R.string.app_name))).setView(view)
                .setPositiveButton(R.string.about_ok, null);
        return builder.create();
    }
}
