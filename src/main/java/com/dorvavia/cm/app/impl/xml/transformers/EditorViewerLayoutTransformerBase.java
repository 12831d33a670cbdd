/*
 * Finds the output template that renders a given widget or layout class, for the editor and layout
 * transformers built on this class. The validator's renderer map is checked first, then the
 * content server is searched. Only if both fail is a new OutputTemplate element built, given a
 * fresh random external id and handed to the validator. Whichever id is found or made is recorded
 * as the renderer for the class, so a later call for the same class is answered by the first
 * lookup.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.util.impl.SystemNamesInternal;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.SearchExpression;

import java.util.Random;

import org.w3c.dom.Element;

public class EditorViewerLayoutTransformerBase extends TransformerBase {

    /**
     * Searches for content whose otData group has widgetClassName equal to className. Returns the
     * external id of the first hit, or null when nothing matches or the first hit loads as null.
     */
    private ExternalContentId getExternalIdAndRenderer(String className) throws CMException {
        SearchExpression usesTheCorrectWidgetClass =
            new ComponentValue("otData", "widgetClassName", className);

        SearchExpression se = usesTheCorrectWidgetClass;
        
        PolicyCMServer cmServer = transformers.getValidator().getServer();
        
        ContentId[] ids = cmServer.findContentIdsBySearchExpression(se);

        if (ids != null && ids.length > 0) {
            OutputTemplate ot = (OutputTemplate) cmServer.getContent(ids[0]);

            if (ot != null) {
                return ot.getExternalId();
            }
        }

        return null;
    }

    String setupOutputTemplate(String widgetClassName) throws Exception {
        // Create a new output template if not already existing

        String externalId = transformers.getValidator().findExternalIdByRenderer(widgetClassName);

        if (externalId != null) {
            return externalId;
        } else {
            ExternalContentId ecid = getExternalIdAndRenderer(widgetClassName);

            // A null from the search means no stored content uses this class. A new OutputTemplate
            // element is then built with a widgetClassName value set to the class name, and both
            // its id and the element are registered with the validator.
            if (ecid == null) {
                String outputTemplateName = generateExternalId();
                String inputTemplateName = SystemNamesInternal.IT_POLICY_WIDGET_OUTPUT_TEMPLATE.getExternalId();
                Element outputTemplate =
                    transformers.getValidator().getContentElement("OutputTemplate", inputTemplateName, outputTemplateName);

                Element setWidgetClass =
                    transformers.getValidator().getValueElement("widgetClassName", widgetClassName);

                outputTemplate.appendChild(setWidgetClass);

                transformers.getValidator().addExternalId(outputTemplateName);
                transformers.getValidator().addOutputTemplateElement(outputTemplate);

                externalId = outputTemplateName;

            } else {
                externalId = ecid.getExternalId();
            }

            if (externalId != null && widgetClassName != null) {
                transformers.getValidator().addRenderer(widgetClassName, externalId);
            }

            return externalId;
        }
    }

    /**
     * Draws ids of the form "p.OT" plus a number from 0 to 2147483646, such as "p.OT48213", until
     * one makes the validator's checkExternalId throw. Any exception from that check ends the
     * loop, and that id is returned.
     */
    String generateExternalId() {
        boolean unique = false;
        Random random = new Random();

        String randomId = null;

        while (!unique) {
            int number = random.nextInt(Integer.MAX_VALUE);
            randomId = "p.OT" + number;

            try {
                transformers.getValidator().checkExternalId(new ExternalContentId(randomId));
            } catch (Exception e) {
                unique = true;
            }
        }

        return randomId;
    }
}
