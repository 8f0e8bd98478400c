/*
 * Intent service that shows a long toast on each start, then passes the intent to IntentService,
 * whose handler does nothing.
 */
package com.oblalix.storageanalyzer.utils;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

/**
 * Shows a toast while the app is restarting
 */
public class Restarting
	extends IntentService
{

	public Restarting()
	{
		super("Restarting");
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		// Shown in onStartCommand, which runs on the main thread, because onHandleIntent runs on a
		// worker thread.
		Toast.makeText(this, 2131951996, Toast.LENGTH_LONG).show();
		return super.onStartCommand(i, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent i)
	{
	}

}
