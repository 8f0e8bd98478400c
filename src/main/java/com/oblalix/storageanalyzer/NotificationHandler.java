/*
 * Handles the open-folder action sent when a notification is clicked, and ignores any other
 * action. It cancels notification 2 and brings the main activity forward. When the intent names a
 * folder, it rebroadcasts that folder as a choose-folder broadcast. The work runs on the
 * IntentService worker thread.
 */
package com.oblalix.storageanalyzer;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.oblalix.storageanalyzer.util.DebugLog;

/**
 * Handles clicks on notifications.
 */
public class NotificationHandler extends IntentService {

    public NotificationHandler() {
        super("NotificationHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.example.storageanalyzer.OPEN_FOLDER".equals(intent.getAction())) {
            DebugLog.logDebug(DebugLog.scanTag, "notification has been clicked");
            NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(2);
            }

            Intent activityIntent = new Intent(this, ActivityMain.class);
            // REORDER_TO_FRONT reuses an existing activity instance rather than stacking a new
            // one. NEW_TASK is needed to start an activity from a service context.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);

            if (intent.hasExtra("folder")) {
                Intent chooseFolderIntent = new Intent("com.example.storageanalyzer.CHOOSE_FOLDER");
                chooseFolderIntent.putExtra("folder",
                        intent.getStringExtra("folder"));
                sendBroadcast(chooseFolderIntent);
            }
        }
    }
}
