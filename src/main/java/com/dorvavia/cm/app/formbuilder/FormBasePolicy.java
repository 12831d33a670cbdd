package com.dorvavia.cm.app.formbuilder;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.AncestorModel;
import com.dorvavia.cm.app.model.ParentDefinedHierarchyModel;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.app.util.PreviewURLBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for forms.
 * 
 */
@PublicApi
public class FormBasePolicy
    extends ContentPolicy
    implements PreviewURLBuilder
{
    private static String CLASS = FormBasePolicy.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    /**
     * Returns the content. 
     * 
     * @return unwrapped content. 
     */
    public final Content getContent() {
        return getContentUnwrapped();
    }

    /**
     * Get the value of the named single valued child policy, or "" if there is none.
     */
    public final String getSingleValue(String name) throws CMException {
        // An empty string is the default, so a missing child and a child with a null value both
        // read as "".
        return getSingleValue(name, "");
    }	

    /**
     * Get the value of the named single valued child policy, or the default value if there is none.
     */
    public final String getSingleValue(String name, String defaultValue) throws CMException
    {
        try {
            // A child that exists but is not SingleValued surfaces as a CMException naming the
            // child and this content, not as a ClassCastException.
            SingleValued child = (SingleValued) getChildPolicy(name);		
            if (child == null) {
                return defaultValue;
            } else {
                return child.getValue() != null ? child.getValue() : defaultValue;
            }
        } catch (ClassCastException cce) {
            throw new CMException(name + " in " + getContentId() + " has unsupported policy.");
        }
    }

    public String getPreviewURL(String previewServletURL)
    {
        // The path always ends with this content's own id, without version.
        String path = "/" + getContentId().getContentId().getContentIdString();
        try {
            // Build path to form
            ContentId startDepartmentId = new ContentId(2, 10);

            // If this form is not a the top form, add the form's parents to the 
            // URL until we reach the top form. 
            if (!getContentId().equalsIgnoreVersion(startDepartmentId)) {
                // Only walked when this content is not the start department itself; otherwise the
                // path is just "/" plus its own id.
                AncestorModel ancestorModel = new AncestorModel(new ParentDefinedHierarchyModel());
                ancestorModel.init();

                List parentIds = ancestorModel.getAncestorIds(getContentId());
                for (int i = 0; i < parentIds.size(); i++) {
                    ContentId parentId = (ContentId) parentIds.get(i);
                    // Each ancestor is prepended, so the first id in the list ends up next to this
                    // content's id.
                    path = "/" + parentId.getContentId().getContentIdString() + path;
                    
                    // Checked after prepending, so the start department stays as the outermost
                    // path segment, and ancestors beyond it are dropped.
                    if (parentId.equalsIgnoreVersion(startDepartmentId)) {
                        break;
                    }
                }
            } 
        } catch (CMException e) {
            // The path built before the failure is still returned, so the URL may hold only part
            // of the ancestor chain.
            logger.logp(Level.WARNING, CLASS, "getPreviewURL", "Could not get preview URL for content" + getContentId(), e);
        }

        return previewServletURL + path;		
    }
    
    /**
     * @return title of the form outline
     * @throws CMException 
     */
    public String getTitle() throws CMException {
        return getName();
    }
    
    public FormBuilderPolicy getForm() throws CMException
    {
        return (FormBuilderPolicy) getChildPolicy("form");
    }
}
