/*
 * Keeps an ordered selection of content references, each optionally with a parent reference, in
 * components named by prefix and zero-based index, plus a count component. Setters write the
 * indexed entries and then the count; every getter reads the count first and only looks at indices
 * below it. Limits, root content and sizes come from policy parameters, and prepareSelf checks the
 * selection against them.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.StringUtil;

import java.util.ArrayList;

@PublicApi
public class ContentTreeSelectPolicy extends ContentReferencePolicy implements MultiReference {
    
    /**
     * Prefix plus index forms a component name, e.g. index 2 gives reference2 and
     * reference_parent2.
     */
    public static final String REFERENCE_NAME_BASE = "reference";
    public static final String REFERENCE_COUNT = "count";
    public static final String REFERENCE_PARENT_BASE = "reference_parent";
    
    private ContentId rootContent = null;
    
    public void setReference(ContentId reference) throws CMException {
        setReferences(new ContentId[] { reference });
    }

    public ContentId getReference() throws CMException {
        return getReference(0);
    }

    /**
     * Writes references[i] at index i, then the number written as the count (0 for a null array);
     * older entries past the new count stay stored but are no longer read.
     */
    public void setReferences(ContentId[] references) throws CMException {
        int count;
        for (count = 0; references != null && count < references.length; count++) {
            setReference(references[count], count);
        }
        setComponent(REFERENCE_COUNT, "" + count);
    }
    
    /**
     * Invalid pairs (null, not two long, or null first element) are skipped and later pairs shift
     * down to keep indices contiguous: [[a,p],[null,x],[b,q]] stores a/p at 0, b/q at 1, count 2.
     */
    public void setReferencesAndParents (ContentId[][] references) throws CMException{
        int count = 0;
        int erroneous = 0;
        for (; references != null && count < references.length; count++) {
            ContentId refPair[] = references[count];
            if (refPair != null && refPair.length == 2 && refPair[0] != null) {
                setReference(refPair[0], count - erroneous);
                setParentReference(refPair[1], count - erroneous);
            } else {
                erroneous++;
            }
        }
        setComponent(REFERENCE_COUNT, "" + (count - erroneous));
    }
    
    /**
     * Neither this nor setParentReference touches the count, so callers must write it after the
     * entries.
     */
    protected void setReference(ContentId reference, int index)
            throws CMException {
        setContentReference(REFERENCE_NAME_BASE + index,
                getResolvedContentId(reference));
    }
    
    /**
     * Skips indices whose reference is null but keeps going; each pair's parent may be null.
     */
    public ContentId[][] getReferencesAndParents() throws CMException {
        int count = getReferenceCount();
        
        ArrayList refs = new ArrayList();
        for (int i=0; i<count; i++){
            ContentId ref = getReference(i);
            ContentId parent = getParentReference(i);
            
            if (ref != null){
                ContentId[] refPair = {ref, parent};
                refs.add(refPair);
            }
        }
        return (ContentId[][]) refs.toArray(new ContentId[refs.size()][]);
    }

    /**
     * Unlike getReferencesAndParents, stops at the first null reference: with count 3 and a gap at
     * index 1 only the first entry is returned.
     */
    public ContentId[] getReferences() throws CMException {
        int count = getReferenceCount();
        
        ArrayList references = new ArrayList(count);
        for (int i = 0; i < count; i++) {
            ContentId ref = getReference(i);
            if (ref == null) {
                break;
            } else {
                references.add(ref);
            }
        }

        return (ContentId[]) references.toArray(new ContentId[references
                .size()]);
    }
        
    /**
     * Null when the count is 0; otherwise the index is not compared with the count.
     */
    public ContentId getReference(int index) throws CMException {
        int count = getReferenceCount();
        if (count == 0) {
            return null;
        } else {
            return getContentReference(REFERENCE_NAME_BASE + index);
        }
    }

    /**
     * A count of 0, the fallback passed to StringUtil.toInt, makes the indexed getters return
     * null.
     */
    public int getReferenceCount() throws CMException {
        String countStr = getComponent("count");
        
        return StringUtil.toInt(countStr, 0);
    }
    
    public ContentId getParentReference() throws CMException{
        int count = getReferenceCount();
        if (count == 0){
            return null;
        }else{
            return getParentReference(0);
        }
    }
    
    protected void setParentReference(ContentId referenceParent, int index)
        throws CMException{
        setContentReference (REFERENCE_PARENT_BASE+index,
                getResolvedContentId(referenceParent));
    }
    public ContentId getParentReference(int index) throws CMException{
        int count = getReferenceCount();
        if (count == 0){
            return null;
        }else{
            return getContentReference(REFERENCE_PARENT_BASE+index);
        }
    }
    
    public boolean isMultipleSelect() {
        return PolicyUtil.getParameterAsBoolean("multipleSelect", false, this);
    }
    
    public int getMinimumNumberOfSelections() {
        return PolicyUtil.getParameterAsInt("minSelections", 0, this);        
    }

    /**
     * Absent maxSelections means unlimited (Integer.MAX_VALUE) if multipleSelect is true, else 1;
     * a stated -1 also means unlimited, and other values such as 5 are returned as is.
     */
    public int getMaximumNumberOfSelections() {
        if(PolicyUtil.getParameter("maxSelections", this) == null) {
            return isMultipleSelect() ? Integer.MAX_VALUE : 1;
        }
        
        int maxSelections = PolicyUtil.getParameterAsInt("maxSelections", 1, this);
        
        return maxSelections == -1 ? Integer.MAX_VALUE : maxSelections;
    }

    /**
     * Only a non-null result is cached, so an absent parameter is looked up again on each call.
     */
    public ContentId getRootContent() {
        if(rootContent == null) {
            rootContent = PolicyUtil.getIdParameter("rootContent", this);
        }
        
        return rootContent;
    }
    
    public void setRootContent(ContentId rootContent) {
        this.rootContent = rootContent;
    }
    
    public boolean allowArticles() {
        return PolicyUtil.getParameterAsBoolean("allowArticles", true, this);
    }

    public boolean allowDepartments() {
        return PolicyUtil.getParameterAsBoolean("allowDepartments", true, this);
    }

    public String getRequiredPermission() {
        String permissionString = PolicyUtil.getParameter("requiredPermission",
                null, this);
        return permissionString;
    }
    
    public int getHeight() {
        return PolicyUtil.getParameterAsInt("height", 200, this);
    }

    public int getWidth() {
        return PolicyUtil.getParameterAsInt("width", 250, this);
    }

    /**
     * Each failed check sets the error flag and a message key; checks run in order, so with min 2,
     * max 3, required, and no selection, NotEnoughSelections is set after ValueRequired.
     */
    public PrepareResult prepareSelf() throws CMException {
        PrepareResult prepareResult = new PrepareResult(PolicyUtil
                .getLabelOrName(this));

        ContentId[] refs = getReferences();

        if(PolicyUtil.isRequired(this) && (refs == null || refs.length == 0)) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.policy.ValueRequired");
        }

        int min = getMinimumNumberOfSelections();
        int max = getMaximumNumberOfSelections();

        if(min > 0 && (refs == null || refs.length < min)) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.field.ContentTreeSelect.NotEnoughSelections");
        }

        if(max > 0 && refs.length > max) {
            prepareResult.setError(true);
            prepareResult.setLocalizeMessage("cm.field.ContentTreeSelect.TooManySelections");
        }

        return prepareResult;
    }

}
