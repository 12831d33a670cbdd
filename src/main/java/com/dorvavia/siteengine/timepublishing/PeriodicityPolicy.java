/*
 * Keeps a policy's date spans and persists them in its content under the group "<policy
 * name>/periodicity", with span i stored as components startDate<i> and stopDate<i> holding
 * millisecond timestamps as decimal strings. The list is read lazily on the first getDateSpans,
 * replaced in memory by setDateSpans, and written back by preCommitSelf. The editor's date format
 * comes from the filterDateFormat parameter, defaulting to dd/MM.
 */
package com.dorvavia.siteengine.timepublishing;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PeriodicityPolicy extends PolicyImplBase implements Periodicity {
    private static Logger logger = LogUtil.getLog(PeriodicityPolicy.class);
    /**
     * Null means not yet read from content.
     */
    private transient List<? extends DateSpan> dateSpans;
    private String dateFormat;
    
    public DateSpan getStartStopSpan() {
        return null;
    }

    @Override
    protected void initSelf() {
        super.initSelf();
        dateFormat = PolicyUtil.getParameter("filterDateFormat", "dd/MM", this);
    }

    public List<? extends DateSpan> getDateSpans() {
        // If reading fails initPeriodicity only logs, so null is returned.
        if (dateSpans == null) {
            initPeriodicity();
        }
        
        return dateSpans;
    }

    public void setDateSpans(List<? extends DateSpan> dateSpans) {
        this.dateSpans = dateSpans;
    }

    public void preCommitSelf() throws CMException {
        storePeriodicity();
    }

    private String getPeriodicityGroupName() {
        // A policy named "schedule" uses group "schedule/periodicity"; subclasses may override
        // getPolicyNameDelegate to change the prefix.
        String componentName = getPolicyNameDelegate() + "/" + "periodicity";

        return componentName;
    }

    protected String getPolicyNameDelegate() {
        return getPolicyName();
    }

    private int getSize(Content content, String componentName) throws CMException {
        String[] componentNames = content.getComponentNames(componentName);

        // The number of date spans in the component is the number of elements in
        // componentNames divided by 2, since each date span is stored as two
        // elements, startDate and stopDate.

        int size = componentNames.length / 2;

        return size;
    }

    /**
     * Overwrites indices 0..n-1, then sets every leftover index below oldSize to null, so three
     * stored spans replaced by one leave index 0 set and clear indices 1 and 2.
     */
    private void storeSpans(Content content, String componentName, int oldSize, List<? extends DateSpan> dateSpans)
            throws CMException {
        int i = 0;
        for (DateSpan dateSpan : dateSpans) {
            // The getTime() value is stored, e.g. the epoch start as "0", and readDate reverses it
            // with Long.parseLong.
            content.setComponent(componentName,
                    "startDate" + i,
                    Long.toString(dateSpan.getStartDate().getTime()));
            content.setComponent(componentName,
                    "stopDate" + i,
                    Long.toString(dateSpan.getStopDate().getTime()));
            i++;
        }

        for (; i < oldSize; i++) {
            content.setComponent(componentName, "startDate" + i, null);
            content.setComponent(componentName, "stopDate" + i, null);
        }
    }

    /**
     * Synchronized so two loads never run at once; on CMException the field keeps its previous
     * value.
     */
    public synchronized void initPeriodicity() {
        try {
            dateSpans = readDateSpans();
        } catch (CMException e) {
            logger.log(Level.WARNING, "Unable to initialize periodicity", e);
        }
    }
    
    /**
     * Reads content on every call, ignoring the cached field.
     */
    public List<DateSpan> readDateSpans() throws CMException {
        List <DateSpan> dateSpans = new ArrayList<DateSpan>();
        
        String groupName = getPeriodicityGroupName();
        Content content = getContent();
        int size = getSize(content, groupName);

        for (int i = 0; i < size; i++) {
            DateSpan dateSpan = readSpan(content, groupName, i);
            dateSpans.add(dateSpan);
        }
        
        return dateSpans;
    }

    private DateSpan readSpan(Content content, String groupName, int i)
            throws CMException {

        Date startDate = readDate(content, groupName, "startDate" + i);
        Date stopDate = readDate(content, groupName, "stopDate" + i);
        return new SimpleDateSpan(startDate, stopDate);
    }

    private Date readDate(Content content, String groupName, String componentName)
            throws CMException {

        String dateString = content.getComponent(groupName, componentName);
        // A non-numeric value makes Long.parseLong throw NumberFormatException, which is not a
        // CMException and passes straight out.
        long dateLong = Long.parseLong(dateString);
        Date date = new Date(dateLong);

        return date;
    }

    
    public void storePeriodicity() throws CMException {
        Content content = getContent();
        
        String componentName = getPeriodicityGroupName();
        // The old count is taken before writing so storeSpans knows how many stale indices to
        // clear.
        int oldSize = getSize(content, componentName);
        
        storeSpans(content,
                   componentName,
                   oldSize,
                   getDateSpans());
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
