/*
 * An Orchid field widget that lists the web aliases of a separate alias-definition content and
 * lets an editor add, change and remove aliases that point at the content being edited. initSelf
 * builds the child widgets and, when the policy parameter siteAware is true, a site selector.
 * initValueFromPolicy works out which content holds the aliases and loads it through
 * setWebAliasContent. setWebAliasContent caches one WebAliasMapEntry per alias content in
 * webaliasContents and shows that entry's list model. Button handlers change the current entry's
 * model and mark it dirty. storeSelf hands a PreCommit to the creator policy, which writes every
 * dirty entry as a new committed version of its alias content.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.model.impl.WebAliasListEntry;
import com.dorvavia.cm.app.model.impl.WebAliasListModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentListModel;
import com.dorvavia.cm.app.orchid.model.impl.ContentListModelBase;
import com.dorvavia.cm.app.orchid.model.impl.SiteContentListModel;
import com.dorvavia.cm.app.orchid.model.impl.SiteEngineSiteContentListModel;
import com.dorvavia.cm.app.orchid.model.impl.WorkingSiteContentListModel;
import com.dorvavia.cm.app.orchid.widget.impl.OContentSelect;
import com.dorvavia.cm.app.policy.SingleReference;
import com.dorvavia.cm.app.policy.WebAliasCreatorPolicy;
import com.dorvavia.cm.app.policy.WebAliasEditorPolicy;
import com.dorvavia.cm.app.policy.WebAliasException;
import com.dorvavia.cm.app.policy.impl.PreCommit;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.impl.OWebAliasList;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OperationFailureException;
import com.dorvavia.cm.client.UserData;
import com.dorvavia.cm.client.impl.exceptions.LockException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.SiteUtil;
import com.dorvavia.gui.orchid.widget.impl.OIFrameHolder;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.SelectEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OList;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Buttons, the text input and the OK/Cancel row are rendered only when PolicyWidgetUtil.isEditMode
 * is true; otherwise the widget shows the alias list alone.
 */
