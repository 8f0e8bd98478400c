/*
 * Robolectric tests for changing files from the list display: deleting, copying or cutting and
 * pasting, quick moves, name collisions, renaming and new folders, plus direct checks of
 * StorageFragment paste targets and ModifyTask states. openList builds on BrowseTest.openScanned,
 * so every test starts from the same four files in list display. A single click on a row's
 * background starts a selection that the action mode acts on, two clicks open a folder, and dialog
 * and press work on the newest dialog. The disk helper checks results on the file system, and
 * BrowseTest.listed checks them in the list.
 */
package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.oblalix.storageanalyzer.core.StorageFragment;
import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.service.ModifyTask;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.util.NodeList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModifyTest {

    /**
     * This resets the executor for the same reason as in BrowseTest: a test that held AsyncTask
     * work must not leave the next test's tasks unrun.
     */
    @After
    public void restoreExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Resolves a path under the external storage root for checks on the disk itself.
     */
    private static File disk(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** Opens the scanned storage as a list, ready for selections. */
    static ActivityMain openList() throws Exception {
        ActivityMain activity = BrowseTest.openScanned();
        shadowOf(activity).clickMenuItem(R.id.switch_layout);
        Host.settle();
        Host.closeHelp(activity);
        return activity;
    }

    private static View row(ActivityMain activity, String name) {
        RecyclerView list = activity.findViewById(R.id.folder_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
                // The click target is the row's file_background view, not the row itself.
                return row.findViewById(R.id.file_background);
            }
        }
        // A missing name fails with its name instead of returning null.
        throw new AssertionError(name + " is not listed");
    }

    static void select(ActivityMain activity, String name) {
        row(activity, name).performClick();
        Host.settle();
    }

    static void open(ActivityMain activity, String name) {
        row(activity, name).performClick();
        // Clicking the same row twice opens the folder, whereas select clicks once.
        row(activity, name).performClick();
        Host.settle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        Host.settle();
    }

    private static boolean pasteShown(ActivityMain activity) {
        // Paste is shown through its item in the options menu, not in the action mode.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.modify_paste).isVisible();
    }

    @Test
    public void deleteAsksThenRemovesFromDiskAndTreeWithProgress() throws Exception {
        ActivityMain activity = openList();
        StorageLocation location = activity.getOpenLocation();
        // The scanned bytes before the delete, to check that exactly 20000 bytes are subtracted.
        long before = location.getScannedBytes();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        select(activity, "Documents");
        Host.clickActionModeItem(activity, R.id.delete_action);
        assertEquals(activity.getString(R.string.delete_title), ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        press(DialogInterface.BUTTON_POSITIVE);
        // Running the held delete task on the test thread, then stepping the main looper for at
        // most 100 tasks, catches the _frag_modify fragment and the service's foreground
        // notification while the work is still under way.
        held.remove(0).run();
        for (int i = 0; i < 100 && activity.getSupportFragmentManager().findFragmentByTag("_frag_modify") == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("_frag_modify"));
        assertNotNull(shadowOf(Host.modifyService()).getLastForegroundNotification());
        Host.settle();

        assertFalse(disk("Documents").exists());
        // Size order without Documents: Music 39000, then notes.txt 1000.
        assertEquals(List.of("Music", "notes.txt"), BrowseTest.listed(activity));
        assertEquals(before - 20000, location.getScannedBytes());
        // The progress fragment goes away once the delete has finished.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("_frag_modify"));
    }

    @Test
    public void copyThenPasteIntoAnotherFolder() throws Exception {
        ActivityMain activity = openList();
        // Paste stays hidden until something has been copied or cut.
        assertFalse(pasteShown(activity));

        select(activity, "Documents");
        Host.clickActionModeItem(activity, R.id.modify_copy);
        open(activity, "Music");
        assertTrue(pasteShown(activity));
        shadowOf(activity).clickMenuItem(R.id.modify_paste);
        Host.settle();
        // A copy's paste dialog has no checkbox; only a cut's dialog offers the quick-move box.
        assertNull(dialog().findViewById(android.R.id.checkbox));
        press(DialogInterface.BUTTON_POSITIVE);
        Host.settleUntil(() -> disk("Music/Documents/p.pdf").exists());
        Host.settle();

        assertTrue(disk("Documents/p.pdf").exists());
        assertEquals(20000, disk("Music/Documents/p.pdf").length());
        // Folders come first, by size, then files: Documents 20000, Live 9000, song.mp3.
        assertEquals(List.of("Documents", "Live", "song.mp3"), BrowseTest.listed(activity));
        // a copy can be pasted again
        assertTrue(pasteShown(activity));
    }

    @Test
    public void cutThenQuickMoveLeavesTheOrigin() throws Exception {
        ActivityMain activity = openList();

        select(activity, "notes.txt");
        Host.clickActionModeItem(activity, R.id.modify_cut);
        open(activity, "Music");
        shadowOf(activity).clickMenuItem(R.id.modify_paste);
        Host.settle();
        CheckBox quick = Host.find(dialog().getWindow().getDecorView(), CheckBox.class);
        assertEquals(activity.getString(R.string.message_action_start_move_quick), quick.getText().toString());
        quick.setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        Host.settleUntil(() -> disk("Music/notes.txt").exists());
        Host.settle();

        assertFalse(disk("notes.txt").exists());
        // Live is the only folder, so it comes first, followed by song.mp3 at 30000 bytes and
        // notes.txt at 1000.
        assertEquals(List.of("Live", "song.mp3", "notes.txt"), BrowseTest.listed(activity));
        activity.onBackPressed();
        Host.settle();
        // Back at the root, notes.txt is gone, and Music now holds 39000 + 1000 = 40000 bytes.
        assertEquals(List.of("Music", "Documents"), BrowseTest.listed(activity));
    }

    @Test
    public void aQuickMoveOntoATakenNameListsTheNewName() throws Exception {
        // A 10-byte Music/notes.txt takes the name before the move. With the rename setting on,
        // the moved 1000-byte file has to arrive as notes (1).txt.
        BrowseTest.file("Music/notes.txt", 10);
        ActivityMain activity = openList();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.settings_key_rename), activity.getString(R.string.settings_rename_rename)).commit();

        select(activity, "notes.txt");
        Host.clickActionModeItem(activity, R.id.modify_cut);
        open(activity, "Music");
        shadowOf(activity).clickMenuItem(R.id.modify_paste);
        Host.settle();
        Host.find(dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        Host.settleUntil(() -> disk("Music/notes (1).txt").exists());
        Host.settle();

        assertEquals(1000, disk("Music/notes (1).txt").length());
        assertTrue(BrowseTest.listed(activity).containsAll(List.of("notes.txt", "notes (1).txt")));
    }

    /** Copies notes.txt into its own folder, where its name is taken, and answers the question. */
    private static ActivityMain pasteNotesOverItself(int button) throws Exception {
        // Pasting without opening another folder makes the target the origin itself, so the copy's
        // name is already taken and the same-name question appears in _dialog_fragment.
        ActivityMain activity = openList();
        select(activity, "notes.txt");
        Host.clickActionModeItem(activity, R.id.modify_copy);
        shadowOf(activity).clickMenuItem(R.id.modify_paste);
        Host.settle();
        press(DialogInterface.BUTTON_POSITIVE);
        Host.settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("_dialog_fragment") != null);
        assertEquals(activity.getString(R.string.same_name_title), ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        press(button);
        // The wait lasts until the progress fragment has gone, so the answer has been applied
        // before the checks run.
        Host.settleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("_frag_modify") == null);
        Host.settle();
        return activity;
    }

    @Test
    public void aTakenNameIsRenamedWhenChosen() throws Exception {
        // The positive button renames the copy to notes (1).txt.
        ActivityMain activity = pasteNotesOverItself(DialogInterface.BUTTON_POSITIVE);

        assertTrue(disk("notes (1).txt").exists());
        assertTrue(BrowseTest.listed(activity).contains("notes (1).txt"));
    }

    @Test
    public void aTakenNameIsSkippedWhenChosen() throws Exception {
        // The neutral button skips the copy, so nothing new appears and the list keeps its size
        // order.
        ActivityMain activity = pasteNotesOverItself(DialogInterface.BUTTON_NEUTRAL);

        assertFalse(disk("notes (1).txt").exists());
        assertEquals(List.of("Music", "Documents", "notes.txt"), BrowseTest.listed(activity));
    }

    @Test
    public void theRenameSettingAnswersWithoutAsking() throws Exception {
        ActivityMain activity = openList();
        // With the rename setting on, a collision is renamed without asking, so Documents is
        // copied to Documents (1) and no question dialog appears.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.settings_key_rename), activity.getString(R.string.settings_rename_rename)).commit();
        select(activity, "Documents");
        Host.clickActionModeItem(activity, R.id.modify_copy);
        shadowOf(activity).clickMenuItem(R.id.modify_paste);
        Host.settle();
        press(DialogInterface.BUTTON_POSITIVE);
        Host.settleUntil(() -> disk("Documents (1)/p.pdf").exists());

        assertTrue(disk("Documents (1)/p.pdf").exists());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("_dialog_fragment"));
    }

    @Test
    public void renameAndNewFolderAskForANameInTheDialog() throws Exception {
        ActivityMain activity = openList();

        select(activity, "notes.txt");
        Host.clickActionModeItem(activity, R.id.rename);
        EditText name = Host.find(dialog().getWindow().getDecorView(), EditText.class);
        // The rename dialog's field starts with the current name.
        assertEquals("notes.txt", name.getText().toString());
        name.setText("todo.txt");
        press(DialogInterface.BUTTON_POSITIVE);
        Host.settleUntil(() -> disk("todo.txt").exists());

        // New folder is an options-menu item and needs no selection.
        shadowOf(activity).clickMenuItem(R.id.modify_new_folder);
        Host.settle();
        Host.find(dialog().getWindow().getDecorView(), EditText.class).setText("Books");
        press(DialogInterface.BUTTON_POSITIVE);
        Host.settleUntil(() -> disk("Books").isDirectory());
        Host.settle();

        assertFalse(disk("notes.txt").exists());
        assertTrue(disk("Books").isDirectory());
        assertTrue(BrowseTest.listed(activity).containsAll(List.of("Books", "todo.txt")));
    }

    @Test
    public void pasteTargetsAndTaskStates() throws Exception {
        ActivityMain activity = BrowseTest.openScanned();
        StorageFragment data = activity.getStorageFragment();
        StorageLocation location = activity.getOpenLocation();
        FolderItem root = location.getRootNode();
        FolderItem music = (FolderItem) root.findChild("Music");
        NodeList selected = new NodeList(0);
        selected.add(music);

        // With Music cut, the three paste targets below give the status values 0 for the root, 1
        // for Live and 2 for Documents.
        data.cutSelection(location, selected);
        // a cut cannot go into its own folder or into what it moves
        assertEquals(0, data.getPasteStatus(root));
        assertEquals(1, data.getPasteStatus((FolderItem) music.findChild("Live")));
        assertEquals(2, data.getPasteStatus((FolderItem) root.findChild("Documents")));
        data.copySelection(location, selected);
        // After Music is copied instead, the root gives 2 as well, matching the earlier tests that
        // copy into the origin folder.
        assertEquals(2, data.getPasteStatus(root));

        // A fresh task starts idle.
        ModifyTask task = new ModifyTask(data, 1, location, selected, 1, 0);
        assertTrue(task.isIdle());
        // Status code 1 leaves the error flags at 0, code 4 sets them to 4, and afterwards
        // hasFlags(0x80) also holds.
        task.applyStatusCode(1);
        assertEquals(0, task.getErrorFlags());
        task.applyStatusCode(4);
        assertEquals(4, task.getErrorFlags());
        assertTrue(task.hasFlags(0x80));
        // markFailed sets the status to 2 and markRunning makes the task running; applying code 3
        // afterwards brings the status back to 2.
        task.markFailed();
        assertEquals(2, task.getStatus());
        task.markRunning();
        assertTrue(task.isRunning());
        task.applyStatusCode(3);
        assertEquals(2, task.getStatus());
    }
}
