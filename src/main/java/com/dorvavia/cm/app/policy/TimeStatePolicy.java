/*
 * Edits a content's on and off times through TimeStateFilter and checks that the on time does not
 * come after the off time. As a DocumentBuilder, it also writes both times into a Lucene search
 * document. Getters read from the content once and cache the result behind a flag, and setters
 * update the cache and write to the content when one is present. Display strings use one shared
 * SimpleDateFormat inside synchronized methods, while getDateFormat hands out a per-thread
 * instance with the same pattern.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.app.widget.impl.DateFormatFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.filter.TimeStateFilter;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.search.index.Candidate;
import com.dorvavia.cm.search.index.IndexContext;
import com.dorvavia.cm.search.index.builder.DocumentBuilder;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.impl.LuceneDocumentLegacyTranslator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.DateField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

@PublicApi
public class TimeStatePolicy extends ChildlessPolicyImplBase implements DocumentBuilder {
    protected static final String CLASS = TimeStatePolicy.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    protected SimpleDateFormat format;
    private String formatStr;
    private ThreadLocalDateFormat formatThreadLocal;

    /**
     * The gotOnTime flag, not a null check, marks the cache as loaded, because null is a valid
     * stored on time.
     */
    protected Date onTime = null;
    protected boolean gotOnTime = false;

    protected Date offTime = null;
    protected boolean gotOffTime = false;

    @Override
    protected void initSelf() {
        formatStr = PolicyUtil.getParameter("format", this);

        if (formatStr == null) {
            DateFormatFactory dateFormatFactory = new DateFormatFactory(getCMServer());
            formatStr = dateFormatFactory.getSystemDateFormatPattern();
        }
    	// This single instance is shared by the synchronized string getters, since
    	// SimpleDateFormat keeps mutable state while formatting.
    	format = new SimpleDateFormat(formatStr);

    	formatThreadLocal = new ThreadLocalDateFormat(formatStr, TimeZone.getDefault(), Locale.getDefault());
    }

    public void setOnTime(Date onDate) throws CMException {
        Content content = getContent();
        // The cached value changes even without a content, but gotOnTime is not set. If no read
        // has happened yet, the next getOnTime reloads from the content and replaces this value.
        onTime = onDate;

        if (content != null) TimeStateFilter.setOnTime(content, onDate);
    }

    public Date getOnTime() throws CMException {
        if (!gotOnTime) {
            onTime = TimeStateFilter.getOnTime(getContent());
            gotOnTime = true;
        }
        return onTime;
    }

    public void setOffTime(Date offDate) throws CMException {
        Content content = getContent();
        // Same pattern as setOnTime: the cache is updated, the flag is left alone, and the content
        // is written only when present.
        offTime = offDate;

        if (content != null)
            TimeStateFilter.setOffTime(getContent(), offDate);
    }

    public Date getOffTime() throws CMException {
        if (!gotOffTime) {
            offTime = TimeStateFilter.getOffTime(getContent());
            gotOffTime = true;
        }
        return offTime;
    }

    /**
     * Determine if time settings are valid.
     * Note that content without any on off times set pass.
     */
    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil
                .getLabelOrName(this));

        Date onTime = getOnTime();
        Date offTime = getOffTime();

        // after() is strict, so equal times pass. For example, on 10:00 with off 09:00 fails,
        // while both at 10:00 passes. A missing time on either side skips the check.
        if (onTime != null && offTime != null && onTime.after(offTime)) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.field.TimeState.OnTimeAfterOffTime");
        }

        return prepareResult;
    }

	public boolean populateDocument(IndexContext indexContext, Document document, Candidate candidate) {
		try {
	        Date onTime = getOnTime();
        	if (onTime!=null) {
		        // DateField.dateToString encodes the date as a string that sorts lexically in time
		        // order, and the field is stored untokenized as one term.
		        Field onTimeField = new Field("ontime", DateField.dateToString(onTime), Field.Store.YES, Field.Index.UN_TOKENIZED);
        	    LuceneDocumentLegacyTranslator.addToDocument(document, onTimeField);
		        // The defined flag is written in both branches, so every indexed document carries
		        // ontimedefined as true or false, while ontime itself appears only when set.
		        Field onTimeDefinedField = new Field("ontimedefined", "true", Field.Store.YES, Field.Index.UN_TOKENIZED);
        	    LuceneDocumentLegacyTranslator.addToDocument(document, onTimeDefinedField);
        	}
        	else {
		        Field onTimeDefinedField = new Field("ontimedefined", "false", Field.Store.YES, Field.Index.UN_TOKENIZED);
        	    LuceneDocumentLegacyTranslator.addToDocument(document, onTimeDefinedField);
        	}
		    
	        Date offTime = getOffTime();
   	        if (offTime!=null) {
              	Field offTimeField = new Field("offtime", DateField.dateToString(offTime), Field.Store.YES, Field.Index.UN_TOKENIZED);
   		        LuceneDocumentLegacyTranslator.addToDocument(document, offTimeField);
		        Field offTimeDefinedField = new Field("offtimedefined", "true", Field.Store.YES, Field.Index.UN_TOKENIZED);
        	    LuceneDocumentLegacyTranslator.addToDocument(document, offTimeDefinedField);
        	}
        	else {
		        Field offTimeDefinedField = new Field("offtimedefined", "false", Field.Store.YES, Field.Index.UN_TOKENIZED);
        	    LuceneDocumentLegacyTranslator.addToDocument(document, offTimeDefinedField);
        	}

		    // timestate=true is added only when at least one of the two times exists; otherwise
		    // the field is absent rather than false.
		    if (onTime!=null || offTime!=null) {
	            Field timestateField = new Field("timestate", "true", Field.Store.YES, Field.Index.UN_TOKENIZED);
        	    LuceneDocumentLegacyTranslator.addToDocument(document, timestateField);
		    }
		}
		catch (CMException e) {
			// A read failure is logged and swallowed. Fields added before the failure stay in the
			// document, and the method still returns false.
			logger.logp(Level.WARNING, CLASS, "populateDocument", "Could not index the timestate for this policy", e);
		}
		
		// Never handle query processing.
		return false;
	}

    /**
     * Gets the format of the underlying date setting.
     *
     * @return the format of the underlying date setting.
     */
    public String getDateFormatString() {
        return formatStr;
    }

    public synchronized String getOnTimeString() throws CMException {
        // Goes through the cached getter, so the formatted text reflects the last value loaded or
        // set.
        Date onTime = getOnTime();
        if (onTime == null)
            return null;
        return format.format(onTime);
    }

    public synchronized String getOffTimeString() throws CMException {
        Date offTime = getOffTime();
        if (offTime == null)
            return null;
        // Uses the shared format under this instance's lock, like getOnTimeString.
        return format.format(offTime);
    }

    public SimpleDateFormat getDateFormat() {
        // Unlike the string getters, this returns the per-thread instance rather than the shared
        // format field.
        return formatThreadLocal.get();
    }
}
