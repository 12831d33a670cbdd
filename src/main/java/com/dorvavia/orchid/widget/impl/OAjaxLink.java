/*
 * Anchor counterpart of the Ajax button. initSelf builds a click trigger from the factory, passing
 * this link for every widget role plus an optional single widget to update, and attaches the
 * trigger as a child. localRender writes the anchor and then the trigger, so initSelf must run
 * before rendering. onClick is an empty hook for subclasses.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.common.util.ListUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.impl.action.ClickActionTriggerFactory;
import com.dorvavia.orchid.ajax.impl.action.Clickable;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OAnchor;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OAjaxLink
    extends OAnchor 
    implements Clickable
{
	private OAjaxTrigger _onClickTrigger;
    private OWidget _updateWidgetOnClick;

    public OAjaxLink()
    {
    }

    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        ClickActionTriggerFactory clickActionTriggerFactory = 
        	getClickActionTriggerFactory();

        List<OWidget> updateWidgets = new ArrayList<OWidget>();

        // The update widget is read only here, so it must be set before initSelf; if it is null
        // the list stays empty.
        ListUtil.addUnlessNull(updateWidgets, _updateWidgetOnClick);

        _onClickTrigger = 
            clickActionTriggerFactory.createAndConnectTrigger(this, 
            													this, 
            													this,
            													this, 
            													updateWidgets);
        
        addAndInitChild(oc, _onClickTrigger);
    }

    public void onClick(OrchidContext oc, ClickEvent clickEvent)
        throws OrchidException
    {
    }
    
    protected ClickActionTriggerFactory getClickActionTriggerFactory()
    {
    	return new ClickActionTriggerFactory();
    }

	protected OAjaxTrigger getOnClickTrigger() 
	{
		return _onClickTrigger;
	}

	@Override
	public void localRender(OrchidContext oc) throws IOException,
			OrchidException 
	{
		super.localRender(oc);
		
		OAjaxTrigger clickTrigger = getOnClickTrigger();
		
		// The trigger is rendered explicitly, right after the anchor markup.
		clickTrigger.render(oc);
	}

    public String getHref()
    {
        return "javascript: idleCursor()";
    }

    public void setUpdateWidgetOnClick(OWidget updateWidgetOnClick)
    {
        _updateWidgetOnClick = updateWidgetOnClick;
    }

}
