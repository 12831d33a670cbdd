package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.event.ContentEvent;
import com.dorvavia.cm.event.Event;
import com.dorvavia.cm.event.EventConsumer;
import com.dorvavia.cm.event.EventDispatcher;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.CMApplication;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.AuthenticationFailureException;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.FinderException;

/**
 * Base for input sources that produce input data from content events.
 */
@PublicApi
public abstract class ContentEventInputSource extends InputSource {
	private static String CLASS = ContentEventInputSource.class.getName();
	private static Logger logger = Logger.getLogger(CLASS);

	public final static String DORVAVIA_MODULE_NAME = "DorvaviaClient";
	public final static String EVENTDISPATCHER_MODULE_NAME = "EventDispatcher";

	protected PolicyCMServer policyCMServer;
	protected UserServer userServer;
	protected EventConsumer eventConsumer;
	protected User user;

	protected String userName;
	protected String password;

	protected String subscriptionId;
	protected String clientId;

	protected Caller caller;

	protected boolean ready;

	private final static int RETRY_SECS = 10;

	/**
	 * The constructor only reads configuration, and nothing connects until start(). subscriptionId
	 * and clientId both default to the "name" setting and are replaced only when their own keys
	 * are set.
	 */
	public ContentEventInputSource(ConfigRead config) {
		userName = config.getString("username");
		password = config.getString("password");
		
		subscriptionId = config.getString("name");
		if(config.isSet("subscriptionId")) {
			subscriptionId = config.getString("subscriptionId");
		}
		
		clientId = config.getString("name");
		if(config.isSet("clientId"))  {
			clientId = config.getString("clientId");
		}

	}

	/**
	 * Client and subscription ids are set before the consumer starts, and login happens before
	 * that start. ready is set last, so a failed start leaves it false and the next getData call
	 * runs start() again.
	 */
	public void start() {
		try {
			CMApplication application = (CMApplication) ApplicationFactory
					.getApplication();
			EventDispatcher eventDispatcher = application.getEventDispatcher();
			eventConsumer = eventDispatcher.createEventConsumer();
			eventConsumer.setClientId(clientId);
			eventConsumer.setSubscriptionId(subscriptionId);

			policyCMServer = application.getPolicyCMServer();
			userServer = application.getUserServer();

			user = userServer.getUserByLoginName(userName);

			caller = loginUser(user, password);

			eventConsumer.start();

			ready = true;

		} catch (FinderException fe) {
			throw new CMRuntimeException("Failed init!", fe);
		} catch (RemoteException re) {
			throw new CMRuntimeException("Failed init!", re);
		} catch (CMException cme) {
			throw new CMRuntimeException("Failed init!", cme);
		}
	}

	protected static Caller loginUser(User user, String password)
			throws CMRuntimeException, RemoteException {
		try {
			return user.login(password, Caller.NOBODY_CALLER);
		} catch (AuthenticationFailureException afe) {
			throw new CMRuntimeException("User login failed!", afe);
		} catch (PermissionDeniedException pde) {
			throw new CMRuntimeException("User login failed!", pde);
		}
	}

	/**
	 * Stop the EventConsumer and free resources
	 */
	public void stop() {
		// ready is cleared first so that the next getData call restarts the source. A failure to
		// stop the consumer is only logged, and the logout is still attempted, but only while the
		// caller is logged in.
		try {
			ready = false;
			eventConsumer.stop();
		} catch (CMException cme) {
			logger.log(Level.WARNING, "Could not stop event consumer ", cme);
		}
		try {
			if (caller != null && caller.isLoggedIn(userServer)) {
				user.logout(caller);
			}
		} catch (RemoteException re) {
			logger.log(Level.WARNING, "Could not log out user", re);
		} catch (PermissionDeniedException pde) {
			logger.log(Level.WARNING, "Could not log out user", pde);
		}
	}

	/**
	 * Blocks until a new object or group of objects is available for
	 * processing, and return an input data for that/those object(s).
	 */
	public InputData getData() {

		// The first call, and the first call after stop(), connects and logs in. A failure during
		// start propagates as CMRuntimeException.
		if (!ready) {
			start();
		}

		try {
			InputData data = null;
			Event event = null;

			// The loop runs until the subclass returns non-null data. Events with a null content
			// id, and events for which getData returns null, are used up and skipped.
			while (data == null) {
				event = eventConsumer.receive(0l);

				// Ignore other than content related events
				if (event == null || !(event instanceof ContentEvent)) {
					// Null events and events that are not content events go back to receive.
					continue;
				}

				// test event
				ContentEvent cEvent = (ContentEvent) event;
				if (!acceptEvent(cEvent)) {
					continue;
				}

				// test user logged in
				boolean isLoggedIn = false;
				// The session is checked once for each accepted event. The break leaves after one
				// check or one re-login, and only a RemoteException repeats the check, after a 10
				// second sleep. Interrupting that sleep makes getData return empty data.
				while (isLoggedIn == false) {
					try {
						isLoggedIn = user.isLoggedIn(caller, 1000);
						if (!isLoggedIn) {
							caller = loginUser(user, password);
						}
						break;
					} catch (RemoteException re) {
						logger.log(Level.WARNING, "Retrying later", re);
						Thread.sleep(10000);
					}
				}

				ContentId contentId = cEvent.getContentId();
				if (contentId == null) {
					logger.warning("ContentId null for" + cEvent);
				} else {
					logger.fine("Processing content: " + contentId);

					if (event instanceof RemoveEvent) {
						// Removed content has no policy, so pass null and
						// leave it to getData(event,policy) of the
						// implementing class to handle the removal.
						data = getData((ContentEvent) event, null);
					} else {
						policyCMServer.setCurrentCaller(caller);
						Policy policy = null;
						try {
							// Checking existence first means absent content gives a null policy
							// without an exception. A failed fetch skips the event instead.
							if (policyCMServer.contentExists(contentId)) {
								policy = policyCMServer.getPolicy(contentId);
							}
						}// Content that cannot be fetched is logged and skipped
						catch (CMException e) {
							logger.log(Level.WARNING, "Could not fetch policy for " + contentId, e);
							continue;
						} catch (CMRuntimeException e) {
							logger.log(Level.WARNING, "Could not fetch policy for " + contentId, e);
							continue;
						}

						data = getData((ContentEvent) event, policy);
					}

					if (data != null) {
						logger.info("Done: " + contentId);
					}
				}

			}

			return data;

		} catch (CMException cme) {
			logger.log(Level.SEVERE, "Error", cme);
		} catch (InterruptedException ie) {
			// Interrupted, return empty data
		}

		// This point is reached only after a CMException or an interrupt.
		return new InputData("");

	}

	/**
	 * Returns true if this source should produce input data for the event.
	 */
	public abstract boolean acceptEvent(ContentEvent event);

	/**
	 * Returns a suitable InputData object for this event. If there is no policy
	 * returned by getData from the ContentEvent, it represents a removal.
	 * 
	 * Return null if no InputData can be rendered for this content event.
	 */
	public abstract InputData getData(ContentEvent event, Policy policy);

}
