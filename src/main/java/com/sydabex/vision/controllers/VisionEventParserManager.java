/*
 * Passes pulled event strings to VisionParseActionPullController one at a time, on a single
 * background thread, so callers of enqueueData do not wait for parsing. enqueueData adds an item
 * and wakes the thread under one lock. The thread waits on that lock while the queue is empty,
 * removes one item under it, and parses the item outside the lock. When parseCloseSessionAction
 * returns true for the data, the queue is emptied instead and the data is not queued.
 */
package com.sydabex.vision.controllers;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues the pulled event data and parses it one item after the other on a
 * dedicated background thread.
 * <p>
 * This controller is to be accessed as a lazy loaded singleton.
 */
public class VisionEventParserManager {

    private static final String TAG = VisionEventParserManager.class.getSimpleName();
    private String step;
    /**
     * Used as the monitor for every lock, wait and notifyAll around requestQueue.
     */
    private final String requestQueueToken = "requestQueueToken";

    private static VisionEventParserManager instance = null;

    /**
     * Accesses the singleton instance of this controller.
     *
     * @return VisionEventParserManager instance
     */
    public static synchronized VisionEventParserManager getInstance() {
        // Creates the manager and its thread on the first call. After dispose clears the instance,
        // the next call builds a new manager with a new thread.
        if (instance == null)
            instance = new VisionEventParserManager();

        return instance;
    }

    private VisionEventParserManager() {
        try {
            Log.d(TAG, "new VisionEventParserManager");

            // Field initialisers run before this body, including requestQueue declared further
            // down, so the queue already exists when the thread starts.
            VisionEventParserThread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // The size is checked again inside the lock, so a notifyAll sent
                            // between the outer check and wait is not missed, since enqueueData
                            // adds and notifies under the same lock.
                            if (requestQueue.size() == 0) {
                                synchronized (requestQueueToken) {
                                    if (requestQueue.size() == 0) {
                                        // wait releases the lock until notifyAll. An interrupt
                                        // from dispose throws InterruptedException here; if the
                                        // thread is parsing when interrupted, it first works
                                        // through the rest of the queue and stops at its next
                                        // wait.
                                        requestQueueToken.wait();
                                    }
                                }
                            } else {
                                step = "Get data and remove them in queue -- " + requestQueue.size() + " elements in queue";
                                Log.d(TAG, step);
                                String data = null;
                                synchronized (requestQueueToken) {
                                    if (requestQueue.size() > 0) {
                                        // data stays null if a close-session clear emptied the
                                        // queue after the outer size check.
                                        data = requestQueue.remove();
                                    }
                                }

                                // Parsing runs outside the lock, so enqueueData is not held up
                                // while an item is parsed.
                                if (data != null)
                                    VisionParseActionPullController.getInstance().parseActionPull(data);
                            }
                        }
                    } catch (InterruptedException e) {
                        Log.e(TAG, "VisionEventParserThread interrupted");
                    } catch (Exception e) {
                        Log.e(TAG, e + "");
                        // Any other exception is logged and rethrown, which ends the thread.
                        throw e;
                    }
                }
            };
            VisionEventParserThread.setName("VisionEventParserThread");
            VisionEventParserThread.start();

        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }

    /**
     * Destroys the instance of the controller
     */
    public void dispose() {
        try {
            // Interrupts the parser thread and drops the singleton reference; items still queued
            // are parsed before the thread stops.
            VisionEventParserThread.interrupt();
            VisionEventParserManager.instance = null;
        } catch (Exception e) {
            Log.e(TAG, e + "");
        }
    }

    private Thread VisionEventParserThread;
    /**
     * Queue of the data waiting to be parsed
     */
    private ConcurrentLinkedQueue<String> requestQueue = new ConcurrentLinkedQueue<String>();

    /**
     * Enqueue data to the concurrent queue.
     * A close session action clears the queue instead.
     *
     * @param data
     */
    public final void enqueueData(String data) {
        // All pending items are dropped and never parsed. notifyAll wakes the thread, which finds
        // the queue empty and waits again.
        if (VisionParseActionPullController.getInstance().parseCloseSessionAction(data)) {
            synchronized (requestQueueToken) {
                requestQueue.clear();
                requestQueueToken.notifyAll();
            }
        } else {
            synchronized (requestQueueToken) {
                requestQueue.add(data);
                requestQueueToken.notifyAll();
            }
        }
    }
}
