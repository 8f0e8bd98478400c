package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void launchListsTheStorageLocationsWithTheirSizes() {
        ActivityMain activity = Host.launch().get();

        StorageLocation location = activity.getStorageFragment().findItemByPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        assertNotNull(location);
        View card = ((RecyclerView) activity.findViewById(R.id.main_list)).getChildAt(0);
        assertEquals(activity.getString(R.string.topfolder_name_internal), text(card, R.id.topfolder_name));
        assertEquals(location.getPathOrLabel(), text(card, R.id.topfolder_path));
        assertTrue(location.getTotalBytes() > 0);
        assertEquals(activity.getString(R.string.topfolder_size_total, AppUtils.formatSize(activity.getResources(), location.getTotalBytes())),
                text(card, R.id.topfolder_size_total));
        assertTrue(text(card, R.id.topfolder_size_available).startsWith("Free: " + AppUtils.formatSize(activity.getResources(), location.getFreeBytes())));
        assertEquals(View.VISIBLE, card.findViewById(R.id.topfolder_piechart_only).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_list_empty).getVisibility());
    }

    @Test
    public void aHiddenLocationLeavesTheEmptyText() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("path_type_manual_hide", Environment.getExternalStorageDirectory().getAbsolutePath()).commit();
        ActivityMain activity = Host.launch().get();

        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.main_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_list_empty).getVisibility());
    }

    @Test
    public void eachMenuItemOpensWhatItNames() {
        ActivityMain activity = Host.launch().get();

        activity.findViewById(R.id.overlay).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.item_key);
        Host.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.about);
        Host.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("_frag_about"));

        shadowOf(activity).clickMenuItem(R.id.choose_paths);
        Host.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("_frag_choose_paths"));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.settle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("_frag_settings"));
        assertEquals(activity.getString(R.string.title_settings), activity.getTitle().toString());
        activity.onBackPressed();
        Host.settle();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("_frag_settings"));
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void helpShowsOnceAndAboutShowsTheVersionAndLink() {
        ActivityMain activity = Host.launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay).getVisibility());
        Host.closeHelp(activity);
        shadowOf(activity).clickMenuItem(R.id.about);
        Host.settle();

        TextView about = ShadowDialog.getLatestDialog().findViewById(R.id.text_about);
        assertTrue(about.getText().toString().contains("2.0.6"));
        assertTrue(about.getText().toString().contains(activity.getString(R.string.app_name)));
        assertEquals(1, ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class).length);
        ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Host.settle();
        assertEquals(View.GONE, again.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void withoutStoragePermissionTheAppAsksAndGrantingLoadsTheLocations() {
        File external = Environment.getExternalStorageDirectory();
        // storage the app cannot read before the grant
        external.delete();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        ActivityMain activity = Host.launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_list_empty).getVisibility());

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permission_read_message), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        external.mkdirs();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.settle();

        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.main_list)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.main_list_empty).getVisibility());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
