/*
 * Turns a ViewerModel into a content reference element that links the viewer, named by its
 * context, to an output template resolved from the viewer class.
 */
package com.dorvavia.cm.app.impl.xml.transformers;

import com.dorvavia.cm.templatemodel.impl.ViewerModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;

import org.w3c.dom.Element;

public class ViewerTransformer extends EditorViewerLayoutTransformerBase
{    
    public ViewerTransformer(Transformers transformers)
    {
        this.transformers = transformers;
    }

    public Element transformViewer(ViewerModel vm) throws Exception             
    {        
        String outputTemplateName = setupOutputTemplate(vm.getViewerClass());
        
        // A null or empty name means no output template could be set up for the viewer class, and
        // this is rejected as a syntax error.
        if (outputTemplateName == null || outputTemplateName.length() == 0)
        {
            throw new SyntaxErrorException("No external id not found.");
        }
                        
        // A context name "default" gives the reference name "viewer.default".
        String contentRefName = "viewer." + vm.getContextName();
       
        return getContentRefElement(
            "dorvavia.InputTemplate", 
            contentRefName, 
            "OutputTemplate",
            outputTemplateName); 
    }
}
