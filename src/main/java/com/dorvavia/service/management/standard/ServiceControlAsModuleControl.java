/*
 * Adapts a ServiceControl to the ModuleControl interface by forwarding every status query,
 * lifecycle command and listener registration unchanged. The only value it supplies itself is
 * needsConnectToServe, fixed at construction without consulting the wrapped control.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.management.ServiceControl;
import com.dorvavia.management.StatusChangeListener;
import com.dorvavia.service.management.api.ModuleControl;

public class ServiceControlAsModuleControl implements ModuleControl {
	private final ServiceControl _control;
	private final boolean _needsConnectToServe;

	public ServiceControlAsModuleControl(ServiceControl control, boolean needsConnectToServe) {
		_control = control;
		// Never changes after construction; ModuleControlGroupProxy reads this flag to decide
		// whether a group needs a connection.
		_needsConnectToServe = needsConnectToServe;
	}

	public boolean needsConnectToServe() {
		return _needsConnectToServe;
	}

	public int getStatusCode() {
		return _control.getStatusCode();
	}

	public boolean isConnected() {
		return _control.isConnected();
	}

	public boolean isServing() {
		return _control.isServing();
	}

	public int connect() {
		return _control.connect();
	}

	public int disconnect() {
		return _control.disconnect();
	}

	public int startServing() {
		return _control.startServing();
	}

	public int stopServing() {
		return _control.stopServing();
	}

	public void addStatusChangeListener(StatusChangeListener listener) {
		_control.addStatusChangeListener(listener);
	}

	public boolean removeStatusChangeListener(StatusChangeListener listener) {
		return _control.removeStatusChangeListener(listener);
	}
}