@PublicApi
public class OWebAliasCreatorPolicyWidget extends OFieldPolicyWidget
	implements Viewer, Editor {
	
	private static final Logger LOGGER = Logger.getLogger(OWebAliasCreatorPolicyWidget.class.getName());
	
	/**
	 * Set from the siteAware policy parameter in initSelf. siteSelector and every site branch
	 * below are used only when this is true.
	 */
	protected boolean siteAware;
	/**
	 * Read only when siteAware is true. When set, the selector gets a "none" option that maps to
	 * the definition content.
	 */
	protected boolean allowDefaultAlias;
	protected String defaultOptionLabel;
	protected OContentSelect siteSelector;
	
	protected OIFrameHolder _aliasList;
	protected OTextInput _tiAlias;	
	protected OSubmitButton _sbNew;
	protected OSubmitButton _sbEdit;	
	protected OSubmitButton _sbRemove;	
	protected OSubmitButton _sbOk;
	protected OSubmitButton _sbCancel;
	
	/**
	 * Name of the child policy looked up in each alias content, "aliases" by default. It is
	 * assigned in initValueFromPolicy, so lookups that use it must run after that.
	 */
	protected String _aliasGroupName;
	protected String siteWebAliasContentSelectName;
	protected boolean _showEditor = false;
	
	/**
	 * Keyed by the id handed to setWebAliasContent, so switching sites back and forth keeps
	 * unsaved edits. The pre-commit stores every dirty entry, not just the one shown.
	 */
	protected Map<ContentId, WebAliasMapEntry> webaliasContents;
	/**
	 * Entry whose model the list shows. It stays null until setWebAliasContent succeeds, and the
	 * event handlers dereference it unchecked.
	 */
	protected WebAliasMapEntry currentEntry;
	/**
	 * Alias being edited. okEvent removes it before adding the new value, so an edit acts as a
	 * rename; null means a new alias is being added.
	 */
	protected String editingAlias = null;
	/**
	 * Site the list was last loaded for. updateSelf compares against it, ignoring version, so a
	 * site is loaded only once per change.
	 */
	protected ContentId previousSelection;
	
	@Override
	public void initSelf(final OrchidContext oc)
		throws OrchidException {
		
		// Created here because initValueFromPolicy and setWebAliasContent read and fill this map.
		webaliasContents = new HashMap<ContentId, WebAliasMapEntry>();
		
		siteAware = PolicyUtil.getParameterAsBoolean("siteAware", false, getPolicy());
		
		if (siteAware ){
			
			allowDefaultAlias = PolicyUtil.getParameterAsBoolean("allowDefaultWebAlias", false, getPolicy());
			
			siteSelector = new OContentSelect();

			ContentListModel listModel = new SiteContentListModel();
			listModel.init(oc);

			// Site sources are tried in turn: plain site list, then working sites, then
			// site-engine sites. Each later one is used only when the earlier list came back
			// empty.
			if (listModel.getContentList().size() == 0) {
				listModel = new WorkingSiteContentListModel(this);
				listModel.init(oc);
			}

			if (listModel.getContentList().size() == 0) {
				listModel = new SiteEngineSiteContentListModel();
				listModel.init(oc);
			}
			
			siteSelector.setListModel(listModel);
			
			if (allowDefaultAlias) {
				// add "none"
				siteSelector.setNoneOption(true);
				// The content id behind this option is set later, in initValueFromPolicy, to the
				// definition content.
				siteSelector.setNoneLabel(LocaleUtil.format("cm.field.WebAlias.siteselect.default", oc.getMessageBundle()));
			}
			
			addAndInitChild(oc, siteSelector);
			// Changing the site submits the form, so updateSelf sees the new selection and reloads
			// the list.
			siteSelector.getSelect().setOnChange("sendForm();");
		
			siteSelector.updateSelect(oc);
		}
		
		_aliasList = new OIFrameHolder();		
		// The list lives in an iframe; its select events are forwarded to selectEvent.
		_aliasList.initFrameWidget(new OWebAliasList());
		addAndInitChild(oc, _aliasList);
		((OWebAliasList) _aliasList.getFrameWidget()).addSelectEventListener(new WidgetEventListener() {
			
			@Override
			public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {		
				selectEvent(oc, e);
			}
		});
		
		_aliasList.getIFrame().setStylesheetClass("navIFrame");
		_aliasList.getIFrame().setFrameBorder(false);
		_aliasList.getIFrame().setHeight(PolicyUtil.getParameterAsInt("aliasListHeight", 100, getPolicy()), false);
		_aliasList.getIFrame().setWidth(PolicyUtil.getParameterAsInt("aliasListWidth", 200, getPolicy()), false);
		
		_tiAlias = new OTextInput();
		_tiAlias.setSize(30);
		addAndInitChild(oc, _tiAlias);
		
		_sbNew = new OSubmitButton();
		_sbNew.setLabel(LocaleUtil.format("cm.field.WebAlias.button.new", oc.getMessageBundle()));		
		_sbNew.addSubmitListener(new WidgetEventListener() {
			
			@Override
			public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
				newEvent(oc, oe);					
			}
		});
		// Matches the anchor named by getCompoundId in localRender, so the page returns to this
		// widget after New or Edit submits.
		_sbNew.setHashOnSubmit(getCompoundId());
		addAndInitChild(oc, _sbNew);
		
		_sbEdit = new OSubmitButton();
		_sbEdit.setLabel(LocaleUtil.format("cm.field.WebAlias.button.edit", oc.getMessageBundle()));		
		_sbEdit.addSubmitListener(new WidgetEventListener() {
			
			@Override
			public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
				editEvent(oc, oe);					
			}
		});		
		// Edit and Remove start disabled because nothing is selected yet. selectEvent and
		// enableCRUD switch them on.
		_sbEdit.setEnabled(false);
		_sbEdit.setHashOnSubmit(getCompoundId());
		addAndInitChild(oc, _sbEdit);
		
		_sbRemove = new OSubmitButton();
		_sbRemove.setLabel(LocaleUtil.format("cm.field.WebAlias.button.remove", oc.getMessageBundle()));		
		_sbRemove.addSubmitListener(new WidgetEventListener() {
			
			@Override
			public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
				removeEvent(oc, e);
			}
		});			
		_sbRemove.setEnabled(false);
		addAndInitChild(oc, _sbRemove);
		
		_sbOk = new OSubmitButton();
		_sbOk.setLabel(LocaleUtil.format("cm.field.WebAlias.button.ok", oc.getMessageBundle()));		
		_sbOk.addSubmitListener(new WidgetEventListener() {
			
			@Override
			public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
				okEvent(oc, oe);						
			}
		});
		addAndInitChild(oc, _sbOk);
		
		_sbCancel = new OSubmitButton();
		_sbCancel.setLabel(LocaleUtil.format("cm.field.WebAlias.button.cancel", oc.getMessageBundle()));		
		_sbCancel.addSubmitListener(new WidgetEventListener() {
			
			@Override
			public void processEvent(OrchidContext oc, OrchidEvent oe) throws OrchidException {
				cancelEvent(oc, oe);						
			}
		});
		addAndInitChild(oc, _sbCancel);
	}
	
	
	@Override
	public void initValueFromPolicy()
    	throws CMException 
    { 		
		_aliasGroupName = PolicyUtil.getParameter("group", "aliases", getPolicy());
		siteWebAliasContentSelectName = PolicyUtil.getParameter("siteWebAliasContentSelect", "aliasdefcontent", getPolicy());
		
		// The definitionContent parameter names the default alias content. It is translated from a
		// symbolic id to a concrete one, and that id is used directly when the widget is not
		// site-aware.
		ContentId id = PolicyUtil.getIdParameter("definitionContent",
                new ExternalContentId("p.WebAliasDefinitionArticle"), getPolicy());

		id = getContentSession().getPolicyCMServer().translateSymbolicContentId(id).getContentId();
		
		/* setup the siteselector if siteaware */
		boolean usingDefaultWebAlias = false;
		
		// Start from the site recorded in the user's session data.
		ContentId siteId = null;
		if (siteAware) {
			UserData userData = getContentSession().getUserData();
			siteId = SiteUtil.getSiteId(userData);
			if (!allowDefaultAlias) {
				/*
				 * Default not allowed so the current site id must be the actual site
				 */
				if (siteId == null) {
					/*
					 * try to locate site if the current site id isn't set
					 */
					ContentId[] siteIds = ((ContentListModelBase) siteSelector
							.getListModel()).getContentIds();
					// Picks the first site in the selector whose group child is a
					// WebAliasEditorPolicy. If none match, siteId stays null.
					for (ContentId contentId : siteIds) {
						Policy candidate = getContentSession()
								.getPolicyCMServer().getPolicy(contentId);
						Policy webAliasPolicy = getWebAliasEditorChildPolicy(candidate);
						if (webAliasPolicy != null) {
							siteId = contentId;
							break;
						}
					}
				}
			} else {
				/*
				 * The current id is a site or a the default id. Default is allowed 
				 * so set default here if the current site isn't set.
				 */
				siteSelector.setNoneContentId(id);
				siteSelector.updateSelect(WidgetUtil.getOrchidContext());				
				// With no current site, the definition content itself is used. The flag keeps it
				// from being resolved as a site below.
				if (siteId == null) {
					usingDefaultWebAlias = true;
					siteId = id;
				}					
			}
			// Recording previousSelection here stops the first updateSelf call from reloading the
			// same content.
			if (siteId != null) {
				siteSelector.setSelectedContentId(siteId);
				previousSelection = siteId;
			}
		}
		
		ContentId aliasId = id;
		if (siteAware) {
			if (siteId != null) {
				// A real site is resolved through its alias-content reference; the default id is
				// already an alias content and is used as is.
				if (!usingDefaultWebAlias) {
					aliasId = getWebAliasContentFromSite(siteId);
				} else {
					aliasId = siteId;
				}
			} else {
				/*
				 * If the site id isn't set we have a problem since we cannot resolve the aliases content
				 */
				handleError(WidgetUtil.getOrchidContext(), LocaleUtil.format("cm.field.WebAlias.CouldNotGetSites", 
                        WidgetUtil.getOrchidContext().getMessageBundle()));
				// siteId can be null here only when defaults are disallowed. aliasId then becomes
				// null, so setWebAliasContent throws OperationFailureException into the catch
				// below.
				if (!allowDefaultAlias) {
					aliasId = null;
				}
			}
		}
		try {
			setWebAliasContent(aliasId, WidgetUtil.getOrchidContext());
		} catch (OperationFailureException e) {
			// Editing buttons and the site selector are disabled so nothing can be changed without
			// a loaded alias content; the failure is then passed on.
			enableCRUD(false);
			if (siteAware) {
				siteSelector.getSelect().setEnabled(false);
			}
			throw e;
		}
    }

	/**
	 * Looks for the site child named by siteWebAliasContentSelectName, "aliasdefcontent" by
	 * default. If it is a SingleReference with a reference, that referenced content holds the
	 * aliases; in every other case the site id itself is returned.
	 */
	protected ContentId getWebAliasContentFromSite(ContentId siteId)
			throws CMException {
		Policy sitePolicy = getContentSession().getPolicyCMServer().getPolicy(siteId);
		Policy webAliasContentSelect = sitePolicy.getChildPolicy(siteWebAliasContentSelectName);
		if (webAliasContentSelect != null && webAliasContentSelect instanceof SingleReference &&
				((SingleReference)webAliasContentSelect).getReference() != null) {
			
			return ((SingleReference)webAliasContentSelect).getReference();
		}
		/*
		 * Without a referenced alias content the site itself is used.
		 */
		return siteId;
	}	
	
	/**
	 * A null id fails at once. A cached id reuses its entry, keeping the unsaved model and dirty
	 * flag. A new id loads the content, requires its group child to be a WebAliasEditorPolicy,
	 * builds and caches a list model, and makes it current. Both paths end by pointing the iframe
	 * list at the current model.
	 */
	protected void setWebAliasContent(ContentId webaliasContentId, OrchidContext oc) throws CMException {
		if (webaliasContentId == null) {
			throw new OperationFailureException("Cannot find the webAliasDefinitionContent");
		}
		if (webaliasContents.containsKey(webaliasContentId)) {
			currentEntry = webaliasContents.get(webaliasContentId);
		} else {
			/* webaliasContent is the content supposed to contain the current policy */
			Policy topPolicy = getContentSession().getPolicyCMServer().getPolicy(webaliasContentId);
			WebAliasEditorPolicy webaliasPolicy = getWebAliasEditorChildPolicy(topPolicy);
			if (webaliasPolicy == null) {
				throw new OperationFailureException("Cannot find the web alias policy");
			}
			/* set up the actual editor */
			WebAliasListModel aliasListModel = new WebAliasListModel();
			aliasListModel.init(oc);
			// The model is filled from the alias policy, using the edit-mode flag and this
			// content's id.
			aliasListModel.loadWebAliasEntries(webaliasPolicy, PolicyWidgetUtil.isEditMode(this), getPolicy().getContentId());
			WebAliasMapEntry entry = new WebAliasMapEntry(topPolicy.getContent(), webaliasPolicy, aliasListModel);
			webaliasContents.put(webaliasContentId, entry);
			currentEntry = entry;
		}
		((OList) _aliasList.getFrameWidget()).setModel(currentEntry.getWebaliasModel());
	}


	/**
	 * Returns null when the group child is missing or of another type, since instanceof is false
	 * for null.
	 */
	private WebAliasEditorPolicy getWebAliasEditorChildPolicy(Policy topPolicy)
			throws CMException, OperationFailureException {
		WebAliasEditorPolicy webaliasPolicy = null;
		Policy childPolicy = topPolicy.getChildPolicy(_aliasGroupName);
		if (childPolicy instanceof WebAliasEditorPolicy) {
			webaliasPolicy = (WebAliasEditorPolicy)childPolicy;
		}
		return webaliasPolicy;
	}
	
	@Override
	public void updateSelf(OrchidContext oc) {
		if (siteAware) {
			if (siteSelector.getSelectedContentId() != null) {
				// Runs only when a site is selected and differs from the last loaded one.
				// previousSelection is updated before loading, so a failing site is not retried on
				// every request.
				if (previousSelection == null || !previousSelection.equalsIgnoreVersion(siteSelector.getSelectedContentId())) {
					try {
						previousSelection = siteSelector.getSelectedContentId();
						// Any open editor is closed before the list switches to another site's
						// aliases.
						showEditor(false);
						ContentId aliasId = getWebAliasContentFromSite(siteSelector.getSelectedContentId());
						setWebAliasContent(aliasId, oc);
					} catch (CMException cme){
						// On failure the CRUD buttons are disabled and the error is shown. The
						// list keeps whatever model it had.
						enableCRUD(false);
						handleError(cme, oc);
					}
				}
			}
		}
	}
	
	@Override
	public void storeSelf() throws CMException {
		// Nothing is written here. The aliases are saved by the PreCommit that the creator policy
		// runs.
		getWebAliasCreatorPolicy().preCommit(storeAliases());
	}
	
	/**
	 * For each dirty entry, a new version is created from the latest committed version of its
	 * alias content. The model's entries are stored into its group child, then it is committed and
	 * the entry marked clean. If a later entry fails, entries already committed stay committed and
	 * clean; the failing one and the rest stay dirty.
	 */
	private PreCommit storeAliases() {
		return new PreCommit() {
			@Override
			public void preCommit(Policy policy) throws CMException {
				Policy currentPolicy = null;
				try {
					Iterator<?> vals = webaliasContents.values().iterator();
					while (vals.hasNext()) {
						WebAliasMapEntry entry = (WebAliasMapEntry) vals.next();
						if (entry.isDirty()) {
							Policy webaliasContent = getContentSession()
									.getPolicyCMServer().createContentVersion(
											entry.getWebAliasContent()
													.getContentId()
													.getLatestCommittedVersionId());
							// Tracks the version being written, so the error paths can abort it
							// instead of leaving it open.
							currentPolicy = webaliasContent;
							WebAliasEditorPolicy webaliasPolicy = (WebAliasEditorPolicy) webaliasContent
									.getChildPolicy(_aliasGroupName);
							entry.getWebaliasModel()
							.storeWebAliasEntries(webaliasPolicy, getPolicy().getContentId());
							getContentSession().getPolicyCMServer()
									.commitContent(webaliasContent);
							entry.setDirty(false);
						}
					}
				} catch (WebAliasException wae) {
					// Alias conflicts produce a message naming the alias and a readable
					// destination. The same key and parameters are passed on in the rethrown
					// CMException.
					if (currentPolicy != null) {
						getContentSession().getPolicyCMServer().abortContent(currentPolicy);
					}
					setError(true);
					OrchidContext oc = WidgetUtil.getOrchidContext();
					String key = "cm.field.WebAlias.errorUpdatingExistingAlias";
					Object[] params = new Object[] {
							wae.getAlias(),
							OWebAliasCreatorPolicyWidget.this.toString(wae.getDestination())
					};
					errorMessage = LocaleUtil.format(key, params, oc.getLocale(), oc.getMessageBundle());
					throw new CMException(wae.getMessage(), key, params, wae);
				} catch (CMException cme) {
					OrchidContext oc = WidgetUtil.getOrchidContext();
					String key = null;
					Object[] params = null;
					// The message depends on whether a version was already created: lock failures
					// and other failures both name the content id. A failure before any version
					// was created gets a generic message with no parameters.
					if (currentPolicy != null) {
						if (cme instanceof LockException) {
							key = "cm.field.WebAlias.errorSavingAliasContentIsItLocked";
						} else {
							key = "cm.field.WebAlias.errorSavingAliasContentWithId";
						}
						params = new Object[] {
								currentPolicy.getContentId().getContentId()
						};
						getContentSession().getPolicyCMServer().abortContent(currentPolicy);
					} else {
						key = "cm.field.WebAlias.errorSavingAliasContent";
					}
					setError(true);
					errorMessage = LocaleUtil.format(key, params, oc.getLocale(), oc.getMessageBundle());
					throw new CMException(cme.getMessage(), key, params, cme);
				}
			}
		};
	}
	
	private WebAliasCreatorPolicy getWebAliasCreatorPolicy() {
		// Assumes the widget's policy is a WebAliasCreatorPolicy; any other policy type throws
		// ClassCastException in storeSelf.
		return (WebAliasCreatorPolicy)getPolicy();
	}


	@Override
	public void localRender(OrchidContext oc) throws IOException, OrchidException{
		Device device = oc.getDevice();
		
		// A site-aware widget with no sites to choose from renders nothing at all.
		if (siteAware && siteSelector.getNumberOfOptions() == 0) {
			/*
			 * If the site selector is empty we don't show anything.
			 */
			return;
		}

		device.println("<a name='" + getCompoundId() + "' ></a>");
		if (siteAware) {
			device.printLocalized("cm.field.WebAlias.site");
			device.println("<br />");
			siteSelector.render(oc);			
		}
		
		device.println("<table style='margin-top: 4px;'>");
		
		device.println("<tr><td>");
		_aliasList.render(oc);
		device.println("<br/>&nbsp;</td></tr>");
		
		if (PolicyWidgetUtil.isEditMode(this)) {

			device.println("<tr><td>");
			_sbNew.render(oc);
			_sbEdit.render(oc);
			_sbRemove.render(oc);
			device.println("<br />&nbsp;</td></tr>");
	
			// The text input and the OK/Cancel buttons appear only while the editor is open;
			// showEditor toggles this.
			if (_showEditor) {
				device.println("<tr><td>");
				device.println("<h2>"
						+ LocaleUtil.format("cm.field.WebAlias.caption.alias",
								oc.getMessageBundle()) + "</h2><br />");
	
				_tiAlias.render(oc);
				device.println("<br />&nbsp;</td></tr>");
			}
	
			if (_showEditor) {
				device.println("<tr><td>");
				_sbOk.render(oc);
				_sbCancel.render(oc);
				device.println("</td></tr>");
			}
		}
		
		device.println("</table>");
	}
	
	protected void selectEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
		// The selected index from the event is resolved in the current model. Edit and Remove are
		// enabled only when an entry was found and its isSelected reports false.
		WebAliasListEntry entry = (WebAliasListEntry)currentEntry.getWebaliasModel().getEntry(((SelectEvent)e).getSelected());
		LOGGER.fine("entry: " + entry);
		if (entry != null && ! entry.isSelected()) {
			_sbEdit.setEnabled(true);
			_sbRemove.setEnabled(true);
			
		} else {
			_sbEdit.setEnabled(false);
			_sbRemove.setEnabled(false);
		}
		OJavaScript script = new OJavaScript();
		// A head script calls sendForm on top.work, so the surrounding page is submitted and
		// redrawn with the new button states.
		script.setScript("sendForm(top.work);");
		WidgetUtil.addHeadJavaScript(oc, script, false);
		
	}
	
	protected void newEvent (OrchidContext oc, OrchidEvent e) {
		_tiAlias.setValue("");		
		// Clearing editingAlias makes okEvent add a new alias instead of replacing one.
		editingAlias = null;
		currentEntry.getWebaliasModel().unselectAll();
		showEditor(true);
	}

	protected void editEvent (OrchidContext oc, OrchidEvent e) {
		// Opening the editor disables the CRUD buttons. The selected alias is copied into the
		// input and remembered, so okEvent can replace it.
		showEditor(true);
		WebAliasListEntry entry = (WebAliasListEntry)currentEntry.getWebaliasModel().getSelectedEntry();
		LOGGER.fine("entry: " + entry);
		if (entry != null) {
				editingAlias = entry.getAlias();
				_tiAlias.setValue(entry.getAlias());
		}
	}
		
	protected void removeEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
		WebAliasListEntry entry = (WebAliasListEntry)currentEntry.getWebaliasModel().getSelectedEntry();
		LOGGER.fine("entry: " + entry);
		if (entry != null) {
			// Marks the entry dirty so the pre-commit writes it, and refreshes the iframe list.
			// The editor is closed whether or not anything was selected.
			currentEntry.getWebaliasModel().removeAlias(entry.getAlias());
			currentEntry.setDirty(true);
			_aliasList.update(oc);
		}
		showEditor(false);
	}

	protected void okEvent(OrchidContext oc, OrchidEvent oe)
			throws OrchidException {

		try {
			if (validateEditorFields(oc)) {
				// Only valid input reaches here: the old alias is dropped first, then the
				// normalized value is added pointing at this content. When validation fails, the
				// editor stays open and editingAlias is kept.
				if (editingAlias != null) {
					currentEntry.getWebaliasModel().removeAlias(editingAlias);
					editingAlias = null;
				}
				currentEntry.getWebaliasModel().setAlias(_tiAlias.getValue(),
						getPolicy().getContentId());
				showEditor(false);
				currentEntry.setDirty(true);
			}
		} catch (CMException e) {
			throw new OrchidException(e);
		}
	}

	protected boolean validateEditorFields(OrchidContext oc) throws CMException {
		String message = null;
		// An empty input is rejected. Otherwise it is trimmed, given a leading slash and stripped
		// of trailing slashes. For example, "  news/sport// " becomes "/news/sport"; a lone "/"
		// stays "/" because the loop stops at length 1.
		if (StringUtil.isEmpty(_tiAlias.getValue())) {
			message = LocaleUtil.format("cm.field.WebAlias.message.error4", oc.getMessageBundle());
			handleError(oc, message);
			return false;
		} else {
			_tiAlias.setValue(_tiAlias.getValue().trim());
			if (!_tiAlias.getValue().startsWith("/")) {
				_tiAlias.setValue("/" + _tiAlias.getValue());
			}
			while (_tiAlias.getValue().length() > 1
					&& _tiAlias.getValue().endsWith("/")) {
				_tiAlias.setValue(_tiAlias.getValue().substring(0, _tiAlias.getValue().length() - 1));
			}
		}
		
		// The alias is rejected when the alias policy loaded with the current entry already maps
		// it to a different content. The destination is shown in readable form.
		Object dest = currentEntry.getWebaliasPolicy().getAliasDestination(_tiAlias.getValue());
		if (dest != null && !dest.equals(getPolicy().getContentId().getContentId())) {
			message = LocaleUtil.format("cm.field.WebAlias.message.error8",
					new Object[] {_tiAlias.getValue(), toString(dest)},
					oc.getLocale(),
					oc.getMessageBundle());
			handleError(oc, message);
			return false;
		}
		return true;
	}


	/**
	 * A ContentId whose policy loads is shown as its name plus major.minor; for example, a content
	 * named Home with major 1 and minor 234 gives "Home (1.234)". Any other object, or a failed
	 * lookup, falls back to toString().
	 */
	private String toString(Object dest) {
		String s = dest.toString();
		
		if (dest instanceof ContentId) {
			try {
				ContentRead policy = (ContentRead) getContentSession()
						.getPolicyCMServer().getPolicy((ContentId) dest);
				if (policy != null) {
					s = policy.getName() + " ("
							+ ((ContentId) dest).getMajor() + "."
							+ ((ContentId) dest).getMinor() + ")";
				}
			} catch (CMException e) {
				// Falls back to the plain string form.
			}
		}
		return s;
	}
	
	protected void cancelEvent(OrchidContext oc, OrchidEvent e) {
		editingAlias = null;
		showEditor(false);
	}
	
	/**
	 * While the text editor is open, the list model leaves edit mode and the CRUD buttons are
	 * disabled; closing reverses both.
	 */
	protected void showEditor(boolean show) {
		_showEditor = show;
	    if (currentEntry != null) {
	    	currentEntry.getWebaliasModel().setEditMode(! show);
	    }
		enableCRUD(! show);
	}
	
	private void enableCRUD(boolean enable) {
		_sbNew.setEnabled(enable);
		/*
		 * Modifying and deleting aliases is meningless if nothing is selected.
		 */
		boolean enabledAndHasSelection = enable && currentEntry != null &&
				currentEntry.getWebaliasModel().getSelectedEntry() != null;
		_sbEdit.setEnabled(enabledAndHasSelection);
		_sbRemove.setEnabled(enabledAndHasSelection);
	}
	
	/**
	 * Per alias content it holds the content as loaded, its editor policy, the list model and a
	 * dirty flag that the pre-commit reads and clears.
	 */
	private class WebAliasMapEntry {
		private Content webaliasContent;
		private WebAliasEditorPolicy webaliasPolicy;
		private WebAliasListModel webaliasModel;
		private boolean isDirty = false;
		
		public WebAliasMapEntry(Content webaliasContent, WebAliasEditorPolicy webaliasPolicy, WebAliasListModel webaliasModel) {
			this.webaliasContent = webaliasContent;
			this.webaliasPolicy = webaliasPolicy;
			this.webaliasModel = webaliasModel;
		}
		
		public void setDirty(boolean dirty) {
			this.isDirty = dirty;
		}
		
		public boolean isDirty() {
			return isDirty;
		}
		
		public Content getWebAliasContent() {
			return webaliasContent;
		}
		
		public WebAliasEditorPolicy getWebaliasPolicy() {
			return webaliasPolicy;
		}
		
		public WebAliasListModel getWebaliasModel() {
			return webaliasModel;
		}
		
		public ContentId getWebaliasContentId() {
			return webaliasContent.getContentId().getContentId();
		}
		
		@Override
		public int hashCode() {
			// The hash comes from the content id returned by getWebaliasContentId.
			return getWebaliasContentId().hashCode();
		}
	}

}
