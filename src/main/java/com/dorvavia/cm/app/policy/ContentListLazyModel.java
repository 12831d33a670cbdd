/*
 * Exposes a content list as a read-only java.util.List of models, one per entry, built on demand.
 * get(index) reads the entry and returns a new map-backed model holding the referred content id
 * and the reference metadata id. When those ids are present, it also adds lazily evaluated,
 * fail-safe attributes for the referred content and the metadata. The iterator walks the content
 * list's own iterator, wrapped in a workflow decorator, but uses only its position and builds each
 * element through get. Lazy evaluators come from one factory that all instances share.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ContentReference;
import com.dorvavia.cm.app.policy.impl.LazyEvalBaseFailSafe;
import com.dorvavia.cm.app.policy.impl.WorkflowContentListIteratorDecorator;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.LazyEvalInvoke;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelType;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class ContentListLazyModel extends AbstractList implements ContentListProviderListBased {
    private static Logger logger = LogUtil.getLog(ContentListLazyModel.class);

    private final ContentList contentList;
    private final PolicyModelDomain domain;
    private final PolicyCMServer cmServer;
    private final ModelType contentRefModelType;
    /**
     * The field is static, so every instance and every call to get share one factory.
     */
    private static LazyPolicyModelFactory evalInvokeFactory = new LazyPolicyModelFactory();

    public ContentListLazyModel(ContentList contentList, PolicyModelDomain domain, PolicyCMServer cmServer) {
        this.contentList = contentList;
        this.domain = domain;
        this.cmServer = cmServer;
        this.contentRefModelType = domain.getModelType(ContentReference.class.getName());
    }

    /**
     * This constructor leaves cmServer null, and that null is what iterator() passes to the
     * workflow decorator.
     */
    public ContentListLazyModel(ContentList contentList, PolicyModelDomain domain) {
        this.contentList = contentList;
        this.domain = domain;
        this.cmServer = null;
        this.contentRefModelType = domain.getModelType(ContentReference.class.getName());
    }

    /**
     * A new model is built on every call, so two calls for the same index return distinct objects.
     * If the entry cannot be read, a warning is logged and null is returned. If only the lazy
     * attributes fail, the model is still returned with its two id attributes set.
     */
    public Object get(int index) {
        try {
            ContentReference contentRef = contentList.getEntry(index);
            ModelBase contentRefModel = new ModelBase(domain, contentRefModelType, new ModelStoreInMap());
            contentRefModel.setAttribute(ContentListModelPolicy.CONTENT_REFERENCE_CONTENT_ID_ATTR,
                    contentRef.getReferredContentId());
            contentRefModel.setAttribute(ContentListModelPolicy.CONTENT_REFERENCE_REF_METADATA_ID_ATTR,
                    contentRef.getReferenceMetaDataId());

            try {
                Method method = evalInvokeFactory.createGetModelMethod(domain);
                addLazyContentModel(index, contentRefModel, method);
                addLazyMetaDataModel(index, contentRefModel, method);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Couldn't get model for entry " + index, e);
            }

            return contentRefModel;
        } catch (CMException e1) {
            logger.log(Level.WARNING, "Unable to get content list entry: " + index, e1);
        }

        return null;

    }

    private void addLazyContentModel(int index, ModelBase contentRefModel, Method method) throws CMException {
        // The entry is read again by index rather than reused from get. A null referred id leaves
        // the content attribute unset.
        ContentId referredContentId = contentList.getEntry(index).getReferredContentId();

        if (referredContentId != null) {
            LazyEvalInvoke lazyEval = (LazyEvalInvoke) evalInvokeFactory.createLazyEval(referredContentId, domain);
            LazyEvalBaseFailSafe failSafe = new LazyEvalBaseFailSafe(lazyEval);

            contentRefModel.setAttribute(ContentListModelPolicy.CONTENT_REFERENCE_CONTENT_ATTR, failSafe);
        }
    }

    private void addLazyMetaDataModel(int index, ModelBase contentRefModel, Method method) throws CMException {
        // Entries without reference metadata get no meta attribute at all, not a lazy value that
        // would resolve to nothing.
        ContentId referenceMetaDataId = contentList.getEntry(index).getReferenceMetaDataId();

        if (referenceMetaDataId != null) {
            LazyEvalInvoke lazyEval = (LazyEvalInvoke) evalInvokeFactory.createLazyEval(referenceMetaDataId, domain);
            LazyEvalBaseFailSafe failSafe = new LazyEvalBaseFailSafe(lazyEval);

            contentRefModel.setAttribute(ContentListModelPolicy.CONTENT_REFERENCE_REF_METADATA_ATTR, failSafe);

        }

    }

    public int size() {
        return contentList.size();
    }

    public Iterator iterator() {
        return new IteratorDecorator(new WorkflowContentListIteratorDecorator(contentList.getListIterator(), cmServer));
    }

    private class IteratorDecorator implements Iterator {
        private final ListIterator listIterator;

        public IteratorDecorator(ListIterator listIterator) {
            this.listIterator = listIterator;
        }

        @Override
        public boolean hasNext() {
            return listIterator.hasNext();
        }

        @Override
        public Object next() {
            // The index is read before advancing. The element the underlying iterator returns is
            // discarded, and the model is rebuilt from the content list at that index, so the
            // first call reads index 0 and returns get(0).
            int nextIndex = listIterator.nextIndex();
            listIterator.next();
            return ContentListLazyModel.this.get(nextIndex);
        }

        @Override
        public void remove() {
            // Removal through this iterator is not supported and always throws.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The wrapped list itself is returned, so changes made to it show up in later get and size
     * calls.
     */
    public ContentList getContentList() throws CMException {
        return contentList;
    }

}
