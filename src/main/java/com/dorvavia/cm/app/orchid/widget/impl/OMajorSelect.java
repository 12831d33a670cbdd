/*
 * Drop-down for choosing a content type (major). initSelf asks the CM server for its handled
 * majors. When configMajorFilter is set, it keeps only the majors whose config content enables
 * that filter, stores the kept ids in majorsToShow and preselects the first one. preRender
 * rebuilds the options from majorsToShow on every render and optionally puts an "any" entry, -1,
 * first. Because of this, configMajorFilter must be set before initSelf runs, and useAnyMajor
 * before rendering.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.MajorInfo;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OMajorSelect extends OWidgetBase {
	private static String CLASS = OMajorMinorNavigator.class.getName();

	private static Logger logger = Logger.getLogger(CLASS);

	/**
	 * Filled by initSelf or setMajorsToShow; preRender reads its length, so it must be set before
	 * the first render.
	 */
	private int[] majorsToShow;

	private String configMajorFilter;

	private boolean useAnyMajor = false;

	private OSelect select = new OSelect();

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException {
		addAndInitChild(oc, select);

		try {
			PolicyCMServer cmServer = DorvaviaApplication
					.getApplication(oc).getCMServer();

			MajorInfo[] majorInfos = cmServer.getHandledMajors();

			ArrayList majors = new ArrayList();

			boolean selectedSet = false;

			for (int i = 0; i < majorInfos.length; i++) {
				// A major is kept only when config content (0, majorId) has component
				// dorvavia.UI/<configMajorFilter> equal to "true", in any case.
				if (configMajorFilter != null) {
					/*
					 * Filter majors using config content with the configMajorFilter
					 * component.
					 */

					ContentId configId = new ContentId(0,
							majorInfos[i].getId());

					// A failure to read one config content only drops that major; the loop goes on
					// with the rest.
					try {
						ContentRead configContent = cmServer.getContent(configId);

						if ("true".equalsIgnoreCase(configContent.getComponent(
								"dorvavia.UI", configMajorFilter))) {
							majors.add(new Integer(majorInfos[i].getId()));
							// Only the first kept major is selected, following server order.
							if (!selectedSet) {
								setSelectedMajor(majorInfos[i].getId());
								selectedSet = true;
							}
						}
					} catch (Exception e) {
						// failed to get the config content, only logged at
						// fine level
						logger.logp(Level.FINE, CLASS, "initSelf",
								"Could not get config content " + configId, e);
					}
				} else {
					majors.add(new Integer(majorInfos[i].getId()));
					if (!selectedSet) {
						setSelectedMajor(majorInfos[i].getId());
						selectedSet = true;
					}
				}
			}

			majorsToShow = new int[majors.size()];

			Iterator iter = majors.iterator();
			int i = 0;
			while (iter.hasNext()) {
				Integer major = (Integer) iter.next();
				majorsToShow[i] = major;

				i++;
			}
		} catch (Exception e) {
			logger.logp(Level.WARNING, CLASS, "initSelf", "Could not get majors", e);
			// Fixed list used when the server query fails, so the select still offers options.
			majorsToShow = new int[] {
					-1,
					1,
					2,
					11,
					12,
					13,
					14,
					15
			};
		}
	}

	public OSelect getSelect() {
		return select;
	}

	/**
	 * Returns -1, the any value, when the selected value is missing or not a number; for example
	 * "12" gives 12.
	 */
	public int getSelectedMajor() {
		int major;
		try {
			major = Integer.parseInt(select.getSelectedValue());
		} catch (Exception e) {
			major = -1;
		}

		return major;
	}

	public void setSelectedMajor(int major) {
		// Stored as a decimal string to match the option values that preRender builds.
		select.setSelectedValue("" + major);
	}

	public void setMajorsToShow(int[] majors) {
		majorsToShow = majors;
	}

	public void setConfigMajorFilter(String configMajorFilter) {
		this.configMajorFilter = configMajorFilter;
	}

	public String getConfigMajorFilter() {
		return configMajorFilter;
	}

	public void setUseAnyMajor(boolean b) {
		useAnyMajor = b;
	}

	public boolean getUseAnyMajor() {
		return useAnyMajor;
	}

	@Override
	public void preRender(OrchidContext oc) {
		ResourceBundle messageBundle = oc.getMessageBundle();

		// Options are rebuilt each render. Labels come from the key "cm.general.major" plus the
		// id; for example, id 2 uses "cm.general.major2" and the any option uses
		// "cm.general.major-1".
		select.clearOptions();

		if (useAnyMajor) {
			select.addOption(LocaleUtil.format("cm.general.major-1",
					messageBundle), "" + -1);
		}

		for (int i = 0; i < majorsToShow.length; i++) {
			select.addOption(LocaleUtil.format("cm.general.major"
					+ majorsToShow[i], messageBundle), ""
					+ majorsToShow[i]);
		}
	}

	@Override
	public void localRender(OrchidContext oc) throws OrchidException,
			IOException {
		select.render(oc);
	}
}
