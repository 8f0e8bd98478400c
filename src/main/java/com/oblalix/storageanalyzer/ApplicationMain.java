package com.oblalix.storageanalyzer;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.oblalix.storageanalyzer.core.RootAccess;
import com.oblalix.storageanalyzer.util.DebugLog;

/**
 * The application: holds the one shared root shell access and tracks whether any activity of the
 * app is started.
 */
public class ApplicationMain extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * The app's state as the file operations see it. The app has no read-only mode switch, so it
     * is never read-only.
     */
    public static class AppState {
        public boolean isReadOnly() {
            return false;
        }
    }

    private final AppState appState = new AppState();
    private RootAccess rootAccess;
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.loadFlags(this);
        // built here, on the main thread, since it posts its toasts through a handler
        rootAccess = new RootAccess(this);
        registerActivityLifecycleCallbacks(this);
    }

    public RootAccess getRootAccess() {
        return rootAccess;
    }

    public AppState getAppState() {
        return appState;
    }

    /**
     * @return true if the app was granted access to all files
     */
    public boolean hasFullStorageAccess() {
        return Build.VERSION.SDK_INT >= 30 && ((AppOpsManager) getSystemService(APP_OPS_SERVICE)).unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public boolean isInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
