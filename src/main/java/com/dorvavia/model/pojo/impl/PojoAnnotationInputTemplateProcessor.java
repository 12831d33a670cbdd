package com.dorvavia.model.pojo.impl;

import com.dorvavia.cm.pojo.annotation.impl.InputTemplate;
import com.dorvavia.model.storage.ContentContext;
import com.dorvavia.model.storage.InputTemplateApplicator;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSubject;

/**
 * A glue that allows InputTemplate annotations, if present, override the default (i.e. the class
 * hierarchy root interface) input template at content create time.
 */
public class PojoAnnotationInputTemplateProcessor {

    public PojoAnnotationInputTemplateProcessor(InputTemplateApplicator templateApplicator) {
    }

    /**
     * Without the annotation or a context, the context is returned unchanged. Otherwise the
     * annotation value becomes the input template name of the returned context.
     */
    public ContentContext applyInputTemplateAnnotation(Object pojo,
            ContentContext contentContext, CMSubject subject) throws CMSSecurityException {
        InputTemplate annotation = pojo.getClass().getAnnotation(InputTemplate.class);
        if (annotation != null && contentContext != null) {
            String inputTemplateName = annotation.value();
            contentContext = contentContext.withInputTemplate(inputTemplateName);
        }
        return contentContext;
    }
    
}
