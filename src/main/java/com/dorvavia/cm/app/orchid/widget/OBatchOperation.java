/*
 * Runs a pluggable ContentOperation over a list of content ids, one item per Ajax round trip, and
 * reports progress and failures to a client-side JSBatchOperation widget. A click on the execute
 * button reaches StartBatchOperation, which stores any configuration widget and clears _started.
 * Custom events on the same button reach ExecuteNext: the first one builds _processList and resets
 * the index, and each later one processes the next id. The listeners share _started, _processList,
 * _processlListIndex and _failList. The ids come from the paste list, or from the search widget's
 * results when that tab is active.
 */
package com.dorvavia.cm.app.orchid.widget;

import com.dorvavia.application.ApplicationNotRunningException;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.impl.OFailListWidget;
import com.dorvavia.cm.app.orchid.widget.impl.list.LazyList;
import com.dorvavia.cm.app.orchid.widget.impl.list.OInMemoryContentList;
import com.dorvavia.cm.app.search.OSearchResultProvider;
import com.dorvavia.cm.app.util.ComplexWidgetUtil;
import com.dorvavia.cm.app.util.UIUtil;
import com.dorvavia.cm.app.widget.OComplexPolicyWidget;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.cm.app.widget.impl.JSWidgetBase;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.PermissionFactory;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.gui.orchid.widget.ODorvaviaTabbedPaneHandler;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.OAjaxTrigger;
import com.dorvavia.orchid.ajax.event.ClickEvent;
import com.dorvavia.orchid.ajax.event.CustomEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.ajax.trigger.JsEventTriggerType;
import com.dorvavia.orchid.ajax.trigger.OAjaxTriggerOnEvent;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.js.JSClipEncoder;
import com.dorvavia.orchid.js.JSWidget;
import com.dorvavia.orchid.js.JSWidgetUtil;
import com.dorvavia.orchid.widget.OButton;
import com.dorvavia.orchid.widget.OPane;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTabbedPaneHandler;
import com.dorvavia.orchid.widget.OWidget;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Component to perform a ContentOperation on a list of contentIds. If a
 * contentOperation needs configuration you can instead make it an OWidget;
 * it is then rendered as part of this widget.
 */
