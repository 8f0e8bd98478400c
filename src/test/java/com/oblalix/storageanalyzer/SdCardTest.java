/*
 * Fakes a removable card as a folder in the app cache, listed through the manual-path preference,
 * with a documents provider installed for it. deletePhotosAndPick scans the card and adds a file
 * the scan never saw. It then asks to delete Photos, answers the help dialog with its negative
 * button, and returns a tree for the given folder to the ACTION_OPEN_DOCUMENT_TREE request. One
 * test picks the card itself and expects Photos gone and the tree permission persisted. The other
 * picks a subfolder, expects the error dialog, cancels, and expects the folder kept and no
 * permission stored.
 */
package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** A removable card whose folder cannot be changed through File: the app asks for the card's folder. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {

    /**
     * This path is stored as the manual path and compared later with the path text of the main
     * list's second row.
     */
    private final File card = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card");

    private static String title(AlertDialog dialog) {
        // alertTitle is the appcompat id of the title TextView inside the AlertDialog layout.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Deletes Photos on the card, which File cannot, then answers the help and picks a folder. */
    private ActivityMain deletePhotosAndPick(File picked) throws Exception {
        // a.jpg exists before the scan, so it is one of the files the scan knows.
        new File(card, "Photos").mkdirs();
        new FileOutputStream(new File(card, "Photos/a.jpg")).close();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("path_type_manual_show", card.getPath()).commit();
        FolderDocumentsProvider.install();
        ActivityMain activity = Host.launch().get();
        Host.closeHelp(activity);
        View cardView = ((RecyclerView) activity.findViewById(R.id.main_list)).getChildAt(1);
        assertEquals(card.getPath(), ((TextView) cardView.findViewById(R.id.topfolder_path)).getText().toString());
        cardView.findViewById(R.id.topfolder_piechart).performClick();
        // Waits for the scan of the card to open its location rather than settling a fixed number
        // of times.
        Host.settleUntil(() -> activity.getOpenLocation() != null);
        Host.closeHelp(activity);
        shadowOf(activity).clickMenuItem(R.id.switch_layout);
        Host.settle();
        // appears after the scan, so the folder is not empty when its known files are gone
        new FileOutputStream(new File(card, "Photos/b.jpg")).close();

        ModifyTest.select(activity, "Photos");
        Host.clickActionModeItem(activity, R.id.delete_action);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the app shows its dialog fragment, whose title is checked next.
        Host.settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("_dialog_fragment") != null);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_sd_request_title), title(help));
        help.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A one-element array, because the lambda can only capture effectively final locals. It
        // keeps the request once it is found.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Host.settleUntil(() -> {
            // Each call consumes one started intent, so other requests are passed over until the
            // tree picker shows up.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.intent.getAction())) {
                request[0] = next;
            }
            return request[0] != null;
        });
        // Answers as a folder picker would: RESULT_OK with the tree Uri of the picked folder as
        // the data.
        shadowOf(activity).receiveResult(request[0].intent, Activity.RESULT_OK, new Intent().setData(FolderDocumentsProvider.treeOf(picked)));
        Host.settle();
        return activity;
    }

    @Test
    public void aFolderThatFileCannotDeleteIsDeletedThroughTheGrantedTree() throws Exception {
        ActivityMain activity = deletePhotosAndPick(card);
        Host.settleUntil(() -> !new File(card, "Photos").exists());
        Host.settle();

        assertFalse(new File(card, "Photos").exists());
        // The list is empty because Photos was the card's only entry.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.folder_list)).getAdapter().getItemCount());
        // The tree for the card is the first persisted permission.
        assertEquals(FolderDocumentsProvider.treeOf(card), activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void pickingAnotherFolderSaysSoAndCancelKeepsTheFolder() throws Exception {
        ActivityMain activity = deletePhotosAndPick(new File(card, "Photos"));
        // Picking Photos instead of the card's top folder makes the app show the
        // write_sd_error_title dialog.
        Host.settleUntil(() -> activity.getString(R.string.write_sd_error_title).equals(title((AlertDialog) ShadowDialog.getLatestDialog())));

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The test waits until the "_frag_modify" fragment is gone before it checks the files.
        Host.settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("_frag_modify") == null);
        Host.settle();

        // b.jpg was never scanned, so it must still exist after the cancel.
        assertTrue(new File(card, "Photos/b.jpg").exists());
        assertTrue(activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    }
}
