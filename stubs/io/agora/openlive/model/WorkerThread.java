// Stand-in for io.agora.openlive.model.WorkerThread, a class from Agora's OpenLive sample app (not a published
// library), which can't be had here. The real one runs a Looper that drives the Agora RTC engine; this one
// keeps only the thread lifecycle the app uses: run() marks ready and then waits until exit().
package io.agora.openlive.model;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

public class WorkerThread extends Thread {

    private final CountDownLatch ready = new CountDownLatch(1);
    private final CountDownLatch exited = new CountDownLatch(1);

    public WorkerThread(Context context) {
        super("WorkerThread");
    }

    @Override
    public void run() {
        ready.countDown();
        while (true) {
            try {
                exited.await();
                break;
            } catch (InterruptedException e) {
                // keep waiting for exit()
            }
        }
    }

    /** Blocks until run() has started. */
    public void waitForReady() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends run(); callers may then join() the thread. */
    public void exit() {
        exited.countDown();
    }
}
