/*
 * Renders and edits a content list held by the widget's policy as an ordered set of child widgets,
 * one per list entry. Each entry resolves to a viewer policy widget, which is wrapped in an edit
 * holder unless it draws itself. Edits come back two ways: through flow events for per-row actions
 * such as move and remove, and through hidden form fields that client script fills with pasted
 * ids, cut indices and a new order, which postDecode applies. Every edit changes the content list
 * first and then mirrors the change in itemWidgets, so that widget positions keep matching list
 * positions.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.orchid.event.CMEvent;
import com.dorvavia.cm.app.orchid.event.impl.EventDataUtil;
import com.dorvavia.cm.app.orchid.widget.impl.OEditTocEntryHolder;
import com.dorvavia.cm.app.orchid.widget.impl.OListItemHolder;
import com.dorvavia.cm.app.policy.ContentListAwarePolicy;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentListAware;
import com.dorvavia.cm.client.ReferenceMetaData;
import com.dorvavia.cm.client.impl.exceptions.PermissionDeniedException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.EventData;
import com.dorvavia.orchid.event.FlowEventListener;
import com.dorvavia.orchid.event.FlowEventTrigger;
import com.dorvavia.orchid.event.ListEventTrigger;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.event.impl.FlowEventTriggerDelegate;
import com.dorvavia.orchid.js.JSExtendedClipboardClient;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OCheckbox;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class OContentListAwareEditorPolicyWidget
  extends OComplexFieldPolicyWidget
  implements JSExtendedClipboardClient, JSWidget, Editor, FlowEventTrigger, ListEventTrigger
{
  protected static final String CLASS=
      OContentListAwareEditorPolicyWidget.class.getName();
  protected static final Logger logger =
      Logger.getLogger(CLASS);

  /**
   * Event passed to listeners registered with addListEventListener; removeEntry fires it with
   * REMOVE_EVENT and the removed widget as its source.
   */
  static public class ListEvent extends OrchidEvent
  {
    public static int REMOVE_EVENT=0;
    private final int type;

    public ListEvent(OWidget source, int type)
    {
      super(source);
      this.type=type;
    }

    public int getType() { return type; }
  }

  /**
   * Child widgets in content-list order: edit holders, or bare policy widgets for items that
   * suppress decoration or are OContextTopPolicyWidget. Move, remove and cut all look up entries
   * by their position in this list.
   */
  protected ArrayList itemWidgets;

  private FlowEventTriggerDelegate flowEventTD;

  /**
   * Viewer context used to pick each entry's widget, built in buildListWidgets from the session
   * context name and the itemContextName parameter.
   */
  private String tocItemContextName=null;

  /** The storage group of the content list. */
  protected String contentListName;
  protected String friendlyName;
  
  /** If this is set to true action menu will be shown as action buttons.
   */
  protected boolean showActionButtons;

  /** If this is set to true, up and down buttons will be shown. */
  protected boolean showMoveButtons;
 
  /**
   * Read from the showActionMenu parameter (default true) each time the list is built, and passed
   * to every new edit holder.
   */
  protected boolean showActionMenu;
  
  /**
   * These three toggles default to true and decide which clipboard buttons the client offers.
   */
  protected boolean showPasteButton;
  protected boolean showCopyButton;
  protected boolean showCutButton;
  
  /**
   * When true, rows get checkboxes and a select-all box is created; copying also depends on it,
   * see hasJSCopy.
   */
  protected boolean showCheckboxes;

  /** The order that the serialized list of widgets were in */
  protected OHidden itemOrder;
  
  /** When items are pasted into this form they are put here. */
  protected OHidden pastedItems;

  /** A hidden field with the number of items in the list of fragments */
  protected OHidden itemCount;

  /** Hidden widget used to cut items. */
  protected OHidden cutItems;

  /**
   * Created only when showCheckboxes is set; postInit and localRender check it for null before
   * use.
   */
  private OCheckbox selectAll;
  
  private OLabel selectAllLabel;
  
  /**
   * Stays null if the requiredInputTemplateIds parameter is absent or reading it fails; it is
   * passed to the client as a JS array.
   */
  private ContentId[] requiredInputTemplateIds;

  /** ViewerResourceTypes that are accepted for paste. */
  private Set acceptedResourceTypes;
  
  /** List event listeners. */
  private List listEventListeners;

  /**
   * When true, updateSelf throws away and rebuilds every row on each update so the widgets follow
   * changes to the stored list.
   */
  private boolean alwaysSyncWithContentList = false;

  /**
   * The four hidden fields and itemWidgets must exist before buildListWidgets runs at the end,
   * since building adds rows and sets itemCount. The flow delegate must also be created before the
   * listener is added.
   */
  public void initSelf(OrchidContext oc)
    throws OrchidException
  {
    pastedItems = new OHidden();
    addAndInitChild(oc, pastedItems);

    cutItems = new OHidden();
    addAndInitChild(oc, cutItems);

    itemOrder = new OHidden();
    addAndInitChild(oc, itemOrder);

    itemCount = new OHidden();
    addAndInitChild(oc, itemCount);

    itemWidgets = new ArrayList();

    flowEventTD = new FlowEventTriggerDelegate(this);
    
    // Handles row actions from edit holders: each known action value runs the matching method and
    // returns false, and any other event returns true. The event source is cast to
    // OEditTocEntryHolder, so these actions must come from edit holders.
    addFlowEventListener(new FlowEventListener()
	    {
		public boolean processEvent(OrchidContext orchidContext,
					    OrchidEvent e)
		    {
			if (e instanceof CMEvent) {
			    EventData ed = ((CMEvent)e).getData();
			    String action = EventDataUtil.getAction(ed);
                            
			    if ("moveUp".equals(action)) {
				moveUp((OEditTocEntryHolder)e.getSource(),
				       orchidContext);
				return false;
			    } else if ("moveDown".equals(action)) {
				moveDown((OEditTocEntryHolder)e.getSource(),
					 orchidContext);
				return false;
			    } else if ("moveTop".equals(action)) {
				moveTop((OEditTocEntryHolder)e.getSource(),
                                         orchidContext);
				return false;
			    } else if ("moveBottom".equals(action)) {
				moveBottom((OEditTocEntryHolder)e.getSource(),
					   orchidContext);
				return false;
			    } else if ("unsert".equals(action)) {
				unpublish((OEditTocEntryHolder)e.getSource(),
					   orchidContext);
				return false; 
			    } else if ("insertNewRefMetaData".equals(action)) {
				insertNewReferenceMetaData((OEditTocEntryHolder)e.getSource(),
							   orchidContext);
				return false;
			    }
			}

			return true;
		    }
	    });

      this.friendlyName = PolicyUtil.getParameter("friendlyName", getPolicy());
      
      this.showPasteButton = PolicyUtil.getParameterAsBoolean("showPasteButton", true, getPolicy());
      this.showCopyButton = PolicyUtil.getParameterAsBoolean("showCopyButton", true, getPolicy());
      this.showCutButton = PolicyUtil.getParameterAsBoolean("showCutButton", true, getPolicy());
      
      this.showCheckboxes = PolicyUtil.getParameterAsBoolean("showCheckboxes", false, getPolicy());
      
       // The acceptResourceTypes parameter is split on commas and spaces, so "image, video" gives
       // the set {image, video}; an empty parameter gives an empty set.
       this.acceptedResourceTypes=new HashSet();

       String types=PolicyUtil.getParameter("acceptResourceTypes", "", getPolicy());
       StringTokenizer st = new StringTokenizer(types, ", ");

       while (st.hasMoreTokens()) {
           String type = st.nextToken();

           acceptedResourceTypes.add(type);
       }

       
       // Any failure here is logged and leaves requiredInputTemplateIds null instead of stopping
       // init.
       try {
	   ContentListRead list = PolicyUtil.getIdParameterList("requiredInputTemplateIds", getPolicy());

	   if (list != null) {
	       requiredInputTemplateIds = new ContentId[list.size()];

	       for (int i = 0; i < list.size(); i++) {
		   requiredInputTemplateIds[i] = list.getReferredContentId(i);
	       }
	   }
       } catch (Exception e) {
	   logger.logp(Level.WARNING, CLASS, "initSelf", "Could not initialize requiredInputTemplateIds", e);
       }


       // The label text comes from the message bundle; the label is tied to the checkbox later, in
       // postInit.
       if (showCheckboxes) {
	   
	   selectAll = new OCheckbox();
	   addAndInitChild(oc, selectAll);

	   selectAllLabel = new OLabel();
	   addAndInitChild(oc, selectAllLabel);
	   
	   selectAllLabel.setText(LocaleUtil.format("cm.label.SelectAll", oc.getMessageBundle()));
       }
       
       alwaysSyncWithContentList =
         PolicyUtil.getParameterAsBoolean("alwaysSyncWithContentList", false, getPolicy());
       
       buildListWidgets(oc);
   }
    
    /**
     * The select-all click script finds this widget's client object by compound id and frame name,
     * then sets every row checkbox to the select-all state.
     */
    public void postInit(OrchidContext oc)
	throws OrchidException
    {
	if (selectAll != null) {
	    selectAll.setOnClick("Jasmine.findWidgetById(\"" + getCompoundId() + "\", \"" + WidgetUtil.getFrameName(this) + "\").setAllCheckboxes(this.checked);");

	    selectAllLabel.setTargetId(selectAll.getCompoundId());
	}
    }

  /**
   * Pasted items go in first, so the cut indices and order string from the same request are
   * applied to a list that already holds them.
   */
  public void postDecode(OrchidContext oc)
    throws OrchidException
  {
    addPastedItems(oc);
    reorderAndCutItems(oc);
  }

    /**
     * Discards only the child widgets; the content list itself is left unchanged.
     */
    public void clearListWidgets(OrchidContext oc)
    {
      for (Iterator iter = itemWidgets.iterator(); iter.hasNext();) {
	  OWidget widget = (OWidget) iter.next();
	 
	  discardChild(widget);
      }
      
      itemWidgets.clear();
    }

    /**
     * Initialize the list of widgets.
     */
    public void buildListWidgets(OrchidContext oc)
    {
      // Add view fragment widget for each item in the list.

      String contextName = PolicyUtil.getParameter("itemContextName", "TOCITEM",
                                        getPolicy());

      // For example, with a session context name "edit" and no parameter, the context becomes
      // "edit_TOCITEM".
      this.tocItemContextName = getContentSession().getContextName() + "_" + contextName;
      
      // Display options are read again on every build, so a rebuild from updateSelf also picks up
      // parameter changes.
      this.showActionButtons = PolicyUtil.getParameterAsBoolean("showActionButtons", true, getPolicy());
      this.showMoveButtons = PolicyUtil.getParameterAsBoolean("showMoveButtons", false, getPolicy());
      this.showActionMenu = PolicyUtil.getParameterAsBoolean("showActionMenu", true, getPolicy());
      
      try {
        ContentList contentList = getContentListAwarePolicy().getContentList();

        // Kept for the edit holders, which receive it together with the policy's content id.
        contentListName = contentList.getContentListStorageGroup();

        int size = contentList.size();

        for (int i = 0; i < size; i++) {
          ContentReference contentRef = contentList.getEntry(i);
	  
	  initEntry(oc, contentList, contentRef, i);
	}

        // itemCount is only set when the whole list was read; on a permission error it keeps its
        // previous value.
        itemCount.setValue(String.valueOf(size));
      } catch (PermissionDeniedException e) {
        logger.logp(Level.FINER,
                    CLASS,
                    "initContentListEntryWidgets",
                    "Do not have permission to access content list for " +
                    getPolicy().getContentId(),
                    e);
      } catch (CMException cme) {
          handleError(cme, oc);
      }
    }

    /**
     * Adds only when the list is unlimited (negative max size), allows adding to a full list, or
     * has room. For example, with max size 3, size 3 and adding not allowed, nothing happens and
     * no error is raised.
     */
    public void add(OrchidContext oc, ContentReference contentRef, int index) throws CMException
    {
      ContentList contentList = getContentListAwarePolicy().getContentList();
      
      int maxSize = contentList.getMaxSize();
      boolean allowAddToFullList = contentList.allowAddToFullList();

      if (maxSize < 0 || allowAddToFullList || contentList.size() < maxSize){
	  
	  contentList.add(index, contentRef);

	  initEntry(oc, contentList, contentRef, index);

	  // Adding to a full list that allows it can leave more widgets than maxSize. With maxSize 3
	  // and 3 widgets, the add makes 4, so the last widget is removed and released to get back to
	  // 3.
	  if (maxSize >= 0 && allowAddToFullList && maxSize < itemWidgets.size()) {
	      
	      OWidget entry = (OWidget)itemWidgets.remove(itemWidgets.size() - 1);

	      discardChild(entry);
	      entry.release();
	  }
	  itemCount.setValue(String.valueOf(itemWidgets.size()));
      }
    }

    /**
     * Picks how an entry is shown: a ContentListItem that suppresses decoration, or an
     * OContextTopPolicyWidget, is added as is; everything else goes inside an OEditTocEntryHolder.
     * In every case the widget is inserted into itemWidgets at index.
     */
    private void addAndInitChildPolicyWidget(
        OrchidContext oc,
        OPolicyWidget policyWidget,
        ContentList contentList,
        ContentReference contentReference,
        int index) throws OrchidException {

        // Unless the item suppresses decoration, the widget is
        // placed in an edit holder.

        if (policyWidget instanceof ContentListItem) {

            // The item gets its index, reference, list and owning content before
            // suppressDecoration is asked.
            ContentListItem cli = (ContentListItem)policyWidget;
            cli.setIndex(index);
            cli.setContentReference(contentReference);
            cli.setContentList(contentList);
            cli.setContentListContent(getPolicy().getContent());

            // the widget is responible to supress decoration, i.e. draw it self
            if(cli.suppressDecoration()) {
                addAndInitChild(oc, policyWidget);
                itemWidgets.add(index, policyWidget);
                return;
            }
        }
        else if (policyWidget instanceof OContextTopPolicyWidget) {
          addAndInitChild(oc, policyWidget);
          itemWidgets.add(index, policyWidget);
          return;
        }

        // The holder carries the move, action and menu flags and the checkbox and copy options
        // read when the list was built.
        OEditTocEntryHolder entryHolder = new OEditTocEntryHolder(
                showMoveButtons, showActionButtons, showActionMenu);
        entryHolder.showCheckbox(showCheckboxes);
        entryHolder.showCopyButton(showCopyButton);
        addAndInitChild(oc, entryHolder);

        entryHolder.setTocEntryItemWidget(policyWidget, getPolicy()
                .getContentId(), contentListName, contentReference, oc);
        entryHolder.setIndex(index);

        itemWidgets.add(index, entryHolder);
    }

    /**
     * Resolves the policy to show for one reference, builds its viewer widget and places it at
     * index. Permission and widget errors are logged and the entry is skipped, so no widget is
     * added for it.
     */
    private void initEntry(OrchidContext oc,
			   ContentList contentList,
			   ContentReference contentReference,
			   int index) throws CMException
    {
	try {
	    // Get the viewer policy.

            // This is the id of a reference meta data object if this is a fake
            // reference in a content type that does content list awareness
            // with reference meta data.
            ContentId contentListEntryId = contentReference.getReferenceMetaDataId();
            ContentId referredId = contentReference.getReferredContentId();

            Policy entryPolicy = null;

            PolicyCMServer cmServer =
                getContentSession().getPolicyCMServer();

            // A reference metadata object, when one exists, takes priority over the referred
            // content.
            if(contentListEntryId != null &&
               PolicyCMServerVersionUtil.contentExists(cmServer, contentListEntryId))
            {
                entryPolicy = PolicyCMServerVersionUtil.getPolicy(cmServer, contentListEntryId);
            }

            // The referred content is used only if no metadata policy was found. If neither
            // exists, the entry falls back to the default item widget.
            if(entryPolicy == null &&
               PolicyCMServerVersionUtil.contentExists(cmServer, referredId))

            {
                entryPolicy = PolicyCMServerVersionUtil.getPolicy(cmServer, referredId);
            }

	    OPolicyWidget entryWidget;

	    if (entryPolicy != null) {
		// ODefaultContentListItemPolicyWidget is passed as the fallback class for this viewer
		// lookup.
		entryWidget = (OPolicyWidget)
		    PolicyWidgetUtil.getViewer(tocItemContextName,
                                               entryPolicy, ODefaultContentListItemPolicyWidget.class);
	    } else {
		entryWidget = new ODefaultContentListItemPolicyWidget();
	    }

            if (entryWidget instanceof ContentListItem) {
                ((ContentListItem) entryWidget).setContentReference(contentReference);
            } else {
                logger.logp(Level.WARNING, CLASS, "initContentListEntryWidgets",
                        "Content list entry widget was not instance of ContentListItem. Class was " +
                        entryWidget.getClass().getName());
            }

            // The child uses this widget's content session, so both read the same server state.
            entryWidget.setContentSession(getContentSession());

            addAndInitChildPolicyWidget(oc, entryWidget, contentList, contentReference, index);
	} catch (PermissionDeniedException e) {

	    logger.logp(Level.FINER,
			CLASS,
			"initContentListEntryWidgets",
			"Do not have permission to access " +
			contentReference,
			e);
	} catch (OrchidException e) {
	    logger.logp(Level.WARNING,
			CLASS,
			"initContentListEntryWidgets",
			"Could not add widget for " +
			contentReference, e);
	}
    }

  /**
   * Add pasted items to the content list.
   */
  private void addPastedItems(OrchidContext oc)
    throws OrchidException
  {
    try {
      String idString = pastedItems.getValue();

      if (StringUtil.isEmpty(idString)) {
        return;
      }

      pastedItems.setValue("");

      StringTokenizer st = new StringTokenizer(idString, ",");
      int i=0;

      ContentList contentList = getContentListAwarePolicy().getContentList();

      boolean allowAdd = contentList.allowAddToFullList();
      // The full state is checked once, before the loop, and is not checked again as items are
      // added.
      boolean atMaxSize = contentList.getMaxSize() == contentList.size();

      // A full list that does not allow adding ignores the whole paste.
      if ( allowAdd || !atMaxSize ) {
      
	  PolicyCMServer cmServer = getContentSession().getPolicyCMServer();

	  while (st.hasMoreTokens()) {
	      // token is on format "index:id" of the pasted entry.

	      String tok = st.nextToken();
	      // Tokens whose index comes out negative, or whose id is empty, are skipped.
	      int index = StringUtil.toInt(tok.substring(0, tok.indexOf(':')), -1);
	      String id = tok.substring(tok.indexOf(':') + 1, tok.length());

	      if (index >= 0 && ! StringUtil.isEmpty(id)) {
		  try {
		      ContentId cid = ContentIdFactory.createContentId(id).getContentId();

		      Policy policy = PolicyCMServerVersionUtil.getPolicy(cmServer, cid);

		      ContentReference cref = new ContentReference();

		      // A pasted reference metadata object becomes both the metadata id and, through its
		      // referred id, the target; any other content becomes the target directly.
		      if (policy instanceof ReferenceMetaData) {
			  cref.setReferenceMetaDataId(cid);			  
			  cref.setReferredContentId(((ReferenceMetaData)policy).getReferredContentId());
		      } else {
			  cref.setReferredContentId(cid);
		      }

		      // On a full list the client's index is replaced with 0, 1, 2 and so on. For example,
		      // pasting "5:a,7:b" into a full list that allows adding puts a at 0 and b at 1, and
		      // add trims the widgets pushed past maxSize.
		      if (atMaxSize) {
			  index = i;
			  i++;
		      }

		      logger.fine("adding " + cid + " at " + index);

		      add(oc, cref, index);
		  } catch (IllegalArgumentException e) {
		      throw new OrchidException(e);
		  }
	      }
	  }

      }


    } catch (CMException e) {
      throw new OrchidException(e);
    }
  }

  /**
   * Reorder the content list according to where entries were moved in the user
   * interface.
   */
  private void reorderAndCutItems(OrchidContext oc)
    throws OrchidException
  {
    try {
      String idString = cutItems.getValue();

      cutItems.setValue("");

      // Stays null when nothing was cut, which skips the removal loop below.
      ArrayList widgetsToRemove = null;
      
      if (!StringUtil.isEmpty(idString)) {
      
	  StringTokenizer st = new StringTokenizer(idString, ",");
	  
	  widgetsToRemove = new ArrayList();

	  while (st.hasMoreTokens()) {
	      // token is the index of the cut entry.
	      
	      String tok = st.nextToken();
	      int index = StringUtil.toInt(tok, -1);

	      if (index >= 0) {
		  OWidget widget = (OWidget) itemWidgets.get(index);
		  
		  widgetsToRemove.add(widget);
	      }
	  }
      }

      String orderString = itemOrder.getValue();
      itemOrder.setValue("");

      // The order string lists old positions separated by dots in their new sequence. For example,
      // "1.0.2" swaps the first two entries, and newOrder becomes {1,0,2}.
      if (orderString != null && orderString.length() > 0) {
        int[] newOrder = new int[itemWidgets.size()];
        StringTokenizer st = new StringTokenizer(orderString, ".");

        int i = 0;
        boolean keepOrder = true;

        while (st.hasMoreTokens()) {
          String number = st.nextToken().trim();

          try {
            newOrder[i] = Integer.parseInt(number);

            // keepOrder stays true only if every given position equals its own index, in which
            // case the list and widgets are left alone.
            if (newOrder[i] != i) {
              keepOrder = false;
            }

            i++;
          } catch (NumberFormatException nfe) {
              // One bad number drops the whole reorder, and also the cut removals that were
              // collected above.
              handleError("Could not reorder content list", nfe, oc);
            return;
          }
        }

        // Positions missing from the order string keep their own index.
        while (i < newOrder.length) {
          // The index is read before i++ runs, so each missing slot gets its own position: with 4
          // items and order "1.0", newOrder ends as {1,0,2,3}.
          newOrder[i] = i++;
        }

        if (!keepOrder) {
          // The stored list is rearranged first, and the widgets are then rebuilt in the same
          // order from newOrder.
          getContentListAwarePolicy().getContentList().rearrange(newOrder);

          ArrayList newEntryOrder = new ArrayList();

          for (int j = 0; j < newOrder.length; j++) {
            OWidget itemWidget = (OWidget) itemWidgets.get(newOrder[j]);

            // Only list item holders track index and first/last flags; other row widgets are just
            // moved.
            if (itemWidget instanceof OListItemHolder) {
              OListItemHolder liwi = (OListItemHolder) itemWidget;

              liwi.setIndex(j);

              if (j == 0) {
                liwi.setFirst(true);
              } else {
                liwi.setFirst(false);
              }

              if (j == newOrder.length - 1) {
                liwi.setLast(true);
              } else {
                liwi.setLast(false);
              }
            }

            newEntryOrder.add(itemWidget);
          }

          itemWidgets = newEntryOrder;
        }
      }

      if (widgetsToRemove != null) {
	  Iterator iter = widgetsToRemove.iterator();
	  
	  while (iter.hasNext()) {
	      Object widget = iter.next();

	      // Only edit holders are removed; a cut index that points to a self-drawing item widget
	      // is collected but ignored here.
	      if (widget instanceof OEditTocEntryHolder) {
		  unpublish((OEditTocEntryHolder)widget,
			     oc);
	      }
	  }
      }

    } catch (Exception cme) {
        handleError("Could not cut or reorder content list", cme,
                    oc);
    }
  }

  /**
   * @return the content list aware policy, or null if not available. If null
   * is returned an error message will be logged.
   */
  public ContentListAware getContentListAwarePolicy() {
    // Callers use the result without a null check, so this widget needs a ContentListAware policy.
    try {
      return (ContentListAware) getPolicy();
    } catch (ClassCastException cce) {
      logger.logp(Level.WARNING, CLASS, "getContentListAwarePolicy",
                 "Wrong policy class, got " + getPolicy().getClass().getName() + " expected " +
                 ContentListAware.class.getName(), cce);
      return null;
    }
  }

  /**
   * The four move methods find the holder's current position and skip a move that would leave it
   * where it is, such as moving the first row up.
   */
  protected void moveUp(OEditTocEntryHolder te, OrchidContext oc)
  {
    int currentPos = itemWidgets.indexOf(te);

    if (currentPos > 0) {
      moveEntry(currentPos, currentPos - 1, oc);
    }
  }

  protected void moveDown(OEditTocEntryHolder te, OrchidContext oc)
  {
    int currentPos = itemWidgets.indexOf(te);

    if (currentPos < itemWidgets.size() - 1) {
      moveEntry(currentPos, currentPos + 1, oc);
    }
  }

  protected void moveTop(OEditTocEntryHolder te, OrchidContext oc)
  {
    int currentPos = itemWidgets.indexOf(te);

    if (currentPos > 0) {
      moveEntry(currentPos, 0, oc);
    }
  }

  protected void moveBottom(OEditTocEntryHolder te, OrchidContext oc)
  {
    int currentPos = itemWidgets.indexOf(te);

    if (currentPos < itemWidgets.size() - 1) {
      moveEntry(currentPos, itemWidgets.size() - 1, oc);
    }
  }

  /**
   * itemCount is decremented from its own stored value, with 1 given to toInt as the default,
   * rather than recounted from itemWidgets.
   */
  protected void unpublish(OEditTocEntryHolder te, OrchidContext oc)
  {
    int currentPos = itemWidgets.indexOf(te);

    removeEntry(currentPos, oc);

    itemCount.setValue(String.valueOf(StringUtil.toInt(
        itemCount.getValue(), 1) - 1));
  }

  /**
   * Move a viewer fragment from one index to another in the list.
   */
  protected void moveEntry(int oldIndex, int newIndex,
                           OrchidContext oc)
  {
      // The widget list changes only after the content list move succeeds, so a CMException leaves
      // both in their old order.
      try {
        getContentListAwarePolicy().getContentList().move(oldIndex,
                                                          newIndex);

        Object o  = itemWidgets.remove(oldIndex);

        // After the remove the list is one shorter. For example, moving 0 to 2 in three items
        // leaves two, so newIndex 2 appends at the end.
        if (newIndex >= itemWidgets.size()) {
          itemWidgets.add(o);
        } else {
          itemWidgets.add(newIndex, o);
        }

      } catch (CMException e) {
        handleError("cm.msg.CouldNotMoveEntry", e, oc);
      }
  }

  protected void removeEntry(int index, OrchidContext oc)
  {
      try {
        getContentListAwarePolicy().getContentList().remove(index);
        OWidget widget = (OWidget) itemWidgets.remove(index);

        discardChild(widget);

	// Listeners are told after the widget has been discarded; the event carries it as its source.
	triggerListEvent(oc, new ListEvent(widget, ListEvent.REMOVE_EVENT));
      } catch (CMException e) {
        handleError("cm.msg.CouldNotRemoveEntry", e, oc);
      }
  }

    protected void insertNewReferenceMetaData(OEditTocEntryHolder te, OrchidContext oc)
    {
      int currentPos = itemWidgets.indexOf(te);

      insertNewReferenceMetaData(currentPos, oc);
    }

    /**
     * Only a ContentListAwarePolicy can create the metadata. The returned reference replaces the
     * row at index: the old widget at that position is discarded and released, and a new one is
     * built from the reference.
     */
    protected void insertNewReferenceMetaData(int index, OrchidContext oc)
    {
        try {
	    Policy contentListAwarePolicy = (Policy) getContentListAwarePolicy();
	    
	    if (contentListAwarePolicy instanceof ContentListAwarePolicy) {
		ContentReference reference = ((ContentListAwarePolicy)contentListAwarePolicy).insertNewReferenceMetaData(index);
		
		// This cast assumes the row at index is an edit holder.
		OEditTocEntryHolder entryHolder = (OEditTocEntryHolder) itemWidgets.remove(index);
		
		discardChild(entryHolder);
		entryHolder.release();
		
		initEntry(oc, ((ContentListAwarePolicy)contentListAwarePolicy).getContentList(), reference, index);
	    }
        } catch (CMException e) {
            handleError("cm.msg.CouldNotRemoveEntry", e, oc);
        }
    }
  
     public void updateSelf(OrchidContext oc)
        throws OrchidException
    {
        // Rebuilding happens before the superclass update, so the update sees the new children.
        if (alwaysSyncWithContentList) {
            clearListWidgets(oc);
            buildListWidgets(oc);
        }

        super.updateSelf(oc);
    }

  /**
   * Renders the select-all box only when there are rows. The four hidden fields always go inside
   * the list div, since client script fills them for the next decode.
   */
  public void localRender(OrchidContext oc)
    throws IOException, OrchidException
  {
    Device device = oc.getDevice();

    if (selectAll != null && itemWidgets.size() > 0) {
	selectAll.render(oc);
    
	device.print("&nbsp;");

	selectAllLabel.render(oc);
    }

    device.println("<div id='tocdiv" + getCompoundId() + "' class='toc'>");

    itemOrder.render(oc);
    itemCount.render(oc);
    pastedItems.render(oc);
    cutItems.render(oc);
      
    if (itemWidgets.size() == 0) {
      device.printLocalized("cm.msg.TocEmpty");
    } else {
      for (int i = 0; i < itemWidgets.size(); i++) {
        OWidget widget = (OWidget) itemWidgets.get(i);

	// Alternate row classes; the "edit" variants are used
	// when the move buttons are hidden.
	  
	String rowClass;

	// Rows alternate by position: for example, row 3 with move buttons hidden gets "oddedit", and
	// with move buttons shown it gets "odd".
	if ( (i % 2) == 0 ) {
	    if (!showMoveButtons) {
		rowClass = "evenedit";
	    } else {
		rowClass = "even";
	    }
	} else {
	    if (!showMoveButtons) {
		rowClass = "oddedit";
	    } else {
		rowClass = "odd";
	    }
	}

	// dorvavia:listindex carries the row's current position for client-side ordering.
	device.println("<div class='" + rowClass + "' dorvavia:listindex='" + i + "'>");

        // In edit mode the item is wrapped with a drag handle.
        if (PolicyWidgetUtil.isEditMode(this)) {
            device.print(
                    "<table><tr class='draghandle'><td class='draghandle' valign='top'><img src='images/handle.gif' /></td><td width='100%'>");
        }
	
	widget.render(oc);

        if (PolicyWidgetUtil.isEditMode(this)) {
            device.println("</td></tr></table>");
        }
	
	device.println("</div>");
      }
    }
    
    device.println("</div>");
  }

  public String getJSWidgetClassName() throws OrchidException
  {
    return "JSContentListAwareWidget";
  }

    public String getFriendlyName() throws OrchidException
    {
        return friendlyName;
    }


  public String[] getJSScriptDependencies() {
    return new String[]{"script/dorvavia-ui.js"};  
  }
  
  public String getInitScript() throws OrchidException
  {
    // Each script name ends in the compound id, so several of these widgets on one page get
    // separate sort objects and callbacks. The reorder callback passes the itemOrder field id, and
    // reorderAndCutItems later reads that field.
    return "var tocSort" + getCompoundId() + " = ToolMan.dragsort();\n" +
      "function reorder" + getCompoundId() + "() {\n" +
      "  reorderItems('tocdiv" + getCompoundId() + "', '" +
        itemOrder.getCompoundId() +  "', false)\n" +
      "}\n" +
      "function makeListSortable" + getCompoundId() + "() {\n" +
      "  tocSort" + getCompoundId() + ".makeListSortable(\n" +
      "    tocSort" + getCompoundId() + ",\n" +
      "    document.getElementById('tocdiv" + getCompoundId() + "'),\n" +
      "    'div', null, null,\n" +
      "    reorder" + getCompoundId() + ", verticalOnly);\n" +
      "}\n" +
      "makeListSortable" + getCompoundId() + "();\n" +
      JSWidgetUtil.genInitScript(this);
  }

  public String[] getInitParams() throws OrchidException
  {
      // Builds a JS array literal such as ["image", "video"]; the order comes from the HashSet and
      // is not fixed.
      StringBuffer resourceTypes = new StringBuffer("[");
      
      if (acceptedResourceTypes != null) {
	  
	  for (Iterator iter = acceptedResourceTypes.iterator(); iter.hasNext(); ) {
	      String resourceType = (String)iter.next();
	      resourceTypes.append(JSWidgetUtil.toJSString(resourceType));
	      
	      if (iter.hasNext()) {
		  resourceTypes.append(", ");
	      }
	  }
      }      
      
      resourceTypes.append("]");

    // The client reads these values by position, so their order, including the null in the
    // eleventh slot, must match the client class.
    return new String[] { JSWidgetUtil.toJSString(pastedItems.getCompoundId()),
			  JSWidgetUtil.toJSString(itemCount.getCompoundId()),
                          JSWidgetUtil.toJSString("tocdiv" + getCompoundId()),
                          "makeListSortable" + getCompoundId(),
  	                  String.valueOf(showCopyButton),
                          String.valueOf(showCheckboxes),
		  	  String.valueOf(PolicyUtil.getParameterAsBoolean("sendFormOnPaste", true, getPolicy())),
	                  String.valueOf(isPastePossible()),
			  JSWidgetUtil.toJSString(cutItems.getCompoundId()),
			  JSWidgetUtil.toJSArray(requiredInputTemplateIds),
                          null,
                          resourceTypes.toString() };
  }

    /**
     * Uses the same room test as add, so the client offers paste only when add would accept an
     * item; any failure reading the list counts as not possible.
     */
    private boolean isPastePossible() {
	try {
	    ContentList contentList = getContentListAwarePolicy().getContentList();

	    if (contentList.getMaxSize() < 0 ||
		contentList.allowAddToFullList() ||
		contentList.size() < contentList.getMaxSize()) {

		return true;
	    } else {
		return false;
	    }

	} catch (Exception e) {
	    logger.logp(Level.WARNING,
			CLASS,
			"isPastePossible",
			"Could not access content list ",
			e);

	    return false;
	}
    }
    
    /**
     * Copy acts on checked rows, so it is offered only when both the copy button and checkboxes
     * are enabled.
     */
    public boolean hasJSCopy() throws OrchidException
    {
	return showCopyButton && showCheckboxes;
    }

    public String getCopyButtonTooltip() {
	return "cm.label.CopyCheckedItems";
    }

    public boolean hasJSPaste() throws OrchidException
    {
	return showPasteButton;
    }

    public String getPasteButtonTooltip() {
        return null;
    }

    public boolean hasJSCut() throws OrchidException
    {
	return showCutButton;
    }

    public String getCutButtonTooltip() {
	return "cm.label.CutCheckedItems";
    }
  
  /**
   * Flow event listeners are kept in the delegate created in initSelf; these methods pass straight
   * through to it.
   */
  public List getFlowEventListeners() {
      return flowEventTD.getFlowEventListeners();
  }
  
  public void addFlowEventListener(FlowEventListener listener) {
      flowEventTD.addFlowEventListener(listener);
  }

  public List getEventListeners(Class c) {
      return flowEventTD.getEventListeners(c);
  }

    /**
     * The listener list is created on first registration, so triggerListEvent must allow for it
     * being null.
     */
    public void addListEventListener(WidgetEventListener listener) {

	if (listEventListeners == null) {
	    listEventListeners = new ArrayList();
	}

	listEventListeners.add(listener);
    }

    /**
     * A listener that throws is logged and skipped, and the remaining listeners still receive the
     * event.
     */
    private void triggerListEvent(OrchidContext oc, OrchidEvent listEvent) {

	if (listEventListeners != null) {
	    
	    for (Iterator iter = listEventListeners.iterator(); iter.hasNext(); ) {
		WidgetEventListener listEventListener = (WidgetEventListener)iter.next();

		try {
		    listEventListener.processEvent(oc, listEvent);
		} catch (OrchidException e) {
		    logger.logp(Level.WARNING,
				CLASS,
				"triggerListEvent",
				"Error processing list event", e);
		}
	    }
	}
    }
}
