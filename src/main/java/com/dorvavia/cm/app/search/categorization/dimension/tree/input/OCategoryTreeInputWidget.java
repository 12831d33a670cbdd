/*
 * Edits or displays the categories and free-text attributes that a content item gets within one
 * tree-shaped category dimension. initSelf builds the child widgets once: a help text, a content
 * list holding the chosen categories and an attributes text area. In content session mode 2 it
 * also builds an AJAX tree, and SelectAjaxListener keeps that tree's selection and the content
 * list in step; other modes build a read-only attributes output instead. updateSelf re-marks tree
 * nodes from the policy and reloads the attributes, storeSelf writes the text area back as a
 * comma-separated list, and localRender picks a layout by mode and by the session's "rendermode"
 * value.
 */
package com.dorvavia.cm.app.search.categorization.dimension.tree.input;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.impl.OAjaxContentTreeSelectWidget;
import com.dorvavia.cm.app.search.categorization.dimension.SeparatedStringUtil;
import com.dorvavia.cm.app.search.categorization.dimension.tree.CategoryTreePolicy;
import com.dorvavia.cm.app.search.widget.OCategorizationHelpText;
import com.dorvavia.cm.app.widget.OContentListPolicyWidget;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.Article;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.util.ContentFilter;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.ajax.AjaxEvent;
import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.orchid.ajax.event.CategoryTreeSelectEvent;
import com.dorvavia.orchid.ajax.listener.StandardAjaxEventListener;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.render.CategoryTreeSelectRenderer;
import com.dorvavia.orchid.widget.OInput;
import com.dorvavia.orchid.widget.OLabel;
import com.dorvavia.orchid.widget.OSimpleContainer;
import com.dorvavia.orchid.widget.OTextArea;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ListIterator;
import java.util.Set;

@SuppressWarnings("serial")
public class OCategoryTreeInputWidget extends OFieldPolicyWidget implements Editor, Viewer
{
    /**
     * Cast from getPolicy in initSelf; supplies the stored category list, the attributes set, the
     * dimension name and the category tree policy.
     */
    private CategoryTreeInputPolicy _inputPolicy;
    
    private SeparatedStringUtil _separatedStringUtil;

    private OCategorizationHelpText _widgetHelpText;
    
    /**
     * Created only in mode 2 and null otherwise, so code that uses it either checks for null or
     * runs only in mode 2.
     */
    private OAjaxContentTreeSelectWidget _treeWidget;

    private OContentListPolicyWidget _contentListWidget;

    private OLabel _attributesLabel;

    private OTextArea _attributesTextArea;

    /**
     * Created only outside mode 2.
     */
    private OTextOutput _attributesTextOutput;

    /**
     * Frame size from the policy parameters "width" and "height", defaulting to 250 and 150
     * pixels.
     */
    private int _width;

    private int _height;
    
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        _separatedStringUtil = new SeparatedStringUtil();
        
        _inputPolicy = (CategoryTreeInputPolicy) getPolicy();

        String helpText = PolicyUtil.getHelp(_inputPolicy);

        _width = PolicyUtil.getParameterAsInt(
                "width", 250, _inputPolicy);

        _height = PolicyUtil.getParameterAsInt(
                "height", 150, _inputPolicy);
        
        _widgetHelpText = new OCategorizationHelpText(
                LocaleUtil.format(helpText, oc.getMessageBundle()));
        addAndInitChild(oc, _widgetHelpText);
        
        // Bound to the same policy as this widget, so its entries are the categories stored on the
        // content.
        _contentListWidget = new OCategoryTreeInputListPolicyWidget(getCompoundId());
        _contentListWidget.setPolicy(_inputPolicy);
        _contentListWidget.setContentSession(getContentSession());
        
        addAndInitChild(oc, _contentListWidget);
                
        _attributesLabel = new OLabel();
        _attributesLabel.setText(LocaleUtil.format(
                "cm.categorization.attributes", oc.getMessageBundle()));
        _attributesLabel.setStylesheetClass("metadata-label");
        addAndInitChild(oc,  _attributesLabel);

        _attributesTextArea = new OTextArea();
        _attributesTextArea.setColumns(40);
        _attributesTextArea.setRows(3);
        _attributesTextArea.setStyle("width:98%;max-width:250px;");
        _attributesTextArea.setStylesheetClass("attributesInput");
        addAndInitChild(oc, _attributesTextArea);
        
        // Filled before the mode branch because the read-only branch reads the text area's value
        // to build its output.
        updateAttributesTextArea();
        
