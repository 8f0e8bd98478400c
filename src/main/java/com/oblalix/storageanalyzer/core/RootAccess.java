/*
 * Runs shell commands as root, or through plain sh when DebugLog selects the non-su shell, over
 * one reused libsuperuser interactive session. The root read and root write settings gate every
 * command and are kept in sync with shared preferences. runCommand opens or replaces the session,
 * waits for its start result and then queues the command under a numeric callback id.
 * onCommandResult here handles id 0 (session start) and id 4 (mount table), while the file
 * operations pass their own listeners. getMounts, remount and the file operations block in
 * waitForSession after queuing and then return what their listener recorded.
 */
package com.oblalix.storageanalyzer.core;

import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.oblalix.storageanalyzer.ApplicationMain;
import com.oblalix.storageanalyzer.R;
import com.oblalix.storageanalyzer.tree.StorageFile;
import com.oblalix.storageanalyzer.util.DebugLog;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RootAccess implements SharedPreferences.OnSharedPreferenceChangeListener, Shell.OnCommandResultListener {
    /**
     * Filesystem figures from getFsStats; they keep these defaults (0, 0 and a block size of 1)
     * when stat fails or its output does not split into three fields.
     */
    public class FsStats {
        public long totalBytes = 0;
        public long freeBytes = 0;
        public long blockSize = 1;
    }

    private final ApplicationMain app;
    private final Handler handler = new Handler();
    private boolean rootRead;
    private boolean rootWrite;
    /**
     * 0 while a new session's start result is pending, 1 once the session works, 2 after the start
     * failed; runCommand queues commands only when it is 1.
     */
    private int sessionState = 0;
    /**
     * Created lazily by runCommand, and replaced when it is busy, stopped or a fresh su shell is
     * forced.
     */
    private Shell.Interactive session = null;

    /**
     * Filled from the id 4 result during getMounts; findMount searches whatever this list
     * currently holds.
     */
    private ArrayList<MountInfo> mounts = new ArrayList<>();

    public RootAccess(ApplicationMain app) {
        this.app = app;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        rootRead = preferences.getBoolean(app.getString(R.string.settings_key_root_read), app.getResources().getBoolean(R.bool.settings_default_key_root_read));
        rootWrite = preferences.getBoolean(app.getString(R.string.settings_key_root_write), app.getResources().getBoolean(R.bool.settings_default_key_root_write));
        // Shared preferences keep listeners only weakly, so the settings stop updating if nothing
        // else references this object.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two root keys are handled; each re-reads its value with the resource default as
        // fallback.
        if (key.equals(app.getString(R.string.settings_key_root_read))) {
            rootRead = sharedPreferences.getBoolean(app.getString(R.string.settings_key_root_read), app.getResources().getBoolean(R.bool.settings_default_key_root_read));
        }
        else if (key.equals(app.getString(R.string.settings_key_root_write))) {
            rootWrite = sharedPreferences.getBoolean(app.getString(R.string.settings_key_root_write), app.getResources().getBoolean(R.bool.settings_default_key_root_write));
        }
    }

    // single-quote a path for the shell so that characters like $, ` or " in file names are taken literally
    private static String shellQuote(String path) {
        // For example it's becomes 'it'\''s': the quote closes, an escaped quote follows, and a
        // new quoted part opens.
        return "'" + path.replace("'", "'\\''") + "'";
    }

    /**
     * Returns false without queuing when the needed setting is off (root write for commandNeedsRW,
     * otherwise root read) or the session failed to start. With a null command it only makes sure
     * a working session exists. callbackListener takes priority over callbackLineListener. The
     * command runs asynchronously, so callers wait with waitForSession.
     */
    public boolean runCommand(String command, int callback, boolean commandNeedsRW, Shell.OnCommandResultListener callbackListener, Shell.OnCommandLineListener callbackLineListener, boolean debugRoot) {
        DebugLog.logDebug(DebugLog.rootTag, "su: " + command);
        if ((commandNeedsRW && rootWrite) || (!commandNeedsRW && rootRead)) {
            sessionState = 1; // assume an existing session is working

            // A session that is still busy or no longer running is closed rather than reused, so a
            // new command does not queue behind unfinished work.
            if (session != null && (DebugLog.isForceSuShell() || !session.isIdle() || !session.isRunning())) {
                DebugLog.logDebug(DebugLog.rootTag, "Terminate Root Session");
                session.close();
                session = null;
            }

            if (session == null) {
                DebugLog.logDebug(DebugLog.rootTag, "Initiate Root Session");
                sessionState = 0; // set by the result of the shell start in onCommandResult
                if (DebugLog.isNonSuShell()) {
                    session = new Shell.Builder()
                            .useSH()
                            .setWantSTDERR(true)
                            .setWatchdogTimeout(100)
                            .setMinimalLogging(true)
                            .open(this);
                } else {
                    session = new Shell.Builder()
                            .useSU()
                            .setWantSTDERR(true)
                            .setWatchdogTimeout(100)
                            .setMinimalLogging(true)
                            .open(this);
                }
                DebugLog.logDebug(DebugLog.rootTag, "Session created");

                // busy-wait until the shell has been started
                while (!session.isIdle() && session.isRunning()) { }
                DebugLog.logDebug(DebugLog.rootTag, "Session running");

                // wait for the start result so that sessionState is final
                session.waitForIdle();
                DebugLog.logDebug(DebugLog.rootTag, "Session idle");
            }

            // For a reused session this is still 1 from above; for a new one it is whatever the
            // start result set.
            if (sessionState == 1) {
                DebugLog.logDebug(DebugLog.rootTag, "Root working");

                if (command != null) {
                    if (callbackListener != null) {
                        // The callback id is handed back to the listener so one listener can tell
                        // its commands apart.
                        session.addCommand(command, callback, callbackListener);
                    } else {
                        session.addCommand(command, callback, callbackLineListener);
                    }
                }
                return true;
            }
        }

        // The failure toast is posted through the handler, which is bound to the looper of the
        // thread that constructed this object, so the Toast is created on that thread.
        if (debugRoot) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(app, R.string.settings_root_test_failed_toast, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return false;
    }

    @Override
    public void onCommandResult(int callback, int success, List<String> out) {
        // Id 0 carries the session start result and id 4 the lines of /proc/mounts; other ids are
        // ignored here.
        switch (callback) {
            case 0: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
                // A non-zero code means the shell could not start; the reported event code differs
                // depending on whether a start has succeeded before, which the _rs flag remembers
                // across launches.
                if (success != 0) {
                    sessionState = 2;
                    if (preferences.getBoolean("_rs", false)) {
                        EventReporter.report(app, 3023);
                    } else {
                        EventReporter.report(app, 3022);
                    }
                } else {
                    sessionState = 1;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("_rs", true);
                    editor.apply();
                    EventReporter.report(app, 3021);
                }
            }
            break;
            case 4: {
                // Captures device, mount point and ro or rw from the options. For the line
                // /dev/block/sda1 /system ext4 ro,seclabel 0 0 this gives device /dev/block/sda1,
                // mount point /system and read-only. Lines without a match are skipped.
                Pattern pat = Pattern.compile("(\\S*)\\s*(\\S*)\\s*\\S*\\s*(ro|rw),");
                for (String mount : out) {
                    Matcher matcher = pat.matcher(mount);
                    if (matcher.find()) {
                        MountInfo mountInfo = new MountInfo(matcher.group(2), matcher.group(1), "rw".equals(matcher.group(3)));
                        mounts.add(mountInfo);
                    }
                }
            }
            break;
        }
    }

    public boolean isRootReadEnabled() {
        return rootRead;
    }

    /**
     * Blocks until the session has worked through its queued commands; runCommand must have
     * created a session first.
     */
    public void waitForSession() {
        session.waitForIdle();
    }

    public boolean isRootWriteEnabled() {
        return rootWrite;
    }

    /**
     * Rebuilds the list from /proc/mounts when root read is on. Otherwise the previously read list
     * is returned unchanged, and it stays empty until a read has worked.
     */
    public ArrayList<MountInfo> getMounts() {
        if (isRootReadEnabled()) {
            mounts = new ArrayList<>();
            if (runCommand("cat /proc/mounts", 4, false, this, null, false)) {
                waitForSession();
            }
        }
        return mounts;
    }

    /**
     * Walks from the file up through its parents and returns the first cached mount whose mount
     * point equals a path on the way, so the nearest enclosing mount wins. Returns null when none
     * matches. It relies on getMounts having filled the list.
     */
    public MountInfo findMount(StorageFile file) {
        while (file != null) {
            for (MountInfo mount : mounts) {
                if (mount.getMountPoint().equals(file.getPath())) {
                    return mount;
                }
            }
            file = file.getParentNode();
        }
        return null;
    }

    /**
     * Asks for a read-write remount, which needs only the root read setting. If the command runs,
     * readWrite becomes true on exit 0 and false otherwise, and the entry is marked changed either
     * way.
     */
    public void remount(final MountInfo info) {
        if (runCommand(String.format(Locale.US, "mount -o rw,remount %s %s", info.getDevice(), info.getMountPoint()), 5, false, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int callback, int success, List<String> out) {
                info.setReadWrite(success == 0);
            }
        }, null, false)) {
            waitForSession();
        }
    }

    /**
     * The flag stays false when the command was not queued, so false covers both a refused command
     * and a failed rm. The id check ignores results for other commands.
     */
    public boolean deletePath(StorageFile file) {
        final AtomicBoolean success = new AtomicBoolean(false);
        if (runCommand(String.format(Locale.US, "rm -r %s", shellQuote(file.getPath())), 6, true, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int callback, int exit, List<String> out) {
                if (callback == 6) {
                    success.set(exit == 0);
                }
            }
        }, null, false)) {
            waitForSession();
        }
        return success.get();
    }

    /**
     * Same pattern as deletePath with id 7; mv moves the entry to exactly the new path.
     */
    public boolean movePath(StorageFile file, StorageFile newLocation) {
        final AtomicBoolean success = new AtomicBoolean(false);
        if (runCommand(String.format(Locale.US, "mv %s %s", shellQuote(file.getPath()), shellQuote(newLocation.getPath())), 7, true, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int callback, int exit, List<String> out) {
                if (callback == 7) {
                    success.set(exit == 0);
                }
            }
        }, null, false)) {
            waitForSession();
        }
        return success.get();
    }

    /**
     * mkdir without -p, so a missing parent or an existing entry gives a non-zero exit and false.
     */
    public boolean makeDirectory(StorageFile file) {
        final AtomicBoolean success = new AtomicBoolean(false);
        if (runCommand(String.format(Locale.US, "mkdir %s", shellQuote(file.getPath())), 8, true, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int callback, int exit, List<String> out) {
                if (callback == 8) {
                    success.set(exit == 0);
                }
            }
        }, null, false)) {
            waitForSession();
        }
        return success.get();
    }

    /**
     * -P copies symbolic links as links; under su, -p also keeps mode, ownership and timestamps.
     * Without -r a directory source makes cp fail.
     */
    public boolean copyPath(StorageFile file, StorageFile newLocation) {
        final AtomicBoolean success = new AtomicBoolean(false);
        if (runCommand(String.format(Locale.US, "cp %s %s %s", DebugLog.isNonSuShell() ? "-P" : "-pP", shellQuote(file.getPath()), shellQuote(newLocation.getPath())), 9, true, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int callback, int exit, List<String> out) {
                if (callback == 9) {
                    success.set(exit == 0);
                }
            }
        }, null, false)) {
            waitForSession();
        }
        return success.get();
    }

    /**
     * Needs only root read. -d lists a directory itself instead of its contents; true needs exit 0
     * and at least one output line.
     */
    public boolean exists(StorageFile file) {
        final AtomicBoolean success = new AtomicBoolean(false);
        if (runCommand(String.format(Locale.US, "ls -l -d %s", shellQuote(file.getPath())), 10, false, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int callback, int exit, List<String> out) {
                if (callback == 10) {
                    success.set((exit == 0) && !out.isEmpty());
                }
            }
        }, null, false)) {
            waitForSession();
        }
        return success.get();
    }

    public FsStats getFsStats(StorageFile file) {
        final FsStats stats = new FsStats();

        // %%b:%%f:%%s becomes stat's filesystem format for total blocks, free blocks and block
        // size, separated by colons.
        if (runCommand(String.format(Locale.US, "stat -f -c %%b:%%f:%%s %s", shellQuote(file.getPath())), 11, false, new Shell.OnCommandResultListener() {
            @Override
            public void onCommandResult(int callback, int exit, List<String> out) {
                if ((callback == 11) && (exit == 0) && !out.isEmpty()) {
                    // For output 1000:250:4096 this gives blockSize 4096, totalBytes 4096000 and
                    // freeBytes 1024000.
                    String[] split = TextUtils.split(out.get(0), ":");
                    if (split.length == 3) {
                        stats.blockSize = Long.valueOf(split[2]);
                        stats.totalBytes = Long.valueOf(split[0]) * stats.blockSize;
                        stats.freeBytes = Long.valueOf(split[1]) * stats.blockSize;
                    }
                }
            }
        }, null, false)) {
            waitForSession();
        }

        return stats;
    }
}
