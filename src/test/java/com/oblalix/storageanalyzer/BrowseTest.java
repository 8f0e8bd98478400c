/*
 * Robolectric tests drive ActivityMain over four small files on the emulated primary storage:
 * scanning a location from its card, browsing it as a chart and as a list, sorting, going back,
 * opening a location from a notification and adding or removing a location on media broadcasts.
 * The static helpers build the files, open the scanned location and read the list rows, and
 * ModifyTest reuses them. Tests that hold AsyncTask work in a list replace the paused executor, so
 * restoreExecutor resets it after every test.
 */
package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.folderviews.PieChart;
import com.oblalix.storageanalyzer.service.ModifyFiles;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.StorageNode;
import com.oblalix.storageanalyzer.util.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * ShadowPausedAsyncTask.reset puts the default executor back; without it, a list installed by
     * overrideExecutor would keep swallowing the next test's tasks, and that test would never run
     * its background work.
     */
    @After
    public void restoreExecutor() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Writes size zero bytes under the external storage root, creating any missing parent folders
     * first. An existing file is overwritten, so the last call for a path sets its size.
     */
    static File file(String path, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** Music (song.mp3, Live/a.mp3), Documents/p.pdf and notes.txt on the primary storage. */
    static void makeFiles() throws Exception {
        // Sizes decide the orders the tests expect: Music holds 30000 + 9000 = 39000 bytes,
        // Documents 20000 and notes.txt 1000, so by size the top level reads Music, Documents,
        // notes.txt, and by name it reads Documents, Music, notes.txt.
        file("Music/song.mp3", 30000);
        file("Music/Live/a.mp3", 9000);
        file("Documents/p.pdf", 20000);
        file("notes.txt", 1000);
    }

    /**
     * Child 0 of the main list is the first location card, which in these tests is the primary
     * storage.
     */
    static View card(ActivityMain activity) {
        return ((RecyclerView) activity.findViewById(R.id.main_list)).getChildAt(0);
    }

    /** Launches, taps the first card's chart and waits until its location opens. */
    static ActivityMain openScanned() throws Exception {
        makeFiles();
        ActivityMain activity = Host.launch().get();
        card(activity).findViewById(R.id.topfolder_piechart_only).performClick();
        // settleUntil stops after its rounds without failing, so a location that never opens shows
        // up in later assertions, not here.
        Host.settleUntil(() -> activity.getOpenLocation() != null);
        Host.closeHelp(activity);
        return activity;
    }

    /**
     * Reads only the rows attached as children, in screen order, not the adapter's full item
     * count.
     */
    static List<String> listed(ActivityMain activity) {
        RecyclerView list = activity.findViewById(R.id.folder_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void scanNowMeasuresTheLocationWithANotification() throws Exception {
        makeFiles();
        ActivityMain activity = Host.launch().get();
        ModifyFiles service = Host.modifyService();
        // The card's location is looked up by the external storage path, so its state and sizes
        // can be checked directly.
        StorageLocation location = activity.getStorageFragment().findItemByPath(Environment.getExternalStorageDirectory().getPath());
        List<Runnable> held = new ArrayList<>();
        // From here, AsyncTask work is added to held instead of run, which lets the test decide
        // when the scan's background step executes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        card(activity).findViewById(R.id.topfolder_scan_now).performClick();
        Host.settleUntil(() -> !held.isEmpty());
        // The held scan task runs on the test thread. The loop then steps the main looper one task
        // at a time, for at most 100 tasks, until the service has posted its foreground
        // notification.
        held.remove(0).run();
        for (int i = 0; i < 100 && shadowOf(service).getLastForegroundNotification() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("_notification_channel_mod", shadowOf(service).getLastForegroundNotification().getChannelId());
        // The wait ends once the state reaches 3, after which the root node is expected to carry
        // the size of the whole tree.
        Host.settleUntil(() -> location.getState() == 3);

        // Scan now measures the location without opening it, so no location is open afterwards.
        assertNull(activity.getOpenLocation());
        // 30000 + 9000 + 20000 + 1000 = 60000 bytes over all four files.
        assertEquals(30000 + 9000 + 20000 + 1000, location.getRootNode().getSize());
        View card = card(activity);
        assertEquals(View.VISIBLE, card.findViewById(R.id.topfolder_extralayout).getVisibility());
        // The card's scanned-size text has to contain the location's scanned bytes as formatted by
        // AppUtils.formatSize.
        assertTrue(((TextView) card.findViewById(R.id.topfolder_size_scanned)).getText().toString()
                .contains(AppUtils.formatSize(activity.getResources(), location.getScannedBytes())));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The channel has to be registered with the NotificationManager, not only named on the
        // notification.
        assertNotNull(manager.getNotificationChannel("_notification_channel_mod"));
    }

    @Test
    public void cancellingFromTheNotificationStopsTheScan() throws Exception {
        makeFiles();
        List<Runnable> held = new ArrayList<>();
        ActivityController<ActivityMain> controller = Host.launch();
        // the user leaves the app and comes back before scanning
        controller.pause().stop().restart().start().resume();
        ActivityMain activity = controller.get();
        StorageLocation location = activity.getStorageFragment().findItemByPath(Environment.getExternalStorageDirectory().getPath());
        // The executor is overridden after the lifecycle round trip, so only the scan's task is
        // held.
        ShadowPausedAsyncTask.overrideExecutor(held::add);

        card(activity).findViewById(R.id.topfolder_scan_now).performClick();
        Host.settleUntil(() -> !held.isEmpty());
        // The cancel broadcast arrives while the scan's task still waits in held. Running the task
        // afterwards shows that the cancelled scan leaves no root node and a state of 1.
        activity.sendBroadcast(new Intent("com.example.storageanalyzer.modify_cancel"));
        Host.settle();
        held.remove(0).run();
        Host.settle();

        assertNull(location.getRootNode());
        assertEquals(1, location.getState());
    }

    @Test
    public void selectingALocationScansItAndShowsItsChart() throws Exception {
        ActivityMain activity = openScanned();

        StorageLocation location = activity.getOpenLocation();
        assertEquals(location.getLabel(), activity.getTitle().toString());
        assertEquals(location.getPathOrLabel(), ((TextView) activity.findViewById(R.id.text_sf_info_path)).getText().toString());
        PieChart chart = activity.findViewById(R.id.pie_chart);
        // size order, folders first: Music fills the ring from 0 degrees clockwise
        StorageNode first = chart.getFileAt(chart.getWidth() / 2f + chart.getWidth() * 0.4f, chart.getMiddleY() + 2);
        assertEquals("Music", first.getName());
        // The exact centre maps to no node.
        assertNull(chart.getFileAt(chart.getWidth() / 2f, chart.getMiddleY()));
    }

    @Test
    public void browseListSortAndNavigate() throws Exception {
        ActivityMain activity = openScanned();

        shadowOf(activity).clickMenuItem(R.id.switch_layout);
        Host.settle();
        Host.closeHelp(activity);
        // The list starts in size order: Music 39000, Documents 20000, notes.txt 1000.
        assertEquals(List.of("Music", "Documents", "notes.txt"), listed(activity));

        shadowOf(activity).clickMenuItem(R.id.sort_order);
        Host.settle();
        // The sort_order item switches the list to name order.
        assertEquals(List.of("Documents", "Music", "notes.txt"), listed(activity));
        ModifyTest.open(activity, "Documents");
        assertEquals(List.of("p.pdf"), listed(activity));
        assertEquals(activity.getOpenLocation().getLabel(), activity.getTitle().toString());

        // The first back goes up from Documents to the root and its three rows; the second closes
        // the location and shows the main list again.
        activity.onBackPressed();
        Host.settle();
        assertEquals(3, listed(activity).size());
        activity.onBackPressed();
        Host.settle();
        assertNull(activity.getOpenLocation());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_list).getVisibility());
    }

    @Test
    public void withoutRememberingTheSessionsChoiceStaysWhenTheMenuIsRebuilt() throws Exception {
        // With both remember settings off, the choices made below must last only for this session.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_key_remember_sort_order", false).putBoolean("settings_key_remember_display", false).commit();
        ActivityMain activity = openScanned();

        shadowOf(activity).clickMenuItem(R.id.switch_layout);
        shadowOf(activity).clickMenuItem(R.id.sort_order);
        Host.settle();
        // Rebuilding the menu must not reset the session's list display or name order.
        activity.invalidateOptionsMenu();
        Host.settle();

        Menu menu = shadowOf(activity).getOptionsMenu();
        // After the switch to list and name order, the menu titles show the other choices: sort by
        // size and pie.
        assertEquals(activity.getString(R.string.sort_by_size), menu.findItem(R.id.sort_order).getTitle().toString());
        assertEquals(activity.getString(R.string.context_pie), menu.findItem(R.id.switch_layout).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.sort_order);
        Host.settle();
        // One more click on sort_order brings back the size order.
        assertEquals(List.of("Music", "Documents", "notes.txt"), listed(activity));
    }

    @Test
    public void rememberedDisplayAndSortOrderStay() throws Exception {
        ActivityMain activity = openScanned();

        shadowOf(activity).clickMenuItem(R.id.switch_layout);
        shadowOf(activity).clickMenuItem(R.id.sort_order);
        Host.settle();
        // Leaving and reopening the location checks that the remembered display and order are
        // applied again.
        activity.onBackPressed();
        Host.settle();
        card(activity).findViewById(R.id.topfolder_piechart_only).performClick();
        Host.settle();

        // Flipper child 1 is the list display that listed reads.
        assertEquals(1, ((android.widget.ViewFlipper) activity.findViewById(R.id.flipper)).getDisplayedChild());
        assertEquals(List.of("Documents", "Music", "notes.txt"), listed(activity));
        // The remembered sort order is stored under settings_key_sort_order as "name".
        assertEquals("name", android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.settings_key_sort_order), null));
    }

    @Test
    public void aNotificationClickOpensTheLocation() throws Exception {
        ActivityMain activity = openScanned();
        StorageLocation location = activity.getOpenLocation();
        // The location is closed first, so only the notification click can reopen it.
        activity.onBackPressed();
        Host.settle();

        Intent click = new Intent(activity, NotificationHandler.class)
                .setAction("com.example.storageanalyzer.OPEN_FOLDER").putExtra("folder", location.getUniqueKey());
        // handleIntent runs the IntentService's work for this one intent at once.
        Robolectric.buildIntentService(NotificationHandler.class, click).handleIntent();
        Host.settle();

        assertEquals(ActivityMain.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The running activity itself ends up with the same location open.
        assertEquals(location, activity.getOpenLocation());
    }

    @Test
    public void mediaBroadcastsAddAndRemoveALocation() throws Exception {
        ActivityMain activity = Host.launch().get();
        File disk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "usbdisk");
        // Creating usbdisk/DCIM makes the mounted path exist on disk.
        new File(disk, "DCIM").mkdirs();

        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(disk)));
        Host.settleUntil(() -> activity.getStorageFragment().findItemByPath(disk.getPath()) != null);
        // The two items are the primary storage and the mounted folder.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.main_list)).getAdapter().getItemCount());

        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(disk)));
        Host.settle();
        assertNull(activity.getStorageFragment().findItemByPath(disk.getPath()));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.main_list)).getAdapter().getItemCount());
        // After the unmount one card remains, so the empty-list placeholder stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.main_list_empty).getVisibility());
    }
}
