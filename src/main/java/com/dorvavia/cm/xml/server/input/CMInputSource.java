/*
 * Turns committed content into InputData for subclasses. The constructor finds a named client
 * module, takes the event dispatcher module from it, creates an event consumer, logs in the
 * configured user and starts the consumer. getData() blocks on that consumer and hands each event
 * to onEvent until one yields data. onEvent handles only CommitEvents: it checks the login, logs
 * in again if needed, sets the caller on the policy server, fetches the policy and passes it to
 * the abstract getData(Policy). The caller is shared state that onEvent may replace.
 */
package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.event.CommitEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventConsumer;
import com.dorvavia.cm.event.EventDispatcher;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.pear.Application;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

/**
 * This source generates xml for CompositeModel content objects when they are committed.
 */
@PublicApi
public abstract class CMInputSource extends InputSource {
	private static String CLASS = CMInputSource.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);

	public final static String DORVAVIA_MODULE_NAME = "DorvaviaClient";
	public final static String EVENTDISPATCHER_MODULE_NAME = "EventDispatcher";

	protected final PolicyCMServer _policyCMServer;
	protected final EventConsumer _eventConsumer;
	protected final User _user;
	protected final String _password;
	/**
	 * Not final because onEvent replaces it with a fresh caller whenever the login check fails.
	 */
	protected Caller _caller;
	
	private static final int RETRY_SECS = 10;

	public CMInputSource (ConfigRead config) {
		try {
			// The same module object is cast to both Application and CMApplication, so the module
			// registered under this name must implement both.
			Application application = (Application) ApplicationFactory.getApplication().getModule(DORVAVIA_MODULE_NAME);
			CMApplication cmApplication = (CMApplication) application;

			EventDispatcher dispatcher = (EventDispatcher) application.getModule(EVENTDISPATCHER_MODULE_NAME);
			_eventConsumer = dispatcher.createEventConsumer();

			_policyCMServer = cmApplication.getPolicyCMServer();

			_user = cmApplication.getUserServer().getUserByLoginName(config.getString("username"));
			_password = config.getString("password");

			// Logging in before starting the consumer means a caller exists before any event can
			// be received; a lookup, remote or CM failure in these steps is rethrown as
			// CMRuntimeException, so construction either ends with a started consumer or throws.
			_caller = loginUser(_user, _password);
			_eventConsumer.start();
		} catch (FinderException fe) {
			throw new CMRuntimeException("Failed init!", fe);
		} catch (RemoteException re) {
			throw new CMRuntimeException("Failed init!", re);
		} catch (CMException cme) {
			throw new CMRuntimeException("Failed init!", cme);
		}
	}

	/**
	 * Only the consumer is stopped; the user stays logged in, and a failure to stop is logged
	 * rather than thrown.
	 */
	public void stop() {
		try {
			_eventConsumer.stop();
		} catch (CMException cme) {
			logger.log(Level.WARNING, "could not stop event consumer ", cme);
		}
	}

	/**
	 * Blocks until a new object or group of objects is available for processing,
	 * and return an input data for that/those object(s).
	 */
	public final InputData getData() {
		try {
			InputData data = null;
			Event event = null;

			// onEvent returns null for non-commit events and for failed fetches, so the loop keeps
			// receiving until some event yields data.
			while (data == null) {
				event = _eventConsumer.receive(0l);

				// Interrupted from call to stop?
				if (event == null) {
					return data;
				}

				data = onEvent (event);
			}

			return data;
		} catch (CMException cme) {
			logger.log(Level.SEVERE, "Error", cme);
		}

		// Reached only after a CMException, giving empty-string data, while a null event returns
		// null from inside the loop.
		return new InputData("");
	}

	public InputData onEvent (Event event) {
		InputData data = null;

		if (event instanceof CommitEvent) {
			boolean isLoggedIn = false;

			// Retries with no limit: a RemoteException waits 10000 ms and tries again, and an
			// interrupted sleep is ignored. A failed login throws CMRuntimeException out of
			// onEvent.
			while (isLoggedIn == false) {
				try {
					isLoggedIn = _user.isLoggedIn(_caller, 1000);
					if (!isLoggedIn) {
						_caller = loginUser(_user, _password);
						isLoggedIn = _user.isLoggedIn(_caller, 1000);
					}
				} catch (RemoteException re) {
					logger.log(Level.WARNING, "Retrying later", re);
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
				}
			}

			CommitEvent cEvent = (CommitEvent) event;
			ContentId contentId = cEvent.getContentId();
			logger.fine("Processing content: " + contentId);
			try {
				if (contentId != null) {
					// The caller is set before getPolicy so the fetch runs as the logged-in user.
					_policyCMServer.setCurrentCaller(_caller);
					data = getData(_policyCMServer.getPolicy(contentId));
				} else {
					logger.warning("ContentId null for" + cEvent);
				}
			} catch (CMException cme) {
				logger.log(Level.SEVERE, "Data fetch failed", cme);
			}

			if (data != null) {
				logger.info("Done: " + contentId);
			}
		}

		return data;
	}

	/**
	 * Returning null here makes getData() discard the event and wait for the next one.
	 */
	public abstract InputData getData(Policy policy);

	/**
	 * Logs in with Caller.NOBODY_CALLER as the acting caller. Authentication and permission
	 * failures become CMRuntimeException, while RemoteException passes through so onEvent can wait
	 * and retry.
	 */
	protected static Caller loginUser(User user, String password) throws CMRuntimeException, RemoteException {
		try {
			return user.login(password, Caller.NOBODY_CALLER);
		} catch (AuthenticationFailureException afe) {
			throw new CMRuntimeException("User login failed!", afe);
		} catch (PermissionDeniedException pde) {
			throw new CMRuntimeException("User login failed!", pde);
		}
	}
}
