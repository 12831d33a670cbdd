/*
 * Central paywall configuration, loaded as one content found by a fixed external id, and the
 * access checks built on it. Flags and metered limits are read from named children, with the
 * metered values falling back to defaults. The list getters turn each referenced content into its
 * wrapper type, and getSubscriptionsByContentBundles filters subscriptions by bundle. Request
 * checks combine this configuration with cookies: online access needs a bundle listed in the
 * online access cookie, a logged-in caller and a matching digest cookie, while metered access and
 * its updates go through the metered cookie of a fixed name.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.policy.BooleanValuePolicy;
import com.dorvavia.cm.app.policy.NumberInputPolicy;
import com.dorvavia.cm.app.policy.SingleValuePolicy;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.paywall.cookie.CookieParser;
import com.dorvavia.paywall.cookie.MeteredCookie;
import com.dorvavia.paywall.cookie.OnlineAccessCookie;
import com.dorvavia.paywall.cookie.OnlineAccessDigestCookie;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.jsp.UserFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@PublicApi
public class PaywallPolicy
    extends ContentPolicy
{
    private static final Logger LOG = Logger.getLogger(PaywallPolicy.class.getName());

    /**
     * External id of the single configuration content that getPaywallPolicy returns.
     */
    private static final ContentId PAYWALL_ID = new ExternalContentId("p.PaywallConfiguration.d");

    /**
     * Fallbacks passed to getIntValue and also returned when reading the metered children fails.
     */
    private static final int DEFAULT_CLICKS = 5;
    private static final int DEFAULT_PERIOD = 30;

    public static final String DEFAULT_METERED_COOKIE_NAME = "p_metered_access";

    /**
     * Static entry point: callers reach the configuration through a CM server rather than holding
     * an instance; the cast throws ClassCastException if the content has another policy type.
     */
    public static PaywallPolicy getPaywallPolicy(PolicyCMServer cmServer)
        throws CMException
    {
        return (PaywallPolicy) cmServer.getPolicy(PAYWALL_ID);
    }

    public boolean isEnabled()
        throws CMException
    {
        return ((BooleanValuePolicy) getChildPolicy("enabled")).getBooleanValue();
    }

    public boolean isLocalAuthorizationEnabled()
        throws CMException
    {
        return ((BooleanValuePolicy) getChildPolicy("enableLocalAccessCheck")).getBooleanValue();
    }

    public boolean isMetered()
        throws CMException
    {
        return ((BooleanValuePolicy) getChildPolicy("enableMeteredModel")).getBooleanValue();
    }

    public int getMeteredNumberOfFreeClicks()
    {
        try
        {
            // Never throws: any failure while reading, including a missing or mistyped child, is
            // logged as a warning and yields 5.
            return ((NumberInputPolicy) getChildPolicy("meteredFreeClicks")).getIntValue(DEFAULT_CLICKS);
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Unable to retrieve data", e);
            return DEFAULT_CLICKS;
        }
    }

    public int getMeteredPeriodInDays()
    {
        try
        {
            // Same pattern as the free clicks: on any failure a warning is logged and 30 days is
            // returned.
            return ((NumberInputPolicy) getChildPolicy("meteredPeriod")).getIntValue(DEFAULT_PERIOD);
        }
        catch (Exception e)
        {
            LOG.log(Level.WARNING, "Unable to retrieve data", e);
            return DEFAULT_PERIOD;
        }
    }

    public Collection<Product> getProducts()
        throws CMException
    {
        ContentList contentList = getContentList("products");

        List<Product> list = new ArrayList<Product>();

        // Entries are read in stored list order, so the result keeps that order; each entry costs
        // one policy lookup.
        for (int i = 0; i < contentList.size(); i++)
        {
            ContentId contentId = contentList.getEntry(i).getReferredContentId();
            Product content = new ProductImpl((ProductPolicy) getCMServer().getPolicy(contentId));
            list.add(content);
        }
        return list;
    }

    public Collection<Subscription> getSubscriptions()
        throws CMException
    {
        // These subscriptions come from this configuration's own "subscriptions" list, not from a
        // user's engagements.
        ContentList contentList = getContentList("subscriptions");

        List<Subscription> list = new ArrayList<Subscription>();

        for (int i = 0; i < contentList.size(); i++)
        {
            ContentId contentId = contentList.getEntry(i).getReferredContentId();
            Subscription content = new SubscriptionImpl((SubscriptionPolicy) getCMServer().getPolicy(contentId));
            list.add(content);
        }
        return list;
    }

    public Collection<ContentBundle> getContentBundles()
        throws CMException
    {
        ContentList contentBundleContentList = getContentList("contentBundles");
        List<ContentBundle> contentBundleList = new ArrayList<ContentBundle>();
        for (int i = 0; i < contentBundleContentList.size(); i++)
        {
            ContentId contentBundleId = contentBundleContentList.getEntry(i).getReferredContentId();
            ContentBundle contentBundle = new ContentBundleImpl((ContentPolicy) getCMServer().getPolicy(contentBundleId));
            contentBundleList.add(contentBundle);
        }
        return contentBundleList;
    }

    public Collection<SubscriptionType> getSubscriptionTypes()
        throws CMException
    {
        ContentList subscriptionTypesContentList = getContentList("subscriptionTypes");
        List<SubscriptionType> subscriptionTypesList = new ArrayList<SubscriptionType>();
        for (int j = 0; j < subscriptionTypesContentList.size(); j++)
        {
            ContentId subscriptionTypeId = subscriptionTypesContentList.getEntry(j).getReferredContentId();
            SubscriptionType subscriptionType = new SubscriptionTypeImpl(
                (ContentPolicy) getCMServer().getPolicy(subscriptionTypeId));
            subscriptionTypesList.add(subscriptionType);
        }
        return subscriptionTypesList;
    }

    public Collection<SubscriptionDuration> getSubscriptionDurations()
        throws CMException
    {
        ContentList durationsContentList = getContentList("durations");
        List<SubscriptionDuration> durationsList = new ArrayList<SubscriptionDuration>();
        for (int k = 0; k < durationsContentList.size(); k++)
        {
            ContentId durationId = durationsContentList.getEntry(k).getReferredContentId();

            SubscriptionDuration duration = new SubscriptionDurationImpl(
                (ContentPolicy) getCMServer().getPolicy(durationId));
            durationsList.add(duration);
        }
        return durationsList;
    }

    public Subscription getSubscription(ContentId subscriptionId)
        throws CMException
    {
        // Loads a single subscription by id without checking that it is in the configured list.
        return new SubscriptionImpl((SubscriptionPolicy) getCMServer().getPolicy(subscriptionId));
    }

    public Collection<Subscription> getSubscriptionsByContentBundles(Collection<ContentBundle> contentBundles)
        throws CMException
    {
        // Example: with bundles A and B passed in, a subscription whose product has bundle B is
        // kept, while one with bundle C or no bundle is dropped; contains relies on the bundles'
        // equals, which for ContentBundleImpl compares unversioned ids.
        Collection<Subscription> subscriptions = getSubscriptions();

        // A Set, so the result does not keep the configured order.
        Set<Subscription> subscriptionsWithBundles = new HashSet<Subscription>();

        for (Subscription subscription : subscriptions)
        {
            ContentBundle contentBundleInSubscription = subscription.getProduct().getContentBundle();

            if (contentBundleInSubscription != null && contentBundles.contains(contentBundleInSubscription))
            {
                subscriptionsWithBundles.add(subscription);
            }
        }

        return subscriptionsWithBundles;
    }

    public String getSecret()
        throws CMException
    {
        return ((SingleValuePolicy) getChildPolicy("theSecret")).getValue();
    }

    public boolean hasWhitelistedUserAgent(HttpServletRequest httpRequest)
        throws CMException
    {
        // The whitelist is rebuilt from its configured text on every call; the header value is
        // passed as is, and is null when the request lacks it.
        Whitelist whitelist = new Whitelist(getChildPolicyValue("userAgentWhitelist"));

        String userAgent = httpRequest.getHeader("User-Agent");

        return whitelist.contains(userAgent);
    }

    public boolean hasWhitelistedReferrer(HttpServletRequest httpRequest)
        throws CMException
    {
        Whitelist whitelist = new Whitelist(getChildPolicyValue("referrerWhitelist"));

        // The header name uses the HTTP spelling Referer.
        String referrer = httpRequest.getHeader("Referer");

        return whitelist.contains(referrer);
    }

    private String getChildPolicyValue(String name)
        throws CMException
    {
        return ((SingleValued) getChildPolicy(name)).getValue();
    }

    /**
     * Grants access only when every step passes, otherwise returns false: an online access cookie
     * exists, one of its bundle ids matches one of the content's premium bundles ignoring version,
     * the request has a caller with a session key, and a digest cookie is present whose value
     * equals a digest recomputed from the access cookie, the session key with '=' removed and the
     * configured secret. A ServletException from the user lookup is rethrown as a CMException.
     */
    public boolean hasOnlineAccess(HttpServletRequest httpRequest,
                                       PremiumContentAware content)
        throws CMException
    {
        CookieParser cookieParser = new CookieParser(httpRequest.getCookies(), this);

        OnlineAccessCookie onlineAccessCookie = cookieParser.findOnlineAccessCookie();

        boolean hasOnlineAccess = false;

        if (onlineAccessCookie != null)
        {
            boolean hasBundleAccess = false;

            String[] accessibleContentBundleIds = onlineAccessCookie.getContentBundleIds();

            Collection<? extends ContentBundle> premiumBundles = content.getPremiumBundles();

            for (String accessibleContentBundleId : accessibleContentBundleIds)
            {
                for (ContentBundle premiumBundle : premiumBundles)
                {
                    ContentId toCompare = ContentIdFactory.createContentId(accessibleContentBundleId);

                    // Version is ignored, so a cookie naming an older version of a bundle still
                    // matches.
                    if (toCompare.equalsIgnoreVersion(premiumBundle.getContentId()))
                    {
                        hasBundleAccess = true;
                        break;
                    }
                }
            }

            if (hasBundleAccess)
            {

                try
                {
                    Object[] userAndCaller = UserFactory.getInstance().getUserAndCallerIfPresent(
                        httpRequest, null);

                    // Element 1 of the returned array is the caller; without one there is no
                    // session key for the digest, so access stays false.
                    if (userAndCaller[1] != null)
                    {
                        Caller caller = (Caller) userAndCaller[1];

                        String sessionKey = caller.getSessionKey();

                        if (sessionKey != null)
                        {
                            OnlineAccessDigestCookie digestCookieFromRequest =
                                cookieParser.findOnlineAccessDigestCookie();

                            if (digestCookieFromRequest != null)
                            {
                                OnlineAccessDigestCookie digestCookie = new OnlineAccessDigestCookie(
                                    onlineAccessCookie, sessionKey.replaceAll("=", ""), getSecret());

                                // Access depends only on string equality between the recomputed
                                // digest value and the one sent in the request.
                                hasOnlineAccess = digestCookie.getValue().equals(digestCookieFromRequest.getValue());
                            }
                        }
                    }
                }
                catch (ServletException e)
                {
                    throw new CMException(e);
                }
            }
        }
        return hasOnlineAccess;
    }

    /**
     * Keys the check by the unversioned content id string, so all versions of a content share one
     * metered entry.
     */
    public boolean hasMeteredAccess(HttpServletRequest httpRequest,
                                          PremiumContentAware content)
    {
        CookieParser cookieParser = new CookieParser(httpRequest.getCookies(), this);

        String contentIdString = content.getContentId().getContentId().getContentIdString();
        MeteredCookie meteredCookie = cookieParser.getMeteredCookie(DEFAULT_METERED_COOKIE_NAME);

        return meteredCookie.hasAccess(contentIdString);
    }

    public void updateMeteredWithViewedContent(HttpServletRequest httpRequest,
                                               HttpServletResponse httpResponse,
                                               PremiumContentAware content)
    {
        CookieParser cookieParser = new CookieParser(httpRequest.getCookies(), this);

        String contentIdString = content.getContentId().getContentId().getContentIdString();
        MeteredCookie meteredCookie = cookieParser.getMeteredCookie(DEFAULT_METERED_COOKIE_NAME);

        // Records the view under the same unversioned id that hasMeteredAccess checks, then adds
        // the cookie to the response so the client stores the updated state; this must happen
        // before the response is committed, or the cookie is not sent.
        meteredCookie.grantClickAccess(contentIdString);

        httpResponse.addCookie(meteredCookie);
    }

    public Capability getOnlineAccessCapability(PolicyCMServer cmServer)
        throws CMException
    {
        // Looks up the capability through the given server, not this policy's own, by resolving
        // its external id to a content id.
        ExternalContentId externalContentId = new ExternalContentId("p.OnlineAccessCapability");

        return new CapabilityImpl(
            (CapabilityPolicy) cmServer.getPolicy(externalContentId.getContentId()));
    }
}
