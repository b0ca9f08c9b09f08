/*
 * Runs a background thread that ticks every registered frame callback with the current time in
 * milliseconds, sleeping 8 ms between frames, until a frame in which all callbacks return true;
 * start() must then be called again to resume. The lock is static, so every loop shares it, and
 * callbacks are added, removed and ticked under it.
 */
package com.belriria.dachr.mindmap;

import java.util.Vector;

public class AnimationLoop {
    private static final Object lock = new Object();
    private boolean running = false;
    private Thread thread;

    private Vector<FrameCallback> callbacks = new Vector<>();
    private void startThread() {
        thread = new Thread() {
            public void run() {
                while (running) {
                    runFrame();
                    try {
                        sleep(8);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }
    /**
     * An empty callback list leaves allTrue set, so the loop stops after one frame.
     */
    private void runFrame() {
        synchronized (lock) {
            boolean allTrue = true;
            double now = now();
            for (FrameCallback callback : callbacks) {
                if (!callback.tick(now)) {
                    allTrue = false;
                }
            }
            if (allTrue) {
                running = false;
            }
        }
    }
    public void start() {
        running = true;
        // A new thread starts only when none is alive; otherwise setting running keeps the current
        // one going.
        if (thread == null || !thread.isAlive()) {
            startThread();
        }
    }
    public void addCallback(FrameCallback callback) {
        synchronized (lock) {
            callbacks.add(callback);
        }
    }
    public interface FrameCallback {
        boolean tick(double ms);
    }
    public double now() {
        return System.nanoTime() / 1000000.0;
    }
    public void removeCallback(FrameCallback callback) {
        synchronized (lock) {
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    public void clearCallbacks() {
        synchronized (lock) {
            callbacks.clear();
        }
    }
    public Object getLock() {

        return lock;
    }
}
