/*
 * Robolectric tests for the Choose paths dialog, whose folder tree decides, by its ticks, which
 * folders appear as storage locations. openDialog launches the activity, closes its help and keeps
 * the newest dialog in fields that the other helpers read. Saving records unticked current
 * locations under path_type_manual_hide and newly ticked folders under path_type_manual_show in
 * the default SharedPreferences, read here through AppUtils.getStringList. Cancel, fold and
 * unfold, rotation and help are checked against the same two lists and the main list's paths.
 */
package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblalix.storageanalyzer.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** The menu's Choose paths: a tree of the device's folders whose ticks pick the storage list. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePathsTest {

    private final File external = Environment.getExternalStorageDirectory();
    /** A folder beside the primary storage in Robolectric's file system. */
    private final File sibling = new File(external.getParentFile(), "userDataDir");

    /**
     * Both fields are set by openDialog, so every test calls it before using the row helpers.
     */
    private ActivityMain activity;
    private Dialog dialog;

    private ActivityController<ActivityMain> openDialog() {
        ActivityController<ActivityMain> controller = Host.launch();
        activity = controller.get();
        Host.closeHelp(activity);
        shadowOf(activity).clickMenuItem(R.id.choose_paths);
        Host.settle();
        dialog = ShadowDialog.getLatestDialog();
        return controller;
    }

    /** The tree row of a folder, all rows laid out as on a tall screen. */
    private View row(String name) {
        RecyclerView list = dialog.findViewById(R.id.list_choose_paths);
        // The dialog's RecyclerView has no children until it is measured and laid out. The
        // 480-pixel width and a height of up to 100000 let every unfolded row become a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.treeview_list_item_description)).getText().toString())) {
                return row;
            }
        }
        // null means no row with that name is laid out, which the tests use to see a folded
        // branch.
        return null;
    }

    private CheckBox tick(String name) {
        return row(name).findViewById(R.id.treeview_list_checkbox);
    }

    private void press(int button) {
        dialog.findViewById(button).performClick();
        Host.settle();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private List<String> locations() {
        RecyclerView list = activity.findViewById(R.id.main_list);
        List<String> paths = new java.util.ArrayList<>();
        // Counts adapter items but reads child views, so every item is expected to have a laid-out
        // card.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            paths.add(((TextView) list.getChildAt(i).findViewById(R.id.topfolder_path)).getText().toString());
        }
        return paths;
    }

    @Test
    public void theTreeTicksTheLocationsBoldsMountsAndFolds() {
        openDialog();

        // The current location starts ticked and the sibling folder starts unticked.
        assertTrue(tick(external.getName()).isChecked());
        assertFalse(tick(sibling.getName()).isChecked());
        // proc is expected in bold and etc in the normal style.
        assertEquals(Typeface.BOLD, ((TextView) row("proc").findViewById(R.id.treeview_list_item_description)).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView) row("etc").findViewById(R.id.treeview_list_item_description)).getTypeface().getStyle());

        View parent = row(external.getParentFile().getName()).findViewById(R.id.treeview_list_item_image);
        // Tapping the parent's image folds its branch, so the external row disappears. A second
        // tap unfolds it again, and the row returns after a settle.
        parent.performClick();
        assertNull(row(external.getName()));
        parent.performClick();
        Host.settle();
        assertNotNull(row(external.getName()));
    }

    @Test
    public void saveHidesUntickedAndShowsTickedFolders() {
        openDialog();

        // Unticking the current location and ticking the sibling should swap the main list to the
        // sibling only.
        tick(external.getName()).performClick();
        tick(sibling.getName()).performClick();
        press(R.id.list_choose_save);
        Host.settleUntil(() -> locations().contains(sibling.getPath()));

        assertEquals(List.of(sibling.getPath()), locations());
        assertEquals(List.of(external.getPath()), AppUtils.getStringList(preferences(), "path_type_manual_hide"));
        assertEquals(List.of(sibling.getPath()), AppUtils.getStringList(preferences(), "path_type_manual_show"));
    }

    @Test
    public void cancelLeavesTheListsAndLocations() {
        openDialog();

        tick(external.getName()).performClick();
        // Cancel discards the ticks: the main list and the hide list stay as they were.
        press(R.id.list_choose_cancel);

        assertEquals(List.of(external.getPath()), locations());
        assertTrue(AppUtils.getStringList(preferences(), "path_type_manual_hide").isEmpty());
    }

    @Test
    public void tickingAHiddenFolderAgainDropsItsHideEntry() {
        AppUtils.putStringList(preferences(), "path_type_manual_hide", List.of(external.getPath()));
        openDialog();
        // With the only location hidden beforehand, the main list starts empty.
        assertTrue(locations().isEmpty());
        // The grandparent and then the parent of the external folder are unfolded, so that its row
        // is laid out before tick looks for it.
        row(external.getParentFile().getParentFile().getName()).findViewById(R.id.treeview_list_item_image).performClick();
        row(external.getParentFile().getName()).findViewById(R.id.treeview_list_item_image).performClick();
        Host.settle();

        tick(external.getName()).performClick();
        press(R.id.list_choose_save);
        Host.settleUntil(() -> !locations().isEmpty());

        // Ticking a hidden folder again removes its hide entry and adds no show entry, so both
        // lists end empty.
        assertTrue(AppUtils.getStringList(preferences(), "path_type_manual_hide").isEmpty());
        assertTrue(AppUtils.getStringList(preferences(), "path_type_manual_show").isEmpty());
        assertEquals(List.of(external.getPath()), locations());
    }

    @Test
    public void unsavedTicksSurviveARotationAndAreSaved() {
        ActivityController<ActivityMain> controller = openDialog();
        tick(external.getName()).performClick();

        // After recreate the newest dialog is fetched again; the untick made before the rebuild is
        // still shown and still saved.
        controller.recreate();
        Host.settle();
        dialog = ShadowDialog.getLatestDialog();
        assertFalse(tick(external.getName()).isChecked());
        press(R.id.list_choose_save);

        assertEquals(List.of(external.getPath()), AppUtils.getStringList(preferences(), "path_type_manual_hide"));
    }

    @Test
    public void helpShowsTheDialogsOverlay() {
        openDialog();

        // The help button shows the dialog's own overlay.
        press(R.id.list_choose_help);

        assertEquals(View.VISIBLE, dialog.findViewById(R.id.choose_paths_overlay).getVisibility());
    }
}
