/*
 * In-memory ServiceControl that only tracks a connected flag and a serving flag, both set at
 * start. Each state change returns the resulting status code.
 */
package com.dorvavia.service.cm.basic.server;

import com.dorvavia.management.ServiceControl;
import com.dorvavia.management.StatusChangeListener;

public class DummyServiceControl implements ServiceControl {

    private boolean _isConnected = true;
    private boolean _isServing = true;

    // Bit 1 flags connected, bit 256 flags serving.
    @Override
    public int getStatusCode() {
        // Example: connected but not serving gives 1, both flags give 257, and neither gives 0.
        return (_isConnected ? 1 : 0) |
               (_isServing ? 256 : 0);
    }

    @Override
    public boolean isConnected() {
        return _isConnected;
    }

    @Override
    public boolean isServing() {
        return _isServing;
    }

    @Override
    public int connect() {
        _isConnected = true;
        return getStatusCode();
    }

    @Override
    public int disconnect() {
        _isConnected = false;
        return getStatusCode();
    }

    @Override
    public int startServing() {
        _isServing = true;
        return getStatusCode();
    }

    @Override
    public int stopServing() {
        _isServing = false;
        return getStatusCode();
    }

    @Override
    public void addStatusChangeListener(StatusChangeListener listener) {
        // Listeners are not supported, so adding or removing one throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeStatusChangeListener(StatusChangeListener listener) {
        throw new UnsupportedOperationException();
    }
}
