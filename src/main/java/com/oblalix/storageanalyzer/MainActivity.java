/*
 * Runs the app's main screen, which either swaps a folder-choosing fragment and a folder-details
 * fragment in one container or shows both at once, and draws overlays above them. Other classes
 * reach the static helpers through the last created instance. Shell commands run on two cached
 * libsuperuser shells: a plain sh shell, and a su shell gated by the root-read and root-write
 * preferences, whose open result arrives through onCommandResult. Folder access is asked for with
 * the document-tree picker, checked against the pending File in onActivityResult, and reported to
 * the details fragment as DeleteEvent codes. Lifecycle callbacks keep the resumed flag, ads and
 * overlay flags in step.
 */
package com.oblalix.storageanalyzer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

public class MainActivity extends Activity implements Shell.OnCommandResultListener, SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    /**
     * Found by id in onCreate or handed to setAdView; the lifecycle callbacks only touch it when
     * it is non-null.
     */
    AdView adView;
    /**
     * Built on the first setAdView call that passes the availability check, then reused for every
     * later view.
     */
    private AdRequest adRequest;
    /**
     * Null means not yet checked; setAdView checks only while it is null, onResume checks again
     * while it is null or false.
     */
    private Boolean playServicesAvailable = null;
    /**
     * Set when navigateHome cannot pop the back stack because the activity is not resumed, so
     * onResume runs navigateHome again; onPause clears it.
     */
    private boolean clearOnResume = false;

    /**
     * Read by updateOverlays to decide whether the chooser overlay is shown; set by showOverlays
     * and cleared by navigation, resetState and an overlay tap.
     */
    private boolean chooseFolderShown = false;
    /**
     * Same role as chooseFolderShown, but for the chart overlay of the details fragment.
     */
    private boolean showFolderShown =false;

    /**
     * Static so the static shell and folder-access helpers can send DeleteEvent callbacks to the
     * current details fragment.
     */
    private static FragmentShowFolder showFolderFragment;

    /**
     * Mirrors whether the activity is between onResume and onPause; navigateHome checks it before
     * popping the back stack.
     */
    private static boolean resumed = false;

    /**
     * Set in onCreate; every static helper works on this instance, and formatSize and
     * requestFolderAccess use it without a null check, so they need onCreate to have run.
     */
    static MainActivity instance = null;

    /**
     * Copies of the two root preferences, loaded in onCreate and updated by
     * onSharedPreferenceChanged; runRootCommand needs rootWrite for write commands and rootRead
     * for read commands.
     */
    private static boolean rootRead = false;
    private static boolean rootWrite = false;

    /**
     * Both shells are cached across calls and activity instances; runCommand rebuilds the sh shell
     * when it is busy or stopped, while the su shell is built once.
     */
    private static Shell.Interactive rootShell = null;
    private static Shell.Interactive shell = null;

    /**
     * Three states: null while the root shell is starting, then true or false from the
     * request-code-0 result in onCommandResult().
     */
    private static Boolean rootShellReady = false;
    /**
     * Set by runCommand before it opens a shell; a failed open result for the sh shell clears it,
     * and runCommand then returns without queuing.
     */
    private static boolean shellPending = false;
    /**
     * Tells onCommandResult whose open result is arriving: true after runRootCommand starts the su
     * shell, false after runCommand starts the sh shell.
     */
    private static boolean shellStarting = false;

    /**
     * Static so the explanation dialog after a denied permission appears at most once per process.
     */
    static boolean permissionDenied = false;
    /**
     * Folder the picker must return, and a path below it, kept for onActivityResult and saved
     * across recreation.
     */
    private File pendingFile;
    private File pendingChildFile;

    /**
     * Value of the "_random" extra from the last handled intent; an intent carrying the same value
     * does not open its folder again.
     */
    private static double randomToken = 0;


    /**
     * Reads a size such as "12K" as 12 × 1024 = 12288, or "1.5K" as 1536; without a K the number
     * is used as is, so "300" gives 300.
     */
    public static int parseSize(String sizeString){
        int size = 0;
        // Every K is removed, not just a trailing one; any parse failure leaves size at 0, so
        // "abc" or "" return 0 rather than throwing.
        if(sizeString.contains("K")) {
            sizeString = sizeString.replace("K", "");
            try {
                // The cast truncates toward zero, so "0.0001K" gives 0.
                size = (int)(Double.parseDouble(sizeString) * 1024);
            } catch (Exception ex) { }
        } else {
            try {
                size = (int)Double.parseDouble(sizeString);
            } catch (Exception ex) { }
        }
        return size;
    }

    /**
     * Returns the first persisted tree grant whose root matches the file by name, last-modified
     * time and length, or null when none match.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static DocumentFile findPersistedUri(File file) {
        if(instance == null || file == null) return null;
        // Only grants taken earlier with takePersistableUriPermission (see onActivityResult)
        // appear in this list.
        List<UriPermission> perms = instance.getApplicationContext().getContentResolver().getPersistedUriPermissions();
        for(UriPermission perm: perms){
            DocumentFile document = DocumentFile.fromTreeUri(instance, perm.getUri());
            // Paths are not compared, so two folders with the same name, time and length can't be
            // told apart and the first grant wins.
            if(document != null && document.getName() != null && document.getName().equals(file.getName())){
                if(document.lastModified() == file.lastModified()){
                    if(document.length() == file.length()) return document;
                }
            }
        }
        return null;
    }

    public static String formatSize(long bytes)
    {
        // Negative input is shown as zero.
        if (bytes < 0) bytes = 0;
        // Suffix order in the resource array must run from bytes upward, one step per factor of
        // 1024.
        String[] suffixes = instance.getResources().getStringArray(R.array.size_suffixes);
        float realSize = bytes;
        int place = 0;
        // Divides by 1024 until the value is under 1024 or the last suffix is reached: 1536 bytes
        // stops at 1.5 with suffixes[1], and sizes beyond the last suffix stay above 1024 in that
        // unit.
        while(realSize >= 1024.0f && place < suffixes.length - 1) {
            place++;
            realSize /= 1024.0f;
        }
        // Up to two decimals without trailing zeros, so 1.5 prints "1.5" and 2.0 prints "2", using
        // the default locale's decimal separator.
        return new DecimalFormat("0.##").format(realSize) + suffixes[place];
    }

    public static void setDetailsFragment(FragmentShowFolder f) {
        showFolderFragment = f;
    }

    /**
     * Starts the document-tree picker with request code 0; the answer comes back in
     * onActivityResult, which checks the chosen folder against file and uses childFile to spot a
     * pick that is too deep.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void requestFolderAccess(File file, File childFile, FragmentShowFolder detailsFragment) {
        final Intent accessFolderDialogIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Stored on the instance so onSaveInstanceState can keep both paths if the activity is
        // recreated while the picker is open.
        instance.pendingFile = file;
        instance.pendingChildFile = childFile;
        showFolderFragment = detailsFragment;
        instance.startActivityForResult(accessFolderDialogIntent, 0);
    }

    /**
     * Blocks until the chosen shell has finished its queued commands; the shell stays open and
     * cached for the next call.
     */
    public static void closeShell(boolean isRoot) {
        if(isRoot){
            if(rootShell != null) rootShell.waitForIdle();
        } else {
            if(shell!= null) shell.waitForIdle();
        }
    }

    public static boolean isRootRead() {
        return rootRead;
    }

    /**
     * A shell for which isIdle() or isRunning() returns false is dropped with close() and rebuilt.
     * Returns false without queuing if the failure branch of onCommandResult() has cleared
     * shellPending by the time of the check.
     */
    public static boolean runCommand(String command, int requestCode, Shell.OnCommandResultListener listener, Shell.OnCommandLineListener lineListener) {
        // Requires a created activity because the shell is opened with the instance as its
        // open-result listener.
        if(instance == null) return false;
        shellPending = true;
        if(shell != null && (!shell.isIdle() || !shell.isRunning() )){
            shell.close();
            shell = null;
        }

        if(shell == null) {
            shellStarting = false;
            // Watchdog of 5 seconds; waitForIdle blocks until the open has finished, and its
            // result reaches onCommandResult as request code 0 with shellStarting false.
            shell = new Shell.Builder().useSH().setWantSTDERR(true).setWatchdogTimeout(5).setMinimalLogging(true).open(instance);
            shell.waitForIdle();
        }

        if(shellPending) {
            // Exactly one callback style is used: the result listener when given, otherwise the
            // per-line listener.
            if(listener != null) shell.addCommand(command, requestCode, listener);
            else shell.addCommand(command, requestCode, lineListener);
            return true;
        }
        return false;
    }

    /**
     * root true asks for a write command and needs rootWrite, false needs rootRead; returns true
     * only when the command was queued on the su shell.
     */
    public static boolean runRootCommand(String command, int requestCode, boolean root, Shell.OnCommandResultListener listener, Shell.OnCommandLineListener lineListener, boolean preChoose) {
        if(instance == null) return false;
        if((root && rootWrite) || (!root && rootRead)) {
            // An already open su shell counts as ready; a new one is null until its open result
            // sets true or false in onCommandResult.
            rootShellReady = true;

            if(rootShell == null) {
                shellStarting = true;
                rootShellReady = null;

                // The details fragment is told before and after the su shell starts, so it can
                // show progress while root access is requested.
                if(showFolderFragment != null) showFolderFragment.onDeleteEvent(DeleteEvent.SU_SHELL_START, 0);
                // Watchdog of 100 seconds, well above the sh shell's 5, leaving time to answer a
                // root prompt.
                rootShell = new Shell.Builder().useSU().setWantSTDERR(true).setWatchdogTimeout(100).setMinimalLogging(true).open(instance);
                while(!rootShell.isIdle() && rootShell.isRunning());
                // After the spin above, waitForIdle ensures the open result has been delivered, so
                // rootShellReady is no longer null unless no result arrived.
                rootShell.waitForIdle();
                if(showFolderFragment != null) showFolderFragment.onDeleteEvent(DeleteEvent.SU_SHELL_FINISH, 0);
            }

            // Covers both a failed open (false) and no result (null); in either case nothing is
            // queued and the fallback below runs.
            if(rootShellReady != null && rootShellReady) {
                if (listener != null) rootShell.addCommand(command, requestCode, listener);
                else rootShell.addCommand(command, requestCode, lineListener);
                return true;
            }
        }

        // With preChoose, a refused or failed root command shows the chooser overlay, posted to
        // the UI thread because this method may run elsewhere.
        if(preChoose && instance.getWindow() != null && instance.getWindow().getDecorView() != null){
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if(instance != null)instance.showOverlays(true, false);
                }
            };
            instance.getWindow().getDecorView().post(r);
        }

        return false;
    }

    /**
     * Turns tags like "[b]Hi[/b]" into spans: bold for b, double size for big, and a clickable
     * link for a, whose text is also the URL. Unknown or unclosed tags stay as text and the scan
     * moves one character on.
     */
    private static CharSequence applyMarkup(CharSequence source)
    {
        SpannableStringBuilder styledText = new SpannableStringBuilder(source);

        // After a tag is replaced the scan restarts at index1, which then points at the tag's
        // content, so nested tags inside it are still found.
        for(int index1 = styledText.toString().indexOf("["); index1 > -1; index1 = styledText.toString().indexOf("[", index1)) {
            int matchingBracket = styledText.toString().indexOf("]", index1);
            if(matchingBracket > -1) {
                String tag = styledText.toString().substring(index1 + 1, matchingBracket);
                // Closing-tag search starts at the opening bracket, so a tag with no matching
                // close is skipped.
                int indexEnd = styledText.toString().indexOf("[/" + tag + "]", index1);
                if(indexEnd > -1) {
                    CharacterStyle style = null;
                    switch(tag){
                        case "a":
                            final String content = styledText.toString().substring(matchingBracket + 1, indexEnd);
                            style = new URLSpan(content) {
                                @Override
                                public void onClick(View widget) {
                                    final Context context = widget.getContext();
                                    try {
                                        // A link with no app to open it gives a toast instead of
                                        // crashing.
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.getURL())));
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(context, context.getResources().getString(R.string.about_link_failed), Toast.LENGTH_LONG).show();
                                        e.printStackTrace();
                                    }
                                }
                            };
                            break;
                        case "b":
                            style = new StyleSpan(Typeface.BOLD);
                            break;
                        case "big":
                            style = new RelativeSizeSpan(2.0f);
                            break;
                    }
                    if(style != null){
                        // For "[b]Hi[/b]": the span covers 3..5, then "[/b]" (5..9) is deleted
                        // first so the opening indices stay valid, then "[b]" (0..3) is deleted,
                        // moving the span to 0..2.
                        styledText.setSpan(style, matchingBracket + 1, indexEnd, 0);
                        styledText.delete(indexEnd, indexEnd + 3 + tag.length());
                        styledText.delete(index1, matchingBracket + 1);
                    } else index1++;
                } else index1++;
            } else index1++;
        }

        return styledText;
    }

    /**
     * On resume, a leftover progress notification is cancelled unless the progress task is still
     * running.
     */
    private void setActive(boolean active) {
        resumed = active;
        if(active && !ProgressNotification.isRunning()) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(ProgressNotification.NOTIFICATION_ID);
        }
    }

    public static boolean isRootWrite() {
        return rootWrite;
    }

    public static boolean isResumed() {
        return resumed;
    }

    /**
     * Safe to call from any thread: the work is posted to the decor view and checks instance again
     * when it runs.
     */
    public static void postLayoutUpdate() {
        if (instance != null && instance.getWindow() != null && instance.getWindow().getDecorView() != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        View chartView = instance.findViewById(R.id.overlay_chart_base);
                        if (chartView != null) {
                            // When the chart overlay exists, the overlay state is refreshed as the
                            // spin-in animation starts, and the chart is only made visible if the
                            // main overlay is visible then.
                            Animation animFadein = AnimationUtils.loadAnimation(instance, R.anim.spin_in_fade_in);
                            chartView.startAnimation(animFadein);
                            animFadein.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    View view = instance.findViewById(R.id.overlay);
                                    instance.overlayUpdater.run();
                                    View chartView = instance.findViewById(R.id.overlay_chart_base);
                                    if (chartView != null && view.getVisibility() == View.VISIBLE) {
                                        chartView.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        } else {
                            // With no chart view in the layout, the overlay state is refreshed
                            // without animation.
                            instance.overlayUpdater.run();
                        }
                    }
                }
            };
            instance.getWindow().getDecorView().post(r);
        }

    }


    /**
     * Returns true only if read access to external storage is already granted; otherwise it shows
     * the rationale dialog or asks with request code 1, answered in onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                (new PermissionDialog()).show(getFragmentManager(), null);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
            return false;
        }
        return true;
    }

    private void showAboutDialog() {
        (new AboutDialog()).show(getFragmentManager(), null);
    }

    /**
     * Back to the start state: app title and both overlays off, with the overlay views updated
     * after the current frame.
     */
    private void resetState() {
        setTitle(R.string.app_name);
        chooseFolderShown = false;
        showFolderShown = false;
        findViewById(R.id.root_view).post(overlayUpdater);
    }

    /**
     * Applies the two overlay flags to the views: nothing shows unless a flag is set, and each
     * fragment lays out its own overlay.
     */
    final void updateOverlays() {
        final View overlay = findViewById(R.id.overlay);
        final View chooseFolderOverlay = findViewById(R.id.overlay_choose);
        final View detailsOverlay = findViewById(R.id.overlay_chart_base);

        if(chooseFolderShown || showFolderShown) {
            overlay.setVisibility(View.VISIBLE);
            overlay.setOnClickListener(this);
            // A layout with fragment_container holds one fragment at a time, so only the overlay
            // for the fragment inside it can show and the other is hidden.
            if(findViewById(R.id.fragment_container) != null){
                Fragment testFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                if(testFragment instanceof FragmentChooseFolder) {
                    if (chooseFolderShown)
                        ((FragmentChooseFolder) testFragment).showOverlay(chooseFolderOverlay);
                    else chooseFolderOverlay.setVisibility(View.INVISIBLE);
                    detailsOverlay.setVisibility(View.INVISIBLE);
                } else if(testFragment instanceof FragmentShowFolder) {
                    if (showFolderShown)
                        ((FragmentShowFolder) testFragment).layoutOverlay(detailsOverlay);
                    else detailsOverlay.setVisibility(View.INVISIBLE);
                    chooseFolderOverlay.setVisibility(View.INVISIBLE);
                }
            } else {
                // Without fragment_container both fragments are present under their own ids, so
                // each overlay follows its own flag.
                if (chooseFolderShown)
                    ((FragmentChooseFolder) getFragmentManager().findFragmentById(R.id.folder_list_fragment)).showOverlay(chooseFolderOverlay);
                else chooseFolderOverlay.setVisibility(View.INVISIBLE);

                if (showFolderShown)
                    ((FragmentShowFolder) getFragmentManager().findFragmentById(R.id.folder_details_fragment)).layoutOverlay(detailsOverlay);
                else detailsOverlay.setVisibility(View.INVISIBLE);
            }
        } else {
            overlay.setVisibility(View.INVISIBLE);
            chooseFolderOverlay.setVisibility(View.INVISIBLE);
            detailsOverlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Posted to the root view instead of run directly so overlays are updated after pending layout
     * and fragment changes.
     */
    private final Runnable overlayUpdater = new Runnable() {
        @Override
        public void run() {
            instance.updateOverlays();
        }
    };

    /**
     * Only request code 0, the shell-open result, is handled; command results go to the listeners
     * passed to runCommand and runRootCommand.
     */
    @Override
    public void onCommandResult(int requestCode, int responseCode, List<String> response) {
        switch (requestCode) {
            case 0:
                // A zero response sets the su ready flag whichever shell opened.
                if(responseCode == 0){
                    if(shellStarting) rootShellReady = true;
                    else rootShellReady = true;
                } else {
                    // On failure the su shell is marked not ready while it is starting; for the sh
                    // shell the pending flag is cleared so runCommand queues nothing.
                    if(shellStarting) rootShellReady = false;
                    else shellPending = false;
                }
                break;
        }
    }

    /**
     * Does nothing to the view when the availability check fails; that check is cached after its
     * first result here.
     */
    public void setAdView(AdView newView) {
        if(playServicesAvailable == null) {
            playServicesAvailable = (GooglePlayServicesUtil.a(getApplicationContext()) == ConnectionResult.SUCCESS);
        }
        if(playServicesAvailable) {
            adView = newView;
            adView.setAdListener(new BannerAdListener(this));
            if (adRequest == null) {
                AdRequest.Builder builder = new AdRequest.Builder()
                        .b(AdRequest.a);
                // Each string in the devices resource array is given to the builder before the
                // request is built.
                for(String device: getResources().getStringArray(R.array.devices)){
                    builder.b(device);
                }
                adRequest = builder.a();
            }
            adView.a(adRequest);
        }
    }

    /**
     * With a details fragment already on screen its root is swapped in place; otherwise the
     * container's fragment is replaced and the change is pushed on the back stack, so Back returns
     * to the chooser.
     */
    public void showFolder(StorageRoot root) {
        FragmentShowFolder fragment = (FragmentShowFolder)getFragmentManager().findFragmentById(R.id.folder_details_fragment);
        if(fragment != null) {
            // Replace the current one
            fragment.setRootFolder(root);
        } else {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            FragmentShowFolder newFragment = new FragmentShowFolder();
            Bundle args = new Bundle();
            // The new fragment reads its folder from the "_folder" argument, so it can be rebuilt
            // after recreation.
            args.putString("_folder", root.getPath());
            newFragment.setArguments(args);
            // Replace whatever is in the fragment_container view with this fragment,
            // and add the transaction to the back stack so the user can navigate back
            transaction.replace(R.id.fragment_container, newFragment, "SHOWFOLDERTAG");
            transaction.addToBackStack(null);
            // Commit the transaction
            transaction.commit();

            // Overlays are closed after the swap, since the shown overlay belonged to the fragment
            // being replaced.
            chooseFolderShown = false;
            showFolderShown = false;
        }
        findViewById(R.id.root_view).post(overlayUpdater);
    }

    /**
     * Acts only for appendOnly updates to the exact StorageRoot object the details fragment
     * already shows (reference identity), re-setting it so the fragment redraws.
     */
    public void refreshFolder(StorageRoot root, boolean appendOnly) {
        FragmentShowFolder fragment = (FragmentShowFolder)getFragmentManager().findFragmentById(R.id.folder_details_fragment);
        if(fragment != null && appendOnly) {
            if(fragment.getRootFolder() == root) {
                fragment.setRootFolder(root);
            }
        }
    }

    /**
     * Only turns overlays on; false arguments leave a flag as it was.
     */
    public void showOverlays(boolean chooseFolder, boolean showFolder) {
        if(chooseFolder) chooseFolderShown = true;
        if(showFolder) showFolderShown = true;
        View view;
        if((view = findViewById(R.id.root_view)) != null) {
            view.post(overlayUpdater);
        }
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    /**
     * Clears selection and state in the details fragment; a side-by-side details fragment is set
     * to no root, while one in the container is popped back to the chooser.
     */
    public void navigateHome() {
        FragmentShowFolder fragment = (FragmentShowFolder)getFragmentManager().findFragmentById(R.id.folder_details_fragment);
        if(fragment != null) {
            fragment.resetState();
            fragment.clearSelection();
            setActionBarTitle(getString(R.string.app_name));
            fragment.setRootFolder((StorageRoot) null);
        } else {
            Fragment testFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            if(testFragment instanceof FragmentShowFolder) {
                ((FragmentShowFolder) testFragment).resetState();
                ((FragmentShowFolder) testFragment).clearSelection();
                // Back-stack operations are held until onResume (via clearOnResume) while the
                // activity is not resumed.
                if (resumed) {
                    getFragmentManager().popBackStack();
                }
                else {
                    clearOnResume = true;
                }
                setTitle(R.string.app_name);
                chooseFolderShown = false;
                showFolderShown = false;
            }
        }
        View rootView;
        if((rootView = findViewById(R.id.root_view)) != null) {
            rootView.post(overlayUpdater);
        }
    }

    /**
     * Handles the answer from requestFolderAccess. A cancelled or unreadable pick reports error
     * 512, a pick of a folder between pendingChildFile and pendingFile reports 1024, any other
     * wrong folder reports 256, and the right one is persisted and reported as available.
     */
    @TargetApi(19)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // Needs showFolderFragment and pendingFile to be set, as requestFolderAccess does, or
            // as onCreate restores from saved state.
            DocumentFile choseDocument = DocumentFile.fromTreeUri(MainActivity.instance, resultData.getData());
            if(choseDocument == null) {
                showFolderFragment.onDeleteEvent(DeleteEvent.SD_REQUEST_COMPLETE_ERROR, 512);
            } else {
                // The document and the File are matched by name, last-modified time and length,
                // the same test findPersistedUri uses later.
                if(!choseDocument.getName().equals(pendingFile.getName()) || choseDocument.lastModified() != pendingFile.lastModified() || choseDocument.length() != pendingFile.length()) {
                    // Walk up the tree
                    boolean foundPath = false;
                    // Moves pendingChildFile up one parent at a time, stopping before pendingFile
                    // itself or at the file-system root, and checks each folder against the pick.
                    while(pendingChildFile != null && !pendingChildFile.getPath().equals(pendingFile.getPath())) {
                        if (choseDocument.getName().equals(pendingChildFile.getName()) && choseDocument.lastModified() == pendingChildFile.lastModified() && choseDocument.length() == pendingChildFile.length()) {
                            showFolderFragment.onDeleteEvent(DeleteEvent.SD_REQUEST_COMPLETE_ERROR, 1024);
                            foundPath = true;
                            break;
                        }
                        pendingChildFile = pendingChildFile.getParentFile();
                    }
                    if(!foundPath) {
                        showFolderFragment.onDeleteEvent(DeleteEvent.SD_REQUEST_COMPLETE_ERROR, 256);
                    }
                } else {
                    // Read and write are both persisted, so findPersistedUri can return this
                    // folder after a restart.
                    MainActivity.instance.getApplicationContext().getContentResolver().takePersistableUriPermission(resultData.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    showFolderFragment.onDeleteEvent(DeleteEvent.SD_REQUEST_COMPLETE_CORRECT_FOLDER_AVAILABLE, 0);
                }
            }

        } else if(requestCode == 0) {
            showFolderFragment.onDeleteEvent(DeleteEvent.SD_REQUEST_COMPLETE_ERROR, 512);
        }
    }

    /**
     * In the details fragment Back first moves up one folder; only when it is already at its top
     * does Back leave the activity (side-by-side) or return to the chooser (single container).
     */
    @Override
    public void onBackPressed() {
        FragmentShowFolder fragment = (FragmentShowFolder)getFragmentManager().findFragmentById(R.id.folder_details_fragment);
        if(fragment != null) {
            // If this returns false, finish the activity, else pop the folder back
            if(!fragment.navigateUp()) {
                super.onBackPressed();
                return;
            }
        } else {
            Fragment testFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
            if(testFragment instanceof FragmentShowFolder) {
                if (!((FragmentShowFolder) testFragment).navigateUp()) {
                    getFragmentManager().popBackStack();
                    setTitle(R.string.app_name);
                    chooseFolderShown = false;
                    showFolderShown = false;
                }
            } else {
                // Any other fragment in the container, such as the chooser, gets the default Back
                // behaviour.
                super.onBackPressed();
                return;
            }
        }

        View rootView;
        if((rootView = findViewById(R.id.root_view)) != null) {
            rootView.post(overlayUpdater);
        }
    }

    /**
     * Set as the click listener of the overlay by updateOverlays, so a tap anywhere on it closes
     * every overlay.
     */
    @Override
    public void onClick(View v) {
        final View overlay = findViewById(R.id.overlay);
        final View chooseFolderOverlay = findViewById(R.id.overlay_choose);
        final View detailsOverlay = findViewById(R.id.overlay_chart_base);

        overlay.setVisibility(View.INVISIBLE);
        chooseFolderOverlay.setVisibility(View.INVISIBLE);
        detailsOverlay.setVisibility(View.INVISIBLE);

        chooseFolderShown = false;
        showFolderShown = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: the static helpers and the overlay runnable all go through instance.
        instance = this;

        // The true flag reapplies defaults every time, filling any preference that has no value.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

        setContentView(R.layout.main_layout);

        checkStoragePermission();

        // On recreation the fragment manager restores the existing fragment, so the chooser is
        // only added on first creation and only in the single-container layout.
        if (findViewById(R.id.fragment_container) != null && savedInstanceState == null) {
            FragmentChooseFolder chooseFragment = new FragmentChooseFolder();
            chooseFragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.fragment_container, chooseFragment, "SHOWFOLDERTAG").commit();
        }

        // Open the folder passed in the intent, unless this intent was already handled
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            // An intent with "_complete" opens that storage root directly; the "_random" token
            // stops the same intent from opening it again.
            if (extras != null && extras.containsKey("_complete")) {
                double random = intent.getDoubleExtra("_random", 0d);
                if(random != randomToken) {
                    randomToken = random;
                    StorageRoot store = StorageRoot.find(intent.getStringExtra("_complete"));
                    if (store != null) {
                        showFolder(store);
                    }
                }
            }
        }

        adView = (AdView)findViewById(R.id.adView);
        if(adView != null) setAdView(adView);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Calling the listener by hand loads both root flags from stored preferences before any
        // change event arrives.
        onSharedPreferenceChanged(prefs, getResources().getString(R.string.settings_key_root_read));
        onSharedPreferenceChanged(prefs, getResources().getString(R.string.settings_key_root_write));

        if(savedInstanceState != null) {
            chooseFolderShown = savedInstanceState.getBoolean("settings_key_shown_choose_folder", false);
            showFolderShown =savedInstanceState.getBoolean("settings_key_shown_show_folder", false);
            clearOnResume = savedInstanceState.getBoolean("_CLEAR_ON_RESUME", false);
            if(savedInstanceState.containsKey("_FILE_PATH")) pendingFile = new File(savedInstanceState.getString("_FILE_PATH"));
            if(savedInstanceState.containsKey("_CHILD_PATH")) pendingChildFile = new File(savedInstanceState.getString("_CHILD_PATH"));
            // The static token is reloaded too, in case it was reset since the state was saved.
            randomToken = savedInstanceState.getDouble("_random");
        }

        // Applies the restored overlay flags once layout has happened.
        findViewById(R.id.root_view).post(overlayUpdater);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancels the progress notification and unregisters the preference listener, which
        // onCreate registered with this activity.
        if(adView != null) adView.a();
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ProgressNotification.NOTIFICATION_ID);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Up always pops one back-stack entry and returns to the start title with overlays closed.
     */
    @Override
    public boolean onNavigateUp() {
        getFragmentManager().popBackStack();
        resetState();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.about:
                showAboutDialog();
                return true;
            case R.id.item_key:
                // Shows both overlays; updateOverlays then picks those that fit the current
                // layout.
                showOverlays(true, true);
                return true;
            case R.id.choose_paths:
                ChoosePathsFragment.newInstance();
                startActivity(new Intent(this, ActivityChoosePaths.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // clearOnResume is dropped here, so a home navigation deferred while paused is cancelled
        // if the activity pauses again before resuming.
        setActive(false);
        resumed = false;
        clearOnResume = false;
        if(adView != null) {
            adView.b();
            // WebView timers are paused for every WebView in the process, so a new instance is
            // enough to reach that call.
            new WebView(this).pauseTimers();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the request sent by checkStoragePermission.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: restart the app shortly so it starts with storage access
                    Intent mStartActivity = getIntent();
                    // On grant the same intent is scheduled one second ahead with AlarmManager and
                    // the process exits, so the app starts again with storage access.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                    System.exit(0);
                } else {
                    // Permission denied: explain it once
                    if(!permissionDenied) (new PermissionDialog()).show(getFragmentManager(), null);
                    // The flag is static, so the denial dialog comes back only after the process
                    // restarts.
                    permissionDenied = true;
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Availability is checked again while unknown or false, so the check can succeed after the
        // user enables the services.
        if(playServicesAvailable == null || !playServicesAvailable) {
            playServicesAvailable = (GooglePlayServicesUtil.a(getApplicationContext()) == ConnectionResult.SUCCESS);
        }
        setActive(true);
        // Completes a navigateHome that was held while the activity was not resumed.
        if(clearOnResume) {
            navigateHome();
        }

        if(adView != null) {
            adView.c();
            new WebView(this).resumeTimers();
        }

        // Storage roots are refreshed on each resume to pick up changes made while the app was in
        // the background.
        StorageRoot.refreshAll();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys written here are the ones onCreate reads back; the pending paths are saved only
        // when set, and onCreate rebuilds a File from each.
        super.onSaveInstanceState(outState);
        outState.putBoolean("settings_key_shown_choose_folder", chooseFolderShown);
        outState.putBoolean("settings_key_shown_show_folder", showFolderShown);
        outState.putBoolean("_CLEAR_ON_RESUME", clearOnResume);
        outState.putDouble("_random", randomToken);
        if(pendingFile != null) outState.putString("_FILE_PATH", pendingFile.getPath());
        if(pendingChildFile != null) outState.putString("_CHILD_PATH", pendingChildFile.getPath());
    }

    /**
     * Only the two root keys are handled; other keys are ignored, and a missing value reads as
     * false.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals(getResources().getString(R.string.settings_key_root_read))) {
            rootRead = sharedPreferences.getBoolean(getResources().getString(R.string.settings_key_root_read), false);
        }
        if(key.equals(getResources().getString(R.string.settings_key_root_write))) {
            rootWrite = sharedPreferences.getBoolean(getResources().getString(R.string.settings_key_root_write), false);
        }
    }

}
