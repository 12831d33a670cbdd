package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.EditorModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import org.w3c.dom.Element;

/**
 * Transformer for EditorModel objects.
 * The output template referenced for the editor class is looked up,
 * or created if none exists yet.
 */

public class EditorTransformer extends EditorViewerLayoutTransformerBase {

    public EditorTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    /**
     * Produces an xml node for the supplied EditorModel
     * @param em EditorModel
     * @return the xml element
     */
    public Element transformEditor(EditorModel em) throws Exception {

        // Looks up or creates the output template bound to the editor class; see
        // setupOutputTemplate.
        String outputTemplateName = setupOutputTemplate(em.getEditorClass());

        // A null or empty name ends the transform with a syntax error rather than writing an empty
        // reference.
        if (outputTemplateName == null || outputTemplateName.length() == 0) {
            throw new SyntaxErrorException("No external id not found.");
        }
        else {
            // The reference name is "editor." plus the context name, e.g. context "default" gives
            // "editor.default".
            String contentRefName = "editor." + em.getContextName();
            return getContentRefElement("dorvavia.InputTemplate", contentRefName, "OutputTemplate", outputTemplateName);
        }
    }
}
