/*
 * Keeps a user's engagements as a content list of references and sells subscriptions into it. buy
 * finds the engagement for the subscription's product or creates one, works on a new version,
 * extends its end date, puts its reference at the head of the list if absent and commits, aborting
 * that version on failure. Reads walk the same list and load each referenced EngagementPolicy
 * through the CM server, so every call reflects stored data. getContentBundlesByCapability keeps
 * only unexpired engagements whose subscription type grants the given capability.
 */
package com.dorvavia.paywall;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListUtil;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

@PublicApi
public class EngagementFieldPolicy
    extends ContentPolicy
{
    /**
     * Renewal example: an engagement ending three days from now, bought again with a 7-day
     * duration, ends ten days from now; a lapsed one ends seven days from now. Once getEngagement
     * has returned, any CMException aborts that version before rethrowing; a failure inside
     * getEngagement leaves engagement null, so nothing is aborted.
     */
    public Engagement buy(Subscription subscription)
        throws CMException
    {
        // If this subscription has already been bought previously, get the Engagement object
        EngagementImpl engagement = null;
        try
        {
            engagement = getEngagement(subscription.getProduct());
            long newEndDate = calculateSubscriptionDate(engagement.getEndDate(),
                                                    subscription.getSubscriptionDuration().getDays());
            engagement.setEndDate(newEndDate);

            // Must run before commit so a newly created engagement is reachable from the list; a
            // renewed one is already listed and is not added twice.
            addEngagementIfNeeded(engagement);
            engagement.commit();

            return engagement;
        }
        catch (CMException e)
        {
            if (engagement != null)
            {
                engagement.abort();
            }
            throw e;
        }
    }

    private void addEngagementIfNeeded(EngagementImpl engagement)
        throws CMException
    {
        ContentId engagementId = engagement.getContentId().getContentId();
        ContentList engagementList = getEngagementContentList();
        if (ContentListUtil.indexOf(engagementId, engagementList) < 0)
        {
            // Index 0 places the newest engagement first.
            engagementList.add(0, new ContentReference(engagementId));
        }
    }

    /**
     * A Set, so a bundle reached through several engagements is kept once, as decided by the
     * bundle's equals.
     */
    public Collection<ContentBundle> getContentBundlesByCapability(Capability capability)
        throws CMException
    {
        Set<ContentBundle> accessibleContentBundles = new HashSet<ContentBundle>();

        for (Engagement engagement : getEngagements())
        {
            boolean hasCapability = engagement.getProduct().getSubscriptionType().getCapabilities()
                .contains(capability);

            // Only live engagements count: one whose end date has passed is skipped even if its
            // product has the capability.
            if (!engagement.hasExpired() && hasCapability)
            {
                ContentBundle contentBundle = engagement.getProduct().getContentBundle();

                accessibleContentBundles.add(contentBundle);
            }
        }

        return accessibleContentBundles;
    }

    public Collection<Engagement> getEngagements()
        throws CMException
    {
        ContentList contentList = getEngagementContentList();
        List<Engagement> list = new ArrayList<Engagement>();
        ListIterator<ContentReference> listIterator = contentList.getListIterator();
        while (listIterator.hasNext())
        {
            ContentReference contentReference = listIterator.next();
            ContentId contentId = contentReference.getReferredContentId();
            // Each call loads fresh policies from the CM server; the returned wrappers are not
            // cached.
            Engagement content = new EngagementImpl((EngagementPolicy) getCMServer().getPolicy(contentId));
            list.add(content);
        }
        return list;
    }

    public void clearEngagements()
        throws CMException
    {
        ContentList engagementContentList = getEngagementContentList();

        // Removes from the front until empty, which clears the reference list without touching the
        // engagement contents themselves.
        while (engagementContentList.size() > 0)
        {
            engagementContentList.remove(0);
        }
    }

    private EngagementImpl getEngagement(Product product)
        throws CMException
    {
        EngagementImpl engagement = findEngagement(product);

        if (engagement == null)
        {
            engagement = createEngagement(product);
        }
        else
        {
            // An existing engagement is not edited in place: a new version is made from its latest
            // committed version, which buy later commits or aborts.
            engagement = createEngagementVersion(engagement);
        }

        return engagement;
    }

    private EngagementImpl findEngagement(Product product)
        throws CMException
    {
        EngagementImpl engagement = null;

        ContentList contentList = getEngagementContentList();
        ListIterator<ContentReference> listIterator = contentList.getListIterator();

        while (listIterator.hasNext())
        {
            ContentId contentId = listIterator.next().getReferredContentId();

            EngagementPolicy engagementPolicy = (EngagementPolicy) getCMServer().getPolicy(contentId);

            // Linear scan that loads every referenced engagement; the first whose product equals
            // the requested one wins, and null means none matched.
            if (engagementPolicy.getProduct().equals(product))
            {
                engagement = new EngagementImpl(engagementPolicy);
                break;
            }
        }
        return engagement;
    }

    private EngagementImpl createEngagement(Product product)
        throws CMException
    {
        // New content is created through the CM server with this policy's unversioned id and the
        // external id for the engagement type; only the product is set here, the end date is left
        // to buy.
        EngagementPolicy engagementPolicy = (EngagementPolicy)
            getCMServer().createContent(1, getContentId().getContentId(),
            new ExternalContentId("p.PaywallEngagement"));

        EngagementImpl engagement = new EngagementImpl(engagementPolicy);
        engagement.setProduct(product);
        return engagement;
    }

    private EngagementImpl createEngagementVersion(EngagementImpl currentVersion)
        throws CMException
    {
        EngagementPolicy engagementPolicy = (EngagementPolicy)
            getCMServer().createContentVersion(currentVersion.getContentId().getLatestCommittedVersionId());

        return new EngagementImpl(engagementPolicy);
    }

    private ContentList getEngagementContentList()
        throws CMException
    {
        return getContentList("subscriptions");
    }

    /**
     * Calculates the cut off date for the subscription.
     * If the user currently has a subscription valid in the future calculate a
     * new date by adding the new subscription period to the already existing date.
     * Otherwise add the subscription period to todays date. The way it looks visually is:
     * Before now:    [now] +7 days -> [now] +7 means the new date will be 7 days from today.
     * After now:     [old date] +7 means the new date will be 7 days later than the old date.
     *
     * @param oldDate the already existing date
     * @param period the new subscription period
     * @return the new date
     */
    private long calculateSubscriptionDate(long oldDate, int period)
    {
        Calendar calendar = Calendar.getInstance();
        Date date = new Date();

        // Whichever of now and the old end date is later becomes the base; when they are equal the
        // old date is used.
        if (date.after(new Date(oldDate)))
        {
            calendar.setTime(date);
        }
        else
        {
            calendar.setTime(new Date(oldDate));
        }

        // Adds calendar days, so a period that passes a month's end carries over into the next
        // month.
        calendar.add(Calendar.DAY_OF_MONTH, period);
        return calendar.getTimeInMillis();
    }
}
