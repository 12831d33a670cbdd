package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.event.ActionEvent;
import java.util.Map;

/**
 * This class doesn't have to create the command itself; it just
 * hands its fixed or dynamic command on to the applet.
 */
@PublicApi
@SuppressWarnings("serial")
public class CommandImageAppletAction extends ImageAppletAction {
    /** Contains the command to call. A dynamic command, if set and
     * not null, replaces it.
     */
    protected String command;
    /** Provides the command dynamically, if set. */
    protected DynamicCommand dynamicCommand;

    /** Indicates whether the command should be applied by the server
     * or only set as the image transform description.
     */
    protected boolean callServer; 
    
    //-------------------------------------------------------------------------
    //---- protected: init ----------------------------------------------------
    
    /**
     * Called by the framework to initialize.<p>
     */
    @Override
    public void init(String name, String iconFileName,
                     ImageApplet applet, Map params) throws Exception
    {
        // First, let superclass initialize itself.
        super.init(name, iconFileName, applet, params);
        
        // Then initialize the fields of this class.
        
        command = initCommand(params);
        // A dynamic command that returns non-null overrides the fixed one on each run.
        dynamicCommand = initDynamicCommand(params);
        callServer = initCallServer(params);
    }
    
    /**
     * Init the <code>command</code> field.<p>
     */
    protected String initCommand(Map params) throws Exception {
        return (String) params.get("command");
    }
    
    /**
     * Init the <code>dynamicCommand</code> field. Override to
     * set a dynamic command. Null if not set.<p>
     */
    protected DynamicCommand initDynamicCommand(Map params) {
        return (DynamicCommand) params.get("dynamicCommand");
    }

    /**
     * Init the <code>callServer</code> field.<p>
     */
    protected boolean initCallServer(Map params) throws Exception {
        // Only the exact string "false" turns server calls off. A missing value, or Boolean.FALSE,
        // keeps them on.
        return !("false".equals(params.get("callServer")));
        // call server is default if any other value..
    }
    
    //-------------------------------------------------------------------------
    //---- protected: code ----------------------------------------------------
    
    /**
     * Performs the command and then calls <code>afterCommand</code>.<p>
     */
    @Override
    protected void internalAction(ActionEvent event) throws Exception {
        doCommand(event);
        afterCommand(event);
    }

    protected void doCommand(ActionEvent event) throws Exception {
        String dynamic = null;
        if (dynamicCommand != null) {
            // The dynamic command is queried on every run, so it reflects the state at click time.
            dynamic = dynamicCommand.getCommand();
        }
        if (dynamic != null) {
            // A non-null dynamic value replaces the stored command. It stays for later runs in
            // which the dynamic command returns null.
            command = dynamic;
        }
        // With nothing to send, afterCommand still runs.
        if (command == null) {
            return;
        }
        // applyTransform sends the command to the server. Otherwise only the transform description
        // is set.
        if (callServer) {
            applet.applyTransform(command);
        } else {
            applet.setImageTransformDesc(command);
        }
    }

    /**
     * This hook runs after doCommand, even when no command was sent. It is empty by default.
     */
    protected void afterCommand(ActionEvent event) throws Exception {
    }
}
