/*
 * Flattens a template definition into one array of content elements. All output templates come
 * first. Each input template is then handed to the transformer in the Transformers registry that
 * matches its model class.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.ContentListWrapperInputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.InputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.LayoutInputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.OutputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.TemplateDefinitionModel;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
   Transformes TemplateDefnitionModels.
*/
public class TemplateDefinitionTransformer extends TransformerBase {

    public TemplateDefinitionTransformer(Transformers transformers) {
        this.transformers = transformers;
    }

    public Element[] transformTemplateDefinition(TemplateDefinitionModel tdm) throws Exception {
        List elements = new ArrayList();

        // Output templates are transformed first; transforming one may register a generated input
        // template with the validator, as a side effect of
        // OutputTemplateTransformer.setupInputTemplate.
        for (int i = 0; i < tdm.getOutputTemplates().size(); i++) {
            OutputTemplateModel otm = tdm.getOutputTemplates().get(i);
            elements.add(transformers.getOutputTemplateTransformer().transformOutputTemplate(otm));
        }

        for (int i = 0; i < tdm.getInputTemplates().size(); i++) {
            Object o = tdm.getInputTemplates().get(i);
            
            // Entries of any other class are skipped with no element and no error, so the array
            // can be shorter than the two lists combined.
            if (o instanceof InputTemplateModel) {
                elements.add(transformers.getInputTemplateTransformer().transformInputTemplate((InputTemplateModel) o));
            } else if (o instanceof LayoutInputTemplateModel) {
                elements.add(transformers.getLayoutTemplateTransformer().transformLayoutTemplate((LayoutInputTemplateModel) o));
            } else if (o instanceof ContentListWrapperInputTemplateModel) {
                elements.add(transformers.getContentListWrapperTemplateTransformer().transformContentListWrapperTemplate((ContentListWrapperInputTemplateModel) o));
            }
        }
        
        return (Element[]) elements.toArray(new Element[0]);
    }
}
