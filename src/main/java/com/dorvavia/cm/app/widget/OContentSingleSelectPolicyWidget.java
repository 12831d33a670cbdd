/*
 * Wraps an OContentSingleSelect control so that a policy's single content reference can be edited
 * or viewed, and exposes the control's JavaScript and clipboard integration. initSelf feeds the
 * control its settings from the ContentSingleSelectPolicy and from policy parameters, then adds it
 * as a child. It may also hand the control a list of required input template ids, and finally sets
 * the current reference as the selection. storeSelf writes the control's selection back to the
 * policy. localRender and the JavaScript and clipboard methods, apart from getFriendlyName,
 * delegate to the control.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.model.HierarchyModel;
import com.dorvavia.cm.app.orchid.widget.OContentSingleSelect;
import com.dorvavia.cm.app.policy.ContentSingleSelectPolicy;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.JSButton;
import com.dorvavia.orchid.js.JSClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This widget is the same as OContentSelectPolicyWidget with the difference that 
 * one content only can be selected through the widget
 */
@PublicApi
public class OContentSingleSelectPolicyWidget extends OFieldPolicyWidget
implements JSClipboardClient, JSWidget, Editor, Viewer {

    private static final Logger LOGGER =
        Logger.getLogger(OContentSingleSelectPolicyWidget.class.getName());

    /**
     * Created with the widget so the init calls in initSelf can configure it before it is added as
     * a child; every delegating method uses this instance.
     */
    protected OContentSingleSelect contentSelect = new OContentSingleSelect();
    
    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        // Accepted resource types, and whether articles or departments may be chosen, come
        // straight from the policy; getSelectPolicy casts without a check, so a policy of another
        // type throws ClassCastException here.
        contentSelect.initAcceptResourceTypes(getSelectPolicy().acceptResourceTypes());

        contentSelect.initAllowArticles(getSelectPolicy().allowArticles());

        contentSelect.initAllowDepartments(getSelectPolicy().allowDepartments());

        // The control is enabled only in edit mode, so the same widget can serve as a Viewer.
        contentSelect.initEnabled(PolicyWidgetUtil.isEditMode(this));

        // Each boolean flag defaults to true when its parameter is absent; tree height and width
        // default to 150 and 400.
        contentSelect.initEnableTreeSelect(PolicyUtil.getParameterAsBoolean("showTreeSelect", true,
                getPolicy()));

        contentSelect.initHierarchyModel(getHierarchyModel(oc));

        // The widget's name becomes the control's JavaScript name.
        contentSelect.initJSName(getName());

        contentSelect.initRootContentId(getRootContent());

        contentSelect.initSendFormOnPaste(PolicyUtil.getParameterAsBoolean("sendFormOnPaste", true,
                getPolicy()));

        contentSelect.initShowClearButton(PolicyUtil.getParameterAsBoolean("showClearButton", true,
                getPolicy()));

        contentSelect.initShowCopyButton(PolicyUtil.getParameterAsBoolean("showCopyButton", true,
                getPolicy()));

        contentSelect.initShowPasteButton(PolicyUtil.getParameterAsBoolean("showPasteButton", true,
                getPolicy()));

        contentSelect.initTreeHeight(PolicyUtil.getParameterAsInt("height", 150,
                getPolicy()));
        
        contentSelect.initTreeWidth(PolicyUtil.getParameterAsInt("width", 400,
                getPolicy()));

        // Added only after every init setting above has been applied.
        addAndInitChild(oc, contentSelect);
        
        // Copies each referred id of the requiredInputTemplateIds list into an array of the same
        // size, so a three-entry list fills indexes 0, 1 and 2; any exception only logs a warning.
        try {
            ContentListRead list =
                PolicyUtil.getIdParameterList("requiredInputTemplateIds", getPolicy());
            if (list != null) {
                ContentId[] requiredInputTemplateIds = new ContentId[list.size()];
                for (int i = 0; i < list.size(); i++)
                    requiredInputTemplateIds[i] = list.getReferredContentId(i);
                contentSelect.initRequiredInputTempateIds(requiredInputTemplateIds);
            }
        } catch (Exception e) {
            logger.logp(Level.WARNING, CLASS, "initSelf", "Could not initialize requiredInputTemplateIds", e);
        }

        // The current reference is set after the child is added, and a CMException while reading
        // it goes to handleError instead of aborting initialisation.
        try {
            ContentId ref = getSelectPolicy().getReference();
            contentSelect.setSelectedContentId(ref, oc);
        } catch (CMException e) {
            handleError(e, oc);
        }
    }

    /**
     * Tries the rootContent id or rootContentAlias parameter, then the user's home department;
     * only a CMException switches to the system root, so a null home-department result is returned
     * as null.
     */
    private ContentId getRootContent() {
        ContentId rootId =
            PolicyUtil.getIdForAliasParameter("rootContentAlias", PolicyUtil.getIdParameter(
                "rootContent", getPolicy()), getPolicy(), getContentSession().getUserData());

        if (rootId == null) {
            try {
                rootId = WidgetCMUserUtil.getHomeDepartmentId(getContentSession().getUser());
            } catch (CMException e) {
                rootId = SystemIds.ROOT;
            }
        }
        
        return rootId;
    }

    /**
     * Instantiates the class named by hierarchyModel reflectively; a failure is only logged, and a
     * null or failed result yields the system's default model.
     */
    private HierarchyModel getHierarchyModel(OrchidContext oc) {
        String modelClassName = PolicyUtil.getParameter("hierarchyModel", getPolicy());

        HierarchyModel hm = null;

        try {
            if (modelClassName != null) {
                hm = (HierarchyModel) Class.forName(modelClassName).newInstance();
            }
        } catch (Exception e) {
            LOGGER.log(
                    Level.WARNING,
                    "Cannot create hierarchy model: " + modelClassName
                            + " (using default hierarchymodel instead)", e);
        }

        if (hm == null) {
            hm = DorvaviaApplication.getSystemConfig(oc).createDefaultHierarchyModel();
        }

        return hm;
    }

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        contentSelect.render(oc);
    }

    /**
     * Persists the control's current selection as the single reference.
     */
    public void storeSelf() throws CMException {
        getSelectPolicy().setReference(contentSelect.getSelectedContentId());
    }

    protected ContentSingleSelectPolicy getSelectPolicy() {
		return (ContentSingleSelectPolicy)getPolicy();
	}
 
    @Override
    public String getJSWidgetClassName() throws OrchidException {
        return contentSelect.getJSWidgetClassName();   
    }

    /**
     * Returns the widget name, the same value given to the control as its JavaScript name.
     */
    @Override
    public String getFriendlyName() throws OrchidException {
        return getName();
    }

    @Override
    public String[] getJSScriptDependencies() {
	return contentSelect.getJSScriptDependencies();
    }

    @Override
    public String getInitScript() throws OrchidException {
	return contentSelect.getInitScript();
    }

    @Override
    public String[] getInitParams() throws OrchidException {
	return contentSelect.getInitParams();
    }

    /**
     * Copy and paste support, tooltips and button widgets are answered by the control, which
     * initSelf configured with the showCopyButton and showPasteButton flags.
     */
    @Override
    public boolean hasJSCopy() throws OrchidException {
	return contentSelect.hasJSCopy();
    }

    @Override
    public String getCopyButtonTooltip() {
	return contentSelect.getCopyButtonTooltip();
    }

    @Override
    public boolean hasJSPaste() throws OrchidException {
	return contentSelect.hasJSPaste();
    }

    @Override
    public String getPasteButtonTooltip() {
	return contentSelect.getPasteButtonTooltip();
    }

    @Override
    public JSButton getCopyButtonWidget() {
	return contentSelect.getCopyButtonWidget();
    }

    @Override
    public JSButton getPasteButtonWidget() {
	return contentSelect.getPasteButtonWidget();
    }
}