@PublicApi
public class OBatchOperation extends OComplexPolicyWidget implements Viewer,
        Editor, JSWidget {
  /**
   * Carries two texts: the exception message for the log and a user message, which getFailureEntry
   * formats as a message bundle key before showing it.
   */
  public static class OperationFailedException extends Exception {
    private static final long serialVersionUID = 1L;
    private final String _userErrorMessage;

    public OperationFailedException(String message, String userErrorMessage,
        Throwable cause) {
      super(message, cause);
      this._userErrorMessage = userErrorMessage;
    }

    public String getUserErrorMessage() {
      return _userErrorMessage;
    }

  }

  /**
   * Upper limit on search results, used when the policy has no maxSearchResultSize parameter.
   */
  private final static int DEFAULT_MAX_SEARCH_RESULT_SIZE = 100000;

  private final static String SEARCH_WIDGET_POLICY_NAME = "searchWidget";

  private final static String OPERATION_CLASS_NAME = "operationClassName";
  private static final String MAX_SEARCH_RESULT_SIZE = "maxSearchResultSize";

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LogUtil.getLog();

  /**
   * Answers custom events and does the real work, at most one content id per event.
   */
  private class ExecuteNext extends StandardAjaxEventListener {
    private static final String GENERAL_FAILURE = "cm.widget.BatchOperation.GeneralFailure";
    private static final String PERMISSION_DENIED = "cm.widget.BatchOperation.PermissionDenied";

    private final String _boxOperationStoppedTitle;
    private final String _boxOperationStoppedText;
    private final String _stopButtonId;

    public ExecuteNext(String title, String text, String stopButtonId) {
      this._boxOperationStoppedTitle = title;
      this._boxOperationStoppedText = text;
      this._stopButtonId = stopButtonId;
    }

    @Override
    public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
      return e instanceof CustomEvent;
    }

    /**
     * Every branch returns eight values in one order: failed flag, failure HTML, percent, encoded
     * clip, box title, box text, stop button id and processed count.
     */
    @Override
    public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
        throws OrchidException {
      Object[] results = null;
      // The first custom event after a click only prepares the run, so no item is processed on
      // that round trip.
      if (!_started) {
        _started = true;
        // The startup reply reports nothing processed yet, with zero progress.
        results = new Object[] { false, null, 0, 0, 0, 0, 0, 0 };
        start(oc);
      } else {
        String html = null;
        ContentId id = null;
        if (hasMoreToProcess()) {
          // Post-increment, so the index already counts this item when progress is computed below.
          id = _processList.get(_processlListIndex++);
          try {
            // Missing write permission is treated like any other failure, so the item lands in the
            // fail list under the permission-denied message key.
            if (!hasWritePermission(id)) {
              throw new OperationFailedException(
                  "Caller is not allowed to alter content "
                      + id.getContentIdString(), PERMISSION_DENIED, null);
            }
            CmClient cmClient = DorvaviaApplication.getApplication(oc)
                .getCmClient();

            _contentOperation.execute(cmClient, id);
            html = null;
          } catch (OperationFailedException e) {
            _failList.add(id);
            html = getFailureEntry(id, e, oc.getMessageBundle());
          } catch (RuntimeException e) {
            _failList.add(id);
            html = getFailureEntry(id, e, oc.getMessageBundle());
          }
        }

        // A null html means success, including the case where no item was left to process.
        boolean itemFailed = (html != null);
        int progress = getCurrentProgressLevel();
        // The clip is only looked up for failed items; a CMException there becomes an
        // OrchidException and no callback is returned for this event.
        String encodedClip = itemFailed ? getEncodedClip(oc, id) : null;
        // At 100 percent the client gets the "done" texts instead of the "stopped" texts given to
        // the constructor.
        if (progress == 100) {
          String boxTitle = LocaleUtil.format(
              "cm.widget.BatchOperation.OperationDoneTitle", oc
                  .getMessageBundle());
          String boxText = LocaleUtil.format(
              "cm.widget.BatchOperation.OperationDoneDescr", oc
                  .getMessageBundle());
          results = new Object[] { itemFailed, html, progress, encodedClip,
              boxTitle, boxText, _stopButtonId, _processlListIndex };
          // The fail list is handed over only once the run completes, so the failed-items column
          // is filled only after a full pass.
          _failedLastBatchList.setData(oc, _failList);
        } else {
          results = new Object[] { itemFailed, html, progress, encodedClip,
              _boxOperationStoppedTitle, _boxOperationStoppedText,
              _stopButtonId, _processlListIndex };
        }
      }
      return new JSCallback("Jasmine.findWidgetById('" + getCompoundId()
          + "').postServerProcessItem", results);
    }

    /**
     * An empty list counts as 100 right away, which also avoids dividing by zero. With 3 items and
     * index 1 the result is 1*100/3 = 33.
     */
    private int getCurrentProgressLevel() {
      int progress = _processList.size() == _processlListIndex ? 100
          : (_processlListIndex * 100 / _processList.size());
      return progress;
    }

    private boolean hasMoreToProcess() {
      return _processlListIndex < _processList.size();
    }

    /**
     * The content name is looked up for display; if that fails the id string is used instead.
     */
    private String getFailureEntry(ContentId id, Exception e,
        ResourceBundle messageBundle) {
      LOG.log(Level.WARNING, "Operation failed for " + id.getContentIdString(),
          e);

      String contentName;
      try {
        contentName = getPolicy().getCMServer().getContent(id).getName();
      } catch (CMException e1) {
        contentName = id.getContentIdString();
      } catch (ApplicationNotRunningException e1) {
        contentName = id.getContentIdString();
      }

      String userErrorMessage;

      if (e instanceof OperationFailedException) {
        OperationFailedException ofe = (OperationFailedException) e;

        userErrorMessage = LocaleUtil.format(ofe.getUserErrorMessage(),
            messageBundle);
      } else {
        userErrorMessage = LocaleUtil.format(GENERAL_FAILURE, messageBundle);
      }

      // The failure is added before this runs, so the first failure (size 1) gets class "even",
      // the second "odd", and so on.
      String html = "<div "
          + (_failList.size() % 2 == 1 ? " class=\"even\"" : " class=\"odd\"")
          + " title=\"" + id.getContentId().getContentIdString() + "\">"
          + escapeHtml(contentName) + "<span>" + userErrorMessage + "</span></div>";
      return html;
    }

    /**
     * Builds the encoded clip for a failed item from the resource data of its policy.
     */
    private String getEncodedClip(OrchidContext oc, ContentId id)
        throws OrchidException {
      String encodedClip;
      try {
        Map<?, ?> resourceData = UIUtil.getResourceData(oc, getPolicy()
            .getCMServer().getPolicy(id));
        encodedClip = JSClipEncoder.getDefaultEncoder().encodeClip(resourceData);
      } catch (CMException e) {
        throw new OrchidException("Could not get clip for content " + id, e);
      }
      return encodedClip;
    }

    /**
     * A CMException is logged and counts as no permission.
     */
    private boolean hasWritePermission(ContentId id) {
      boolean writePermission = false;
      try {
        writePermission = getPolicy().getCMServer().checkPermission(id,
            PermissionFactory.create("WRITE", id), true);
      } catch (CMException e) {
        LOG.log(Level.WARNING, "CMException while checking permission for "
            + id.getContentIdString(), e);
      }
      return writePermission;
    }
  }

  /**
   * Handles the execute button click before a run begins.
   */
  private class StartBatchOperation extends StandardAjaxEventListener {
    @Override
    public boolean triggeredBy(OrchidContext oc, AjaxEvent e) {
      return e instanceof ClickEvent;
    }

    @Override
    public JSCallback processEvent(OrchidContext oc, AjaxEvent event)
        throws OrchidException {
      // Storing first saves the operation's settings, taken from the form fields decoded on this
      // click, before any item is processed.
      if (_contentOperation instanceof OPolicyWidget) {
        try {
          ((OPolicyWidget) _contentOperation).store();
        } catch (CMException e) {
          throw new OrchidException(e);
        }
      }
      // Clearing the flag makes the next custom event start a new run rather than continue the old
      // one.
      _started = false;
      Object[] results = { false, null, 0, 0, 0, 0, 0, 0 };
      return new JSCallback("Jasmine.findWidgetById('" + getCompoundId()
          + "').postServerStart", results);
    }
  }

  public interface ContentOperation {
    public void execute(CmClient cmClient, ContentId id)
        throws OperationFailedException;

    public String getName();
  }

  private OInMemoryContentList _pasteList;

  private OButton _executeButton;

  private OButton _stopButton;

  private OSubmitButton _doneButton;

  private ContentOperation _contentOperation;

  private List<ContentId> _processList;

  /**
   * Ids that failed in the current run; cleared when a run starts.
   */
  private List<ContentId> _failList;

  /**
   * Shows the failures of the last completed run, with paste and remove turned off.
   */
  private OInMemoryContentList _failedLastBatchList;

  private OFailListWidget _failWhileInProgessList;

  private OAjaxTrigger _onClickTrigger;

  /**
   * Index of the next id in _processList; it is also sent to the client as the processed count.
   */
  private int _processlListIndex;

  private JSWidgetBase _jsWidget;

  private OSearchResultProvider _searchWidget;

  private ODorvaviaTabbedPaneHandler _paneHandler;

  private String _operationSourceHeading;

  private int _maxSearchResultSize;

  private OPane _searchPane;

  private OPane _pastePane;

  private StandardAjaxEventListener _onClickListener;

  private String _failLastBatchHeading;

  /**
   * False until the first custom event after a click has built the process list.
   */
  private boolean _started;

  /**
   * Sets _contentOperation and _onClickListener, which initChildPolicyWidgets then uses.
   */
  @Override
  public void initSelf(OrchidContext oc) throws OrchidException {
    _jsWidget = new JSWidgetBase(this);
    _jsWidget.initTryInitJSWidget(oc);

    _started = false;

    _failList = new ArrayList<ContentId>();
    _failWhileInProgessList = new OFailListWidget();
    addAndInitChild(oc, _failWhileInProgessList);

    _processList = new ArrayList<ContentId>();

    _executeButton = new OButton();

    addAndInitChild(oc, _executeButton);

    // Both Ajax listeners are tied to the execute button, and the trigger posts this whole
    // widget's form.
    _onClickTrigger = new OAjaxTriggerOnEvent(_executeButton, JsEventTriggerType.CLICK);
    _onClickTrigger.setFormPostSource(this);
    addAndInitChild(oc, _onClickTrigger);

    _onClickListener = new StartBatchOperation();

    String boxOperationStoppedTitle = LocaleUtil.format(
        "cm.widget.BatchOperation.OperationStoppedTitle", oc
            .getMessageBundle());
    String boxOperationStoppedText = LocaleUtil.format(
        "cm.widget.BatchOperation.OperationStoppedDescr", oc
            .getMessageBundle());

    _stopButton = new OButton();
    _stopButton.setStylesheetClass("batchOperationStopButton");
    // Stopping is handled in the client script; the server just sees no further custom events.
    _stopButton.setOnClick("Jasmine.findWidgetById(\"" + getCompoundId()
        + "\").stop();");
    _stopButton.setLabel(LocaleUtil.format(
        "cm.widget.BatchOperation.Stop", oc.getMessageBundle()));
    addAndInitChild(oc, _stopButton);

    _doneButton = new OSubmitButton();
    _doneButton.setLabel(LocaleUtil.format(
            "cm.action.Close", oc.getMessageBundle()));
    _doneButton.setStylesheetClass("progressBlockCloseButton");
    // After closing, the paste list's widgets are refreshed.
    _doneButton.addSubmitListener(new WidgetEventListener() {
      public void processEvent(OrchidContext oc, OrchidEvent e)
          throws OrchidException {
        _pasteList.updateListWidgets(oc);
      }
    });
    _doneButton.setEnabled(false);
    addAndInitChild(oc, _doneButton);
    // The client done() call is put before the button's own onClick code.
    String onClick = _doneButton.getOnClick();
    _doneButton.setOnClick("Jasmine.findWidgetById(\"" + getCompoundId()
        + "\").done();" + onClick);

    // The stop button id is passed so every ExecuteNext reply can name it.
    StandardAjaxEventListener processNextListener = new ExecuteNext(
        boxOperationStoppedTitle, boxOperationStoppedText,
        _stopButton.getCompoundId());

    // Both listeners sit on the same button; triggeredBy keeps them apart by event type, click or
    // custom.
    getTree().registerAjaxEventListener(_executeButton, _onClickListener);
    getTree().registerAjaxEventListener(_executeButton, processNextListener);
    _operationSourceHeading = LocaleUtil.format(
        "cm.widget.BatchOperation.OperationSourceHeading", oc
            .getMessageBundle());

    _pasteList = new OInMemoryContentList();
    addAndInitChild(oc, _pasteList);

    _failLastBatchHeading = LocaleUtil.format(
        "cm.widget.BatchOperation.FailPaneHeading", oc.getMessageBundle());
    _failedLastBatchList = new OInMemoryContentList();
    _failedLastBatchList.setPasteEnabled(false);
    _failedLastBatchList.setRemoveEnabled(false);
    _failedLastBatchList.setCopyAllEnabled(true);
    addAndInitChild(oc, _failedLastBatchList);

    // The operation's getName result is used as a message key for the execute button label.
    _contentOperation = createContentOperation(PolicyUtil.getParameter(
        OPERATION_CLASS_NAME, getPolicy()));
    _executeButton.setLabel(LocaleUtil.format(_contentOperation
        .getName(), oc.getMessageBundle()));
    // Taken from the policy parameter, or 100000 when none is set.
    _maxSearchResultSize = PolicyUtil.getParameterAsInt(
        MAX_SEARCH_RESULT_SIZE, DEFAULT_MAX_SEARCH_RESULT_SIZE, getPolicy());
  }

  /**
   * Only a child policy named "searchWidget" is accepted, and it must be an OSearchResultProvider;
   * any other name throws.
   */
  @Override
  public void initChildPolicyWidgets(OrchidContext oc) throws CMException,
      OrchidException {
    assertOnlySearchWidgetInChildPolicies();

    Policy selectedChildPolicy = getPolicy().getChildPolicy(
        SEARCH_WIDGET_POLICY_NAME);

    if (selectedChildPolicy != null) {
      OPolicyWidget policyWidget = ComplexWidgetUtil.getChildPolicyWidget(
          getContentSession(), selectedChildPolicy);
      assertSearchWidgetIsCategorizedSearch(policyWidget);
      _searchWidget = ((OSearchResultProvider)policyWidget);

      ComplexWidgetUtil.initializeChildPolicyWidget(_searchWidget,
          this);

      addAndInitChildPolicyWidget(oc, _searchWidget);
    }

    // An operation that is also a widget is added as a child; if it is a policy widget it shares
    // this widget's content session and policy.
    if (_contentOperation instanceof OWidget) {
      if (_contentOperation instanceof OPolicyWidget) {
        OPolicyWidget contentOperationWidget = (OPolicyWidget) _contentOperation;
        contentOperationWidget.setContentSession(getContentSession());
        contentOperationWidget.setPolicy(getPolicy());
        addAndInitChildPolicyWidget(oc, contentOperationWidget);
      } else {
        addAndInitChild(oc, (OWidget) _contentOperation);
      }
      // Decoding the operation widget on the click lets store() in StartBatchOperation see the
      // user's input.
      _onClickListener.addDecodeWidget((OWidget) _contentOperation);
    }
  }

  /**
   * The tabs are built only when there is a search widget: search first, then paste. start checks
   * which of them is active.
   */
  protected void postInit(OrchidContext oc) throws OrchidException {
    if (null != _searchWidget) {
      _paneHandler = new ODorvaviaTabbedPaneHandler(
          new OTabbedPaneHandler.OAjaxPaneSwitcher());

      addAndInitChild(oc, _paneHandler);
      String searchPaneHeading = LocaleUtil.format(
          "cm.widget.BatchOperation.SearchPaneHeading", oc.getMessageBundle());
      _searchPane = _paneHandler.createTabPane(searchPaneHeading,
          _searchWidget);
      _paneHandler.addPane(oc, _searchPane);

      String pastePaneHeading = LocaleUtil.format(
          "cm.widget.BatchOperation.PastePaneHeading", oc.getMessageBundle());
      _pastePane = _paneHandler.createTabPane(pastePaneHeading, _pasteList);
      _paneHandler.addPane(oc, _pastePane);
    }
  }

  private void assertSearchWidgetIsCategorizedSearch(OPolicyWidget widget)
      throws OrchidException {
    if (!(widget instanceof OSearchResultProvider)) {
      throw new OrchidException(
          "Field searchWidget must be of type OSearchResultProvider.");
    }
  }

  private void assertOnlySearchWidgetInChildPolicies() throws CMException,
      OrchidException {
    List<String> policyNames = getPolicy().getChildPolicyNames();
    for (String policyName : policyNames) {
      if (!SEARCH_WIDGET_POLICY_NAME.equals(policyName)) {
        throw new OrchidException("Bad field \"" + policyName
            + "\": Only \"" + SEARCH_WIDGET_POLICY_NAME + "\" allowed.");
      }
    }
  }

  /**
   * A null class name gives an operation that does nothing, named "No operation".
   */
  private ContentOperation createContentOperation(String operationClassName)
      throws OrchidException {
    ContentOperation result;

    if (operationClassName == null) {
      result = new ContentOperation() {
        public void execute(CmClient cmClient, ContentId id) {
        }

        public String getName() {
          return "No operation";
        }
      };
    } else {
      // Loads the class through the thread's context class loader and needs a public no-argument
      // constructor; any Throwable is wrapped in an OrchidException.
      try {
        result = (ContentOperation) Class.forName(operationClassName, true,
            Thread.currentThread().getContextClassLoader()).newInstance();
      } catch (Throwable e) {
        throw new OrchidException("Failed to create content operation"
            + operationClassName, e);
      }
    }

    return result;
  }

  /**
   * Escapes the five HTML special characters, so "a<b" becomes "a&lt;b"; null stays null.
   */
  private static String escapeHtml(String text) {
    if (text == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * The search results are used only when there is a search widget and its tab is active;
   * otherwise the paste list is used.
   */
  private void start(OrchidContext oc) throws OrchidException {
    /* Use search results? */
    if (_searchWidget != null && _paneHandler.getActivePane() == _searchPane) {
      _processList = _searchWidget.getSearchResult();
      readFully(_processList);
      _failList.clear();
    } else {
      /* just use the pastePane */
      _processList = _pasteList.getContentList();
      _failList.clear();
    }
    _processlListIndex = 0;
  }

  /**
   * Limits the list to _maxSearchResultSize entries, loading lazy lists fully up to that limit.
   */
  private void readFully(List<ContentId> list) {
    if (list instanceof LazyList) {
      try {
        // Asking for the element at index size makes a LazyList load more; the loop ends at the
        // limit or when IndexOutOfBoundsException marks the end.
        for (;;) {
          int size = list.size();

          if (size >= _maxSearchResultSize) {
            break;
          }

          list.get(size);
        }
      } catch (IndexOutOfBoundsException e) {
        // Done reading.
      }
    } else {
      // Clearing the subList view removes the extra tail from the list itself, so 120 items with a
      // limit of 100 become 100.
      if (list.size() > _maxSearchResultSize) {
        list.subList(_maxSearchResultSize, list.size()).clear();
      }
    }
  }

  /**
   * Renders the operation's settings, the execute button, a source column and a failed-items
   * column, then the modal progress block with fixed element ids.
   */
  public void localRender(OrchidContext oc)
      throws OrchidException, IOException {

    _jsWidget.renderTrySetJSWidgetInitScript();

    Device device = oc.getDevice();

    if (_contentOperation instanceof OWidget) {
      ((OWidget) _contentOperation).render(oc);
      device.println("<br/>");
    }

    String boxTitle = LocaleUtil.format(
        "cm.widget.BatchOperation.OperationInProgressTitle", oc
            .getMessageBundle());
    String boxWaitText = LocaleUtil.format(
        "cm.widget.BatchOperation.OperationInProgressDescr", oc
            .getMessageBundle());
    String itemsProcessedText = LocaleUtil.format(
        "cm.widget.BatchOperation.ItemsProcessed", oc.getMessageBundle());

    _executeButton.render(oc);
    _onClickTrigger.render(oc);

    device.println("<table width='100%'>");
    device.println("<tr valign='top'>");
    device.println("<td width='48%'>");
    device.println("<h2>" + _operationSourceHeading + "</h2>");
    if (_searchWidget == null) {
      _pasteList.render(oc);
    } else {
      _paneHandler.render(oc);
    }
    device.println("</td>");

    device.println("<td width='6%'>&nbsp;</td>");

    device.println("<td width='48%'>");
    // The failed column gets its heading and list only after a run has left failures.
    if (_failedLastBatchList.getContentList().size() > 0) {
      device.println("<h2>" + _failLastBatchHeading + "</h2>");
      _failedLastBatchList.render(oc);
    }
    device.println("</td>");
    device.println("</tr>");
    device.println("</table>");

    device
        .println("<div id='modalBoxBlocker'></div><div id='progressWrapper'><div id='progressBlock'>");
    device.println("<h2 id='modalBoxTitle'>" + boxTitle + "</h2>");
    device.println("<p id='modalBoxDesc'>" + boxWaitText + "</p>");

    device
        .println("<div id='batchOpProgressOuter'><div id='batchOpProgressInner'></div></div>");

    device
        .println("<div id='batchStatusRow'><div id='batchOpProcessCount'>"
            + itemsProcessedText + " <span>0</span></div>");
    _stopButton.render(oc); 
    _doneButton.render(oc);
    
    device.print("</div>");
    device.print("<div id='batchFailureSet'>");
    _failWhileInProgessList.render(oc);
    device.print("</div></div>");

    _jsWidget.renderTryRenderJSWidget(oc);    
  }

  public String getFriendlyName() throws OrchidException {
    return null;
  }

  /**
   * The three ids are turned into JS strings with toJSString; the last entry is already a
   * JavaScript array literal and is passed as it stands.
   */
  public String[] getInitParams() throws OrchidException {
    return new String[] { JSWidgetUtil.toJSString(_executeButton.getCompoundId()),
        JSWidgetUtil.toJSString(_failWhileInProgessList.getCompoundId()),
        JSWidgetUtil.toJSString(_doneButton.getButtonId()),
        "['userSession', 'nav', 'search']" };
  }

  public String getInitScript() throws OrchidException {
    return JSWidgetUtil.genInitScript(this);
  }

  public String[] getJSScriptDependencies() {
    return null;
  }

  public String getJSWidgetClassName() throws OrchidException {
    return "JSBatchOperation";
  }
}
