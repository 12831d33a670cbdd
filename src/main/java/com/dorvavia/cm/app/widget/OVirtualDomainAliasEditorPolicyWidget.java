/*
 * Edits a list of virtual domain aliases, where each alias must be a full URL with a protocol and
 * a host, and its destination is either a URL or a content item picked from a tree. initSelf
 * builds the content tree and wires its events to treeSelectEvent. preRender locks list entries
 * that point at content, and localRender draws the list, and in edit mode the buttons and the
 * editor fieldset. editEvent copies the selected entry into the fields, okEvent writes them back
 * to the list model once validateEditorFields passes, and the editingAlias field carries the entry
 * being edited from editEvent to okEvent.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.model.impl.WebAliasListEntry;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeEntry;
import com.dorvavia.cm.app.orchid.model.impl.ContentTreeModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentTreeSelectWidget;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.util.SystemIds;
import com.dorvavia.cm.app.util.impl.WidgetCMUserUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.TreeEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

@PublicApi
public class OVirtualDomainAliasEditorPolicyWidget extends OWebAliasEditorPolicyWidget implements Viewer, Editor
{
	/**
	 * Used only by editEvent, at fine level, to log the entry being edited.
	 */
	private static final Logger logger = Logger
	        .getLogger(OVirtualDomainAliasEditorPolicyWidget.class.getName());

	/**
	 * Built in initSelf; its model is read through getTreeDestinationModel for selection,
	 * validation and saving.
	 */
	protected OContentTreeSelectWidget treeDestination;

	@Override
	public void initSelf(OrchidContext oc) throws OrchidException
	{
		super.initSelf(oc);
		_tiAlias.setSize(60);

		treeDestination = new OContentTreeSelectWidget();
		treeDestination.setHierarchyModel(DorvaviaApplication.getSystemConfig(oc)
			.createDefaultHierarchyModel());		
		
		// The root comes from the rootContentAlias and rootContent policy parameters; if neither
		// yields an id, the user's home department is used, and SystemIds.ROOT if that lookup
		// throws or also returns null.
		ContentId rootId = PolicyUtil.getIdForAliasParameter(
				"rootContentAlias",
				PolicyUtil.getIdParameter("rootContent", getPolicy()),
				getPolicy(), getContentSession().getUserData());
        

		if (rootId == null)
		{
			try
			{
				rootId = WidgetCMUserUtil.getHomeDepartmentId(DorvaviaApplication.getUser(oc));
			}
			catch (CMException e)
			{
				rootId = SystemIds.ROOT;
			}

			if (rootId == null)
			{
				rootId = SystemIds.ROOT;
			}
		}

		treeDestination.setRootId(rootId);

		// Tree events go through treeSelectEvent, so a subclass can change selection handling by
		// overriding that method.
		treeDestination.initTreeEventListener(new WidgetEventListener() {
			@Override
			public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
			{
				treeSelectEvent(oc, oe);
			}
		});

		// Without these policy parameters the tree frame is 150 high and 400 wide.
		treeDestination.setFrameHeight(PolicyUtil.getParameterAsInt(
				"contentTreeHeight", 150, getPolicy()));
		treeDestination.setFrameWidth(PolicyUtil.getParameterAsInt(
				"contentTreeWidth", 400, getPolicy()));

		addAndInitChild(oc, treeDestination);
	}

	@Override
	public void preRender(OrchidContext oc) throws OrchidException
	{
		List list = _aliasListModel.getList();

		// Runs on the model's live list, so the selectable flags set here persist on the entries.
		disableSelectionOnEntriesWithContentAsDestination(list);
	}

	private void disableSelectionOnEntriesWithContentAsDestination(List list)
	{
		for (Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			// The cast needs every list element to be a WebAliasListEntry.
			WebAliasListEntry listEntry = (WebAliasListEntry) iterator.next();

			// Content-destination entries are made unselectable so Edit and Remove cannot act on
			// them; URL entries keep whatever selectable state they already had.
			if (listEntry.getDestination() instanceof ContentId)
			{
				listEntry.setSelectable(false);
			}
		}
	}

	@Override
	public void localRender(OrchidContext oc) throws IOException, OrchidException
	{
		Device device = oc.getDevice();
		helperFunction.render(oc);
		// The anchor named by the compound id lets the page jump back to this widget.
		device.println("<a name='" + getCompoundId() + "' ></a>");
		device.println("<table>");
		device.println("<tr><td>");
		_aliasList.render(oc);
		device.println("<br />&nbsp;</td></tr>");

		// Outside edit mode only the list is drawn and the table is simply closed.
		if (PolicyWidgetUtil.isEditMode(this))
		{
			device.println("<tr><td>");
			_sbNew.render(oc);
			_sbEdit.render(oc);
			_sbRemove.render(oc);
			device.println("<br />&nbsp;</td></tr></table>");

			if (_showEditor)
			{
				device.println("<fieldset><b>" + LocaleUtil.format("cm.field.WebAlias.caption.alias",
					oc.getMessageBundle()) + "</b><br/>");
				_tiAlias.render(oc);
				device.println("<br /><br />");
				device.println("<b>" + LocaleUtil.format("cm.field.WebAlias.caption.destination",
					oc.getMessageBundle()) + "</b><br/>");

				// Runs before the two destination divs, so by the time their radios are checked
				// below the URL radio is on and the content radio off.
				hackRemovalOfContentIdEditing(oc, device);

				device.println("<br />");
				// The divs get ids ending in _url and _content; each is hidden unless its radio is
				// checked, so after the line above the URL div shows and the content div is
				// hidden.
				device.print("<div id='" + getCompoundId() + "_url' ");
				if (!urlRadio.isChecked())
				{
					device.print("style='display:none'");
				}
				device.println(">");
				
				device.println("<b>" + LocaleUtil.format("cm.field.WebAlias.caption.url",
					oc.getMessageBundle()) + "</b><br/>");

				_tiDestination.render(oc);
				device.println("<br /></div>");
				device.print("<div id='" + getCompoundId() + "_content' ");
				
				if (!contentRadio.isChecked())
				{
					device.print("style='display:none'");
				}
				
				device.println(">");
				device.print("<b>" + LocaleUtil.format("cm.field.WebAlias.caption.content",
					oc.getMessageBundle()) + "</b>");
				device.println("<br />");
				treeDestination.render(oc);
				device.println("<br /></div>");
				
				_sbOk.render(oc);
				_sbCancel.render(oc);
				device.println("</fieldset>");
			}

		}
		else
		{
			device.println("</table>");
		}
	}
	
	private void hackRemovalOfContentIdEditing(OrchidContext oc, Device device) throws IOException,
			OrchidException
	{
		// always select the URL destination
		contentRadio.setChecked(false);
		urlRadio.setChecked(true);
		
		// render the radio group, but hidden
		device.print("<div style='display:none'>");
		// The group is still written to the page, only inside a hidden div.
		_radioGroup.render(oc);
		device.print("</div>");

		device.println("<br />");
	}
	
	protected ContentTreeModel getTreeDestinationModel()
	{
		return treeDestination.getTreeModel();
	}

	@Override
	protected void newEvent(OrchidContext oc, OrchidEvent e)
	{
		super.newEvent(oc, e);
		// reset content hierarchy
		getTreeDestinationModel().unselectAll();
		_tiAlias.setValue("http://");
	}

	@Override
	protected void editEvent(OrchidContext oc, OrchidEvent e)
	{
		showEditor(true);
		// With no selected entry the editor opens but the fields keep their previous values.
		WebAliasListEntry entry = (WebAliasListEntry) _aliasListModel.getSelectedEntry();

		logger.fine("entry: " + entry);

		if (entry != null)
		{
			// Remembered so okEvent can drop the old alias before storing the edited one, which
			// lets the alias itself be renamed.
			editingAlias = entry.getAlias();
			
			_tiAlias.setValue(entry.getAlias());
			if (entry.getDestination() instanceof ContentId)
			{
				getTreeDestinationModel().setSelectedContentId(
						(ContentId) entry.getDestination());
				_tiDestination.setValue("");
				_radioGroup.setChecked("content");
			}
			else
			{
				getTreeDestinationModel().setSelectedContentId(null);
				_tiDestination.setValue((String) entry.getDestination());
				_radioGroup.setChecked("url");
			}
		}
	}

	@Override
	protected void okEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
	{
		try
		{
			// Passing whether an alias is being edited makes validation skip its duplicate check
			// for edits.
			if (validateEditorFields(oc, editingAlias != null))
			{
				if (editingAlias != null)
				{
					// The old alias is removed only after validation passes, so a rejected edit
					// leaves the original entry in place.
					_aliasListModel.removeAlias(editingAlias);
					editingAlias = null;
				}
	
				if ("url".equals(_radioGroup.getCheckedValue()))
				{
					_aliasListModel.setAlias(_tiAlias.getValue(),
							_tiDestination.getValue());
				}
				else
				{
					// The content branch stores the ContentId selected in the tree, not a string.
					_aliasListModel.setAlias(_tiAlias.getValue(),
							getTreeDestinationModel().getSelectedContentId());
				}
	
				_aliasList.update(oc);
				showEditor(false);
			}
		}
		catch (CMException e)
		{
			throw new OrchidException(e);
		}

	}

	@Override
	protected boolean validateEditorFields(OrchidContext oc, boolean isEdit)
			throws CMException
	{
		String message = null;

		// An empty alias is rejected before trimming; an all-blank alias passes here and then
		// fails the URL parse.
		if (StringUtil.isEmpty(_tiAlias.getValue()))
		{
			message = LocaleUtil.format("cm.field.WebAlias.message.error4", oc
					.getMessageBundle());
			handleError(oc, message);
			return false;
		}

		_tiAlias.setValue(_tiAlias.getValue().trim());
		// Make sure it doesn't end with a slash
		while (_tiAlias.getValue().length() > 1 && _tiAlias.getValue().endsWith("/"))
			_tiAlias.setValue(_tiAlias.getValue().substring(0, _tiAlias.getValue().length() - 1));

		try
        {
			// Test for protocol and host
	        URL aliasURL = new URL(_tiAlias.getValue());
	        if (aliasURL.getProtocol() == null || aliasURL.getProtocol().length() == 0) {
				message = LocaleUtil.format("cm.field.VirtualDomainAlias.noProtocol", oc.getMessageBundle());
				handleError(oc, message);
				return false;
	        }
	        if (aliasURL.getHost() == null || aliasURL.getHost().length() == 0) {
				message = LocaleUtil.format("cm.field.VirtualDomainAlias.noHost", oc.getMessageBundle());
				handleError(oc, message);
				return false;
	        }
        }
        catch (MalformedURLException murle)
        {
			message = LocaleUtil.format("cm.field.VirtualDomainAlias.malformedURL", oc
					.getMessageBundle());
			handleError(oc, message);
			return false;
		}
		
			
		// Neither radio checked means no destination type was chosen.
		if (_radioGroup.getCheckedValue() == null)
		{
			message = LocaleUtil.format("cm.field.WebAlias.message.error5", oc
					.getMessageBundle());
			handleError(oc, message);
			return false;
		}

		if (_radioGroup.getCheckedValue().equals("url"))
		{
			if (StringUtil.isEmpty(_tiDestination.getValue()))
			{
				message = LocaleUtil.format("cm.field.WebAlias.message.error6", oc
						.getMessageBundle());
				handleError(oc, message);
				return false;
			}

			try
			{
				new URL(_tiDestination.getValue());
			}
			catch (MalformedURLException murle)
			{
				message = LocaleUtil.format("cm.field.VirtualDomainAlias.URLisMalformedURL", oc
						.getMessageBundle());
				handleError(oc, message);
				return false;
			}

			if (_tiAlias.getValue().equals(_tiDestination.getValue()))
			{
				message = LocaleUtil.format("cm.field.WebAlias.message.error2",
						oc.getMessageBundle());
				handleError(oc, message);
				return false;
			}
		}
		else
		{
			// In content mode a node must be selected in the tree.
			if (getTreeDestinationModel().getSelectedEntry() == null)
			{
				message = LocaleUtil.format("cm.field.WebAlias.message.error7",
						oc.getMessageBundle());
				handleError(oc, message);
				return false;
			}
		}

		// For a new alias already in the list, saving is refused only if the stored destination
		// differs from the new one; an identical destination passes and okEvent then stores it
		// again.
		if (!isEdit)
		{
			WebAliasListEntry entry = (WebAliasListEntry) _aliasListModel.getEntry(_tiAlias
					.getValue());
			Object dest = null;

			if (entry != null)
			{
				dest = entry.getDestination();
			}

			if (dest != null)
			{
				// if edit alias destination does not match alias in list
				// the two will now point to two different web pages
				// so error out
				if ((_radioGroup.getCheckedValue().equals("url") && !dest
						.equals(_tiDestination.getValue()))
						|| (_radioGroup.getCheckedValue().equals("content") && !dest
								.equals(getTreeDestinationModel().getSelectedContentId().getContentId())))
				{
					message = LocaleUtil.format("cm.field.WebAlias.message.error8", new Object[]{
							_tiAlias.getValue(), toString(dest) }, oc.getLocale(), oc.getMessageBundle());
					handleError(oc, message);
					return false;

				}
			}
		}

		return true;
	}

	private String toString(Object dest)
	{
		// Defaults to the object's own toString; a ContentId whose policy loads becomes the name
		// plus major.minor, e.g. "Home (1.23)", and a CMException or null policy keeps the
		// default.
		String s = dest.toString();
		
		if (dest instanceof ContentId)
		{
			try
			{
				ContentRead policy = (ContentRead) getContentSession().getPolicyCMServer().getPolicy(
						(ContentId) dest);

				if (policy != null)
				{
					s = policy.getName() + " (" + ((ContentId) dest).getMajor() + "."
							+ ((ContentId) dest).getMinor() + ")";
				}
			}
			catch (CMException e)
			{
				// ignore
			}
		}

		return s;
	}

	protected void treeSelectEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException
	{
		TreeEvent treeEvent = (TreeEvent) oe;

		// Only events of type 2 are handled; the entry id is resolved in the tree model and
		// selected, which is the selection validateEditorFields and okEvent later read.
		if (treeEvent.getType() == 2)
		{
			String entryId = treeEvent.getEntryId();
			
			ContentTreeEntry selectedEntry = (ContentTreeEntry) getTreeDestinationModel().getEntry(entryId);

			getTreeDestinationModel().select(selectedEntry);
		}
	}
}
