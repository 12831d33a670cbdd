/*
 * Lets an editor view and change a policy's metadata. The metadata is stored as JSON in a hidden
 * form field, and a client-side script builds the taxonomy interface inside a div. initSelf
 * creates the hidden field and the script as children and fills them, and updateSelf refills them
 * on each update. localRender writes the hidden field, then the script, then the target div.
 * postDecode parses the submitted JSON back into the policy, but only in session mode 2. The
 * policy must implement MetadataAware.
 */
package com.dorvavia.cm.app.metadata;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.util.PolicyWidgetUtil;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.MetadataAware;
import com.dorvavia.metadata.util.MetadataUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasCssDependencies;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.widget.OHidden;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;

/**
 * A widget for editing and viewing content metadata.
 */
@PublicApi
public class OContentMetadataPolicyWidget extends OComplexFieldPolicyWidget
        implements Editor, Viewer, HasJSDependencies, HasCssDependencies {

    private static final long serialVersionUID = 1L;
    private OHidden hidden;
    private OJavaScript js;
    /**
     * The same instance serializes and parses, so dashed field names such as "taxonomy-ids"
     * round-trip consistently between the hidden field and Metadata.
     */
    private Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_DASHES).create();

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        super.initSelf(oc);

        hidden = new OHidden();
        addAndInitChild(oc, hidden);

        js = new OJavaScript();
        addAndInitChild(oc, js);

        // Must run after both children exist, because updateWidgets writes into hidden and js.
        updateWidgets();
    }

    @Override
    public void updateSelf(OrchidContext oc) throws OrchidException {
        super.updateSelf(oc);
        updateWidgets();
    }

    private void updateWidgets() throws OrchidException {
        Metadata metadata = ((MetadataAware) getPolicy()).getMetadata();
        // Throws ClassCastException if the policy is not MetadataAware.
        hidden.setText(gson.toJson(metadata));

        String taxonomyIds = gson.toJson(MetadataUtil.getTaxonomyIds(getPolicy()));

        // The taxonomy ids are embedded as a JSON array literal, and the two ids as quoted
        // strings. The final argument passes the edit-mode boolean to the script.
        js.setScript("new TaxonomyWidgetCreator().init('" + getDivId() + "', '" + getHiddenId()
                + "', " + taxonomyIds + ", " + PolicyWidgetUtil.isEditMode(this) + ");");

        // Deferred because localRender prints the target div after the script, so the div exists
        // only once the document is ready.
        js.setIsRunWhenDocumentReady(true);
    }

    private String getDivId() throws OrchidException {
        // Both the script argument and the rendered div use this value, so they always match.
        return "metadata-" + getCompoundId();
    }

    private String getHiddenId() throws OrchidException {
        return hidden.getCompoundId();
    }

    @Override
    public void localRender(OrchidContext oc) throws OrchidException, IOException {
        super.localRender(oc);
        Device device = oc.getDevice();
        hidden.render(oc);
        js.render(oc);
        device.print("<div class='metadataTaxonomy' id='" + getDivId() + "'></div>");
    }

    @Override
    public void postDecode(OrchidContext oc) throws OrchidException {
        // The parent decodes first, so hidden.getText() already holds the submitted JSON when it
        // is parsed here.
        super.postDecode(oc);
        // mode 2 is the edit mode of the content session
        if (getContentSession().getMode() == 2) {
            ((MetadataAware) getPolicy()).setMetadata(gson.fromJson(hidden.getText(),
                    Metadata.class));
        }
    }

    @Override
    public String[] getJSScriptDependencies() {
        return new String[] { "script/dorvavia-ui.js" };
    }

    @Override
    public String[] getCssDependencies() {
        return new String[] { "stylesheets/select2.css" };
    }
}
