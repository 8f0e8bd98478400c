/*
 * Player view whose D and u run only through lock and unlock, since the overrides of both are
 * empty. performClick lets the base class handle the click, then reapplies the current lock state.
 */
package com.oblalix.storageanalyzer.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.d_2;

public class InternalPlayerView extends d_2 {
    private boolean locked;

    @Override
    public void D() { }

    public void unlock() {
        this.locked = false;
        super.u();
    }

    public void lock() {
        this.locked = true;
        super.D();
    }

    @Override
    public boolean performClick() {
        final boolean r = super.performClick();
        if(this.locked) {
            this.lock();
        } else {
            this.unlock();
        }
        return r;
    }

    @Override
    public void u() { }

    public InternalPlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

}
