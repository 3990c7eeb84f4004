/*
 * Feeds action strings one at a time to ParseActionPullController on a single background thread,
 * started when the singleton is created. Producers call enqueueData, which appends to a concurrent
 * queue and wakes the thread. When parseCloseSessionAction returns true for a string, the pending
 * queue is emptied instead and that string is not queued. The thread waits on a shared lock while
 * the queue is empty, and stops when dispose interrupts it.
 */
package com.sydabex.anywhere.controllers;

import com.sydabex.common.util.ANWDebug;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ANWEventParserManager {

    private static final String TAG = "ANWEventParserManager";

    private static ANWEventParserManager instance = null;

    public static synchronized ANWEventParserManager getInstance() {
        if (instance == null) {
            instance = new ANWEventParserManager();
        }
        return instance;
    }

    private Thread ANWEventParserThread;
    /**
     * Monitor for wait and notifyAll. Holding it around the empty check and the wait means a
     * notify cannot slip in between them.
     */
    private final String requestQueueToken = "requestQueueToken";
    private ConcurrentLinkedQueue<String> requestQueue = new ConcurrentLinkedQueue<String>();

    private ANWEventParserManager() {
        try {
            System.out.println("DEV launch thread");
            ANWEventParserThread = new Thread() {
                public void run() {
                    try {
                        // The size is checked again under the lock before waiting, so an item
                        // added after the first check is not missed. RuntimeExceptions from
                        // parsing are logged and the loop goes on.
                        while (true) {
                            if (requestQueue.size() == 0) {
                                synchronized (requestQueueToken) {
                                    if (requestQueue.size() == 0) {
                                        requestQueueToken.wait();
                                    }
                                }
                            } else {
                                String action = null;
                                synchronized (requestQueueToken) {
                                    if (requestQueue.size() > 0) {
                                        action = requestQueue.remove();
                                    }
                                }
                                if (action != null) {
                                    try {
                                        ParseActionPullController.getInstance().parseActionPull(action);
                                    } catch (RuntimeException parseEx) {
                                        ANWDebug.log(TAG, parseEx);
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException ex) {
                        ANWDebug.log(TAG, "ANWEventParserThread interrupted");
                    } catch (Exception ex) {
                        ANWDebug.log(TAG, ex);
                        throw ex;
                    }
                }
            };

            ANWEventParserThread.setName("ANWEventParserThread");
            ANWEventParserThread.start();

        } catch (Exception e2) {
            ANWDebug.log(TAG, e2);
        }
    }

    /**
     * Interrupts the thread, which ends it at its next wait, and drops the singleton so the next
     * getInstance builds a new manager and thread.
     */
    public void dispose() {
        try {
            ANWEventParserThread.interrupt();
            instance = null;
        } catch (Exception e2) {
            ANWDebug.log(TAG, e2);
        }
    }

    /**
     * notifyAll also fires after a clear, which wakes the thread only for it to find the queue
     * empty and wait again.
     */
    public final void enqueueData(String newAction) {
        if (ParseActionPullController.getInstance().parseCloseSessionAction(newAction)) {
            synchronized (requestQueueToken) {
                requestQueue.clear();
                requestQueueToken.notifyAll();
            }
        } else {
            synchronized (requestQueueToken) {
                requestQueue.add(newAction);
                requestQueueToken.notifyAll();
            }
        }
    }
}