        // Mode 2 is the edit mode
        if (getContentSession().getMode() == 2) {
            // The tree starts at the root category from the category tree policy; the root is
            // shown but RootNotSelectableContentFilter keeps it from being picked.
            ContentId rootId = getCategoryTreePolicy().
                    getRootCategoryContentId().getContentId();
            
            _treeWidget = new OAjaxContentTreeSelectWidget();
            _treeWidget.setRootId(rootId);
            // Puts no limit on how many categories can be chosen.
            _treeWidget.setMaxSelections(Integer.MAX_VALUE);
            _treeWidget.setSelectableContentFilter(new RootNotSelectableContentFilter(rootId));
            _treeWidget.setDisplayContentFilter(new NoArticlesContentFilter());
            _treeWidget.setFrameHeight(_height);
            _treeWidget.setFrameWidth(_width);
            
            _treeWidget.setHierarchyModel(
                    DorvaviaApplication.getSystemConfig(oc).createDefaultHierarchyModel());
            _treeWidget.setTreeRenderer(new CategoryTreeSelectRenderer(this));
            
            addAndInitChild(oc, _treeWidget);
    
            // The listener decodes and re-renders this widget for each event and is registered
            // with the widget tree, so select events from the rendered tree reach processEvent.
            SelectAjaxListener selectAjaxListener = new SelectAjaxListener();
            selectAjaxListener.addDecodeWidget(this);
            selectAjaxListener.addRenderWidget(this);
    
            getTree().registerAjaxEventListener(this, selectAjaxListener);
        }
        else {
            _attributesTextOutput = new OTextOutput();
            _attributesTextOutput.setStylesheetClass("tag-attributes");
            
            // For example, a text area holding "news, sports, " gives "news, sports" after
            // trimming and dropping the trailing comma.
            String attributesText = getCommaSeparatedValues(_attributesTextArea);
            
            // With no attributes a localized placeholder is wrapped in a span, and HTML encoding
            // is turned off only in that case so the span renders as markup while user text stays
            // encoded.
            if (attributesText == null || attributesText.length() == 0) {
                attributesText = String.format("<span class=\"empty-field\">%s</span>",
                        LocaleUtil.format("cm.categorization.attributes.empty",
                                oc.getMessageBundle()));

                _attributesTextOutput.setHtmlEncode(false);
            }
            
            _attributesTextOutput.setText(attributesText);
            addAndInitChild(oc, _attributesTextOutput);
        }
    }

    /**
     * Clears the tree selection and then marks each category referred to by the policy's content
     * list; without a tree the loop walks the list with no effect.
     */
    public void initValueFromPolicy() throws CMException
    {
        if (null != _treeWidget && null != _treeWidget.getTreeModel()) {
            _treeWidget.getTreeModel().unselectAll();
        }
        
        ContentList contentList = _inputPolicy.getContentList();
        
        ListIterator<ContentReference> listIterator = contentList.getListIterator();
        
        while (listIterator.hasNext()) {
            ContentId referredContentId = listIterator.next().getReferredContentId();
            if (null != _treeWidget) {
                _treeWidget.getTreeModel().setSelectedContentId(referredContentId);
            }
        }
    }

    /**
     * Resyncs the tree and the attributes text from the policy after the base update, wrapping
     * CMException in OrchidException.
     */
    public void updateSelf(OrchidContext oc) throws OrchidException
    {
        super.updateSelf(oc);

        try {
            initValueFromPolicy();
            
            updateAttributesTextArea();
        } catch (CMException e) {
            throw new OrchidException("Error updating tree from policy", e);
        }
    }

    /**
     * The text area exists in every mode, so this reads it even in read-only mode; its value is
     * split at commas by SeparatedStringUtil to form the new attributes.
     */
    public void storeSelf() throws CMException
    {
        super.storeSelf();
        String separatedStrings = _attributesTextArea.getValue();
        _inputPolicy.setAttributes(_separatedStringUtil.createList(separatedStrings, ","));
    }

    /**
     * The heading shows the dimension name; if that lookup fails an empty h2 is still written.
     */
    public void localRender(OrchidContext oc) throws OrchidException, IOException
    {
        Device out = oc.getDevice();

        out.print("<h2>");
        try {
            out.print(_inputPolicy.getCategoryDimension().getName());
        } catch (CMException ex) {
            // Ignore.
        }
        out.println("</h2>");
        
        if (getContentSession().getMode() == 2) {
            // Outside the "small" render mode the tree and the list sit side by side, each 48%
            // wide; in small mode the tree gets its fixed pixel width and the list stays in the
            // page but hidden.
            if (shouldShowList()) {

                String treeframeStyling = "max-width: 280px; min-width: 140px;";

                out.print("<div class=\"treecategory\">");
                _treeWidget.setFrameWidth(48);
                _treeWidget.setIsWidthInPercent(true);
                _treeWidget.setExtraStyling(treeframeStyling);
                _treeWidget.render(oc);
                // "%%" yields a literal percent sign, and the frame height in pixels comes from
                // _height.
                out.print(String.format("<div class=\"treeframe nodrag\" style=\"%sheight: %dpx; width: 48%%; margin-left: 4px;\">",
                                        treeframeStyling,
                                        _height));
                _contentListWidget.render(oc);
                
                out.print("</div>");
                out.print("</div>");
            }
            else {
                _treeWidget.setFrameWidth(_width);
                _treeWidget.setIsWidthInPercent(false);
                _treeWidget.render(oc);

                out.print("<div style=\"display: none;\">");
                _contentListWidget.render(oc);
                out.print("</div>");
            }
            
            // A container is built on each render to group the help text, label and text area
            // under the "attributes-container" class.
            OSimpleContainer container = new OSimpleContainer();
            container.setStylesheetClass("attributes-container");
            container.addAndInitChild(oc, _widgetHelpText);
            container.addAndInitChild(oc, _attributesLabel);
            container.addAndInitChild(oc, _attributesTextArea);
            addAndInitChild(oc, container);
            
            container.render(oc);
        }
        else {
            // Read-only view: the category list inside a div _width pixels wide, followed by the
            // label and the attributes output.
            out.println(String.format("<div style=\"width: %dpx;\">", _width));
            
            _contentListWidget.render(oc);
            
            out.println("</div>");
            
            OSimpleContainer container = new OSimpleContainer();
            container.setStylesheetClass("attributes-container");
            container.addAndInitChild(oc, _attributesLabel);
            container.addAndInitChild(oc, _attributesTextOutput);
            addAndInitChild(oc, container);
            
            container.render(oc);
        }
    }

    /**
     * Drops the tree and list references after the base release; the other child fields are kept.
     */
    public void releaseSelf()
    {
        super.releaseSelf();
        
        _treeWidget = null;
        _contentListWidget = null;
    }

    protected CategoryTreePolicy getCategoryTreePolicy()
    {
        return _inputPolicy.getCategoryTreePolicy();
    }

    /**
     * Accepts every content except the tree root, comparing ids while ignoring version so no
     * version of the root can be selected.
     */
    public static class RootNotSelectableContentFilter implements ContentFilter
    {
        private final ContentId _rootId;

        public RootNotSelectableContentFilter(ContentId rootId)
        {
            _rootId = rootId;
        }

        public boolean accept(ContentRead content)
        {
            return !_rootId.equalsIgnoreVersion(content.getContentId());
        }
    }
    
    /**
     * Keeps Article content out of the displayed tree, so only non-article nodes appear.
     */
    public static class NoArticlesContentFilter implements ContentFilter
    {
        public boolean accept(ContentRead content)
        {
            return !(content instanceof Article);
        }
    }
    
    /**
     * True unless the session value "rendermode" equals "small"; a missing value counts as not
     * small.
     */
    private boolean shouldShowList()
    {
        return !"small".equals(getContentSession().getValue((Object) "rendermode"));
    }
    
    /**
     * For attributes {a, b} this sets "a, b, "; the trailing ", " is added only when the text is
     * non-empty, and a CMException from the policy becomes an OrchidException.
     */
    private void updateAttributesTextArea() throws OrchidException
    {
        Set<String> attributes;
        try {
            attributes = _inputPolicy.getAttributes();
        } catch (CMException e) {
            throw new OrchidException(e);
        }
        
        String value = _separatedStringUtil.createSeparatedString(
                attributes, ", ");
        
        if (value != null && value.length() > 0) {
            value += ", ";
        }
        
        _attributesTextArea.setText(value);        
    }
    
    /**
     * Trims the value and strips one trailing comma only, so "a,," becomes "a,".
     */
    private String getCommaSeparatedValues(OInput input)
    {
        String tags = input.getValue().trim();

        if (tags.endsWith(",")) {
            tags = tags.substring(0, tags.length() - 1);
        }

        return tags;
    }
    
    /**
     * On select it marks the node and appends a reference to the list; on unselect it unmarks the
     * node and removes the first list entry that refers to the same content, ignoring version. It
     * always returns a null callback.
     */
    private class SelectAjaxListener extends StandardAjaxEventListener
    {
        public JSCallback processEvent(OrchidContext oc, AjaxEvent e) throws OrchidException
        {
            CategoryTreeSelectEvent event = (CategoryTreeSelectEvent) e;
            
            ContentId id = ContentIdFactory.createContentId(event.getContentId());
            
            if (event.isShouldBeSelected()) {
                _treeWidget.getTreeModel().setSelectedContentId(id);
                // Using the current entry count as the position appends the new reference at the
                // end of the list.
                _contentListWidget.addEntry(new ContentReference(id, null), 
                        _contentListWidget.getNumberOfEntries());
            }
            
            else {
                _treeWidget.getTreeModel().unselectContentId(id);

                ContentList contentList = _contentListWidget.getContentList();
                
                try {
                    // The loop stops after the first match, so only one matching entry is removed;
                    // a CMException during the scan ends it without any change being reported.
                    for (int i = 0; i < contentList.size(); i++) {
                        ContentReference entry = contentList.getEntry(i);
                        if (entry != null && id.equalsIgnoreVersion(entry.getReferredContentId())) {
                            _contentListWidget.removeEntry(i);
                            break;
                        }
                    }
                } catch (CMException ce) {
                    // Ignore.
                }
            }
            
            return null;
        }

        public boolean triggeredBy(OrchidContext oc, AjaxEvent e)
        {
            return e instanceof CategoryTreeSelectEvent;
        }
    }
        
    public boolean isAjaxTopWidget()
    {
        return true;
    }
}
