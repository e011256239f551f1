/*
 * Sends feedback items one at a time through FeedbackSender tasks, keeping them in a
 * FeedbackDatabase until a send reports success. enqueue saves an item and starts it, or queues it
 * behind the running send. Each result either marks the item sent and moves on, or requeues it
 * with a five-minute retry through retryTimer. A partial wake lock is held while a send runs, and
 * onIdle is called when nothing is queued or running. Unsent items loaded at construction wait
 * until sendNext is called.
 */
package com.ralrovex.common;

import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;

public abstract class MmlFeedbackSender {
    private final Context context;
    private final FeedbackRetryTimer retryTimer;
    /**
     * sendNext takes items from the end, so the most recently queued item goes first.
     */
    ArrayList<GeoUtils.Feedback> pending = new ArrayList<GeoUtils.Feedback>();
    /**
     * Non-null while a send runs; startTask starts a new task only when this is null.
     */
    FeedbackSender currentTask = null;
    private PowerManager.WakeLock wakeLock;
    FeedbackDatabase store;

    public MmlFeedbackSender(Context context) {
        this.context = context;
        retryTimer = new FeedbackRetryTimer(context);
        store = new FeedbackDatabase(context);
        pending = store.getUnsentFeedback();
    }

    public class FeedbackRetryTimer extends MessageTimer {
        public FeedbackRetryTimer(Context context) {
            super(context, "mml_feedback_retry_timer_message");
        }

        @Override
        protected boolean onTimeout() {
            sendNext();
            return false;
        }
    }

    private void startTask(GeoUtils.Feedback feedback) {
        if (currentTask == null) {
            currentTask = new FeedbackSender(context) {
                @Override
                void onResult(GeoUtils.Feedback result) {
                    // on success mark as sent and continue,
                    // otherwise requeue and retry with delay
                    currentTask = null;
                    // A null result is neither requeued nor marked sent, so it stays unsent in the
                    // store, and the queue goes on with the next item.
                    if (result != null) {
                        if (result.sent) {
                            store.markSent(result.serial);
                            sendNext();
                        } else {
                            pending.add(result);
                            // 5 * 60 * 1000 ms is five minutes.
                            retryTimer.schedule(5 * 60 * 1000);
                        }
                    } else {
                        sendNext();
                    }
                    // sendNext may have started the next send, which keeps the lock.
                    if (currentTask == null && pending.isEmpty()) {
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                    }
                }
            };
            currentTask.execute(feedback);
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Ralrovex MMLFeedback");
                // Not reference-counted, so one release frees the lock however many times acquire
                // has run.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();

        } else {
            pending.add(feedback);
        }
    }

    /**
     * A running send keeps going; only the lock and any pending retry are dropped.
     */
    public void stop() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        retryTimer.cancel();
    }

    public void shutdown() {
        stop();
        retryTimer.dispose();
    }

    /**
     * When idle with items it starts the latest one. When busy with items it schedules a retry in
     * five minutes. When idle and empty it calls onIdle.
     */
    public void sendNext() {
        if (currentTask == null && !pending.isEmpty()) {
            startTask(pending.remove(pending.size() - 1));
            return;
        } else if (!pending.isEmpty()) {
            retryTimer.schedule(5 * 60 * 1000);
        } else if (currentTask == null) {
            onIdle();
        }
        // A running send keeps the lock; its result goes on with the queue.
        if (wakeLock != null && currentTask == null) {
            wakeLock.release();
        }
    }

    public void enqueue(GeoUtils.Feedback feedback) {
        // Saving first means that an item not yet sent is reloaded by the constructor the next
        // time.
        store.saveFeedback(feedback);
        startTask(feedback);
    }

    public abstract void onIdle();

    public boolean hasPending() {
        return !(currentTask == null && pending.isEmpty());
    }
}
