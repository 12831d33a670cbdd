/*
 * Editor widget for choosing one search index name from those the remote index server reports,
 * storing the choice in a multi-valued policy. initSelf builds a single-select child, disabled
 * outside edit mode, fills it with the index names and preselects the first. initValueFromPolicy
 * then applies the stored values, and storeSelf writes the selection back. The select widget is
 * created only in initSelf, so initSelf must run before the other methods.
 */
package com.dorvavia.siteengine.collection.publishingqueue.searchbased;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.MultiValued;
import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.app.widget.OSimplePolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.search.index.impl.IndexServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidget;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public class OIndexSelectPolicyWidget
    extends OSimplePolicyWidget
    implements Viewer, Editor
{
    protected static final String CLASS = OIndexSelectPolicyWidget.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    protected OSelect selectWidget;
    
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {                
        selectWidget = new OSelect();
        
        // 2 is the edit mode of the content session
        if(getContentSession().getMode() != 2)
            selectWidget.setEnabled(false);
        
        addChild(selectWidget);

        MultiValued policy = getSelectPolicy();
        
        selectWidget.setMultiValued(false);

        try
        {           
            // The index server is the application module registered as RemoteIndexServer; a
            // RemoteException while listing names only logs a warning and leaves the select
            // without options.
            IndexServer indexSrv = (IndexServer) DorvaviaApplication.getApplication(oc).getWrappedApplication().getModule("RemoteIndexServer");
            
            String[] availableIndexes = indexSrv.getIndexNames();
            
            // Each index name serves as both the option value and its visible label.
            selectWidget.addOptions(availableIndexes, availableIndexes);
                
            // This default holds until initValueFromPolicy applies the stored value.
            selectWidget.setSelectedValue(availableIndexes[0]);
        }
        catch (RemoteException e)
        {
            logger.log(Level.WARNING, "Unable to get available indices.", e);
        }

        // The access key defaults to the null character and the tab index to 0 when the policy has
        // no such parameters.
        selectWidget.setAccessKey(
            PolicyUtil.getParameterAsChar("accessKey", '\0', getPolicy()));
        selectWidget.setTabIndex(
            PolicyUtil.getParameterAsInt("tabIndex", 0, getPolicy()));
    }

    /**
     * Returns null rather than throwing when the policy is not MultiValued, after logging the
     * actual class.
     */
    protected MultiValued getSelectPolicy()
    {
        try
        {
            return (MultiValued) getPolicy();
        }

        catch (ClassCastException cce)
        {
            logger.logp(Level.WARNING, CLASS, "getSelectPolicy",
                "Wrong policy class, got " + getPolicy().getClass().getName() +
                " expected " + SelectPolicy.class.getName(),
                cce);

            return null;
        }
    }

    public void initValueFromPolicy()
        throws CMException
    {
        MultiValued policy = getSelectPolicy();
         
        selectWidget.setSelectedValues(policy.getValues());
    }
    
    public OWidget getChildWidget()
    {
        return selectWidget;
    }

    public void storeSelf()
        throws CMException
    {
        getSelectPolicy().setValues(selectWidget.getSelectedValues());
    }    
}
