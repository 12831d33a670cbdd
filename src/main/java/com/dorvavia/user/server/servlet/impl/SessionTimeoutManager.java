/*
 * Keeps an absolute expiry time in a session attribute and invalidates the session once a request
 * arrives after it. The filter calls invalidateOnTimeout for each request, which checks the stored
 * time through shouldInvalidate and, if the session is still live, renews it. Renewal is skipped
 * when the request carries the preserve header, so such requests never extend the session.
 */
package com.dorvavia.user.server.servlet.impl;

import com.dorvavia.common.lang.CurrentTimeProvider;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.user.server.servlet.UserHttpSession;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class SessionTimeoutManager
{
	private static final int MIN_MAX_INACTIVE = 60;
	/**
	 * 22 hours, that is 79200 seconds, the longest renewal window allowed.
	 */
	private static final int MAX_MAX_INACTIVE = 22 * 60 * 60;
	private static final Logger LOG = LogUtil.getLog();
	public static final String PRESERVE_SESSION_TIMEOUT_HEADER = "X-Dorvavia-PreserveSessionTimeout";
	public static final String SESSION_TIMEOUT_TIME = "p.sessionTimeoutTime";
	private final CurrentTimeProvider _currentTimeProvider;
	private final boolean _ignoreMaxInactiveIntervalRestrictions;

	public SessionTimeoutManager(CurrentTimeProvider currentTimeProvider, boolean ignoreMaxInactiveIntervalRestrictions)
	{
		_currentTimeProvider = currentTimeProvider;
		_ignoreMaxInactiveIntervalRestrictions = ignoreMaxInactiveIntervalRestrictions;
	}

	boolean shouldInvalidate(boolean conserveSessionTimeout, UserHttpSession session)
	{
		Long timeoutTime = (Long) session.getAttribute(SESSION_TIMEOUT_TIME);
		long now = _currentTimeProvider.getTime();

		// The comparison is strict, so a request at exactly the stored time still passes; a
		// session without the attribute is never invalidated here.
		if ((null != timeoutTime) && (now > timeoutTime)) {
			return true; // We want the session to be invalidated
		}

		if (!conserveSessionTimeout) {
			// Renew the timeout time with one "reasonable amount of time"
			long maxInactive = session.getMaxInactiveInterval();

			maxInactive = restrictMaxInactiveInterval(maxInactive);

			// With maxInactive 1800 seconds, the stored time becomes now plus 1,800,000.
			session.setAttribute(SESSION_TIMEOUT_TIME, now + maxInactive * 1000L);
		}

		return false;
	}

	/**
	 * Restricts the maxInactiveInterval between two values, MIN_MAX_INACTIVE and MAX_MAX_INACTIVE
	 * (unless ignoreMaxInactiveIntervalRestrictions is true).
	 */
	private long restrictMaxInactiveInterval(long maxInactive)
	{
		if(!_ignoreMaxInactiveIntervalRestrictions){
			// With the limits on, 30 becomes 60 and 100000 becomes 79200; with them off, zero or
			// negative values pass through unchanged.
			if (maxInactive < MIN_MAX_INACTIVE) {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine(String.format(
							"maxInactiveInterval was %d s using %d a instead.", maxInactive,
							MIN_MAX_INACTIVE));
				}
				maxInactive = MIN_MAX_INACTIVE;
			}
			if (maxInactive > MAX_MAX_INACTIVE) {
				if (LOG.isLoggable(Level.FINE)) {
					LOG.fine(String.format(
							"maxInactiveInterval was %d s using %d instead.", maxInactive,
							MAX_MAX_INACTIVE));
				}
				maxInactive = MAX_MAX_INACTIVE;
			}
		}
		return maxInactive;
	}

	public boolean invalidateOnTimeout(HttpServletRequest req, HttpServletRequest rawRequest)
	{
		// Checking the raw request with false means this check never creates a session; later
		// calls use the wrapped request, whose session must be a UserHttpSession.
		if (null == rawRequest.getSession(false)) {
			return false; // There was no session, so we have nothing to invalidate
		}

		UserHttpSession session = (UserHttpSession) req.getSession();

		boolean preserveSessionTimeout = null != req.getHeader(PRESERVE_SESSION_TIMEOUT_HEADER);

		if (shouldInvalidate(preserveSessionTimeout, session)) {
			session.invalidate();

			return true; // We invalidated the session
		}

		return false; // We didn't invalidate the session
	}
}
