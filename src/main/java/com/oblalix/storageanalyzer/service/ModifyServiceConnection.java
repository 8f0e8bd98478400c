/*
 * Wraps binding to the ModifyFiles service. bind() starts the binding, onServiceConnected stores
 * the LocalBinder and registers the listener, and unbind() removes that listener before unbinding.
 */
package com.oblalix.storageanalyzer.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ModifyServiceConnection implements ServiceConnection {
    private ModifyFiles.LocalBinder binder;
    private final ModifyFiles.Listener listener;

    public ModifyServiceConnection(ModifyFiles.Listener listenerIn) {
        listener = listenerIn;
    }

    public void bind(Context ctx) {
        ModifyFiles.bind(ctx, this);
    }

    public void unbind(Context ctx) {
        // binder is null if the service never connected; in that case no listener was added, so
        // only the unbind call runs.
        if (binder != null) {
            binder.removeListener(listener);
        }
        ModifyFiles.unbind(ctx, this);
    }

    /**
     * Valid only after onServiceConnected has set binder; before that this throws
     * NullPointerException. refreshProgress() has the same rule.
     */
    public void queueTask(ModifyTask task) {
        binder.startModification(task);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = (ModifyFiles.LocalBinder) service;
        binder.addListener(listener);
    }
    public void refreshProgress() {
        binder.refreshProgress();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

}
