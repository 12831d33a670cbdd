/*
 * Expands each localized input template into one model per localization dimension and links the
 * models to each other. splitLocalizedTemplates passes every InputTemplateModel to splitTemplate.
 * splitTemplate pushes dimensions up the component tree, validates them, makes a renamed copy for
 * each non-main dimension, prunes each model to its own dimension and adds mutual id parameters.
 * Name-only stub templates are placed ahead of the models. The models are changed in place, so
 * dimensions must be computed before pruning.
 */
package com.dorvavia.cm.app.impl.xml;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.templatemodel.impl.IdParameterModel;
import com.dorvavia.cm.templatemodel.impl.InputTemplateBase;
import com.dorvavia.cm.templatemodel.impl.InputTemplateComponent;
import com.dorvavia.cm.templatemodel.impl.InputTemplateComponentParent;
import com.dorvavia.cm.templatemodel.impl.InputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.TemplateDefinitionModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TemplateModelLocalizationSplitter {
	/**
	 * The only accepted localization types; both the template's own type and every dimension found
	 * in its components are checked against this set.
	 */
	Set<String> supportedLocalizations = new HashSet<String>();
	
	public TemplateModelLocalizationSplitter() {
		supportedLocalizations.add("main");
		supportedLocalizations.add("language");
		supportedLocalizations.add("site");
	}
		
	/**
	 * Works bottom-up: a component with no dimension inherits the template type, not its parent's,
	 * and each child's set is then merged into its parent. Example: template type 'main', an
	 * unmarked root, one child marked 'language' and one unmarked child gives the root and the
	 * unmarked child 'main', and the root ends with both 'main' and 'language'.
	 */
	void setLocalizationDimensions(InputTemplateComponentParent itm, String templateLocalizationType) {
		if ((itm.getLocalizationDimensions().size() == 0) && (templateLocalizationType != null)) {
			itm.getLocalizationDimensions().add(templateLocalizationType);
		}
		
		for (int i = 0; i < itm.getChildElements().size(); i++) {
            InputTemplateComponent itc = itm.getChildElements().get(i);
            setLocalizationDimensions(itc, templateLocalizationType);
            itm.getLocalizationDimensions().addAll(itc.getLocalizationDimensions());
		}
	}

	List<InputTemplateBase> splitTemplate(InputTemplateModel itm) throws SyntaxErrorException {
		List<InputTemplateBase> stubTemplates = new ArrayList<InputTemplateBase>();
		List<InputTemplateBase> inputTemplateModels = new ArrayList<InputTemplateBase>();
		
		inputTemplateModels.add(itm);

		String message = "";
		if (itm.getName() != null) {
			message += "In input template '" + itm.getName() + "': ";
		}
		
		if (itm.getLocalizationType() != null && 
			!supportedLocalizations.contains(itm.getLocalizationType())) {
			throw new SyntaxErrorException(message + "Unsupported localization: '" + itm.getLocalizationType() + "'");
		}
		
		setLocalizationDimensions(itm, itm.getLocalizationType());
		
		for (Iterator<String> localizations = itm.getLocalizationDimensions().iterator(); localizations.hasNext(); ) {
			String localization = localizations.next();
			if (!supportedLocalizations.contains(localization)) {
				throw new SyntaxErrorException(message + "Unsupported localization: '" + localization + "'");
			}
			
			if (localization != itm.getLocalizationType()) {
	            InputTemplateModel itmCopy = itm.copy();
	            itmCopy.setLocalizationType(localization);
	            // A 'main' dimension gets no separate model. Any other dimension gets a copy named
	            // '<name>.<dimension>' plus a name-only stub, and each stub is inserted at index
	            // 0, so stubs end up in reverse order.
	            if (!localization.equals("main")) {
	                itmCopy.setName(itmCopy.getName() + "." + localization);
	                inputTemplateModels.add(itmCopy);
	                InputTemplateModel itmStub = new InputTemplateModel();
	                itmStub.setName(itmCopy.getName());
	                stubTemplates.add(0, itmStub);
	            }
			}
		}
		
		if (itm.getLocalizationDimensions().size() > 0 &&
			itm.getLocalizationType() == null) {
			throw new SyntaxErrorException(message + "It is not allowed to specify localized " +
					"fields in an input template withouth localization");
		}
		
		// With more than one dimension, the template type must be 'main' and must appear among its
		// dimensions. Example: a 'site' template with 'site' and 'language' fields fails.
		if (itm.getLocalizationDimensions().size() > 1 &&
				(!"main".equals(itm.getLocalizationType()) || !itm.getLocalizationDimensions().contains(itm.getLocalizationType()))) {
			message += "It is not allowed to set localized fields in a template of localization '"
				+ itm.getLocalizationType() + "', only in 'main'.";
			throw new SyntaxErrorException(message);
		}
			
		// Each model is pruned to its own localization and then gets a
		// "dorvavia.localization.<type>" id parameter for every other model. Example: "a" (main)
		// and "a.language" point at each other.
		for (int i = 0; i < inputTemplateModels.size(); i++) {
			InputTemplateModel im = (InputTemplateModel) inputTemplateModels.get(i);
			pruneModels(im, im.getLocalizationType());
			for (int j = 0; j < inputTemplateModels.size(); j++) {
				if (j != i) {
					InputTemplateModel referenceIm = (InputTemplateModel) inputTemplateModels.get(j);
					IdParameterModel ipm = new IdParameterModel();
					ipm.setName("dorvavia.localization." + referenceIm.getLocalizationType());
					ipm.setContentId(new ExternalContentId(referenceIm.getName()));
					im.getIdParameters().add(ipm);
				}
			}
		}
	
		// The result order is stubs, then the original, then the copies; for example, 'a' with
		// 'main' and 'language' gives stub 'a.language', then 'a', then 'a.language'.
		inputTemplateModels.addAll(0, stubTemplates);
		
		return inputTemplateModels;
	}

	void pruneModels(InputTemplateComponentParent itcp, String localizationToKeep) {
		if (localizationToKeep == null) {
			return;
		}
		
		for (int i = 0; i < itcp.getChildElements().size(); i++) {
            InputTemplateComponent itc = itcp.getChildElements().get(i);
            if (!itc.getLocalizationDimensions().contains(localizationToKeep)) {
                itcp.getChildElements().remove(i);
                // Stepping back keeps the element that shifted into index i from being skipped.
                i--;
            } else {
                pruneModels(itc, localizationToKeep);
            }
		}			
	}
	
	public void splitLocalizedTemplates(TemplateDefinitionModel tdm) {
		List<InputTemplateBase> newInputTemplateList = new ArrayList<InputTemplateBase>();
		
        for (int i = 0; i < tdm.getInputTemplates().size(); i++) { 
    		if (tdm.getInputTemplates().get(i) instanceof InputTemplateModel) {
    			newInputTemplateList.addAll(splitTemplate((InputTemplateModel) tdm.getInputTemplates().get(i)));
    		} else {
    			newInputTemplateList.add(tdm.getInputTemplates().get(i));
    		}
        }
        
        // The list is replaced only after every template is split, so if splitTemplate throws, the
        // list itself is unchanged; other entries keep their relative order.
        tdm.getInputTemplates().clear();
        tdm.getInputTemplates().addAll(newInputTemplateList);
	}

}
