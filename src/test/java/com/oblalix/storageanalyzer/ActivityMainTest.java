package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
