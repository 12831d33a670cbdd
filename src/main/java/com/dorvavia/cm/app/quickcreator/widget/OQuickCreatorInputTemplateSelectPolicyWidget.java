/*
 * Builds a drop-down listing the input templates that the policy's preferences offer, and keeps
 * the chosen template id in step with the policy. When the widget is initialised, each configured
 * item becomes an option whose value is the template's content id string, whose label is localised
 * when one is set, and whose icon is chosen from the template or its category. If any option gets
 * an icon, every option without one gets a transparent icon. The selection is read from the policy
 * in initValueFromPolicy and written back in storeSelf.
 */
package com.dorvavia.cm.app.quickcreator.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.quickcreator.QuickCreatorConfigurationItem;
import com.dorvavia.cm.app.quickcreator.policy.QuickCreatorInputTemplateSelectPolicy;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.util.LocaleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class OQuickCreatorInputTemplateSelectPolicyWidget extends OFieldPolicyWidget implements Editor, Viewer
{   
	private static final String TRANSPARENT_ICON_PNG = "/icons/transparentIcon.png";
	private OSelect itemSelectWidget;
	
	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf(oc);
		itemSelectWidget = new OSelect();
		// Users can change the selection only in edit mode; otherwise it is shown read-only.
		itemSelectWidget.setEnabled(PolicyWidgetUtil.isEditMode(this));
		
        List<QuickCreatorConfigurationItem> configItems;
		try {
			// A CMException from reading the preferences is rethrown wrapped in an
			// OrchidException, because initSelf may only throw the latter.
			configItems = getPolicy().getPreferences().getAvailableItems();
		} catch (CMException e) {
			throw new OrchidException(e);
		}

		List<OSelect.Option> options = new ArrayList<OSelect.Option>();
		// This becomes true as soon as one item resolves to an icon path, and it decides whether
		// the second loop pads the icon-less options.
		boolean shouldAddEmptyIcon = false;
		
        for (QuickCreatorConfigurationItem configItem : configItems) {
			String label = getLabelForContentInfo(oc, configItem.getName(), configItem.getLabel());
			String iconPath = getIconPath(oc, configItem.getInputTemplateId(), configItem.getMajor());
			shouldAddEmptyIcon |= (iconPath != null);
			// Options are collected here rather than added at once, because whether each one needs
			// a padding icon is known only after every item has been visited.
			options.add(itemSelectWidget.new Option(label, configItem.getInputTemplateId().getContentIdString(), null, iconPath));
		}

		String transparentIconPath = oc.getPathHandler().getImageDirPath() + TRANSPARENT_ICON_PNG;
		for (OSelect.Option o : options) {
			// For example, with three items where only the second has an icon, the first and third
			// get the transparent icon. With no icons at all, every option is left without an
			// icon.
			if (shouldAddEmptyIcon && o.getIcon() == null) {
				o.setIcon(transparentIconPath);
			}
			itemSelectWidget.addOption(o);
		}

       	addAndInitChild(oc, this.itemSelectWidget);
	}

	/**
	 * An item with no label falls back to its name. Otherwise the label is treated as a message
	 * key and formatted against the context's bundle.
	 */
	private String getLabelForContentInfo(OrchidContext oc, String name, String label) {
		if (label == null) {
			return name;
		} else {
			return LocaleUtil.format(label, oc.getMessageBundle());
		}
	}

	@Override
	public void initValueFromPolicy() throws CMException {
		super.initValueFromPolicy();
        QuickCreatorInputTemplateSelectPolicy policy = getPolicy();
        String selectedValue = policy.getSelectedValue();
        // With no stored value, the select keeps whatever default selection it has.
        if (selectedValue != null) {
        	itemSelectWidget.setSelectedValue(selectedValue);
        }
	}
	
	@Override
	public void storeSelf() throws CMException {
		super.storeSelf();
        getPolicy().setSelectedValue(itemSelectWidget.getSelectedValue());
	}
	
	@Override
	public QuickCreatorInputTemplateSelectPolicy getPolicy() {
		return (QuickCreatorInputTemplateSelectPolicy) super.getPolicy();
	}

    /**
     * Returns null when the template does not set renderTemplateIconInSelect to "true" in any
     * letter case, or when the template cannot be loaded. Otherwise it returns the template's own
     * icon, or the icon for the category major when the template has none.
     */
    private String getIconPath(OrchidContext oc, ContentId inputTemplateContentId, int categoryMajor)
    {
        PolicyCMServer cmServer = RequestPreparator.getCMServer((HttpServletRequest) oc.getDevice().getRequest());

        try {
            InputTemplate inputTemplate = (InputTemplate) cmServer.getContent(inputTemplateContentId);

            // Only use icon if the "renderTemplateIconInSelect" parameter of the input template is "true".
            String useIcon = inputTemplate.getComponent("parameter", "renderTemplateIconInSelect");
            if (!"true".equalsIgnoreCase(useIcon)) {
                return null;
            }

            String icon = UIUtil.getIconSrcForInputTemplate(inputTemplate, cmServer, oc);

            if (icon == null) {
                icon = UIUtil.getIconSrcForMajor(categoryMajor, cmServer);
            }
            
            return icon;
        } catch (CMException e) {
            logger.logp(Level.WARNING, CLASS, "getIconPath", "Can't get content for input template: " + inputTemplateContentId, e);
            return null;
        }
    }

}
