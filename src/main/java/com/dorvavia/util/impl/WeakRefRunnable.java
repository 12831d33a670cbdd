package com.dorvavia.util.impl;

import java.lang.ref.WeakReference;

/**
 * Runs the wrapped runnable only while it is still referenced elsewhere; holding this does not
 * keep the runnable (or what it refers to) alive.
 */
public class WeakRefRunnable implements Runnable {
    private final WeakReference<Runnable> _runnable;

    public WeakRefRunnable(Runnable runnable) {
        _runnable = new WeakReference<Runnable>(runnable);
    }

    public void run() {
        Runnable runnable = _runnable.get();

        if (runnable != null) {
            runnable.run();
        }
    }
}
