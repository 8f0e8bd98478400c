/*
 * Shows a long toast from onStartCommand, which runs on the main thread, and then passes the
 * intent to IntentService. Its handler is empty, so the service stops once the queue drains.
 */
package com.oblalix.storageanalyzer;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

/**
 * Shows a "restarting" message to the user.
 */
public class Restarting extends IntentService {
    public Restarting() {
        super("Restarting");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(this, R.string.restart_message, Toast.LENGTH_LONG).show();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // not used
    }
}
