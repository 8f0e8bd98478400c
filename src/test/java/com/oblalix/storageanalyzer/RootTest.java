/*
 * Turns on the root preferences, runs a scan and then the copy, new-folder and delete actions, and
 * checks two things: the results on disk and the commands the root shell wrote to the log file
 * named by SU_LOG. Each test calls root() before it opens the activity. The helpers in BrowseTest,
 * ModifyTest and Host build the scanned tree and drive the screens.
 */
package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.oblalix.storageanalyzer.tree.FolderItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** With root access on, the app reads and changes files through its root shell (src/test/bin/su). */
@RunWith(RobolectricTestRunner.class)
public class RootTest {

    /**
     * With SU_LOG unset this is null, and Paths.get(null) throws NullPointerException, so every
     * test here needs the variable.
     */
    private static final String LOG = System.getenv("SU_LOG");

    @Before
    public void clearLog() throws Exception {
        // Removes the previous test's log so rootCommands sees only this test's commands.
        // deleteIfExists does not fail when there is no log yet.
        Files.deleteIfExists(Paths.get(LOG));
    }

    private static List<String> rootCommands() throws Exception {
        // One entry per logged line. readAllLines throws NoSuchFileException if the shell never
        // wrote the log.
        return Files.readAllLines(Paths.get(LOG));
    }

    private static void root(boolean write) {
        // commit writes synchronously, so both values are stored before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_key_root_read", true).putBoolean("settings_key_root_write", write).commit();
    }

    @Test
    public void rootReadScansThroughTheShell() throws Exception {
        root(false);
        FolderItem root = BrowseTest.openScanned().getOpenLocation().getRootNode();

        // The expected command has the storage path in single quotes, exactly as the shell
        // received it.
        assertTrue(rootCommands().contains("ls -a -l -R '" + Environment.getExternalStorageDirectory().getPath() + "'"));
        // The four file sizes add up to 60000 bytes, and Music/Live alone holds 9000 of them.
        assertEquals(30000 + 9000 + 20000 + 1000, root.getSize());
        assertEquals(3, root.getFolderCount());
        assertEquals(4, root.getFileCount());
        assertEquals(9000, ((FolderItem) ((FolderItem) root.findChild("Music")).findChild("Live")).getSize());
    }

    @Test
    public void rootWriteDeletesCopiesAndCreatesThroughTheShell() throws Exception {
        root(true);
        ActivityMain activity = ModifyTest.openList();
        File base = Environment.getExternalStorageDirectory();

        ModifyTest.select(activity, "notes.txt");
        // Copies notes.txt from the top folder, opens Documents, pastes, and confirms the dialog.
        // It then waits until the copy exists on disk.
        Host.clickActionModeItem(activity, R.id.modify_copy);
        ModifyTest.open(activity, "Documents");
        shadowOf(activity).clickMenuItem(R.id.modify_paste);
        Host.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settleUntil(() -> new File(base, "Documents/notes.txt").exists());

        // The new-folder dialog's text field receives the name Scans before the positive button is
        // pressed.
        shadowOf(activity).clickMenuItem(R.id.modify_new_folder);
        Host.settle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.find(ask.getWindow().getDecorView(), EditText.class).setText("Scans");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settleUntil(() -> new File(base, "Documents/Scans").isDirectory());

        ModifyTest.select(activity, "p.pdf");
        Host.clickActionModeItem(activity, R.id.delete_action);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settleUntil(() -> !new File(base, "Documents/p.pdf").exists());

        // 1000 bytes is the size of the source notes.txt, so the copy holds all of its content.
        assertEquals(1000, new File(base, "Documents/notes.txt").length());
        assertFalse(new File(base, "Documents/p.pdf").exists());
        String commands = String.join("\n", rootCommands());
        // The joined log is the failure message, so a failing check prints every command that did
        // run.
        assertTrue(commands, commands.contains("cp -pP '" + base + "/notes.txt' '" + base + "/Documents/notes.txt'"));
        assertTrue(commands, commands.contains("mkdir '" + base + "/Documents/Scans'"));
        assertTrue(commands, commands.contains("rm -r '" + base + "/Documents/p.pdf'"));
    }
}
