package com.dorvavia.cm.servlet.dispatcher.old;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This is the default implementation of the DispatcherLogic
 * interface.
 * To initialize this class properly one has to provide a
 * ContentFilePathBuilder and an output template mode.
 */
@PublicApi
public class DefaultDispatcherLogic implements DispatcherLogic {

    /**
     * Both fields stay null with the no-argument constructor until init is called.
     */
    private ContentFilePathBuilder pathBuilder;
    private String outputTemplateMode;

    public DefaultDispatcherLogic(ContentFilePathBuilder pathBuilder,
                                  String outputTemplateMode) {
        init(pathBuilder, outputTemplateMode);
    }

    public DefaultDispatcherLogic() {
    }

    public void init(ContentFilePathBuilder pathBuilder, String outputTemplateMode) {
        this.pathBuilder = pathBuilder;
        this.outputTemplateMode = outputTemplateMode;
    }

    protected ContentFilePathBuilder getPathBuilder() {
        return pathBuilder;
    }

    protected String getOutputTemplateMode() {
        return outputTemplateMode;
    }

    /**
     * {@inheritDoc}
     */
    public int getNextIndexToRender(ContentId[] contentIds,
                                    int startIndex,
                                    PolicyCMServer cmServer) throws CMException {
        // Returns the first index at or after startIndex that has a template. It returns -1 when
        // none is found, including when startIndex is at or past the end.
        for (int i=startIndex; i<contentIds.length; i++) {
            OutputTemplate ot = getOutputTemplateForIndex(contentIds, i, cmServer);
            if (ot != null) {
                return i;
            }
        }

        return -1;
     }

    /**
     * {@inheritDoc}
     */
    public OutputTemplate getOutputTemplateForIndex(ContentId[] contentIds,
                                                    int index,
                                                    PolicyCMServer cmServer) throws CMException {
        // A content that is itself an OutputTemplate takes precedence over any template it
        // references.
        Policy policy = cmServer.getPolicy(contentIds[index]);

        // In case the document is in fact an OutputTemplate
        // we will use it as an OutputTemplate. This is not the
        // default behavior, but it sometimes useful (for example
        // if you want to render a resource with the dispatcher)
        if (policy instanceof OutputTemplate) {
            return (OutputTemplate)policy;
        }

        ContentRead content = cmServer.getContent(contentIds[index]);
        // Which referenced template is used depends on the configured output template mode.
        ContentId otId = content.getOutputTemplateId(outputTemplateMode);
        if (otId != null) {
            // Throws ClassCastException if the referenced policy is not an OutputTemplate.
            return (OutputTemplate)cmServer.getPolicy(otId);
        }
        else {
            return null;
        }
    }
}
