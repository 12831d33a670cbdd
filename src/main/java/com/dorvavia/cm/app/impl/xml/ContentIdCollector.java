/*
 * Registers the name of each output and input template in a template definition with a
 * TemplateXMLValidator. collectContentIds handles output templates first, then input templates.
 * Each input entry is dispatched by its runtime type to an overload that records the name in a
 * category-specific set and also as an external id. Templates with a null name are skipped, and
 * input entries of any other type add nothing.
 */
package com.dorvavia.cm.app.impl.xml;

import com.dorvavia.cm.templatemodel.impl.ContentListWrapperInputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.InputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.LayoutInputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.OutputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.TemplateDefinitionModel;

public class ContentIdCollector {
	/**
	 * Every collected name is written into this validator; the collector only adds to it and never
	 * reads it back.
	 */
	protected TemplateXMLValidator validator;
	
	public ContentIdCollector(TemplateXMLValidator validator) {
		this.validator = validator;
	}
	
    public void collectContentIds(TemplateDefinitionModel tdm) throws Exception {
        for (int i = 0; i < tdm.getOutputTemplates().size(); i++) { 
            OutputTemplateModel otm = tdm.getOutputTemplates().get(i);
            collectContentId(otm);
        }

        for (int i = 0; i < tdm.getInputTemplates().size(); i++) {
        		Object inputTemplate = tdm.getInputTemplates().get(i);
        		
        		// The list can hold several template kinds, so each entry is matched against the
        		// three known types in turn; an entry matching none is silently ignored.
        		if (inputTemplate instanceof InputTemplateModel) {
        			collectContentId((InputTemplateModel) inputTemplate);
        		} else if (inputTemplate instanceof LayoutInputTemplateModel) {
        			collectContentId((LayoutInputTemplateModel) inputTemplate);
        		} else if (inputTemplate instanceof ContentListWrapperInputTemplateModel) {
        			collectContentId((ContentListWrapperInputTemplateModel) inputTemplate);
        		}
        }
    	}
    
    private void collectContentId(OutputTemplateModel otm) throws Exception {
    		// Output templates only get an external id, unlike the input kinds below, which also
    		// get a category-specific id.
    		if (otm.getName() != null) {
    			validator.addExternalId(otm.getName());
    		}
    }
    
    private void collectContentId(InputTemplateModel itm) throws Exception {
        if (itm.getName() != null) {
        	validator.addInputTemplateFieldId(itm.getName());
			validator.addExternalId(itm.getName());
        }
    }
    
    private void collectContentId(LayoutInputTemplateModel litm) throws Exception {
    		if (litm.getName() != null) {
    			validator.addInputTemplateLayoutId(litm.getName());
    			validator.addExternalId(litm.getName());
    		}
    }
    
    private void collectContentId(ContentListWrapperInputTemplateModel clwitm) throws Exception {
        if (clwitm.getName() != null) {
        	validator.addContentListWrapperId(clwitm.getName());
    		validator.addExternalId(clwitm.getName());
        }
    }
    
}
