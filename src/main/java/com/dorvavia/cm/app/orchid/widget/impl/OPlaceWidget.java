/*
 * Embeds place-managed content in an Orchid page. initSelf fetches the place manager from the CM
 * server policy and wraps the application's current user as a place user. It fixes the domain to
 * "orchid" and the mode to "view", and when the place manager supplies an onload pair it registers
 * it as a JavaScript function on the tree's "body" widget. getJSScriptDependencies and localRender
 * both draw on that same place manager, so they rely on initSelf having run; releaseSelf removes
 * the onload function again.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.policy.impl.PlaceManagerPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.place.PlaceManager;
import com.dorvavia.cm.place.PlaceUser;
import com.dorvavia.cm.place.impl.PlaceUserImpl;
import com.dorvavia.cm.place.impl.PlaceUtil;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OJavaScriptFunction;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.orchid.widget.impl.OBody;

import java.io.IOException;

public class OPlaceWidget extends OWidgetBase implements HasJSDependencies
{
	protected String contentPath;
	protected String layoutPath;
	protected PlaceManager placeManager;
	protected String domain;
	protected String mode;
	protected PlaceUser user;
	protected OJavaScriptFunction func;

	public void initSelf(OrchidContext oc)
		throws OrchidException
	{
		try {
		    DorvaviaApplication application = DorvaviaApplication.getApplication(oc);
		    PolicyCMServer cmServer = application.getCMServer();
			PlaceManagerPolicy placeManagerPolicy = (PlaceManagerPolicy) cmServer.
				getPolicy(PlaceManagerPolicy.CONTENT_ID);
			placeManager = placeManagerPolicy.getPlaceManager();
            user = new PlaceUserImpl(DorvaviaApplication.getUser(oc));
			domain = "orchid";
			mode = "view";
		} catch (CMException e) {
			throw new OrchidException("Can not get PlaceManager", e);
		}
		
		// The array is read as a pair, element 0 and element 1 going to setFunction; when it is
		// null nothing is registered and func stays null.
		String onLoad[] = PlaceUtil.getOnLoadFunction(placeManager);
		if (onLoad != null) {
			func = new OJavaScriptFunction();
			func.setFunction(onLoad[0], onLoad[1]);
	
			OBody body = (OBody) getTree().getWidget("body");
			body.getOnLoadFunctions().addFunction(func, true);
		}
	}
		
	public String[] getJSScriptDependencies()
	{
		return PlaceUtil.getScriptSrcs(placeManager);		
	}
	
	/**
	 * Supplies the two paths that localRender passes to PlaceUtil; until this is called both are
	 * null.
	 */
	public void setPaths(String contentPath, String layoutPath)
	{
		this.contentPath = contentPath;
		this.layoutPath = layoutPath;
	}
	
	public void releaseSelf()
	{
		OBody body = (OBody) getTree().getWidget("body");
		// func is null when no onload pair was registered, and then there is nothing to remove.
		if (body != null && func != null)
			body.getOnLoadFunctions().removeFunction(func);
	}
	
	public void localRender(OrchidContext oc)
		throws OrchidException, IOException 
	{
		Device device = oc.getDevice();
		device.print(PlaceUtil.getPlaceHTML(placeManager, domain, layoutPath, contentPath, mode, user));
	}
}
