/*
 * Shows the current folder node of one scanned storage location as a pie chart or a list
 * (ViewFlipper children 0 and 1), with size labels and a bar chart, and keeps a selection of that
 * node's children. Pie touches, list item clicks and long clicks, and D-pad keys all edit the
 * shared selectedItems list; updateSelectionViews then pushes it into the chart, bar chart and
 * list rows and starts or ends the activity's selection action mode, whose callback runs cut,
 * copy, rename, delete and open. Sort order and layout come from default shared preferences, while
 * session choices are kept in currentSortOrder and listLayout and written back only when the
 * matching remember setting is on. File operations go to the StorageFragment tagged "_frag_data",
 * and confirmation dialogs report back through onDialogResult, keyed by dialog tag. Nothing is
 * drawn until folder is set, since refresh returns early while it is null.
 */
package com.oblalix.storageanalyzer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.oblalix.storageanalyzer.core.StorageFragment;
import com.oblalix.storageanalyzer.core.StorageLocation;
import com.oblalix.storageanalyzer.folderviews.PieChart;
import com.oblalix.storageanalyzer.folderviews.ViewBarChart;
import com.oblalix.storageanalyzer.service.ModifyTask;
import com.oblalix.storageanalyzer.tree.DocumentEntry;
import com.oblalix.storageanalyzer.tree.FileEntry;
import com.oblalix.storageanalyzer.tree.FolderItem;
import com.oblalix.storageanalyzer.tree.SortedFolder;
import com.oblalix.storageanalyzer.tree.StorageNode;
import com.oblalix.storageanalyzer.util.AppUtils;
import com.oblalix.storageanalyzer.util.DebugLog;
import com.oblalix.storageanalyzer.util.NodeList;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FolderFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, ConfirmDialog.DialogResultListener,
        View.OnFocusChangeListener, View.OnKeyListener, View.OnTouchListener, View.OnLongClickListener {

    /**
     * Marker stored in iconCache for extensions that no installed app can open.
     * onPrepareActionMode compares against it by identity, so it must stay a single shared
     * instance and must never be shown as a real icon.
     */
    private static final Drawable placeholderIcon = new ShapeDrawable();

    /**
     * Static, so it is shared by every instance of the fragment and outlives its views. It is
     * keyed by the lowercased extension after the last dot, which may be the empty string. Values
     * are either an app icon or placeholderIcon.
     */
    private static final Map<String, Drawable> iconCache = new Hashtable<>();

    /**
     * The location whose current node is displayed. It is null until setFolder runs or onCreate
     * restores it, and most methods return early while it is null.
     */
    private StorageLocation folder = null;

    /**
     * Children of the current node in session sort order. updateInfoViews rebuilds it, and the
     * same list backs the list adapter and is walked by the pie drag selection loop. It stays null
     * until the first successful updateInfoViews.
     */
    private ArrayList<StorageNode> visibleItems;

    /**
     * sortOrder mirrors the saved preference. currentSortOrder is the order in use this session;
     * the sort menu item toggles it, and refresh resets it to sortOrder when asked.
     */
    private String sortOrder = null;
    private String currentSortOrder = null;
    /**
     * Copied from the remember-sort preference. When true, a sort toggle is also written to
     * preferences.
     */
    private boolean rememberSortOrder = false;

    /**
     * displayMode mirrors the saved display preference. listLayout is the layout in use this
     * session, where true means the list (flipper child 1).
     */
    private String displayMode = null;
    private boolean listLayout = false;
    private boolean rememberDisplayMode = false;

    /**
     * ignorePrefChange is held true while the fragment writes its own preference, so
     * onSharedPreferenceChanged does not react to it. skipSelectionRefresh is a one-shot flag: the
     * next updateSelectionViews skips starting the action mode and then clears it.
     */
    private boolean ignorePrefChange = false;
    private boolean skipSelectionRefresh = false;

    /**
     * Pie chart gesture state. touchActive is true from a down on a slice until release.
     * lastTouchedItem is the last non-null slice under the finger. doubleTapCandidate and
     * singleTapCandidate survive only while the finger stays on the same slice.
     */
    private boolean touchActive = false;
    private boolean multiSelect = false;
    private StorageNode lastTouchedItem = null;
    private StorageNode doubleTapCandidate = null;
    private StorageNode singleTapCandidate = null;
    /**
     * Read once in onCreate from ViewConfiguration, in milliseconds. It is used both for pie
     * double taps and for list double clicks.
     */
    private int doubleTapTimeout;
    /**
     * Screen position of the first pointer at the last down on a slice. touchMoved is set once the
     * finger leaves a 20 px radius of it or crosses onto a different slice.
     */
    private float touchDownX;
    private float touchDownY;
    private boolean touchMoved = false;
    /**
     * In multi-select drags, true means the swept slices are added to the snapshot and false means
     * they are removed from it. The choice depends on whether the slice under the initial down was
     * already selected.
     */
    private boolean rangeSelectMode = false;

    /**
     * Angles are in degrees, in [0, 360). accumulatedAngle is the signed sweep since the down, so
     * it can exceed 360 or go negative when the finger circles the chart.
     */
    private double touchStartAngle;
    private double lastTouchAngle;
    private double accumulatedAngle;

    /**
     * Time of the last pie release. The next down compares against it to detect a double tap.
     */
    private long lastTapTime;

    // used for detecting a double tap on one file
    private boolean doubleTapPending;
    /**
     * First click of a possible double click coming from the list or from keys, separate from the
     * pie chart's own tap tracking.
     */
    private StorageNode lastClickedItem;
    private long lastClickTime;

    /**
     * Each constructor argument matches the flag index that the code later reads with getFlag. 0
     * is the live selection, 1 is the snapshot taken when a drag starts, and 2 is the set of
     * slices inside the swept range.
     */
    private final NodeList selectedItems = new NodeList(0);
    private final NodeList selectionSnapshot = new NodeList(1);
    private final NodeList highlightedItems = new NodeList(2);

    /**
     * Icons are cached by extension so that onPrepareActionMode, which can run on every selection
     * change, does not have to query the package manager again.
     */
    private static void cacheIcon(String extension, Drawable icon) {
        iconCache.put(extension, icon);
    }

    private static Drawable getCachedIcon(String extension) {
        return iconCache.get(extension);
    }

    /**
     * Restores the displayed folder and the selection from the keys written in
     * onSaveInstanceState. Selected children are stored by name and resolved with findChild on the
     * restored current node; names that no longer match a child are dropped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here, so a system change to the double tap timeout is not seen until the
        // fragment is recreated.
        doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

        if (savedInstanceState != null) {
            // This can be null if the activity is not an ActivityMain-held data fragment yet; in
            // that case folder stays null and the selection is not restored.
            StorageFragment data = getDataFragment();

            // restore folder
            String path = savedInstanceState.getString("_path");
            // "_path" holds folder.getUniqueKey() from onSaveInstanceState and is resolved back
            // through the data fragment.
            if (path != null && data != null)
                folder = data.findItemByPath(path);

            // restore selected items
            setMultiSelect(savedInstanceState.getBoolean("frag_selected_type"));
            ArrayList<String> selected = savedInstanceState.getStringArrayList("frag_selected");
            if (folder != null && selected != null && folder.getCurrentNode() != null) {
                for (String key : selected) {
                    StorageNode item = folder.getCurrentNode().findChild(key);
                    if (item != null)
                        selectedItems.addNode(item);
                }
            }
        }
    }

    /**
     * Drives pie chart selection from raw touch events. It handles single tap to select or
     * deselect, a double tap on one slice to open it, and in multi-select mode an angular drag
     * that adds or removes every slice swept. All positions come from pointer 0. It always returns
     * false so the chart still does its own event handling, including long-press detection for
     * onLongClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int actionCode = event.getActionMasked();
        // The index is only used to tell whether ACTION_POINTER_UP lifts the first pointer. Only
        // that case ends the gesture, because all tracking follows pointer 0.
        int actionIndex = event.getActionIndex();

        // account for all touch ups
        if (actionCode == MotionEvent.ACTION_CANCEL ||
                actionCode == MotionEvent.ACTION_UP ||
                (actionCode == MotionEvent.ACTION_POINTER_UP && actionIndex == 0))
            actionCode = MotionEvent.ACTION_UP;

        DebugLog.logDebug(DebugLog.touchTag, "Touch: " + event.toString());

        // Every other view is ignored here, and getView must exist so the chart can be found.
        if (view.getId() == R.id.pie_chart && getView() != null) {

            PieChart pieChart = getView().findViewById(R.id.pie_chart);

            // Null when the touch falls outside every slice.
            StorageNode file = pieChart.getFileAt(event.getX(0), event.getY(0));

            // down press - set up tracking some stuff, as we may have drags
            if (actionCode == MotionEvent.ACTION_DOWN) {
                // A down on empty chart area clears the selection, leaves multi-select and ends
                // tracking. None of the later steps run for this event.
                if (file == null) {
                    touchActive = false;
                    setMultiSelect(false);
                    selectedItems.clear();
                    updateSelectionViews(getView());
                    DebugLog.logDebug(DebugLog.touchTag, "Clearing selected files");
                    return false;
                }

                touchDownX = event.getX(0);
                touchDownY = event.getY(0);

                // angle of the touch around the centre of the chart, in degrees
                double angle = (Math.toDegrees(Math.atan2(-touchDownX + pieChart.getWidth() / 2f, touchDownY - pieChart.getWidth() / 2f)) + 90 + 360) % 360;
                // The formula above measures clockwise from the right around the point (width/2,
                // width/2). A touch r px right of it gives atan2(-r, 0) = -90, plus 90 = 0; below
                // gives 90, left 180, above 270. Adding 360 before the modulo keeps the result in
                // [0, 360).
                touchStartAngle = angle;
                lastTouchAngle = angle;
                accumulatedAngle = 0f;

                touchActive = true;

                // detect double or normal tap for the tapped item
                DebugLog.logDebug(DebugLog.touchTag, String.format(Locale.US, "Time since last tap: %d, Double Tap Time: %d", System.currentTimeMillis() - lastTapTime, doubleTapTimeout));
                // A down within the timeout of the last release counts as a second tap. For
                // example, with a release at 1000 ms, a down at 1200 ms and a 300 ms timeout, 200
                // < 300. It is only kept if the finger is on the same slice as before; the
                // move/down block below clears it otherwise.
                if (!multiSelect && System.currentTimeMillis() - lastTapTime < doubleTapTimeout && lastTouchedItem != null) {
                    doubleTapCandidate = lastTouchedItem;
                    DebugLog.logDebug(DebugLog.touchTag, "Start of second tap");
                } else if (!multiSelect && selectedItems.size() == 1) {
                    singleTapCandidate = selectedItems.get(0);
                    touchMoved = false;
                    DebugLog.logDebug(DebugLog.touchTag, "Start of normal tap - one file selected");
                } else {
                    doubleTapCandidate = singleTapCandidate = null;
                    touchMoved = false;
                    DebugLog.logDebug(DebugLog.touchTag, "Start of normal tap - no file or multiple files selected");
                }

                // rangeSelectMode becomes true when the touched slice is not yet selected (flag 0
                // clear), so the drag adds slices; starting on a selected slice makes the drag
                // remove them. The snapshot freezes the selection so each move can rebuild it from
                // scratch.
                if (multiSelect) {
                    rangeSelectMode = !file.getFlag(0);
                    selectionSnapshot.clear();
                    selectionSnapshot.addAll(selectedItems);
                    DebugLog.logDebug(DebugLog.touchTag, "Start of tap - multi select");
                }
            }

            if (multiSelect) {
                if (actionCode == MotionEvent.ACTION_MOVE) {
                    // Same clockwise angle as at the down.
                    double angle = (Math.toDegrees(Math.atan2(-event.getX(0) + pieChart.getWidth() / 2f, event.getY(0) - pieChart.getWidth() / 2f)) + 90 + 360) % 360;

                    // This folds each step into (-180, 180] so crossing 0 degrees does not jump.
                    // For example, going from 350 to 10 gives -340, plus 360 = 20. Going from 10
                    // to 350 gives 340, minus 360 = -20.
                    double difference = angle - lastTouchAngle;
                    if (difference < 0)
                        difference += 360;
                    if (difference > 180)
                        difference -= 360;
                    accumulatedAngle += difference;
                    lastTouchAngle = angle;
                }


                // On a down the sweep is 0, so only the range at the start angle is taken; later
                // moves widen it by the signed sweep.
                if (actionCode == MotionEvent.ACTION_MOVE || actionCode == MotionEvent.ACTION_DOWN) {
                    highlightedItems.clear();
                    highlightedItems.addAll(pieChart.getFilesInRange(touchStartAngle, accumulatedAngle));

                    // flag 1: selected when the touch began, flag 2: inside the dragged range
                    selectedItems.clear();
                    // The selection is rebuilt from visibleItems, so it keeps list order. In add
                    // mode it is snapshot plus range; in remove mode it is snapshot minus range.
                    // For example, with a snapshot of {A} and a range of {A, B}, add mode gives
                    // {A, B} and remove mode gives {}.
                    for (StorageNode item : visibleItems) {
                        if (rangeSelectMode) {
                            if (item.getFlag(1) ||
                                    item.getFlag(2))
                                selectedItems.addNode(item);
                        } else {
                            if (item.getFlag(1) &&
                                    !item.getFlag(2))
                                selectedItems.addNode(item);
                        }
                    }
                }
            }

            // detect if touch moved around too much, or if it moved to a different tapped object
            if (actionCode == MotionEvent.ACTION_MOVE && !touchMoved) {
                // Only checked until the first move is detected, so touchMoved stays true for the
                // rest of the gesture.
                if (file != lastTouchedItem)
                    touchMoved = true;

                // The squared distance is compared against 400, which is a 20 px radius. A move of
                // (12, 16) gives 144 + 256 = 400, which is not moved; (15, 15) gives 450, which is
                // moved.
                if (Math.pow(event.getX(0) - touchDownX, 2) + Math.pow(event.getY(0) - touchDownY, 2) > 400)
                    touchMoved = true;
            }

            // current touched object was not what was tapped initially on a move or down
            if ((actionCode == MotionEvent.ACTION_MOVE || actionCode == MotionEvent.ACTION_DOWN) && touchActive) {

                // not a double tap anymore as touch changed.
                if (doubleTapCandidate != null && doubleTapCandidate != file)
                    doubleTapCandidate = null;
                if (singleTapCandidate != null && singleTapCandidate != file)
                    singleTapCandidate = null;

                // In single-select mode the selection follows the finger. Sliding off every slice
                // empties it.
                if (!multiSelect) {
                    selectedItems.clear();
                    if (file != null)
                        selectedItems.addNode(file);
                }
                // Runs on every down and move, so the chart and the action mode track the finger
                // live.
                updateSelectionViews(getView());
            }

            // the times when something sensible happens after a touch is released.
            if (actionCode == MotionEvent.ACTION_UP) {
                // mark touch released, so double tap / single tap can work out actions
                touchActive = false;
                // Recorded before any opening so the next down can measure the gap for a double
                // tap.
                lastTapTime = System.currentTimeMillis();

                // open / navigate into a file / folder
                if (doubleTapCandidate != null) {
                    doubleTapCandidate = null;
                    DebugLog.logDebug(DebugLog.touchTag, "release of tap - double click");
                    // In single-select mode the selection already equals the slice under the
                    // finger, so openSelected acts on the double-tapped item.
                    openSelected();
                }

                // unselect as nothing selected after click
                if (singleTapCandidate != null) {
                    singleTapCandidate = null;
                    DebugLog.logDebug(DebugLog.touchTag, "release of tap - unselect");
                    clearActionMode();
                }

                // unselect multiselect when none checked
                if (multiSelect && selectedItems.isEmpty()) {
                    DebugLog.logDebug(DebugLog.touchTag, "release of tap - unselect");
                    clearActionMode();
                }
            }

            // Keeps the last real slice, so a release over a gap still compares against the last
            // slice touched.
            if (file != null)
                lastTouchedItem = file;
        }
        return false;
    }

    /**
     * Clicks on the root view and the info panel clear the selection and leave multi-select mode.
     */
    @Override
    public void onClick(View v) {
        touchActive = false;
        setMultiSelect(false);
        selectedItems.clear();
        updateSelectionViews(getView());
    }

    /**
     * Also switches the list adapter's mode. Before the view exists, only the field changes.
     */
    private void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        if (getView() != null) {
            RecyclerView list = getView().findViewById(R.id.folder_list);
            FolderListAdapter adapter = (FolderListAdapter) list.getAdapter();
            if (adapter != null)
                adapter.setSelectMode(multiSelect);
        }
    }

    /**
     * Click handling for list rows and for Enter on the focused pie slice. A first click records
     * the item and time. A second click on the same item within the timeout counts as a double
     * click: the item is made the only selection and opened. Other clicks toggle selection,
     * replacing it in single mode or adding to it in multi mode, where SortedFolder groups cannot
     * be added.
     */
    public void onItemClicked(StorageNode item) {
        DebugLog.logDebug(DebugLog.touchTag, "item clicked: " + item.getName());

        if (!multiSelect) {
            if (!doubleTapPending) {
                // For example, clicking A at 0 ms and again at 200 ms with a 300 ms timeout sets
                // the pending flag. Clicking B second instead just starts a new record for B.
                if (System.currentTimeMillis() - lastClickTime < doubleTapTimeout && item == lastClickedItem) {
                    // possible double tap on an item
                    DebugLog.logDebug(DebugLog.touchTag, "setting double tap true");
                    doubleTapPending = true;
                } else {
                    // could not be double tap - re-set to normal
                    DebugLog.logDebug(DebugLog.touchTag, "touch detected - recording last touch and file");
                    lastClickedItem = item;
                    lastClickTime = System.currentTimeMillis();
                }
            } else {
                // a double tap was already pending - reset it
                DebugLog.logDebug(DebugLog.touchTag, "clearing double tap?");
                doubleTapPending = false;
                lastClickedItem = null;
            }
        } else {
            DebugLog.logDebug(DebugLog.touchTag, "clearing double tap due to multiselect mode");
            doubleTapPending = false;
            lastClickedItem = null;
        }

        if (doubleTapPending) {
            DebugLog.logDebug(DebugLog.touchTag, "currently double tapping");
            // same item tapped twice - that's a double-click
            if (item == lastClickedItem) {
                DebugLog.logDebug(DebugLog.touchTag, "file matches - opening");
                // The first click of the pair normally already selected the item. Selection is
                // forced here in case that first click toggled it off.
                if (selectedItems.isEmpty() || selectedItems.get(0) != item) {
                    selectedItems.clear();
                    selectedItems.addNode(item);
                    updateSelectionViews(getView());
                }
                openSelected();
            }
            doubleTapPending = false;
            lastClickedItem = null;
        } else if (!item.getFlag(0)) {
            if (!multiSelect) {
                // single select: tapping the only selected item again deselects it
                if (selectedItems.size() == 1 && item == selectedItems.get(0))
                    selectedItems.clear();
                else {
                    selectedItems.clear();
                    selectedItems.addNode(item);
                }
            } else {
                // do not allow selecting grouped items.
                if (!selectedItems.contains(item) && !(item instanceof SortedFolder))
                    selectedItems.addNode(item);
            }
        } else { // file already selected
            // Removing the last selected item also leaves multi-select mode, so the next click
            // selects a single item again.
            selectedItems.remove(item);
            if (selectedItems.isEmpty())
                setMultiSelect(false);
        }
        updateSelectionViews(getView());
    }

    /**
     * A long click enters multi-select with the item added. When multi-select is already on, or
     * the item is a SortedFolder, it only refreshes the views.
     */
    public void onItemLongClicked(StorageNode item) {
        DebugLog.logDebug(DebugLog.touchTag, "item long clicked: " + item.getName());

        // grouped items do not start multiselect mode
        if (!multiSelect && !(item instanceof SortedFolder)) {
            // change to multiselect mode
            setMultiSelect(true);
            if (!selectedItems.contains(item))
                selectedItems.addNode(item);
        }
        updateSelectionViews(getView());
    }

    /**
     * A long press on the pie chart, while one non-group slice is selected and the finger has not
     * moved, switches to multi-select in add mode. The single selection becomes the snapshot, so
     * the following drag sweeps in more slices. Clearing singleTapCandidate keeps the release from
     * ending the selection. It always returns true, consuming the long press.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.pie_chart && touchActive && !touchMoved && !multiSelect &&
                selectedItems.size() == 1 && !(selectedItems.get(0) instanceof SortedFolder)) {
            setMultiSelect(true);
            selectionSnapshot.clear();
            selectionSnapshot.addAll(selectedItems);
            rangeSelectMode = true;
            singleTapCandidate = null;
            updateSelectionViews(getView());
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved without a folder, and onCreate then restores nothing. The keys here
        // must match the ones read in onCreate.
        if (folder != null) {
            outState.putString("_path", folder.getUniqueKey());
            outState.putBoolean("frag_selected_type", multiSelect);
            ArrayList<String> selected = new ArrayList<>();
            for (StorageNode child : selectedItems)
                if (child != null)
                    selected.add(child.getName());
            outState.putStringArrayList("frag_selected", selected);
        }
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Pairs with the registration in onCreateView, so preference changes are not handled while
        // no view exists.
        prefs.unregisterOnSharedPreferenceChangeListener(this);

        // The lists are cleared with the view; onItemClicked and onTouch read selection membership
        // through getFlag.
        selectedItems.clear();
        highlightedItems.clear();
        selectionSnapshot.clear();
    }

    /**
     * Builds the view and wires the listeners on the pie chart, the root and the info panel.
     * loadPreferences must run before refresh, because refresh reads currentSortOrder and
     * displayMode. On a first creation folder is still null, so refresh returns without drawing.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        loadPreferences();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);

        View v = inflater.inflate(R.layout.fragment_folder, container, false);
        refresh(v, null, false, false, false);
        PieChart chart = v.findViewById(R.id.pie_chart);
        chart.setLongClickable(true);
        chart.setOnTouchListener(this);
        chart.setOnLongClickListener(this);
        chart.setOnFocusChangeListener(this);
        chart.setOnKeyListener(this);
        chart.setOnLongClickListener(this);
        // The chart is not focusable here, so its focus and key listeners only act once something
        // makes it focusable.
        chart.setFocusable(false);
        v.setOnClickListener(this);

        View layoutFolderInfo = v.findViewById(R.id.layout_folder_info);
        layoutFolderInfo.setOnClickListener(this);
        layoutFolderInfo.setFocusable(false);


        return v;
    }

    /**
     * Reads the saved sort order, display mode and both remember flags from default shared
     * preferences.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The saved sort order is always refreshed, even when the session order stays unchanged.
        sortOrder = prefs.getString(getString(R.string.settings_key_sort_order),
                getString(R.string.settings_default_key_sort_order));
        // Only the first load sets the session sort order and layout; later ones keep the session's
        // choice, which refresh resets to the saved one when asked.
        boolean firstLoad = currentSortOrder == null;
        if (firstLoad)
            currentSortOrder = sortOrder;
        rememberSortOrder = prefs.getBoolean(getString(R.string.settings_key_remember_sort_order),
                getResources().getBoolean(R.bool.settings_default_key_remember_sort_order));

        displayMode = prefs.getString(getString(R.string.settings_key_display),
                getString(R.string.settings_default_key_display));
        if (firstLoad)
            listLayout = displayMode.equals(getString(R.string.settings_display_list));
        rememberDisplayMode = prefs.getBoolean(getResources().getString(R.string.settings_key_remember_display),
                getResources().getBoolean(R.bool.settings_default_key_remember_display));
    }

    /**
     * Applies outside changes to the display settings. A new sort order or display mode overrides
     * the session choice and redraws, keeping any selected items that are still children. The mix
     * setting only triggers a redraw, because updateInfoViews reads it directly. When no view
     * exists, refresh returns at once.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // ignore changes this fragment makes itself
        if (ignorePrefChange)
            return;

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (key.equals(getResources().getString(R.string.settings_key_remember_display)))
            this.rememberDisplayMode = defaultPrefs.getBoolean(getResources().getString(R.string.settings_key_remember_display),
                    getResources().getBoolean(R.bool.settings_default_key_remember_display));

        if (key.equals(getResources().getString(R.string.settings_key_remember_sort_order)))
            this.rememberSortOrder = defaultPrefs.getBoolean(getString(R.string.settings_key_remember_sort_order),
                    getResources().getBoolean(R.bool.settings_default_key_remember_sort_order));

        if (key.equals(getResources().getString(R.string.settings_key_sort_order))) {
            sortOrder = defaultPrefs.getString(getString(R.string.settings_key_sort_order),
                    getString(R.string.settings_default_key_sort_order));
            currentSortOrder = sortOrder;
            refresh(getView(), null, false, false, false);
        }

        if (key.equals(getResources().getString(R.string.settings_key_display))) {
            displayMode = defaultPrefs.getString(getString(R.string.settings_key_display),
                    getString(R.string.settings_default_key_display));
            listLayout = displayMode.equals(getString(R.string.settings_display_list));
            refresh(getView(), null, false, false, false);
        }

        if (key.equals(getString(R.string.settings_key_mix)))
            refresh(getView(), null, false, false, false);
    }

    /**
     * Fills the toolbar menu for the current folder and leaves it empty when no folder is shown.
     * loadPreferences runs again so the remember flags and saved values are up to date.
     */
    public void populateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (folder == null)
            return;

        inflater.inflate(R.menu.menu_show_folder, menu);

        loadPreferences();

        MenuItem navigateUp = menu.findItem(R.id.navigate_up);
        if (navigateUp != null) {
            // Navigate-up appears only when the current node has a parent, which matches when
            // navigateUp can succeed.
            navigateUp.setEnabled(folder != null && folder.getCurrentNode().getParent() != null);
            navigateUp.setVisible(folder != null && folder.getCurrentNode().getParent() != null);
        }

        MenuItem sortOrderMenu = menu.findItem(R.id.sort_order);
        // The title names the other order: while sorting by size it offers sort by name, and any
        // other value offers sort by size.
        if (currentSortOrder != null && currentSortOrder.equals(getResources().getString(R.string.settings_sort_order_size)))
            sortOrderMenu.setTitle(getResources().getString(R.string.sort_by_name));
        else if (currentSortOrder != null)
            sortOrderMenu.setTitle(getResources().getString(R.string.sort_by_size));

        MenuItem switchLayoutMenu = menu.findItem(R.id.switch_layout);
        // Sorting only affects the list, so the sort item is hidden in pie layout. In pie layout
        // the switch item keeps the title and icon from the menu resource.
        if (listLayout) {
            switchLayoutMenu.setTitle(getResources().getString(R.string.context_pie));
            if (getContext() != null)
                switchLayoutMenu.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.action_folder_as_pie));

            sortOrderMenu.setEnabled(true);
            sortOrderMenu.setVisible(true);
        } else {
            sortOrderMenu.setEnabled(false);
            sortOrderMenu.setVisible(false);
        }

        MenuItem paste = menu.findItem(R.id.modify_paste);
        StorageFragment dataFragment = getDataFragment();
        // A getPasteStatus result of SELECTION_NOTHING means paste is unavailable here, and the item
        // is hidden along with being disabled.
        paste.setEnabled(dataFragment != null && dataFragment.getPasteStatus(folder.getCurrentNode()) != ModifyTask.SELECTION_NOTHING);
        paste.setVisible(paste.isEnabled());

        DebugLog.logDebug(DebugLog.modifyPasteTag, "paste menu option available: " + paste.isEnabled());
    }

    /**
     * Handles toolbar items. New folder opens a dialog tagged "_new_folder", whose result arrives
     * in onDialogResult. Paste is handed to the data fragment. Sort and layout toggles change the
     * session state and persist it only when the matching remember flag is on. Each handled item
     * returns true.
     */
    public boolean handleOptionsItem(MenuItem item) {
        StorageFragment dataFragment = getDataFragment();

        switch (item.getItemId()) {
            case R.id.modify_new_folder:
                DebugLog.logDebug(DebugLog.modifyTag, "create new folder...");
                if (dataFragment != null) {
                    Bundle extras = new Bundle();
                    extras.putString("input", getString(R.string.new_folder_hint));
                    ConfirmDialog.show(dataFragment.getFragmentManager(), this,
                            getString(R.string.new_folder_title),
                            String.format(getString(R.string.new_folder_message), folder.getLabel()),
                            getString(R.string.new_folder_positive_button),
                            getString(R.string.new_folder_negative_button),
                            null, true, false, "_new_folder", extras);
                }
                return true;
            case R.id.modify_paste:
                DebugLog.logDebug(DebugLog.modifyPasteTag, "paste selected");
                if (dataFragment != null)
                    dataFragment.pasteInto(folder, this);
                return true;
            case R.id.navigate_up:
                navigateUp();
                return true;
            case R.id.sort_order:
                // Only the size value switches to name. Any other stored value, including name,
                // switches to size.
                if (currentSortOrder.equals(getResources().getString(R.string.settings_sort_order_size)))
                    currentSortOrder = getResources().getString(R.string.settings_sort_order_name);
                else
                    currentSortOrder = getResources().getString(R.string.settings_sort_order_size);

                if (rememberSortOrder) {
                    // The flag wraps the write so onSharedPreferenceChanged ignores this change
                    // instead of resetting and redrawing. sortOrder is also updated, so a later
                    // refresh that restores the saved order keeps this choice.
                    ignorePrefChange = true;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getResources().getString(R.string.settings_key_sort_order),
                            currentSortOrder);
                    editor.apply();
                    ignorePrefChange = false;
                    sortOrder = currentSortOrder;
                }

                // The selection is kept apart from items that are no longer children.
                refresh(getView(), null, false, false, false);
                return true;
            case R.id.switch_layout:
                toggleLayout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The activity is cast to ActivityMain. The result is null while detached or when no fragment
     * has the "_frag_data" tag.
     */
    private StorageFragment getDataFragment() {
        ActivityMain main = (ActivityMain) getActivity();
        if (main != null) {
            return (StorageFragment) main.getSupportFragmentManager().findFragmentByTag("_frag_data");
        }
        return null;
    }

    /**
     * A new location starts from the saved sort order and layout with an empty selection.
     */
    public void setFolder(StorageLocation folder) {
        this.folder = folder;
        refresh(getView(), null, true, true, true);
    }

    /**
     * setSortByLoadedValue and setLayoutByLoadedValue throw away session-only choices in favour of
     * the saved ones. If resetSelection is set, the selection is replaced by selectedSubfolder
     * alone, or left empty when it is null. Otherwise only selected items that are no longer
     * children of the current node are dropped.
     */
    public void refresh(View root, StorageNode selectedSubfolder, boolean setSortByLoadedValue, boolean setLayoutByLoadedValue, boolean resetSelection) {
        if (root == null)
            root = getView();
        if (root == null)
            return;
        if (folder == null)
            return;

        // re-set current sort order back to default if it was changed this session
        if (setSortByLoadedValue)
            currentSortOrder = sortOrder;

        if (setLayoutByLoadedValue)
            listLayout = displayMode.equals(getString(R.string.settings_display_list));

        // Any sort value other than the name value sorts by size.
        if (currentSortOrder.equals(getString(R.string.settings_sort_order_name)))
            folder.getCurrentNode().sortByName();
        else
            folder.getCurrentNode().sortBySize();

        if (resetSelection) {
            selectedItems.clear();
            if (selectedSubfolder != null)
                selectedItems.addNode(selectedSubfolder);
        } else {
            // Prunes selected items that are not children of the current node, for example after a
            // move or delete.
            Iterator<StorageNode> iter = selectedItems.iterator();
            while (iter.hasNext()) {
                StorageNode item = iter.next();
                if (!folder.getCurrentNode().containsChild(item))
                    iter.remove();
            }
        }

        // This order matters. updateInfoViews rebuilds visibleItems and installs a new adapter,
        // and updateSelectionViews then reads both.
        switchFlipper(listLayout, root);
        updateInfoViews(root);
        updateSelectionViews(root);

        if (getActivity() != null) {
            ((ActivityMain) getActivity()).updateTitle(false, folder.getLabel());
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Fills the path and size labels and rebuilds both charts and the list adapter from the
     * current node. Free space is total minus used bytes: 64 GB total and 40 GB used shows 24 GB
     * free. The readable figure adds the scan overhead to the scanned bytes.
     */
    private void updateInfoViews(View root) {
        if (root == null)
            root = getView();
        if (root == null)
            return;
        if (folder == null)
            return;

        // set up info labels
        TextView rootFolderText = root.findViewById(R.id.text_sf_info_root_name);
        FolderItem currentNode = folder.getCurrentNode();
        // The top node shows the location's label instead of its own name.
        if (currentNode.getParent() == null)
            rootFolderText.setText(folder.getLabel());
        else
            rootFolderText.setText(currentNode.getName());

        TextView rootPathText = root.findViewById(R.id.text_sf_info_path);
        rootPathText.setText(currentNode.getPath());

        TextView infoTotal = root.findViewById(R.id.text_sf_info_total);
        TextView infoAvailable = root.findViewById(R.id.text_sf_info_available);
        TextView infoRoot = root.findViewById(R.id.text_sf_info_root);
        TextView infoNode = root.findViewById(R.id.text_sf_info_node);

        String sizeFormat = getResources().getString(R.string.show_folder_used_text);
        infoTotal.setText(String.format(sizeFormat,
                AppUtils.formatSize(getResources(), folder.getUsedBytes()),
                folder.getLabel()));

        sizeFormat = getResources().getString(R.string.show_folder_free_text);
        infoAvailable.setText(String.format(sizeFormat,
                AppUtils.formatSize(getResources(), folder.getTotalBytes() - folder.getUsedBytes()),
                AppUtils.formatSize(getResources(), folder.getTotalBytes())));
        sizeFormat = getResources().getString(R.string.show_folder_readable_text);
        infoRoot.setText(String.format(sizeFormat,
                AppUtils.formatSize(getResources(), folder.getScannedBytes() + folder.getScannedOverhead())));
        sizeFormat = getResources().getString(R.string.show_folder_current_text);
        infoNode.setText(String.format(sizeFormat,
                AppUtils.formatSize(getResources(), currentNode.getContentSize())));

        // set up main chart
        PieChart chart = root.findViewById(R.id.pie_chart);
        boolean mix = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(root.getContext())
                .getBoolean(getResources().getString(R.string.settings_key_mix),
                        getResources().getBoolean(R.bool.settings_default_key_mix));
        // The list follows the session order. The chart below always gets the children sorted by
        // size (false means not by name), whatever the session order is.
        visibleItems = currentNode.getSortedChildren(
                currentSortOrder.equals(getResources().getString(R.string.settings_sort_order_name)),
                mix);
        ArrayList<StorageNode> fullData = currentNode.getSortedChildren(false, mix);
        chart.setData(currentNode, folder, fullData, mix);

        // Set up list view
        FolderListAdapter adapter = new FolderListAdapter(visibleItems, currentNode, multiSelect);
        RecyclerView list = root.findViewById(R.id.folder_list);
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);

        View empty = root.findViewById(R.id.folder_empty);
        // The list is made INVISIBLE rather than GONE, so it keeps its place in the layout under
        // the empty message.
        if (visibleItems.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            list.setVisibility(View.INVISIBLE);
        } else {
            empty.setVisibility(View.INVISIBLE);
            list.setVisibility(View.VISIBLE);
        }

        // and last, update the bar chart
        ViewBarChart barchart = root.findViewById(R.id.barchart);
        barchart.setSizes(currentNode.getContentSize(),
                currentNode.getSubFolderRatio(),
                folder.getScannedBytes() + folder.getScannedOverhead(),
                folder.getUsedBytes(),
                folder.getTotalBytes(),
                folder.getReservedBytes());

        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Shows the selection across the views. The action mode is started for any multi-selection or
     * for exactly one item, and is finished otherwise, unless skipSelectionRefresh asks to skip
     * the start once. The label shows the total size with either the count in multi mode or the
     * item's name. Pie layout passes the selection to the chart; list layout updates the bar
     * chart, refreshes visible rows and scrolls.
     */
    private void updateSelectionViews(View root) {
        if (root == null)
            root = getView();
        if (root == null)
            return;

        long selectedSize = 0;
        if (multiSelect) {
            if (!skipSelectionRefresh)
                showActionMode();
            skipSelectionRefresh = false;

            // Total size across the selection. For example, items of 3 MB and 5 MB show 8 MB.
            for (StorageNode item : selectedItems)
                selectedSize += item.getTotalSize();
        } else {
            if (selectedItems.size() == 1) {
                selectedSize = selectedItems.get(0).getTotalSize();
                if (!skipSelectionRefresh)
                    showActionMode();
                skipSelectionRefresh = false;
            } else {
                clearActionMode();
                skipSelectionRefresh = false;
            }
        }

        LinearLayout selectedLayout = root.findViewById(R.id.layout_selected);
        TextView selectedText = root.findViewById(R.id.text_sf_info_selected);
        // Some layouts have no layout_selected wrapper, and then only the text view is toggled.
        if (selectedItems.isEmpty()) {
            if (selectedLayout != null)
                selectedLayout.setVisibility(View.GONE);
            else
                selectedText.setVisibility(View.INVISIBLE);
        } else {
            if (selectedLayout != null)
                selectedLayout.setVisibility(View.VISIBLE);
            else
                selectedText.setVisibility(View.VISIBLE);

            selectedText.setText(String.format(getString(R.string.show_folder_selected_text),
                    AppUtils.formatSize(getResources(), selectedSize),
                    multiSelect || selectedItems.isEmpty() ? getResources().getQuantityString(R.plurals.select_message, selectedItems.size(), selectedItems.size()) : selectedItems.get(0).getName()));
        }

        if (!listLayout) {
            if (folder != null && folder.getCurrentNode() != null) {
                PieChart chart = root.findViewById(R.id.pie_chart);
                chart.setSelection(selectedItems, selectedSize, multiSelect);
            }
        } else {
            // chart
            ViewBarChart barchart = root.findViewById(R.id.barchart);
            barchart.setSelection(selectedSize, multiSelect);

            // list
            RecyclerView list = root.findViewById(R.id.folder_list);
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
            // only on-screen rows are refreshed; the rest pick up the mode when bound.
            for (int i = 0; i < visibleItems.size(); i++) {
                FolderListAdapter.FolderViewHolder holder = (FolderListAdapter.FolderViewHolder) list.findViewHolderForAdapterPosition(i);
                if (holder != null)
                    holder.updateSelectMode();
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
            int startIndex = layoutManager.findFirstVisibleItemPosition();
            int endIndex = layoutManager.findLastVisibleItemPosition();
            FolderListAdapter adapter = (FolderListAdapter) list.getAdapter();

            // The adapter picks the selected row nearest the visible range, given the first and
            // last visible positions.
            list.scrollToPosition(adapter.findNearestSelected(startIndex, endIndex));
        }
    }

    /**
     * Shows child 1 (list) or child 0 (chart) and the help overlay keyed to that layout. It needs
     * an attached activity, because ActivityMain shows the overlay.
     */
    private void switchFlipper(boolean toList, View root) {
        if (getActivity() == null)
            return;
        ViewFlipper flipper = root.findViewById(R.id.flipper);
        if (toList) {
            flipper.setDisplayedChild(1);
            ((ActivityMain) getActivity()).showHelpOverlay("settings_key_shown_show_folder_list");
        } else {
            flipper.setDisplayedChild(0);
            ((ActivityMain) getActivity()).showHelpOverlay("settings_key_shown_show_folder_chart");
        }
        getActivity().invalidateOptionsMenu();
        ((ActivityMain) getActivity()).refreshOverlay();
    }

    /**
     * Flips the session layout without a full refresh, then saves it when rememberDisplayMode is
     * on. updateSelectionViews runs last so the newly shown view reflects the current selection.
     */
    private void toggleLayout() {
        if (getView() == null || getActivity() == null)
            return;

        ViewFlipper flipper = getView().findViewById(R.id.flipper);
        if (!listLayout) {
            listLayout = true;
            flipper.setDisplayedChild(1);
            ((ActivityMain) getActivity()).showHelpOverlay("settings_key_shown_show_folder_list");
        } else {
            listLayout = false;
            flipper.setDisplayedChild(0);
            ((ActivityMain) getActivity()).showHelpOverlay("settings_key_shown_show_folder_chart");
        }

        if (rememberDisplayMode) {
            // The flag wraps the write so onSharedPreferenceChanged does not redraw for this
            // change.
            ignorePrefChange = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            if (listLayout) {
                editor.putString(getString(R.string.settings_key_display),
                        getString(R.string.settings_display_list));
                displayMode = getString(R.string.settings_display_list);
            } else {
                editor.putString(getString(R.string.settings_key_display),
                        getString(R.string.settings_display_pie));
                displayMode = getString(R.string.settings_display_pie);
            }
            editor.apply();
            ignorePrefChange = false;
        }

        getActivity().invalidateOptionsMenu();
        ((ActivityMain) getActivity()).refreshOverlay();
        updateSelectionViews(getView());
    }

    /**
     * Starts the intent when it and the context are non-null; no app lookup is made here. The
     * open-as and open-with paths pass chooser intents.
     */
    private void startIntentIfAvailable(Intent intent) {
        if (intent != null && getContext() != null) {
            startActivity(intent);
        }
    }

    /**
     * The open-as actions ask for a chooser over apps that handle the given MIME wildcard for the
     * first selected item.
     */
    private void openAsVideo() {
        startIntentIfAvailable(createViewIntent("video/*", true));
    }

    private void openAsImage() {
        startIntentIfAvailable(createViewIntent("image/*", true));
    }

    private void openAsAudio() {
        startIntentIfAvailable(createViewIntent("audio/*", true));
    }

    private void openAsText() {
        startIntentIfAvailable(createViewIntent("text/*", true));
    }

    private void openAsGeneric() {
        startIntentIfAvailable(createViewIntent("*/*", true));
    }

    /**
     * Builds a view intent for the first selected item only. Volume locations use the document's
     * URI; otherwise the file is shared through FileProvider with the app's provider authority.
     * The read grant lets the receiving app open that URI. It returns null without a context, a
     * selection or a folder.
     */
    private Intent createViewIntent(String type, boolean forceChooser) {
        if (getContext() == null)
            return null;
        if (selectedItems.isEmpty())
            return null;
        if (folder == null)
            return null;

        Uri intentUri;
        if (folder.isVolume())
            intentUri = selectedItems.get(0).loadDocument().getUri();
        else
            intentUri = FileProvider.getUriForFile(getContext(), "com.oblalix.storageanalyzer.provider", selectedItems.get(0).toFile());

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(intentUri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (forceChooser)
            return Intent.createChooser(intent, getString(R.string.open_as_title));
        return intent;
    }

    private void openWith() {

        String selectedName = selectedItems.get(0).getName();
        String extension = selectedName.lastIndexOf(".") > -1 ? selectedName.substring(selectedName.lastIndexOf(".") + 1) : "";

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        startIntentIfAvailable(createViewIntent((TextUtils.isEmpty(type) ? "*/*" : type), true));
    }

    private Intent buildOpenIntent() {
        if (selectedItems.isEmpty())
            return null;

        String selectedName = selectedItems.get(0).getName();
        String extension = selectedName.lastIndexOf(".") > -1 ? selectedName.substring(selectedName.lastIndexOf(".") + 1) : "";

        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return createViewIntent(type, false);
    }

    /**
     * Only acts on a single selected FolderItem. It moves the location into it and redraws with
     * the saved sort and layout and no selection.
     */
    private void openFolder() {
        // select the scanned folder
        StorageNode child = selectedItems.size() == 1 ? selectedItems.get(0) : null;
        if (child instanceof FolderItem) {
            folder.setCurrentNode((FolderItem) child);
            refresh(getView(), null, true, true, true);
        }
    }

    /**
     * With exactly one item selected, files and documents open in an app when one resolves the
     * intent, and folders are entered. A multi-selection, a group or no selection does nothing.
     */
    private void openSelected() {
        // open the selected file, or navigate into the selected folder
        StorageNode child = selectedItems.size() == 1 ? selectedItems.get(0) : null;
        if (child instanceof DocumentEntry || child instanceof FileEntry) {
            if (getActivity() != null) {
                Intent createdIntent = buildOpenIntent();
                if (createdIntent != null) {
                    PackageManager packageManager = getActivity().getPackageManager();
                    List<ResolveInfo> infos = packageManager.queryIntentActivities(createdIntent, 0);
                    if (!infos.isEmpty())
                        startActivity(createdIntent);
                }
            }
        } else if (child instanceof FolderItem)
            openFolder();
    }

    /**
     * Returns true after moving to the parent, which lets handleBackPress consume the back key,
     * and false at the top node. skipSelectionRefresh keeps the refresh from starting the action
     * mode for the node that refresh selects.
     */
    private boolean navigateUp() {
        // move to the parent folder, keeping the folder we came from selected
        StorageNode newNode = folder != null ? folder.moveToParentNode() : null;
        if (newNode != null) {
            skipSelectionRefresh = true;
            updateInfoViews(getView());
            refresh(getView(), newNode, true, true, true);
            return true;
        }
        return false;
    }

    /**
     * The activity owns the action mode; the fragment passes its callback when starting it.
     */
    private void showActionMode() {
        if (getActivity() != null)
            ((ActivityMain) getActivity()).startSelectionMode(actionCallback);
    }

    private void clearActionMode() {
        if (getActivity() != null)
            ((ActivityMain) getActivity()).finishSelectionMode();
    }

    // callback for the selection action mode
    private final ActionMode.Callback actionCallback =
            new ActionMode.Callback() {

                // Runs the action mode items. Cut and copy hand the selection to the data fragment
                // and rebuild the options menu so paste can appear. Rename and delete open dialogs
                // whose results arrive in onDialogResult. Every other item calls the matching open
                // or layout method, and unknown ids return false.
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                    StorageFragment dataFragment = getDataFragment();

                    switch (item.getItemId()) {
                        case R.id.modify_cut:
                            DebugLog.logDebug(DebugLog.modifyPasteTag, "cut selected");
                            if (dataFragment != null)
                                dataFragment.cutSelection(folder, selectedItems);
                            if (getActivity() != null)
                                getActivity().invalidateOptionsMenu();
                            return true;
                        case R.id.modify_copy:
                            DebugLog.logDebug(DebugLog.modifyPasteTag, "copy selected");
                            if (dataFragment != null)
                                dataFragment.copySelection(folder, selectedItems);
                            if (getActivity() != null)
                                getActivity().invalidateOptionsMenu();
                            return true;
                        case R.id.rename:
                            if (dataFragment != null && !selectedItems.isEmpty()) {
                                Bundle extras = new Bundle();
                                extras.putString("input", getString(R.string.rename_hint));
                                // The current name goes in as the initial input, so the dialog
                                // opens with it ready to edit.
                                extras.putString("input_result", selectedItems.get(0).getName());
                                ConfirmDialog.show(dataFragment.getFragmentManager(), FolderFragment.this,
                                        getString(R.string.rename_title),
                                        String.format(getString(R.string.rename_message), selectedItems.get(0).getName()),
                                        getString(R.string.rename_positive_button),
                                        getString(R.string.rename_negative_button),
                                        null, true, false, "_rename", extras);
                            }
                            return true;
                        case R.id.delete_action:
                            if (dataFragment != null) {
                                // A null message means the data fragment offers no delete for this
                                // selection, so no dialog is shown.
                                String msg = dataFragment.getDeleteConfirmMessage(folder, selectedItems);
                                if (msg != null) {
                                    ConfirmDialog.show(dataFragment.getFragmentManager(), FolderFragment.this,
                                            getString(R.string.delete_title),
                                            msg,
                                            getString(R.string.delete_positive_button),
                                            getString(R.string.delete_negative_button),
                                            null, true, false, "_delete", null);
                                }
                            }
                            return true;
                        case R.id.open_action:
                            openSelected();
                            return true;
                        case R.id.open_folder:
                            openFolder();
                            return true;
                        case R.id.open_with:
                            openWith();
                            return true;
                        case R.id.menu_item_open_as_generic:
                            openAsGeneric();
                            return true;
                        case R.id.menu_item_open_as_text:
                            openAsText();
                            return true;
                        case R.id.menu_item_open_as_audio:
                            openAsAudio();
                            return true;
                        case R.id.menu_item_open_as_image:
                            openAsImage();
                            return true;
                        case R.id.menu_item_open_as_video:
                            openAsVideo();
                            return true;
                        case R.id.switch_layout_action:
                            toggleLayout();
                            return true;
                        default:
                            return false;
                    }
                }

                // Inflates the selection menu and adds an open-as submenu at order 10. On wider
                // screens some actions move onto the bar: at 360 dp the layout switch shows, but
                // cut and copy need 400 dp.
                @SuppressLint("ObsoleteSdkInt")
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    actionMode.getMenuInflater().inflate(R.menu.show_folder_context, menu);

                    SubMenu openAsMenu = menu.addSubMenu(Menu.NONE, Menu.NONE, 10, R.string.menu_open_as);
                    openAsMenu.add(Menu.NONE, R.id.menu_item_open_as_audio, Menu.NONE, R.string.menu_open_as_audio);
                    openAsMenu.add(Menu.NONE, R.id.menu_item_open_as_video, Menu.NONE, R.string.menu_open_as_video);
                    openAsMenu.add(Menu.NONE, R.id.menu_item_open_as_image, Menu.NONE, R.string.menu_open_as_image);
                    openAsMenu.add(Menu.NONE, R.id.menu_item_open_as_text, Menu.NONE, R.string.menu_open_as_text);
                    openAsMenu.add(Menu.NONE, R.id.menu_item_open_as_generic, Menu.NONE, R.string.menu_open_as_generic);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        // show these actions on the bar when the screen is wide enough
                        if (getResources().getConfiguration().screenWidthDp >= 300)
                            menu.findItem(R.id.switch_layout_action).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                        if (getResources().getConfiguration().screenWidthDp >= 400) {
                            menu.findItem(R.id.modify_cut).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            menu.findItem(R.id.modify_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        }
                    }

                    return true;
                }

                // Runs when the selection mode ends from any path. It clears the selection and
                // multi-select and then redraws so rows and slices lose their highlight. The
                // activity guard skips all of this once the fragment is detached.
                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    if (getActivity() != null) {
                        selectedItems.clear();
                        setMultiSelect(false);
                        ((ActivityMain) getActivity()).onSelectionModeFinished();
                        updateSelectionViews(getView());             // resets row highlighting when all done

                    }
                }

                // Adjusts the menu for the current selection. Delete is judged by the first
                // selected item only. Rename, open folder and open with need exactly one item, and
                // open folder also needs single-select mode. For one document, the open action
                // shows the icon of the first app that resolves its type, cached by extension.
                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    actionMode.setTitle(getResources().getQuantityString(R.plurals.select_message, selectedItems.size(), selectedItems.size()));
                    MenuItem item = menu.findItem(R.id.switch_layout_action);
                    if (getContext() != null) {
                        if (listLayout) {
                            item.setTitle(getResources().getString(R.string.context_pie));
                            item.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.action_folder_as_pie));
                        } else {
                            item.setTitle(getResources().getString(R.string.context_list));
                            item.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.action_folder_as_list));
                        }
                    }

                    // grouped items and file entries cannot be deleted
                    MenuItem deleteAction = menu.findItem(R.id.delete_action);
                    // With an empty selection, delete keeps whatever visibility it last had.
                    if (!selectedItems.isEmpty()) {
                        deleteAction.setVisible(!(selectedItems.get(0) instanceof SortedFolder) &&
                                !(selectedItems.get(0) instanceof FileEntry));
                        deleteAction.setEnabled(!(selectedItems.get(0) instanceof SortedFolder) &&
                                !(selectedItems.get(0) instanceof FileEntry));
                    }

                    // only works for one selection
                    MenuItem renameItem = menu.findItem(R.id.rename);
                    renameItem.setVisible(selectedItems.size() == 1);

                    // only available in single select
                    MenuItem openFolder = menu.findItem(R.id.open_folder);
                    if (!multiSelect && selectedItems.size() == 1 && selectedItems.get(0) instanceof FolderItem) {
                        openFolder.setVisible(true);
                        openFolder.setEnabled(true);
                    } else {
                        openFolder.setVisible(false);
                        openFolder.setEnabled(false);
                    }

                    // only for a single selection
                    MenuItem openWith = menu.findItem(R.id.open_with);
                    openWith.setEnabled(selectedItems.size() == 1);
                    openWith.setVisible(selectedItems.size() == 1);

                    // one item selected
                    Drawable resultIcon = null;
                    MenuItem openAction = menu.findItem(R.id.open_action);
                    // For example, for "Photo.JPG" the extension "jpg" is looked up first. On a
                    // miss, the app query runs and caches either the first app's icon or
                    // placeholderIcon, so later .jpg selections skip the query.
                    if (selectedItems.size() == 1) {

                        // try to determine icon of existing
                        if (selectedItems.get(0) instanceof DocumentEntry) {

                            // check for existing file icon matching
                            String selectedName = selectedItems.get(0).getName();
                            String extension = selectedName.lastIndexOf(".") > -1 ?
                                    selectedName.substring(selectedName.lastIndexOf(".") + 1) : "";
                            extension = extension.toLowerCase();

                            resultIcon = getCachedIcon(extension);
                            if (resultIcon != null) {
                                // The placeholder means an earlier query found no app, so open is
                                // hidden and a folder icon is shown instead.
                                if (resultIcon == placeholderIcon) {
                                    resultIcon = ContextCompat.getDrawable(getContext(), R.drawable.action_selected_folder);
                                    openAction.setVisible(false);
                                } else
                                    openAction.setVisible(true);
                            } else {
                                // try to resolve an app package
                                if (getActivity() != null) {
                                    Intent createdIntent = buildOpenIntent();

                                    // If no intent can be built, the icon stays null and nothing
                                    // is cached, so the query is retried on the next prepare.
                                    if (createdIntent != null) {
                                        PackageManager packageManager = getActivity().getPackageManager();
                                        List<ResolveInfo> infos = packageManager.queryIntentActivities(createdIntent, 0);
                                        if (!infos.isEmpty()) {
                                            resultIcon = infos.get(0).loadIcon(packageManager);
                                            openAction.setVisible(true);
                                            cacheIcon(extension, resultIcon);
                                        } else {
                                            resultIcon = ContextCompat.getDrawable(getContext(), R.drawable.action_selected_folder);
                                            openAction.setVisible(false);
                                            cacheIcon(extension, placeholderIcon);
                                        }
                                    }
                                }
                            }
                        } else if (selectedItems.get(0) instanceof FileEntry) {
                            // File entries get a generic info icon and keep open visible;
                            // openSelected handles them like documents.
                            resultIcon = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_dialog_info);
                            openAction.setVisible(true);
                        } else if (selectedItems.get(0) instanceof FolderItem) {
                            resultIcon = ContextCompat.getDrawable(getContext(), R.drawable.action_selected_folder);
                            openAction.setVisible(false);
                        }
                    } else {
                        resultIcon = ContextCompat.getDrawable(getContext(), R.drawable.action_selected_folder);
                        openAction.setVisible(false);
                    }
                    openAction.setIcon(resultIcon);
                    return false;
                }
            };

    // 0: no view, 2: chart layout, 4: list layout
    public int getLayoutType() {
        if (getView() == null)
            return 0;

        ViewFlipper flipper = getView().findViewById(R.id.flipper);
        // The chart is child 0 of the flipper and reports 2; the list reports 4.
        return flipper.getDisplayedChild() == 0 ? 2 : 4;
    }

    /**
     * Sizes the help overlay to the fragment view and places its parts relative to the chart or
     * the flipper. Margins are the target's offset minus the fragment's offset from the root. For
     * example, a fragment at (0, 200) and a chart at (16, 260) give margins of 16 and 60. In chart
     * mode the main graph part spans down to the chart's middle, and the small graph part starts
     * there.
     */
    public void positionOverlay(View layout, int layoutType) {
        if (getView() == null)
            return;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        params.height = getView().getHeight();
        params.width = getView().getWidth();

        int[] coords = new int[2];
        AppUtils.getOffsetFromRoot(getView(), coords);
        params.leftMargin = coords[0];
        params.topMargin = coords[1];

        int[] coordsNew = new int[2];

        if (layoutType == 2) {
            PieChart chart = getView().findViewById(R.id.pie_chart);
            AppUtils.getOffsetFromRoot(chart, coordsNew);

            View layoutFolderInfo = getView().findViewById(R.id.layout_folder_info);

            View mainGraph = layout.findViewById(R.id.overlay_main_graph);
            View smallGraph = layout.findViewById(R.id.overlay_small_graph);
            View showFolderMainGraph = layout.findViewById(R.id.overlay_show_folder_main_graph);

            RelativeLayout.LayoutParams mgParams = (RelativeLayout.LayoutParams)mainGraph.getLayoutParams();
            mgParams.leftMargin = coordsNew[0] - coords[0];
            mgParams.topMargin = coordsNew[1] - coords[1];
            mgParams.height = chart.getMiddleY();

            RelativeLayout.LayoutParams sgParams = (RelativeLayout.LayoutParams)smallGraph.getLayoutParams();
            sgParams.leftMargin = coordsNew[0] - coords[0];
            sgParams.topMargin = coordsNew[1] - coords[1] + chart.getMiddleY();

            RelativeLayout.LayoutParams smgParams = (RelativeLayout.LayoutParams)showFolderMainGraph.getLayoutParams();
            smgParams.width = layoutFolderInfo.getWidth();
        } else {
            View flipperView = getView().findViewById(R.id.flipper);
            AppUtils.getOffsetFromRoot(flipperView, coordsNew);

            View layoutFolderInfo = getView().findViewById(R.id.layout_folder_info);

            View mainList = layout.findViewById(R.id.overlay_main_list);
            View smallList = layout.findViewById(R.id.overlay_small_list);
            View showFolderMainList = layout.findViewById(R.id.overlay_show_folder_main_list);

            RelativeLayout.LayoutParams mlParams = (RelativeLayout.LayoutParams)mainList.getLayoutParams();
            mlParams.leftMargin = coordsNew[0] - coords[0];
            mlParams.topMargin = coordsNew[1] - coords[1];

            RelativeLayout.LayoutParams slParams = (RelativeLayout.LayoutParams)smallList.getLayoutParams();
            slParams.leftMargin = coordsNew[0] - coords[0];

            RelativeLayout.LayoutParams smlParams = (RelativeLayout.LayoutParams)showFolderMainList.getLayoutParams();
            smlParams.width = layoutFolderInfo.getWidth();
        }
        layout.requestLayout();
    }

    /**
     * Only navigates when nothing else handled the back key. At the top node it returns false so
     * the caller can handle back itself.
     */
    public boolean handleBackPress(boolean consumed) {
        return !consumed && navigateUp();
    }

    /**
     * Routes confirmed dialogs by tag to the data fragment; any result other than RESULT_OK is
     * ignored. Rename uses the selection as it stands when the dialog closes, and only when
     * exactly one item is selected. Paste forwards the dialog's checkbox state, which defaults to
     * false.
     */
    @Override
    public void onDialogResult(int resultCode, String tag, Bundle extraData) {

        StorageFragment dataFragment = getDataFragment();

        if (tag.equals("_delete") && resultCode == Activity.RESULT_OK) {
            if (dataFragment != null)
                dataFragment.deleteSelected();
        } else if (tag.equals("_paste") && resultCode == Activity.RESULT_OK) {
            DebugLog.logDebug(DebugLog.modifyPasteTag, "returned from paste start message");
            if (dataFragment != null)
                dataFragment.executePaste(extraData.getBoolean("checkbox_result", false));
        } else if (tag.equals("_rename") && resultCode == Activity.RESULT_OK) {
            if (selectedItems.size() == 1 && dataFragment != null) {
                StorageNode item = selectedItems.get(0);
                dataFragment.renameItem(folder, item, extraData.getString("input_result"));
            }
        } else if (tag.equals("_new_folder") && resultCode == Activity.RESULT_OK) {
            if (dataFragment != null)
                dataFragment.createFolder(folder, extraData.getString("input_result"));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Shows or hides the chart's own focus mark so keyboard users can see the current slice.
        if (v.getId() == R.id.pie_chart) {
            if (hasFocus)
                ((PieChart) v).showFocus();
            else
                ((PieChart) v).hideFocus();
        }
    }

    /**
     * D-pad control of the pie chart: left and right move the focused slice, and Enter or center
     * clicks it, or long-clicks it when the event is a long press. With no focused slice the press
     * clears the selection. The matching up and repeat events are consumed so they do not reach
     * other handlers.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (view.getId() == R.id.pie_chart){
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        ((PieChart) view).focusPrevious();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        ((PieChart) view).focusNext();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        StorageNode file = ((PieChart) view).getFocusedFile();
                        if (file != null) {
                            if (event.isLongPress())
                                onItemLongClicked(file);
                            else
                                onItemClicked(file);
                        } else {
                            onClick(view);
                        }
                        return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                        return true;
                }
            }
        }
        return false;
    }
}
