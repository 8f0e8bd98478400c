/*
 * Drives the pie chart and folder list of a scanned tree and checks the selection text, the
 * action-mode title and the list's scroll target. The inputs are taps, a long press with a drag,
 * D-pad keys and an activity recreate. Touch points come from at(), which places them on a circle
 * around the chart's horizontal centre and getMiddleY, so a test names a slice by its angle.
 */
package com.oblalix.storageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.oblalix.storageanalyzer.folderviews.PieChart;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.StorageNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    /** A point on the ring at the given angle, clockwise from three o'clock. */
    private static float[] at(PieChart chart, double degrees) {
        // Worked example: for a width of 1000 the radius is 400. At 0 degrees the point is (900,
        // middleY); at 90 degrees it is (500, middleY + 400). Screen y grows downward, so angles
        // run clockwise.
        double radius = chart.getWidth() * 0.4;
        return new float[]{(float) (chart.getWidth() / 2f + radius * Math.cos(Math.toRadians(degrees))),
                (float) (chart.getMiddleY() + radius * Math.sin(Math.toRadians(degrees)))};
    }

    private static void touch(PieChart chart, int action, float[] point) {
        // Down time and event time are both now. A long press comes from advancing the main
        // looper, not from these times.
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, action, point[0], point[1], 0));
    }

    private static String selected(ActivityMain activity) {
        return ((TextView) activity.findViewById(R.id.text_sf_info_selected)).getText().toString();
    }

    @Test
    public void tapSelectsLongPressAndDragSelectsARange() throws Exception {
        ActivityMain activity = BrowseTest.openScanned();
        PieChart chart = activity.findViewById(R.id.pie_chart);

        // 5 degrees is just below three o'clock, and the assertion expects Music there.
        touch(chart, MotionEvent.ACTION_DOWN, at(chart, 5));
        touch(chart, MotionEvent.ACTION_UP, at(chart, 5));
        Host.settle();
        assertTrue(selected(activity), selected(activity).contains("Music"));

        // press long on Music, then drag clockwise over the other slices
        touch(chart, MotionEvent.ACTION_DOWN, at(chart, 5));
        // 600 ms is past the platform's default long-press timeout, so the long press fires before
        // the first move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(chart, MotionEvent.ACTION_MOVE, at(chart, 120));
        touch(chart, MotionEvent.ACTION_MOVE, at(chart, 300));
        touch(chart, MotionEvent.ACTION_MOVE, at(chart, 355));
        touch(chart, MotionEvent.ACTION_UP, at(chart, 355));
        Host.settle();
        // The plural is looked up with count 3, and 3 is also its format argument.
        String three = activity.getResources().getQuantityString(R.plurals.select_message, 3, 3);
        assertTrue(selected(activity), selected(activity).contains(three));
        assertEquals(three, titleOfSelection(activity));
    }

    @Test
    public void theListScrollsToTheNearestSelection() throws Exception {
        FolderItem root = BrowseTest.openScanned().getOpenLocation().getRootNode();
        StorageNode picked = root.findChild("Music");
        StorageNode other = root.findChild("notes.txt");
        picked.setFlag(true, 0);
        // picked fills rows 0 and 7, and other fills rows 1 to 6.
        ArrayList<StorageNode> rows = new ArrayList<>(List.of(picked, other, other, other, other, other, other, picked));

        // rows 5 to 6 are on screen: row 7 is nearer than row 0
        assertEquals(7, new FolderListAdapter(rows, root, true).findNearestSelected(5, 6));
    }

    private static String titleOfSelection(ActivityMain activity) {
        // action_context_bar is the appcompat view that shows the action mode's title.
        android.support.v7.widget.ActionBarContextView bar = activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        return bar.getTitle().toString();
    }

    @Test
    public void theDpadMovesTheFocusAndPicksASlice() throws Exception {
        ActivityMain activity = BrowseTest.openScanned();
        PieChart chart = activity.findViewById(R.id.pie_chart);
        // The chart must be focusable and focused before dispatched key events reach it.
        chart.setFocusable(true);
        chart.requestFocus();

        chart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("Documents", chart.getFocusedFile().getName());
        // Two lefts from Documents end on notes.txt.
        chart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        chart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("notes.txt", chart.getFocusedFile().getName());
        chart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Host.settle();
        assertTrue(selected(activity).contains("notes.txt"));
    }

    @Test
    public void theSelectionSurvivesARotation() throws Exception {
        BrowseTest.makeFiles();
        ActivityController<ActivityMain> controller = Host.launch();
        BrowseTest.card(controller.get()).findViewById(R.id.topfolder_piechart_only).performClick();
        Host.settleUntil(() -> controller.get().getOpenLocation() != null);
        PieChart chart = controller.get().findViewById(R.id.pie_chart);
        touch(chart, MotionEvent.ACTION_DOWN, at(chart, 5));
        touch(chart, MotionEvent.ACTION_UP, at(chart, 5));
        Host.settle();

        // recreate destroys the activity and builds a new one from its saved state, so the open
        // location and the selection must come back from that state.
        controller.recreate();
        Host.settle();

        assertEquals("Internal storage", controller.get().getOpenLocation().getLabel());
        assertTrue(selected(controller.get()), selected(controller.get()).contains("Music"));
    }
}
