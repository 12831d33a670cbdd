/*
 * Turns content removal events into XML batch input. acceptEvent always accepts remove events that
 * are not version removes, and accepts version removes only when acceptRemoveVersionEvents is set;
 * it rejects everything else. getData builds one remove element for the event's content id and
 * wraps it in a batch element with the remote credentials. It returns the serialized document as
 * InputData.
 */
package com.dorvavia.cm.xml.server.input;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.event.ContentEvent;
import com.dorvavia.cm.event.RemoveEvent;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.xml.server.InputData;
import com.dorvavia.cm.xml.util.XMLGenerator;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@PublicApi
public class RemoveEventInputSource extends ContentXMLEventInputSource
{
	private static String CLASS = RemoveEventInputSource.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	protected boolean acceptRemoveVersionEvents;

	public RemoveEventInputSource(ConfigRead config)
	{
		super(config);

		acceptRemoveVersionEvents = 
		    config.getBoolean("acceptRemoveVersionEvents");
	}

    public boolean acceptEvent(ContentEvent event)
    {
        logger.logp(Level.FINER, CLASS, "acceptEvent", "Got event " + event);
        
        if (event instanceof RemoveEvent)
        {
            if (!((RemoveEvent)event).isVersionRemoveEvent())
            {
                logger.logp(Level.FINER, CLASS, "acceptEvent", 
                        "Accepting remove event");
                // accept all remove events except remove version events
                return true;
            }

            if (acceptRemoveVersionEvents)
            {
                logger.logp(Level.FINER, CLASS, "acceptEvent", 
                        "Accepting remove verion events");
                return true;
            }
        }
        logger.logp(Level.FINER, CLASS, "acceptEvent", 
                "Not accepting event");
        return false;
    }

	public InputData getData(ContentEvent cEvent, Policy policy)
	{
		logger.entering(CLASS, "getData", new Object[] {
				cEvent, policy });

		InputData retVal = null;
		try {
			// The cast assumes acceptEvent let the event through. Any other event type throws here
			// and, like every failure in this method, is logged and yields null.
			RemoveEvent event = (RemoveEvent) cEvent;

			Document doc = getContentXMLGenerator().newDocument();

			ContentId id = event.getContentId();

			// For content removals the id is rebuilt through the ContentId(ContentId) constructor;
			// other removals use the event's id unchanged.
			if (event.isContentRemoveEvent())
			{
				id = new ContentId(id);
			}

			Element removeElement = getContentXMLGenerator()
					.createRemoveContentElement(id);

			ArrayList nodeList = new ArrayList();
			nodeList.add(removeElement);

			Element batch = XMLGenerator.createBatchElement(nodeList,
					remoteUsername, remotePassword);

			doc.appendChild(batch);

			String xml = getContentXMLGenerator().getDocumentAsString(
					encoding);

			// Assigned only when generation succeeds, so the catch path leaves the return value
			// null.
			retVal = new InputData(xml);
		}
		catch (Exception e) {
			logger
					.logp(Level.WARNING, CLASS, "getData",
							"Could not generate remove xml for content "
									+ cEvent.getContentId(), e);
		}
		finally {
			logger.exiting(CLASS, "getData", retVal);
		}

		return retVal;
	}
}
