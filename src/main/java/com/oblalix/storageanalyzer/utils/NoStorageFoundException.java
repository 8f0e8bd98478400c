/*
 * Unchecked exception raised when no storage device is found, with a message describing the app
 * and device build.
 */
package com.oblalix.storageanalyzer.utils;

import android.os.Build;

import java.util.Locale;

/**
 * Thrown when no storage device can be found
 */
public class NoStorageFoundException
	extends RuntimeException
{

	public NoStorageFoundException()
	{
		// Locale.US keeps number formatting in the message fixed whatever the device language is.
		super(String.format(Locale.US, "No storage devices found. App: %d. Android: %d. Phone: %s/%s/%s/%s",
			1900343, Build.VERSION.SDK_INT, Build.MANUFACTURER,
			Build.MODEL, Build.BOARD, Build.DISPLAY));
	}

}
