/*
 * Builds an Orchid page widget that inspects one content item. It shows a version picker, general
 * properties, components, content references and files. initSelf resolves the content id and a
 * date format, then calls initWidgets, which loads the policy and content for a given id and
 * rebuilds every child widget from them. On each form submission, preRender reads the posted
 * version choice, rebuilds the children for that version, then recreates the version selector from
 * the content history. localRender writes the HTML around the children. The inner group widgets
 * keep their children in TreeMaps keyed by name, so they render in sorted order. OGeneralInfo
 * renders links held in the outer instance's fields, so initWidgets must have built them before
 * rendering.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentInfo;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.WorkflowInfo;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.orchid.widget.OContentIdLink;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.client.WorkflowAware;
import com.dorvavia.cm.policy.InputTemplatePolicy;
import com.dorvavia.cm.policy.OutputTemplatePolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.common.lang.ThreadLocalDateFormat;
import com.dorvavia.gui.orchid.util.DorvaviaApplication;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.util.WidgetUtil;
import com.dorvavia.orchid.widget.OAnchor;
import com.dorvavia.orchid.widget.OSelect;
import com.dorvavia.orchid.widget.OWidgetBase;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * A content properties Orchid widget showing general information, components,
 * content references and files of a content.
 * 
 */
public class OContentInspector extends OAbstractPolicyWidget implements Viewer,
        Editor {

    /**
     * Content id currently shown; preRender replaces it with a versioned id when a version is
     * picked, and initWidgets and the history lookup both read it.
     */
    private VersionedContentId id;
    /**
     * Null until the first preRender; once set, its posted selection is read at the start of the
     * next preRender.
     */
    private OSelect versionSelector;
    /**
     * Built in initWidgets and rendered by OGeneralInfo, like the two model anchors below.
     */
    private OAnchor xmlAnchor;
    /**
     * Created only when the input template has an external id; otherwise OGeneralInfo skips the
     * "Model type" line.
     */
    private OAnchor modelTypeDescriptionAnchor;
    private OAnchor modelDescriptionAnchor;

    private OGeneralInfo generalInfoWidget;
    private OContentIdLink inputTemplateIdWidget;
    private OContentIdLink outputTemplateIdWidget;
    private OContentIdLink securityParentIdWidget;
    private OContentIdLink workflowIdWidget;
    /**
     * Created in initSelf and used by preRender to format commit dates into option titles, so
     * initSelf must run before preRender.
     */
    private ThreadLocalDateFormat dateFormat;

    private OComponentGroups componentGroupsWidget;
    private OContentRefGroups contentRefGroupsWidget;
    private OContentFilesWidget filesWidget;

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        PolicyCMServer cmServer = DorvaviaApplication.getApplication(oc)
                .getCMServer();

        DateFormatFactory dateFormatFactory = new DateFormatFactory(cmServer);
        dateFormat = dateFormatFactory
                .getDateFormat("yyyy-MM-dd HH:mm:ss", oc);
        id = getPolicy().getContentId();
        initWidgets(oc, id);
    }

    /**
     * Discards the previous child widgets first, so calling this again on a version change
     * replaces them instead of adding duplicates. Any exception is caught and logged at the end.
     * Fields assigned before the failing step keep their new widgets, and later fields keep
     * whatever they held before.
     */
    public void initWidgets(OrchidContext oc, ContentId id) {
        try {
            discardChild(generalInfoWidget);
            discardChild(inputTemplateIdWidget);
            discardChild(outputTemplateIdWidget);
            discardChild(securityParentIdWidget);

            discardChild(componentGroupsWidget);
            discardChild(contentRefGroupsWidget);
            discardChild(filesWidget);

            // The policy is looked up with the id argument, which may be versioned; the content is
            // then fetched through the policy's own content id and server.
            Policy pol = getContentSession().getPolicyCMServer()
                    .getPolicy(id);
            Content content = (Content) pol.getCMServer().getContent(
                    pol.getContentId());

            /* create the general properties panel */
            generalInfoWidget = new OGeneralInfo();
            // Each child is added and initialised before it is filled, and generalInfoWidget only
            // stores pol and content here; it reads the link fields later, when it renders.
            addAndInitChild(oc, generalInfoWidget);
            generalInfoWidget.initPolicy(pol, content);

            componentGroupsWidget = new OComponentGroups();
            addAndInitChild(oc, componentGroupsWidget);
            componentGroupsWidget.initGroups(oc, content);

            contentRefGroupsWidget = new OContentRefGroups();
            addAndInitChild(oc, contentRefGroupsWidget);
            contentRefGroupsWidget.initGroups(oc, content);

            filesWidget = new OContentFilesWidget();
            addAndInitChild(oc, filesWidget);
            filesWidget.setContent(content);

            inputTemplateIdWidget = new OContentIdLink();
            addAndInitChild(oc, inputTemplateIdWidget);
            ContentId inputTemplateId = content.getInputTemplateId();
            inputTemplateIdWidget.setContentId(inputTemplateId);

            // The input template is fetched to read its external id. If one exists, the link label
            // becomes the template's content id string followed by the external id in parentheses.
            ContentRead cr = getContentSession().getPolicyCMServer()
                    .getContent(inputTemplateId);
            ExternalContentId eid = cr.getExternalId();
            if (null != eid) {
                inputTemplateIdWidget.setLabel(inputTemplateId.getContentId()
                        .getContentIdString()
                        + " ("
                        + eid.getExternalId()
                        + ")");
            }

            outputTemplateIdWidget = new OContentIdLink();
            addAndInitChild(oc, outputTemplateIdWidget);

            // Takes the output template for mode "www" from the content. If the content has none,
            // it falls back to the policy's output template; if both are null, the link gets a
            // null id.
            ContentId outputTemplateId = content.getOutputTemplateId("www");

            if (outputTemplateId == null) {
                OutputTemplate ot = pol.getOutputTemplate("www");
                if (ot != null) {
                    outputTemplateId = ot.getContentId();
                }
            }

            outputTemplateIdWidget.setContentId(outputTemplateId);

            securityParentIdWidget = new OContentIdLink();
            addAndInitChild(oc, securityParentIdWidget);
            securityParentIdWidget.setContentId(content.getSecurityParentId());
            // A workflow link is made only when the content implements WorkflowAware and reports a
            // non-null workflow id; OGeneralInfo checks the same two conditions before rendering
            // it.
            if (content instanceof WorkflowAware) {
                if (((WorkflowAware) content).getWorkflowId() != null) {
                    this.workflowIdWidget = new OContentIdLink();
                    addAndInitChild(oc, workflowIdWidget);
                    workflowIdWidget
                            .setContentId(((WorkflowAware) content)
                                    .getWorkflowId());
                }
            }
            // The export link opens in a window named "xml". It uses the id argument, so after a
            // version change it carries that versioned id's content id string.
            xmlAnchor = new OAnchor();
            // prepare the link onclick code
            xmlAnchor
                    .setOnClick("window.open(\"/dorvavia/export?contentid="
                            + id.getContentIdString() + "\", \"xml\").focus();");
            xmlAnchor.setLabel("Export as XML");

            addAndInitChild(oc, xmlAnchor);
            // Fetches the input template again to get its external id. That name selects the model
            // type description link.
            ContentRead inputTemplate = getContentSession()
                    .getPolicyCMServer().getContent(
                            content.getInputTemplateId());
            ExternalContentId modelTypeEid = inputTemplate.getExternalId();

            if (null != modelTypeEid) {
                String modelTypeName = modelTypeEid.getExternalId();

                modelTypeDescriptionAnchor = new OAnchor();
                // URLEncoder.encode with the "utf-8" charset name throws the checked
                // UnsupportedEncodingException, which the outer catch handles. The same encoded
                // text is used as the visible label.
                String href = "/dorvavia/modeldescription?op=type&mt="
                        + URLEncoder.encode(modelTypeName, "utf-8");

                modelTypeDescriptionAnchor.setHref(href);
                modelTypeDescriptionAnchor.setTarget("_blank");
                modelTypeDescriptionAnchor
                        .setLabel(URLEncoder.encode(modelTypeName, "utf-8"));

                addAndInitChild(oc, modelTypeDescriptionAnchor);

            }

            modelDescriptionAnchor = new OAnchor();

            // getContentId().getContentId() reduces the content's id to its plain content id
            // before taking the string, so this link names the content and not a particular
            // version.
            String contentIdString = content.getContentId().getContentId()
                    .getContentIdString();
            String modelUrl = ("/dorvavia/modeldescription?op=model&cid="
                    + contentIdString);

            modelDescriptionAnchor.setHref(modelUrl);
            modelDescriptionAnchor.setTarget("_blank");
            modelDescriptionAnchor.setLabel("Explore model for "
                    + contentIdString);

            addAndInitChild(oc, modelDescriptionAnchor);

        } catch (Exception e) {
            // A failure leaves the inspector partly rebuilt, but it does not stop initSelf or
            // preRender.
            logger.log(Level.WARNING, "Problem when initializing", e);
        }
    }

    /**
     * The preRender method is called before a new page will be rendered because
     * of a form submission. At this time you may modify the state of the form
     * contents. In this case we create an Option object with a value attribute
     * for all version that is present on the server and store it in the
     * versionSelector.
     * 
     * @param oc
     *            the context holding request information and more
     * @throws OrchidException
     *             if anything goes wrong
     */
    @Override
    public void preRender(OrchidContext oc) throws OrchidException {
        // If versionSelector is set then someone changed the version so we
        // update the id with the new version and initialize the widgets with
        // the content properties
        if (versionSelector != null) {
            // Integer.parseInt throws NumberFormatException for a null or non-numeric value, so an
            // empty or unusable selection leaves id and the children unchanged.
            try {
                int version = Integer.parseInt(versionSelector
                        .getSelectedValue());
                // Keeps the content id part of the current id and pairs it with the chosen version
                // number; initWidgets then reloads everything for that version.
                id = new VersionedContentId(id, version);
                initWidgets(oc, id);
            } catch (NumberFormatException nfe) {
                // ignore
            }
        }
        // Create a new versionSelector for the object history so we always have
        // up to date version.
        versionSelector = new OSelect();
        // Changing the selection submits the form, so the next preRender finds versionSelector set
        // and reads the choice.
        versionSelector.setOnChange("sendForm();");
        addAndInitChild(oc, versionSelector);

        try {
            // The history is read for the current id, which may already carry a version chosen
            // above. The selector is built after the reload, so it marks the version now shown.
            VersionInfo[] vis = getContentSession().getPolicyCMServer()
                    .getContentHistory(id).getVersionInfos();

            // Walks the history array backwards, so its last element becomes the first option. For
            // versions [1, 2, 3], the options appear as 3, 2, 1.
            for (int i = vis.length - 1; i >= 0; i--) {
                Date commitDate = vis[i].getVersionCommitDate();
                // Value and label are both the version number as text; the commit date goes only
                // into the title, or stays empty when the version has no commit date.
                String value = ""+vis[i].getVersion();

                String label = value;

                String title = commitDate != null ? this.dateFormat
                        .format(commitDate) : "";

                OSelect.Option option = versionSelector.new Option(label, value);
                option.setTitle(title);
                versionSelector.addOption(option);
                // Marks the option whose number equals id's version. With options 3, 2, 1 and id
                // at version 2, "2" is the default selection.
                if (vis[i].getVersion() == id.getVersion()) {
                    // Set selectedValue so it's default selected
                    versionSelector
                            .setSelectedValue("" + vis[i].getVersion());
                }
            }
        } catch (Exception e) {
            // Any failure while reading the history is wrapped and rethrown, which stops
            // rendering, unlike initWidgets, which only logs.
            throw new OrchidException(e);
        }
    }

    /**
     * The localRender method prints the page.
     */
    @Override
    public void localRender(OrchidContext oc) throws IOException,
            OrchidException {
        // Relies on preRender having created versionSelector and on initWidgets having built the
        // four section widgets. The sections are written in fixed order: version, general
        // information, components, content references, files.
        Device device = oc.getDevice();

        device.println("<div class='p_content_inspector'>");
        device.println("<p>Version: ");
        versionSelector.render(oc);
        device.println("</p>");

        device.println("<h2>General information</h2>");
        generalInfoWidget.render(oc);

        device.println("<h2>Components</h2>");
        componentGroupsWidget.render(oc);

        device.println("<h2>Content references</h2>");
        contentRefGroupsWidget.render(oc);

        device.println("<h2>Files</h2>");
        filesWidget.render(oc);

        device.println("</div>");


    }

    /**
     * Writes three cells of one reference row: escaped group and name, then the link to the
     * referenced content. OContentRefGroup writes the surrounding tr element.
     */
    private class OContentRef extends OWidgetBase {
        private OContentIdLink refLink;
        private String group;
        private String name;

        /**
         * Adds and initialises the link as a child of this row widget before giving it the
         * referenced id.
         */
        void setContentRef(OrchidContext oc, String group, String name,
                ContentId contentReference) throws OrchidException {
            this.group = group;
            this.name = name;

            refLink = new OContentIdLink();
            addAndInitChild(oc, refLink);
            refLink.setContentId(contentReference);
        }

        @Override
        public void localRender(OrchidContext oc) throws OrchidException,
                IOException {
            Device device = oc.getDevice();

            device.print("<td>");
            device.print(WidgetUtil.escapeString(group));
            device.print("</td><td>");
            device.print(WidgetUtil.escapeString(name));
            device.print("</td><td>");
            refLink.render(oc);
            device.print("</td>");
        }
    }

    private class OContentRefGroup extends OWidgetBase {
        /**
         * Keyed by reference name, so rows render in name order; a repeated name would replace the
         * earlier row in the map.
         */
        private Map<String,OContentRef> contentRefWidgets = new TreeMap<String, OContentRef>();

        void initGroup(OrchidContext oc, Content content, String groupName)
                throws CMException, OrchidException {
            String[] contentRefNames = content
                    .getContentReferenceNames(groupName);

            // Sorting the names changes the order in which children are added. Rendering order
            // comes from the TreeMap either way.
            Arrays.sort(contentRefNames);

            for (int j = 0; j < contentRefNames.length; j++) {
                String contentRefName = contentRefNames[j];
                ContentId contentId = content.getContentReference(groupName,
                        contentRefName);
                OContentRef contentRefWidget = new OContentRef();

                addAndInitChild(oc, contentRefWidget);

                contentRefWidget.setContentRef(oc, groupName, contentRefName,
                        contentId);

                contentRefWidgets.put(contentRefName, contentRefWidget);
            }
        }

        @Override
        public void localRender(OrchidContext oc) throws OrchidException,
                IOException {
            Device device = oc.getDevice();

            // Row classes alternate starting at "even" for the first row of each group, because j
            // restarts at zero for every group.
            if (contentRefWidgets.size() > 0) {
                int j = 0;
                for (OContentRef contentRef : contentRefWidgets.values()) {
                    device.print("<tr class=\"");
                    device.print((j++ % 2 == 0) ? "even" : "odd");
                    device.print("\">");
                    contentRef.render(oc);
                    device.print("</tr>");
                }
            }
        }
    }

    private class OContentRefGroups extends OWidgetBase {
        /**
         * Keyed by group name, so groups render alphabetically whatever order
         * getContentReferenceGroupNames returns.
         */
        private Map<String,OContentRefGroup> contentRefGroupWidgets = new TreeMap<String, OContentRefGroup>();

        void initGroups(OrchidContext oc, Content content) throws CMException,
                OrchidException {
            String[] contentRefGroups = content.getContentReferenceGroupNames();

            for (int j = 0; j < contentRefGroups.length; j++) {
                String contentRefGroup = contentRefGroups[j];
                OContentRefGroup contentRefGroupWidget = new OContentRefGroup();
                addAndInitChild(oc, contentRefGroupWidget);
                contentRefGroupWidget.initGroup(oc, content, contentRefGroup);
                contentRefGroupWidgets.put(contentRefGroup, contentRefGroupWidget);
            }
        }

        @Override
        public void releaseSelf() {
            // Clears only this map of group widgets.
            contentRefGroupWidgets.clear();
        }

        @Override
        public void localRender(OrchidContext oc) throws OrchidException,
                IOException {
            Device device = oc.getDevice();

            device.print("<table class='inspector'>");
            device.print("<thead><tr><th>Group name</th><th>Name</th><th>Content Id</th></tr></thead>");
            for (OContentRefGroup refGroup : contentRefGroupWidgets.values()) {
                refGroup.render(oc);
            }
            device.print("</table>");
        }
    }

    private class OComponentGroup extends OWidgetBase {
        private String groupName;
        private Content content;

        /**
         * Only remembers the content and group name. Component names and values are read from
         * content when this group renders, not when it is built.
         */
        void initGroup(Content content, String groupName) {
            this.content = content;
            this.groupName = groupName;
        }

        @Override
        public void releaseSelf() {
        }

        @Override
        public void localRender(OrchidContext oc) throws OrchidException,
                IOException {
            // An exception while reading components is logged; rows already printed stay in the
            // table and the remaining rows of this group are skipped.
            try {
                Device device = oc.getDevice();

                String[] componentNames = content
                        .getComponentNames(groupName);

                // Sorted so rows appear in name order; the even/odd class follows the position
                // after sorting.
                Arrays.sort(componentNames);

                if (componentNames.length > 0) {
                    for (int j = 0; j < componentNames.length; j++) {
                        String name = componentNames[j];
                        // The value is escaped before printing, like the group and component
                        // names.
                        String value = content.getComponent(groupName, name);

                        device.print("<tr class=\"");
                        device.print((j % 2 == 0) ? "even" : "odd");
                        device.print("\"><td>");
                        device.print(WidgetUtil.escapeString(groupName));
                        device.print("</td><td>");
                        device.print(WidgetUtil.escapeString(name));
                        device.print("</td><td>");
                        device.print(WidgetUtil.escapeString(value));
                        device.print("</td></tr>");
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING,
                        "Could not render component group info", e);
            }
        }
    }

    private class OComponentGroups extends OWidgetBase {
        /**
         * Keyed by group name, so component groups render alphabetically.
         */
        private Map<String,OComponentGroup> componentGroupWidgets = new TreeMap<String,OComponentGroup>();

        void initGroups(OrchidContext oc, Content content) throws CMException,
                OrchidException {
            String[] componentGroups = content.getComponentGroupNames();

            for (int j = 0; j < componentGroups.length; j++) {
                String componentGroup = componentGroups[j];
                OComponentGroup componentGroupWidget = new OComponentGroup();
                addAndInitChild(oc, componentGroupWidget);
                componentGroupWidget.initGroup(content, componentGroup);
                componentGroupWidgets.put(componentGroup, componentGroupWidget);
            }
        }

        @Override
        public void releaseSelf() {
            // Clears only this map of group widgets.
            componentGroupWidgets.clear();
        }

        @Override
        public void localRender(OrchidContext oc) throws OrchidException,
                IOException {
            Device device = oc.getDevice();

            device.print("<table class='inspector'>");
            device.print("<thead><tr><th>Group name</th><th>Name</th><th>Value</th></tr></thead>");
            for (OComponentGroup refGroup : componentGroupWidgets.values()) {
                refGroup.render(oc);
            }
            device.print("</table>");
        }
    }

    /**
     * Deprecation warnings are suppressed for the whole class. It renders the general properties
     * table, the export and model links, and a version information table.
     */
    @SuppressWarnings("deprecation")
    private class OGeneralInfo extends OWidgetBase {
        private Policy pol;
        private WorkflowInfo wi;
        private Content c;
        private ContentInfo cinfo;

        /**
         * Stores the policy and content, then loads workflow info and content info. If either call
         * throws, the exception is logged and that field stays null.
         */
        public void initPolicy(Policy pol, Content content) {
            try {
                this.pol = pol;
                c = content;
                wi = c.getWorkflowInfo();

                // Content info is fetched through the outer widget's content session, using the
                // policy's content id.
                cinfo = OContentInspector.this.getContentSession().getPolicyCMServer().getContentInfo(
                        pol.getContentId());
            } catch (Exception e) {
                logger.log(Level.WARNING,
                        "Could not initialize general content info", e);
            }
        }

        @Override
        public void localRender(OrchidContext oc) {
            try {
                Device device = oc.getDevice();

                device.println("<table class='p_general_info'>");
                device
                        .println("<thead><tr><th>Property</th><th>Value</th></tr></thead>");
                device.println("<tr><td>Name</td><td>"
                        + WidgetUtil.escapeString(c.getName()) + "</td></tr>");
                // The span title shows the full toString of the id, and the visible text shows its
                // content id string.
                device.println("<tr><td>Id</td><td><span title='"
                        + pol.getContentId().toString() + "'>"
                        + pol.getContentId().getContentIdString()
                        + "</span></td></tr>");

                ExternalContentId externalId = null;

                // A CMException from getExternalId is treated as "no external id", so the row is
                // left out and rendering continues.
                try {
                    externalId = c.getExternalId();
                } catch (CMException cme) {
                    // Do nothing, externalId is null
                }

                if (externalId != null) {
                    device.println("<tr><td>External id</td><td><span title='"
                            + WidgetUtil.escapeString(externalId.toString()) + "'>"
                            + WidgetUtil.escapeString(externalId.getExternalId()) + "</span></td></tr>");
                }

                device.println("<tr><td>Input template id</td><td>");
                // These links are fields of the outer inspector, set by initWidgets, and are
                // rendered inside this table's cells.
                inputTemplateIdWidget.render(oc);
                device.println("</td></tr>");

                // The "Is versioned" row is written only when initPolicy managed to load content
                // info.
                if (cinfo != null) {
                    device.println("<tr><td>Is versioned</td><td>");

                    device.println(" " + cinfo.isVersionedContent());

                    device.println("</td></tr>");
                }

                device.println("<tr><td>Output template id, mode www</td><td>");
                outputTemplateIdWidget.render(oc);
                device.println("</td></tr>");

                device.println("<tr><td>Security parent id</td><td>");
                securityParentIdWidget.render(oc);
                device.println("</td></tr>");
                // Same conditions as in initWidgets, so the workflow row appears only when that
                // link was created.
                if (c instanceof WorkflowAware && workflowIdWidget != null) {
                    device.println("<tr><td>Workflow id</td><td>");
                    workflowIdWidget.render(oc);
                    device.println("</td></tr>");
                }

                // For input template policies, adds rows for the Orchid editor and viewer that
                // PolicyWidgetUtil reports, and for the policy class name.
                if (pol instanceof InputTemplatePolicy) {
                    device.println("<tr><td>Editor in orchid</td><td> "
                            + PolicyWidgetUtil.getEditor("orchid", pol)
                            + "</td></tr>");
                    device.println("<tr><td>Viewer in orchid</td><td> "
                            + PolicyWidgetUtil.getViewer("orchid", pol)
                            + "</td></tr>");
                    device.println("<tr><td>Policy class name</td><td> "
                            + ((InputTemplatePolicy) pol).getPolicyClassName()
                            + "</td></tr>");
                }

                // For output template policies, prints the policy's string form as the value.
                if (pol instanceof OutputTemplatePolicy) {
                    device.println("<tr><td>OutputTemplate</td><td> " + pol
                            + "</td></tr>");
                }
                device.println("</table>");
                // The export link is written after the properties table, when initWidgets got far
                // enough to create it.
                if (xmlAnchor != null) {
                    device.print("<p>");
                    xmlAnchor.render(oc);
                    device.print("</p>");
                }

                device.println("<div class=\"p_model_information\">");
                device.println("<h2>Model Information</h2>");

                // The model type line appears only when initWidgets found an external id on the
                // input template.
                if (null != modelTypeDescriptionAnchor) {
                    device.println("<p>Model type: ");
                    modelTypeDescriptionAnchor.render(oc);
                    device.println("</p>");
                }

                if (modelDescriptionAnchor != null) {
                    device.println("<p>Model: ");
                    modelDescriptionAnchor.render(oc);
                    device.println("</p>");
                }

                device.println("</div>");

                device.println("<div class=\"p_version_information\">");
                device.println("<h2>Version information</h2>");

                // The version rows use fixed alternating classes, starting with "even", and print
                // the workflow info values through string concatenation.
                device.print("<table class='inspector'>");
                device
                        .print("<thead><tr><th>Version info</th><th>Value</th></tr></thead>");
                device.println("<tr class=\"even\"><td>Committed by</td><td> "
                        + wi.getCommittedBy() + "</td></tr>");

                device.println("<tr class=\"odd\"><td>Created on branch</td><td> "
                                + wi.getCreatedOnBranch() + "</td></tr>");

                device.println("<tr class=\"even\"><td>Previous version</td><td> "
                                + wi.getPreviousVersion() + "</td></tr>");

                device.println("<tr class=\"odd\"><td>Version</td><td> "
                        + wi.getVersion() + "</td></tr>");

                device.println("<tr class=\"even\"><td>Version commit date</td><td> "
                                + wi.getVersionCommitDate() + "</td></tr>");

                device.println("<tr class=\"odd\"><td>Version create date</td><td> "
                                + wi.getVersionCreationDate() + "</td></tr>");

                device.println("<tr class=\"even\"><td>Is committed</td><td> "
                        + wi.isCommitted() + "</td></tr>");

                device.println("<tr class=\"odd\"><td>Is approved</td><td> "
                        + wi.isWorkflowApproved() + "</td></tr>");

                device.println("<tr class=\"even\"><td>Approved by</td><td>"
                        + wi.getApprovedBy() + "</td></tr>");

                device.println("<tr class=\"odd\"><td>Version approve date</td><td> "
                                + wi.getVersionApproveDate() + "</td></tr>");

                device.println("</td></tr>");
                device.println("</table>");

                device.println("</div>");
            } catch (Exception e) {
                // Any exception while rendering is logged, so the HTML written so far stays on the
                // page and the rest of this widget's output is skipped.
                logger.log(Level.WARNING, "Could not render content info", e);
            }
        }
    }
}
