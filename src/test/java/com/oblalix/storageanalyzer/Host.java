package com.oblalix.storageanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.oblalix.storageanalyzer.service.ModifyFiles;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does for the app what the Android system does on a device and Robolectric leaves out.
 */
public class Host {

    /** Binds ModifyFiles for real: bindService hands out the service's own binder. */
    public static ModifyFiles connectModifyService() {
        Application app = RuntimeEnvironment.getApplication();
        ModifyFiles service = Robolectric.setupService(ModifyFiles.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ModifyFiles.class), service.onBind(null));
        return service;
    }

    /** Starts ActivityMain as the launcher does, with the service bound. */
    public static ActivityController<ActivityMain> launch() {
        connectModifyService();
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        settle();
        return controller;
    }

    /** Lets background work and the main loop run until both are quiet for a while. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
