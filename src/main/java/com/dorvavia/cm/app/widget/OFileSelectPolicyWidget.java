package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.model.impl.ContentFileModel;
import com.dorvavia.cm.app.policy.FilePolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.FileFilter;
import com.dorvavia.gui.orchid.widget.OFileSelect;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A widget for selecting a file in a FilePolicy.
 * 
 * Parameters used:
 * <ul>
 *   <li><b>useTree</b> - Should the tree view of the file listing be used. Default = true.
 *   <li><b>showDirectories</b> - Show directories in the file listing or not. Default = true.
 * <li><b>rootDirectory</b> - The root directory when viewing the files. Default is &quot;/&quot;.
 * <li><b>fileListSize</b> - The size of the file list, in number of rows. Default = 10.
 * <li><b>hasNoneOption</b> - If a None option should be displayed or not.
 * <li><b>noneLabel</b> - The label of the none option.
 * <li><b>noneValue</b> - The value of the none option.
 *
 * </ul>
 *
 * @see com.dorvavia.cm.app.policy.FilePolicy
 */
@PublicApi
public class OFileSelectPolicyWidget extends OFieldPolicyWidget implements Editor, Viewer
{
    protected final static String CLASS = OFileSelectPolicyWidget.class.getName();
    
    protected final static Logger logger = Logger.getLogger(CLASS);

    private OFileSelect fileSelect;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        // The model is bound to the policy's content, so the listing shows that content's files.
        ContentFileModel model = new ContentFileModel();
        model.setContent(getPolicy().getContent());
        
        fileSelect = new OFileSelect();
        fileSelect.setFileModel(model);
        
        addAndInitChild(oc, fileSelect);
    }

    @Override
    public void initValueFromPolicy() throws CMException
    {
        FilePolicy policy = getFilePolicy();
        fileSelect.setUseTree(PolicyUtil.getParameterAsBoolean("useTree", true, policy));
        fileSelect.setShowDirectories(PolicyUtil.getParameterAsBoolean("showDirectories", true, policy));
        
        fileSelect.setRootDirectory(PolicyUtil.getParameter("rootDirectory", "/", policy));
        
        fileSelect.getFileList().setSize(PolicyUtil.getParameterAsInt("fileListSize", 10, policy));
        
        // Each default is the widget's current value, so an unset parameter leaves it unchanged.
        fileSelect.setHasNoneOption(PolicyUtil.getParameterAsBoolean("hasNoneOption", fileSelect.hasNoneOption(), policy));
        fileSelect.setNoneLabel(PolicyUtil.getParameter("noneLabel", fileSelect.getNoneLabel(), policy));
        fileSelect.setNoneValue(PolicyUtil.getParameter("noneValue", fileSelect.getNoneValue(), policy));
        
        FileFilter filter = policy.getSuffixFileNameFilter();
        
        if (filter != null) {
            fileSelect.addFileFilter(filter);
        }
        
        String filePath = policy.getFilePath();
        
        // Without a stored path the widget keeps its own starting directory.
        if (filePath != null) {
            fileSelect.setCurrentDirectory(filePath);
        }

        fileSelect.setSelectedFileName(policy.getFileName());
    }

    /**
     * Returns null, after logging a warning, when the policy is not a FilePolicy.
     */
    protected FilePolicy getFilePolicy()
    {
        try {
            return (FilePolicy) getPolicy();
        }
        catch (ClassCastException cce) {
            logger.logp(Level.WARNING, CLASS, "getFilePolicy",
                            "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " + FilePolicy.class.getName(), cce);

            return null;
        }
    }

    @Override
    public void storeSelf() throws CMException
    {
        FilePolicy policy = getFilePolicy();
        
        // The name and the directory are stored separately. initValueFromPolicy reads both back to
        // restore the selection.
        policy.setFileName(fileSelect.getSelectedFileName());
        policy.setFilePath(fileSelect.getCurrentDirectory()); 
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        fileSelect.render(oc);
    }
}
