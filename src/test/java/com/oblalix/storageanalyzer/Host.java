package com.oblalix.storageanalyzer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.oblalix.storageanalyzer.service.ModifyFiles;

import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does for the app what the Android system does on a device and Robolectric leaves out.
 */
public class Host {

    private static ModifyFiles service;

    /** Binds ModifyFiles for real: bindService hands out the service's own binder. */
    public static ModifyFiles connectModifyService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(ModifyFiles.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ModifyFiles.class), service.onBind(null));
        return service;
    }

    public static ModifyFiles modifyService() {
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, for ten seconds at most. */
    public static void settleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            settle();
        }
    }

    /** Taps away the help overlay shown on a first visit. */
    public static void closeHelp(ActivityMain activity) {
        activity.findViewById(R.id.overlay).performClick();
    }

    /** The menu of the selection's action mode, on its bar and in its overflow. */
    public static Menu actionModeMenu(ActivityMain activity) {
        ViewGroup bar = activity.findViewById(android.support.v7.appcompat.R.id.action_context_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                return ((ActionMenuView) bar.getChildAt(i)).getMenu();
            }
        }
        return null;
    }

    /** Picks an item of the selection's action mode, as from its bar or overflow. */
    public static boolean clickActionModeItem(ActivityMain activity, int id) {
        boolean done = actionModeMenu(activity).performIdentifierAction(id, 0);
        settle();
        return done;
    }

    /** The first view of the type in the tree, as a user finds a dialog's field. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
