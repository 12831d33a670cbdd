package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.server.ServerNames;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small methods missing in ContentImpl that follows the trivial
 * getComponent/setComponent/assertLocked pattern.
 * 
 */
public abstract class ContentExtras extends ContentBase implements ServerNames {
    private final static String CLASS = ContentExtras.class.getName();

    private final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Package-visible and set only by the constructor; root department lookups go through it.
     */
    ClientContentContainer cmServer;

    public ContentExtras(ClientContentContainer cmServer) {
        this.cmServer = cmServer;
    }

    /**
     * Short hand method to get the content id of the root department.
     */
    public ContentId getRootDepartmentId() {
        return cmServer.getRootDepartmentId();
    }

    /**
     * Convenience method to get this Content's name. In the CM package, every
     * Content has a name component. This method provides direct access to this
     * component for convenience.
     * 
     * @exception CMException
     *                thrown if operation fails on the CM Server.
     */
    @Override
    public String getName() throws CMException {
        String methodName = "getName";
        logger.entering(CLASS, methodName);
        try {
            // The name is stored as the "name" component in the "dorvavia.Content" group, which
            // the setter below writes to.
            return getComponent("dorvavia.Content", "name");
        } finally {
            logger.exiting(CLASS, methodName);
        }
    }

    /**
     * Convenience method to get this Content's input template. In the CM
     * package, every Content has an input template component.
     * 
     * @exception CMException
     *                thrown if operation fails on the CM Server.
     */
    @Override
    public ContentId getInputTemplateId() throws CMException {
        String methodName = "getInputTemplateId";
        logger.entering(CLASS, methodName);
        ContentId id = null;
        try {
            id = getContentReference("dorvavia.Content", "inputTemplateId");
            return id;
        } finally {
            // Logs null as the result if getContentReference throws, because id is assigned only
            // on success.
            logger.exiting(CLASS, "getInputTemplateId", id);
        }
    }

    /**
     * Convenience method to get the outputTemplate component for the given mode.
     * 
     * @exception CMException
     *                thrown if operation fails on the CM Server.
     */
    @Override
    public ContentId getOutputTemplateId(String mode)
            throws CMException {
        String methodName = "getOutputTemplateId";
        // The guard covers only the entering call; the exiting call in the finally block always
        // runs.
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, methodName, mode);
        ContentId id = null;
        try {
            // The component name is "outputTemplateId." plus the mode, so mode "www" reads
            // "outputTemplateId.www". A null mode reads "outputTemplateId.null".
            id = getContentReference("dorvavia.Content", "outputTemplateId."
                    + mode);
            return id;
        } finally {
            logger.exiting(CLASS, methodName, id);
        }
    }

    /**
     * Convenience method to set the name component of this Content.
     * 
     * @exception CMException
     *                thrown if operation fails on the CM Server.
     */
    @Override
    public void setName(String newName) throws CMException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, "setName", newName);
        try {
            // The lock check comes before the write, so an unlocked content throws without
            // changing the name.
            assertLocked();
            setComponent("dorvavia.Content", "name", newName);
        } finally {
            logger.exiting(CLASS, "setName");
        }
    }

    /**
     * Convenience method to set the input template id component of this Content.
     * 
     * @exception CMException
     *                thrown if operation fails on the CM Server.
     */
    @Override
    public void setInputTemplateId(ContentId inputTemplateId) throws CMException {
        String methodName = "setInputTemplateId";
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, methodName, new Object[] { inputTemplateId });
        try {
            setContentReference("dorvavia.Content", "inputTemplateId", inputTemplateId);
        } finally {
            logger.exiting(CLASS, "setInputTemplateId");
        }
    }

    /**
     * Convenience method to set the id of the output template for the given mode.
     * 
     * @exception CMException
     *                thrown if operation fails on the CM Server.
     */
    @Override
    public void setOutputTemplateId(String mode, ContentId outputTemplateId)
            throws CMException {
        String methodName = "setOutputTemplateId";

        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS, methodName, new Object[] { outputTemplateId });

        try {
            // Uses the same "outputTemplateId." plus mode component name as getOutputTemplateId,
            // so a value set here is read back there.
            setContentReference("dorvavia.Content", "outputTemplateId."
                    + mode, outputTemplateId);
        } finally {
            logger.exiting(CLASS, "setOutputTemplateId");
        }
    }
}
