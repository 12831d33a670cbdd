/*
 * Backs a content element whose repeated elements each carry the same fixed set of child policies.
 * Its factory builds each element from the inherited child-name list and name-to-id map, skipping
 * names that are null or have no id. getModel turns the inherited element list into a compound
 * model with an "elements" list, one sub-model per element, each holding one child model per
 * attribute of the static "_childModelTypes" type. Configuration is read in initSelf, and
 * prepareSelf adds no checks beyond creating a labelled result.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.policymvc.ModelPolicy;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelBase;
import com.dorvavia.model.ModelListBase;
import com.dorvavia.model.ModelStoreInMap;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A policy to support content elements with fixed child policies.
 */
@PublicApi
public class DuplicatorPolicy extends AbstractDuplicatorPolicy implements
        ModelPolicy {
    /**
     * Read from the "hasSetCount" policy parameter during initSelf, false when the parameter is
     * absent.
     */
    protected boolean hasSetCount;

    public DuplicatorPolicy() {
        // Sets the inherited default starting count to one before initialisation runs.
        defaultStartingCount = 1;
    }

    @Override
    protected void initSelf() {
        super.initSelf();

        hasSetCount = PolicyUtil.getParameterAsBoolean("hasSetCount", false,
                this);
    }
    
    public PrepareResult prepareSelf() throws CMException {
        // No validation is done here, so prepare never reports an error for this policy; the
        // result only carries the label.
        PrepareResult result = new PrepareResult(PolicyUtil.getLabel(this));

        return result;
    }

    public boolean hasSetCount() {
        return this.hasSetCount;
    }

    /**
     * Names and ids come only from the inherited duplicationChildNames and duplicationChildIds as
     * they are at call time, so index does not change the outcome either.
     */
    private class StandardDuplicatorElementFactory implements
            AbstractDuplicatorPolicy.DuplicatorElementFactory {
        /** @param keepData Parameter is ignored */
        public DuplicatorElement create(int index, boolean keepData) {
            ArrayList names = new ArrayList();
            HashMap ids = new HashMap();

            for (Iterator iter = duplicationChildNames.iterator(); iter
                    .hasNext();) {
                String duplicationElementName = (String) iter.next();

                // Null names and names with no entry in the id map are dropped, so the element's
                // name list and id map hold the same keys. For names ["a", null, "b"] with an id
                // only for "a", the element gets ["a"].
                if (duplicationElementName == null) {
                    continue;
                }

                ContentId childId = (ContentId) duplicationChildIds
                        .get(duplicationElementName);

                if (childId == null) {
                    continue;
                }

                names.add(duplicationElementName);
                ids.put(duplicationElementName, childId);
            }

            return new DuplicatorElement(names, ids);
        }
    }

    protected AbstractDuplicatorPolicy.DuplicatorElementFactory initDuplicatorFactory() {
        return new StandardDuplicatorElementFactory();
    }

    /**
     * Holds one element's child policy names and the map from name to content id that is used to
     * resolve them.
     */
    public static class DuplicatorElement extends PolicyImplBase {
        protected List childPolicyNames;
        protected Map policies;

        protected DuplicatorElement(List childPolicyNames, Map policies) {
            this.childPolicyNames = childPolicyNames;
            this.policies = policies;
        }

        public List getChildPolicyNames() {
            // Callers get a read-only view of the names, while getPolicies hands out the map as
            // held.
            return Collections.unmodifiableList(this.childPolicyNames);
        }

        public Policy getChildPolicy(String name) throws CMException {
            // Passes the plain name, the full name and this element's map to the inherited
            // initializePolicy, whose result is returned.
            String fullName = getFullChildName(name);

            Policy result = initializePolicy(name, fullName, this.policies);

            return result;
        }

        protected String getFullChildName(String childPolicyName) {
            return super.getFullChildName(childPolicyName);
        }

        public Map getPolicies() {
            return policies;
        }
    }

    @SuppressWarnings({ "unchecked" })
    public Model getModel(PolicyCMServerModelDomain domain,
            ModelType modelType, ModelWrite globalModel,
            PolicyCMServerModelDomain.ModelBuilderState modelBuilderState) throws CMException {
        ModelStoreInMap ms = new ModelStoreInMap();
        ModelBase model = new ModelBase(domain, modelType, ms);

        // The cast requires the static "_childModelTypes" attribute to be a ModelTypeCompound. Its
        // attribute names decide which children every element model gets, regardless of the
        // element's own child name list.
        ModelTypeCompound childModelTypes = (ModelTypeCompound) modelType
                .getStaticAttribute("_childModelTypes");

        String[] childAttributes = childModelTypes.getAttributeNames();

        List<DuplicatorElement> duplElements = getDuplicatorElements();

        List<ModelBase> elementModels = new ArrayList<ModelBase>();

        for (int i = 0; i < duplElements.size(); i++) {
            DuplicatorElement element = duplElements.get(i);

            // Each element gets its own compound type named by its index, so two elements give
            // types "0" and "1". Attributes are added to that type as the child loop runs.
            ModelTypeCompound elementModelType = new ModelTypeCompound(domain,
                    "" + i);
            ModelStoreInMap elementModelStore = new ModelStoreInMap();
            ModelBase elementModel = new ModelBase(domain, elementModelType,
                    elementModelStore);

            for (int j = 0; j < childAttributes.length; j++) {

                ModelType childModelType = childModelTypes
                        .getAttributeType(childAttributes[j]);

                elementModelType.addAttribute(childAttributes[j],
                        childModelType);

                // The child model comes from the domain for the element's child policy under the
                // attribute name. A CMException from the lookup propagates and aborts the whole
                // model build.
                Model childModel = domain.getModel(element
                        .getChildPolicy(childAttributes[j]), childModelType);
                elementModel.setChild(childAttributes[j], childModel);

            }

            elementModels.add(elementModel);
        }

        // Example: two elements and attributes "title" and "body" give an "elements" list of two
        // models, each with children title and body.
        model.setAttribute("elements", new ModelListBase(domain, elementModels));

        return model;
    }
}
