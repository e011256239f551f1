/*
 * Keeps at most one one-second tick posted on the main looper while any slot is counting and the
 * clock is not paused. Each tick decrements every slot, removes the ones reaching zero and only
 * then reports them through onEvent. The tick posts itself again only while slots remain, so the
 * clock stops by itself once every slot has expired or been cancelled.
 */
package com.ralrovex.common;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;

/**
 * Countdown timers in numbered slots. Each second every running slot counts down by one, and a
 * slot reaching zero calls onEvent with its number. pause stops the clock and resume starts it
 * again with the counts kept.
 */
public abstract class StatusCallback {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseIntArray counts = new SparseIntArray();
    private boolean paused = false;
    /**
     * True while a tick is posted and has not yet run; cleared at the start of the tick and by
     * pause.
     */
    private boolean ticking = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so that a schedule call made from onEvent, or the startTicking at the
            // end, can post the next tick, and only one of them does.
            ticking = false;
            // Expired slots are collected first, so an onEvent that schedules again is not
            // counted down in the same tick.
            SparseIntArray expired = new SparseIntArray();
            // Walks backwards because removeAt shifts the later entries. A slot at 1 reaches 0
            // here and expires, so schedule(slot, 3) fires on the third tick, about three seconds
            // later.
            for (int i = counts.size() - 1; i >= 0; i--) {
                int left = counts.valueAt(i) - 1;
                if (left > 0) {
                    counts.setValueAt(i, left);
                } else {
                    expired.put(counts.keyAt(i), 0);
                    counts.removeAt(i);
                }
            }
            for (int i = 0; i < expired.size(); i++) {
                onEvent(expired.keyAt(i));
            }
            startTicking();
        }
    };

    public abstract void onEvent(int slot);

    /** Starts, or starts over, the countdown of a slot. */
    public void schedule(int slot, int seconds) {
        // A count of zero or fewer seconds still waits for one tick and then fires.
        counts.put(slot, seconds);
        startTicking();
    }

    public void cancel(int slot) {
        // Leaves a posted tick in place; if no slots are left, that tick finds nothing and does
        // not post again.
        counts.delete(slot);
    }

    /** Seconds left in a slot; 0 when it is not counting. */
    public int getCount(int slot) {
        return counts.get(slot, 0);
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(tick);
        ticking = false;
    }

    public void resume() {
        paused = false;
        startTicking();
    }

    private void startTicking() {
        if (!paused && !ticking && counts.size() > 0) {
            ticking = true;
            handler.postDelayed(tick, 1000L);
        }
    }
}
