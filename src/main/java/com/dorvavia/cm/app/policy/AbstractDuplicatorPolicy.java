package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.app.policy.DuplicatorPolicy.DuplicatorElement;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policymvc.PolicyCMServerModelDomain;
import com.dorvavia.cm.policymvc.PolicyModelTypeUtil;
import com.dorvavia.cm.templatemodel.FieldDescription;
import com.dorvavia.cm.templatemodel.InputTemplateDescription;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Duplicator Policy is basically a container for its own elements,
 * where each element can contain other elements.
 */
@PublicApi
public abstract class AbstractDuplicatorPolicy extends PolicyImplBase
{
    /**
     * The parameter name for the add button parameter.
     */
    private static final String PARAM_HAS_ADD_BUTTON = "hasAddButton";

    /**
     * The parameter name for the visible parameter.
     */
    private static final String PARAM_IS_VISIBLE = "visible";

    /**
     * The parameter name for the hidable parameter.
     */
    private static final String PARAM_IS_HIDEABLE = "hideable";

    /**
     * The parameter name for the clone button parameter.
     */
    private static final String PARAM_HAS_CLONE_BUTTON = "hasCloneButton";

    /**
     * The parameter name for the move button parameter.
     */
    private static final String PARAM_HAS_MOVE_BUTTONS = "hasMoveButtons";

    /**
     * The parameter name for the legacy move button parameter.
     */
    private static final String PARAM_HAS_LEGACY_MOVE_BUTTONS =
        "hasLegacyMoveButtons";

    /**
     * The parameter name for the reorder enabled parameter.
     */
    private static final String PARAM_IS_REORDER_ENABLED =
        "isReorderEnabled";

    /**
     * Logger name and the class-name argument passed to the logp calls below.
     */
    protected static final String CLASS =
        AbstractDuplicatorPolicy.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /** This element index is used to temporary assign an index to an element meant to
     * be removed and re-added in the same transaction */
    private static final int TEMPORARY_ELEMENT_POSITION = -7;

    /** Content component name for the number of duplication children */
    public static final String COUNT_COMPONENT_NAME = "count";

    /** The number of DuplicatorElements */
    protected int count;

    /** The max size of the duplicator */
    protected int maxCount;

    /** The minimum size of the duplicator */
    protected int minCount;

    /**
     * The starting count used if parameter startingCount isn't set.
     */
    protected int defaultStartingCount = 0;

    /** Indicates that the duplicator can be hidden */
    protected boolean hideable;

    /**
     * Indicates whether the Policy is visible or not.
     * This value is only used if the Policy is hideable
     */
    protected boolean visible;

    /** Indicates whether move buttons are enabled or not */
    protected boolean hasMoveButtons;

    /** Indicates whether legacy move buttons are enabled or not */
    private boolean hasLegacyMoveButtons;

    /** Indicates whether reorder is enabled or not */
    private boolean isReorderEnabled;

    /** Indicates whether to use clone buttons for the elements */
    protected boolean hasCloneButton;

    /** Indicates whether to use an add button at the bottom of the list */
    protected boolean hasAddButton;

    /** A reference to a factory for duplicator elements */
    private DuplicatorElementFactory duplicatorElementFactory = null;

    /** A list of duplicator element objects used to access the child policies */
    protected ArrayList<DuplicatorElement> duplicatorElementList;

    /**
     * A list of the child policy names. This is used so that we can have several
     * lists of the children, with an index identifier placed before the
     * name of the child, without having to clone each element, every time
     * we need to use the list.
     * While this adds some hacking to our code in parent policies,
     * it is needed to get things to work with the DuplicatorElement concept.
     */
    protected ArrayList duplicationChildNames;

    /**
     * A list of the child policy ids. This is used so that we can have several
     * lists of the children, with an index identifier placed before the
     * name of the child, without having to clone each element, every time
     * we need to use the list.
     * While this adds some hacking to our code in parent policies,
     * it is needed to get things to work with the DuplicatorElement concept.
     */
    protected HashMap duplicationChildIds;

    /**
     * The marker for the call to postCreate(). This is saved in a temp
     * component if we need to call postCreate for the duplicator elements.
     */
    protected static final String TEMP_CALL_POST_CREATE = "_callPostCreate";

    /**
     * The marker for the call to postCreateNewVersion(). This is saved in a
     * temp component if we need to call postCreateNewVersion for the duplicator
     * elements.
     */
    protected static final String TEMP_CALL_POST_CREATE_NEW_VERSION =
        "_callPostCreateNewVersion";

    /**
     * A marker to see if we will need to call postCreate on the
     * element policies.
     */
    protected boolean callPostCreate = false;

    /**
     * A marker to see if we will need to call postCreateNewVersion on the
     * element policies.
     */
    protected boolean callPostCreateNewVersion = false;

    /**
     * Sets up the policy, but does not init children yet.
     */
    @Override
    protected void initSelf()
    {
        super.initSelf();

        // set initial count value
        count = PolicyUtil.getParameterAsInt(
            "startingCount", defaultStartingCount, this);
        // A negative startingCount falls back to the default; for example, -3 becomes
        // defaultStartingCount, which is 0 unless a subclass changes it.
        if (count < 0) {
            count = defaultStartingCount;
        }

        // set max size count value
        maxCount = PolicyUtil.getParameterAsInt(
            "maxCount", -1, this);

        // maxCount -1 means no upper limit. Otherwise it is raised to at least the starting count;
        // for example, startingCount 5 with maxCount 3 gives maxCount 5.
        if (maxCount > -1 && maxCount < count) {
            maxCount = count;
            logger.logp(Level.WARNING, CLASS, "initSelf",
                "Parameter maxCount is less than startingCount for "
                      + getContentId());
        }

        // Set min size count value
        minCount = PolicyUtil.getParameterAsInt(
            "minCount", -1, this);

        // minCount is lowered to the starting count if it is larger; for example, startingCount 1
        // with minCount 4 gives minCount 1.
        if (minCount > -1 && minCount > count) {
            minCount = count;
            logger.logp(Level.WARNING, CLASS, "initSelf",
                "Parameter minCount is greater than startingCount for "
                        + getContentId());
        }

        hasMoveButtons = PolicyUtil.getParameterAsBoolean(
            PARAM_HAS_MOVE_BUTTONS, false, this);

        isReorderEnabled = PolicyUtil.getParameterAsBoolean(
            PARAM_IS_REORDER_ENABLED, true, this);

        // Move buttons always imply that reordering is enabled, whatever the isReorderEnabled
        // parameter says.
        isReorderEnabled = isReorderEnabled || hasMoveButtons;

        // Legacy move buttons only take effect when reordering is off, which needs
        // isReorderEnabled false and hasMoveButtons false.
        hasLegacyMoveButtons = PolicyUtil.getParameterAsBoolean(
            PARAM_HAS_LEGACY_MOVE_BUTTONS, false, this) && !isReorderEnabled;

        hasCloneButton = PolicyUtil.getParameterAsBoolean(
            PARAM_HAS_CLONE_BUTTON, false, this);

        // set the hideable-flag and visibility
        hideable = PolicyUtil.getParameterAsBoolean(
            PARAM_IS_HIDEABLE, false, this);
        visible = PolicyUtil.getParameterAsBoolean(
            PARAM_IS_VISIBLE, true, this);

        // the add button should be rendered
        hasAddButton = PolicyUtil.getParameterAsBoolean(
            PARAM_HAS_ADD_BUTTON, false, this);

        // check if we will need to call postCreate or postCreateNewVersion
        // on the element policies after they are created.
        try {
            // These markers are read back from components written by postCreateSelf and
            // postCreateNewVersionSelf, so a newly initialized instance keeps them until
            // preCommitSelf clears them.
            callPostCreate = getComponentAsBoolean(TEMP_CALL_POST_CREATE, false);

            callPostCreateNewVersion = getComponentAsBoolean(TEMP_CALL_POST_CREATE_NEW_VERSION, false);
        } catch (CMException cme) {
            // On failure, the flags keep their previous values, which are false on a fresh
            // instance.
            logger.log(Level.WARNING,
                "Can not get status of callPostCreate and callPostCreateNewVersion", cme);
        }
    }

    /**
     * If we have duplicator children, we need to call postCreate on them as
     * well.
     */
    @Override
    public void postCreateSelf() throws CMException
    {
        super.postCreateSelf();

        // we need to set a flag in the temp data to know if
        // we should call postCreate on children too.
        callPostCreate = true;
        // The marker is stored as a component as well as the field, so initSelf can restore it
        // later.
        setComponent(TEMP_CALL_POST_CREATE, "true");
    }

    /**
     * If we have duplicator children, we need to call postCreateNewVersion
     * on the children too.
     */
    @Override
    public void postCreateNewVersionSelf() throws CMException {
        super.postCreateNewVersionSelf();

        // we need to set a flag in the temp data to know if
        // we should call postCreateNewVersion on children too.
        callPostCreateNewVersion = true;
        setComponent(TEMP_CALL_POST_CREATE_NEW_VERSION, "true");
    }

    /**
     * Remove the components with the post create status before commit.
     */
    @Override
    public void preCommitSelf() throws CMException {
        // Both markers only matter before commit and are cleared here, so they do not stay in the
        // committed content.
        setComponent(TEMP_CALL_POST_CREATE, null);
        setComponent(TEMP_CALL_POST_CREATE_NEW_VERSION, null);
    }

    /**
     * Returns the child policy name given an element index
     * and container policy name
     */
    public static String getChildPolicyName(String name, int index)
    {
        // For example, name "title" and index 2 give "[2]/title".
        return "[" + index + "]/" + name;
    }

    /**
     * Initializes the template child policies and the element factory.
     * Must not do anything that triggers loading of children (like
     * setPolicyNames()) since this method is called from children loading
     * code.
     */
    protected void initDuplicatorChildren() throws CMException
    {
        // This is called from initChildPolicies before the elements exist, so it must not call
        // anything that loads children.
        ArrayList                  names;
        HashMap                    childIds;

        names = new ArrayList();
        childIds = new HashMap();

        initChildPolicies(names, childIds);

        duplicationChildNames = names;
        // Both fields refer to the same list object, so a change through either one is visible
        // through the other.
        childPolicyNames = names;

        // Making childPolicies non-null here causes later initChildPolicies calls to return at
        // once, including re-entrant calls made while the elements are created.
        childPolicies = childIds;

        // This is a shallow copy, so later changes to the childPolicies map do not change
        // duplicationChildIds.
        duplicationChildIds = (HashMap) childIds.clone();

        duplicatorElementFactory = initDuplicatorFactory();
    }

    /**
     * Initialize a factory that produces duplication elements. Called by
     * {@link #initDuplicatorChildren()}, in effect if
     * {@link #initChildPolicies()} is called.
     */
    protected abstract DuplicatorElementFactory initDuplicatorFactory();

    /**
     * Returns a List containing the contents policyNames as they appear on
     * elements in the duplicator. The names are prepended with the duplicator
     * child policy name indexer. Please note that the name does not contain
     * the full path. That depends on the parent content that has the
     * duplicator policy.
     */
    @Override
    public List<String> getChildPolicyNames() throws CMException
    {
        // Children are loaded lazily on first access; every public accessor below repeats this
        // check.
        if (duplicatorElementList == null) {
            initChildPolicies();
        }

        ArrayList<String>      allNames;

        // loop through the duplicatorelements
        allNames = new ArrayList<String>();

        // For example, two elements that each hold "title" give "[0]/title" and "[1]/title".
        for (int i = 0; i < duplicatorElementList.size(); i++) {
            DuplicatorElement     element;

            element = getElementAt(i);

            for (int j = 0; j < element.getChildPolicyNames().size(); j++) {
                // get the contents policyname for this element
                String       name;
                name = (String)element.getChildPolicyNames().get(j);

                // prepend with the index to create childPolicyName
                allNames.add(getChildPolicyName(name, i));
            }
        }

        // Callers get a read-only snapshot; it is rebuilt on each call and does not follow later
        // changes.
        return Collections.unmodifiableList(allNames);
    }

    /**
     * Returns the policy for a given child to the duplicator. The policyName
     * is taken as the path for the element index, and the name of the
     * policy inside that element.
     *
     *   Example: "[0]/PolicyName"
     *
     * If the policyName should be nested, child policies can be indicated by the
     * use of a slash.
     *
     *   Example: "[0]/Parent/Child"
     *
     * @param policyName The full name of the child policy.
     */
    @Override
    public Policy getChildPolicy(String policyName) throws CMException
    {
        if (duplicatorElementList == null) {
            initChildPolicies();
        }

        String[]              pathElement;

        // parse the policyName into the element index
        // and the rest of the policy name
        pathElement = parsePolicyPath(policyName);

        int                    index;
        index = -1;

        // A non-numeric index leaves index at -1, so after the warning the method returns null.
        try {
            index = Integer.parseInt(pathElement[0]);
        } catch (NumberFormatException nfe) {
            logger.logp(Level.WARNING, CLASS, "getChildPolicy",
                "Non integer index in policy name: " + pathElement[0]);
        }

        String                 restOfTheName;
        restOfTheName = pathElement[1];

        // try to parse the policyName the normal way
        pathElement = parsePolicyPath(restOfTheName);

        policyName = pathElement[0];
        restOfTheName = pathElement[1];

        // check if the index is valid
        if (index >= 0 && index < duplicatorElementList.size()) {
            // get the indicated element
            DuplicatorElement      currentElement;

            currentElement = getElementAt(index);

            if (currentElement == null) {
                logger.logp(Level.WARNING, CLASS, "getChildPolicy",
                    "Requested duplicator element was null");
                return null;
            }

            // ask the duplicator element for the child policy.
            // seek deeper if necessary.
            Policy     result;

            result = currentElement.getChildPolicy(policyName);
            // Any remaining path is resolved by the found child itself, one level at a time.
            if (result != null && restOfTheName != null &&
               !restOfTheName.equals("")) {
                return result.getChildPolicy(restOfTheName);
            }

            return result;
        }

        return null;
    }

    /**
     * Returns the policy names of the child policies contained in our
     * content.
     */
    public List getTemplateChildPolicyNames() throws CMException
    {
        // This goes past this class's override to reach the base-class child names from the
        // template.
        return super.getChildPolicyNames();
    }

    /**
     * Returns the policy for a given child to the duplication
     * policy in our content.
     */
    public Policy getTemplateChildPolicy(String policyName) throws CMException
    {
        // Like getTemplateChildPolicyNames, this uses the base-class lookup, not the indexed
        // element lookup.
        return super.getChildPolicy(policyName);
    }

    /**
     * Create a new DuplicatorElement at a certain index. The element will have
     * the common policy children, specified by the template, and each child
     * can use the index identifier to create the policies with the correct
     * child policy name.
     */
    protected DuplicatorElement createDuplicatorElement(int index,
                                        boolean keepData) throws CMException
    {
        // No element can be built until initDuplicatorChildren has set the factory; callers then
        // receive null.
        if (duplicatorElementFactory == null) {
            logger.logp(Level.WARNING, CLASS, "createDuplicatorElement",
                "Missing duplicator element factory");
            return null;
        }

        DuplicatorElement      de;

        de = duplicatorElementFactory.create(index, keepData);

        String				   duplicatorIndexIdentifier;
        // For example, policy name "list" and index 3 give "list[3]".
        duplicatorIndexIdentifier = getDuplicatorIndexIdentifier(index);

	// init the element, using the duplicatorIndexIdentifier
	de.init(duplicatorIndexIdentifier,
	        getContents(), getInputTemplate(), this, getCMServer());

        // check our temp flag for postCreate here, and if necessary, call
        // postCreate for all the child policies.
        // if the duplicatorElementList is null, we have not yet had
        // all the children initiated, and then we should not call postCreate
        // on them.
        if ((callPostCreate || callPostCreateNewVersion) &&
                duplicatorElementList != null) {
            List policyNames = de.getChildPolicyNames();
            for (int i = 0; i < policyNames.size(); i++) {
                String name = (String) policyNames.get(i);

                Policy p = de.getChildPolicy(name);

                // call postcreate or postcreate newversion
                if (callPostCreate) {
                    // postCreate takes precedence, so each child gets at most one of the two
                    // calls. This only happens for elements added after the initial load.
                    p.postCreate();
                } else if (callPostCreateNewVersion) {
                    p.postCreateNewVersion();
                }
            }
        }

        return de;
    }

    /**
     * Without a policy name the identifier is just the bracketed index, for example "[3]".
     */
    protected String getDuplicatorIndexIdentifier(int index)
    {
        String                 parentName;
        parentName = "";

        // if the parentname is set, use it
        if (getPolicyName() != null) {
            parentName = getPolicyName();
        }

        return getDuplicatorIndexIdentifier(index, parentName);
    }

    /**
     * The index identifier for the element contents.
     */
    protected String getDuplicatorIndexIdentifier(int index, String parentName)
    {
        // This is the same format as renameDuplicatorElement and cloneDuplicatorElement, so
        // renamed and newly created elements get matching names.
        return parentName + "[" + index + "]";
    }

    /**
     * Sets the name for the duplicator element, using the given index.
     */
    protected void renameDuplicatorElement(DuplicatorElement element,
                        int newIndex) throws CMException
    {
	String				parentName;
	parentName = "";

	if (getPolicyName() != null) {
	    parentName = getPolicyName();
	}

	// The new name uses the same format as getDuplicatorIndexIdentifier.
	element.setPolicyName(parentName + "[" + newIndex + "]");
    }

    /**
     * Will update the element policies with a new index based on the new
     * given index.
     */
    protected void cloneDuplicatorElement(DuplicatorElement element,
        int newIndex) throws CMException
    {
	String   parentName;
	parentName = "";

	if (getPolicyName() != null) {
	    parentName = getPolicyName();
	}

	// The element is given the name of the target index, built the same way as for a new element.
	element.clonePolicy(parentName + "[" + newIndex + "]");
    }

    /**
     * Gets a new DuplicatorElement from the factory, initiates it fully,
     * adds it to the list and returns it.
     */
    protected DuplicatorElement addDuplicatorElement(int index)
        throws CMException
    {
        if (duplicatorElementList == null) {
            initChildPolicies();
        }

        // The index may equal the list size, which appends; with 3 elements, indexes 0 to 3 are
        // accepted. No maxCount check or count save happens here; callers do those.
        if (index >= 0 && index <= duplicatorElementList.size()) {
            DuplicatorElement newElement;
            // Passes false as the factory flag, unlike the initial load, which passes true.
            newElement = createDuplicatorElement(index, false);

            duplicatorElementList.add(index, newElement);
            return newElement;
        }

        throw new CMException("Can not add to index " + index,
            "cm.field.duplicator.CanNotAddToIndex", "" + index);
    }

    /**
     * Removes the data of the child Policies of this DuplicatorElement
     * and of the element itself.
     */
    protected void removeDuplicatorElement(DuplicatorElement element)
        throws CMException
    {
        // remove the data of all child policies
        List           childNames;
        // The data of the child policies is removed before the element's own data.
        childNames = element.getChildPolicyNames();

        for (int i = 0; i < childNames.size(); i++) {
	    String         name;
	    name = (String)childNames.get(i);

	    Policy         child;
	    child = element.getChildPolicy(name);

	    // tell the child policy to remove its data
	    child.removePolicyData();
        }

        // tell the element to remove the policy data
        element.removePolicyData();
    }

    /**
     * Removes the data of all duplicator elements and clears the list.
     */
    @Override
    protected void removeData() throws CMException
    {
	// Requires the element list to be loaded; it is not initialized lazily here.
	for (int i = 0; i < duplicatorElementList.size(); i++) {
	    DuplicatorElement      element;
	    element = getElementAt(i);

	    // remove instance data
	    element.removePolicyData();
	}

	duplicatorElementList.clear();
    }

    /**
     * Returns the list of elements exactly as they are stored.
     *
     * Caution: Care should be used when accessing the duplicator elements
     * and modifying the content. {@link #addChildren(int)},
     * {@link #removeChildren(int)}, {@link #moveChildren(int,int)} and
     * {@link #cloneChildren(int, int)} are methods that should be used
     * instead.
     */
    public List getDuplicatorElements() throws CMException
    {
	if (duplicatorElementList == null) {
	    initChildPolicies();
	}

	// The list view is read-only, but the elements inside it can still be changed.
	return Collections.unmodifiableList(duplicatorElementList);
    }

    /**
     * Adds a new child at a given index.
     */
    public synchronized DuplicatorElement addChildren(int index)
        throws CMException
    {
		if (duplicatorElementList == null) {
            initChildPolicies();
		}

		// check if we are at max size, if set
		if (maxCount > -1 && (duplicatorElementList.size() + 1) > maxCount) {
		    throw new CMException("Duplicator is at its maximum size",
                "cm.field.duplicator.maximum", "" + maxCount);
		}

		// renumber the rest of the children
		for (int i = duplicatorElementList.size() - 1; i >= index; i--) {
		    DuplicatorElement      el;
		    el = getElementAt(i);
		    renameDuplicatorElement(el, (i + 1));
		}

		// add the child
		DuplicatorElement          element;
		element = addDuplicatorElement(index);

        // Update the count and save it into the content
        saveCount();

        return element;
    }

    /**
     * Removes a child at a given index.
     */
    public synchronized void removeChildren(int index) throws CMException
    {
        if (duplicatorElementList == null) {
            initChildPolicies();
        }

        // check if we are at min size, if set
        if (minCount > 0 && (duplicatorElementList.size() - 1) < minCount) {
            throw new CMException("Duplicator is at its minimum size",
                "cm.field.duplicator.minimum", "" + minCount);
        }

        if (index >= 0 && index < duplicatorElementList.size()) {
            // remove from list
            DuplicatorElement	   element;
	    // The element leaves the list before renaming, so its index name is free for the element
	    // that follows it.
	    element = duplicatorElementList.remove(index);

            // remove element
            removeDuplicatorElement(element);

            // renumber the rest of the children
            for (int i = index; i < duplicatorElementList.size(); i++) {
                DuplicatorElement      el;
                el = getElementAt(i);
                renameDuplicatorElement(el, i);
            }

            // Update the count and save it into the content
            saveCount();

            return;
        }

        throw new CMException("Can not remove element at index " + index,
            "cm.field.duplicator.CanNotRemoveFromIndex", "" + index);
    }

    /**
     * Moves a child on a given index to a new index. The renumbering of
     * all the elements is handled within this method.
     * The new index must be an existing index in the duplicator, else an
     * exception is thrown.
     */
    public synchronized void moveChildren(int fromIndex, int toIndex)
        throws CMException
    {
        // Equal indexes return before any loading or range check.
        if (fromIndex == toIndex) {
            return;
        }

        if (duplicatorElementList == null) {
            initChildPolicies();
        }

	if (toIndex < 0 || toIndex >= duplicatorElementList.size()) {
	    throw new CMException("Can not move element to index " + toIndex,
	        "cm.field.duplicator.CanNotMoveTo", "" + toIndex);
	}

	if (fromIndex < 0 || fromIndex >= duplicatorElementList.size()) {
	    throw new CMException("Can not move element from index " + fromIndex,
	        "cm.field.duplicator.CanNotMoveFrom", "" + fromIndex);
	}

        // we now have to rename all the element policies to the new index.
        // we must rename them somewhere else first, then put them back in
        // order again. this is needed to handle the case where we switch
        // to a number that can be considered part of the same range to rename
        // (like switching position 5 to 2 and 2 to 5), and that will give us
        // problems.

        // set the element to move to a temporary, negative index
        // that no real element uses
        DuplicatorElement      movedElement = getElementAt(fromIndex);
        renameDuplicatorElement(movedElement, TEMPORARY_ELEMENT_POSITION);

        // move it in our customList
        duplicatorElementList.add(toIndex, duplicatorElementList.remove(fromIndex));

        // rename all elements between fromIndex and toIndex
        if (fromIndex < toIndex){
            // Moving forward: the elements in between shift down by one. Moving 1 to 3 renames old
            // [2]->[1] and old [3]->[2], and then the moved element becomes [3].
            for (int i = fromIndex; i <= toIndex; i++) {
                DuplicatorElement      element;
                element = getElementAt(i);
                renameDuplicatorElement(element, i);
            }
        } else {
            // Moving backward: the elements in between shift up, renamed from the top down. Moving
            // 3 to 1 renames old [2]->[3] and old [1]->[2], and then the moved element becomes
            // [1].
            for (int i = fromIndex; i >= toIndex; i--) {
                DuplicatorElement      element;
                element = getElementAt(i);
                renameDuplicatorElement(element, i);
            }
        }
    }

    /**
     * Rearranges the children using the supplied order list. The order list contains the numbers
     * representing the locations of the elements in the this list. Each index in the order list
     * contains the number that should be moved to that index.
     *
     * For example:
     * <code>
     * DuplicatorTemplate:    A B C D E F
     * Ordered list:          0 1 3 2 5 4
     * </code>
     *
     * This would leave A and B in their original order, move C to index 3,
     * move D to index 2, move E to index 5 and move F to index 4.
     *
     * @param newOrdering The ordered list of indexes. Cannot be null and the list must
     * be same size as the duplicator list.
     */
    public synchronized void rearrangeChildList(int[] newOrdering) throws CMException
    {
        if(duplicatorElementList == null)
            initChildPolicies();

        if(newOrdering.length != duplicatorElementList.size())
            throw new CMException("Ordering list size does not match the size of the element list");

        // newOrdering[i] is the current index of the element that should end up at position i.
        ArrayList<DuplicatorElement> newList = new ArrayList<DuplicatorElement>();
        for (int i = 0; i < newOrdering.length; i++) {
            DuplicatorElement element = duplicatorElementList.get(newOrdering[i]);
            newList.add(element);
        }

        // Positions are fixed one at a time through moveChildren, so the names stay consistent.
        // For 0 1 3 2 5 4, only 3->2 and then 5->4 are moved.
        for(int i=0; i<newOrdering.length; i++) {
            if(!newList.get(i).equals(duplicatorElementList.get(i))) {
                int from = duplicatorElementList.indexOf(newList.get(i));

                moveChildren(from, i);
            }
        }
    }

    /**
     * Clones the child at an existing index. The copy is placed after the
     * last element; the given toIndex is not used for placement.
     */
    public synchronized DuplicatorElement cloneChildren(int fromIndex,
        int toIndex) throws CMException
    {
        // Equal indexes return null without cloning, even though toIndex is otherwise ignored.
        if (fromIndex == toIndex) {
            return null;
        }

        if (duplicatorElementList == null) {
            initChildPolicies();
        }

        // make sure we are not at max size
        if (maxCount > 0 && duplicatorElementList.size() >= maxCount) {
            throw new CMException("Duplicator is at its maximum size",
                "cm.field.duplicator.maximum", "" + maxCount);
        }

        // We always create new clones behind the last position.
        toIndex = duplicatorElementList.size();

        if (toIndex < 0 || toIndex > duplicatorElementList.size()) {
            throw new CMException("Can not clone element to index " + toIndex,
                "cm.field.duplicator.CanNotCloneTo", "" + toIndex);
        }

        if (fromIndex < 0 || fromIndex >= duplicatorElementList.size()) {
            throw new CMException("Can not clone element from index " + fromIndex,
                "cm.field.duplicator.CanNotCloneFrom", "" + fromIndex);
        }

        // We just have to rename the template element to the clone position
        DuplicatorElement      templateElement;

        // move it to the index given, and update the customList.
        // here we do not have to deal with temporary indexes, we will not encounter
        // any name confusion. All elements will still have their names.
        templateElement = getElementAt(fromIndex);
        // The source element is given the name of the new last index before the replacement is
        // built, so the replacement can take the fromIndex name.
        cloneDuplicatorElement(templateElement, toIndex);

        // create a new element as a clone to the template
        DuplicatorElement      clonedElement;
        // The replacement is created at fromIndex with the factory flag true, as in the initial
        // load.
        clonedElement = createDuplicatorElement(fromIndex, true);

        // set the elements in order
        duplicatorElementList.add(toIndex, templateElement);
        duplicatorElementList.set(fromIndex, clonedElement);

        // Update the count and save it into the content
        saveCount();

        return clonedElement;
    }

    /**
     * Gets the number of child elements that the Duplicator contains.
     *
     * @return the number of child elements
     */
    public int getCount() throws CMException
    {
        // This returns the live list size; the count field only reflects the value at load time.
        if (duplicatorElementList == null) {
            initChildPolicies();
        }

        return duplicatorElementList.size();
    }

    /**
     * Saves the current size into the content.
     */
    protected void saveCount() throws CMException
    {
        // This is read back by initChildPolicies to decide how many elements to create.
        setComponent(COUNT_COMPONENT_NAME, "" + getCount());
    }

    /**
     * Retrive the maximum number of elements allowed in this Duplicator
     *
     * @return the maximum number of elements allowed in the Duplicator
     */
    public int getMaxCount()
    {
        // -1 means there is no maximum.
        return maxCount;
    }

    /**
     * Retrive the minimum number of elements allowed in this Duplicator
     *
     * @return the minimum number of elements allowed in the Duplicator
     */
    public int getMinCount()
    {
        // -1, and in removeChildren also 0, means there is no minimum.
        return minCount;
    }

    /**
     * Indicates whether the Policy is visible or not. This value is only
     * used if the Policy is hideable
     *
     * @return true if visible, else false
     */
    public boolean isVisible()
    {
        return visible;
    }

    public boolean isReorderEnabled() {
        return isReorderEnabled;
    }

    /**
     * Indicates whether the Policy has move buttons or not.
     *
     * @return true if move buttons are enabled, else false
     */
    public boolean hasMoveButtons()
    {
        return hasMoveButtons;
    }

    public boolean hasLegacyMoveButtons() {
        return hasLegacyMoveButtons;
    }

    /**
     * Indicates whether the Policy will have clone buttons or not
     *
     * @return true if the Policy will have clone buttons, else false
     */
    public boolean hasCloneButton()
    {
        return hasCloneButton;
    }

    /* (non-Javadoc)
     * @see com.dorvavia.cm.policy.Policy#getFullChildName(java.lang.String)
     */
    @Override
    public String getFullChildName(String childPolicyName)
    {
        if (getPolicyName() == null) {
            return childPolicyName;
        }

        // The delimiter is empty, so names join directly; for example, "list" + "[0]/title" gives
        // "list[0]/title".
        return getPolicyName() + childPolicyName;
    }

    /**
     * Return the DuplicatorElement at a given index.
     */
    protected DuplicatorElement getElementAt(int index)
    {
        // Requires a loaded list; an index out of range throws IndexOutOfBoundsException.
        return duplicatorElementList.get(index);
    }

    /** Initializes all children using our custom method */
    @Override
    protected synchronized void initChildPolicies() throws CMException
    {
        // This checks childPolicies, which is set before the elements are built, so re-entry
        // during element creation returns early.
        if (childPolicies != null) {
            return;
        }

        // fetch the number of children from the content
        count = getComponentAsInt(COUNT_COMPONENT_NAME, count);

        // generate the required children contained inside each container.
        initDuplicatorChildren();

        // generate the DuplicatorElements
        initDuplicatorElements();
    }

    /**
     * Returns the status of whether this Policy is hideable or not
     *
     * @return true if the Policy can be hidden in the WebGUI, false otherwise
     */
    public boolean isHideable()
    {
        return hideable;
    }

    /**
     * Returns the status of whether this Policy should have an add button
     * or not.
     *
     * @return true if it has an add button, false otherwise
     */
    public boolean hasAddButton()
    {
        return hasAddButton;
    }

    /**
     *  Initialize the DuplicatorElements, one for each counted element.
     */
    protected void initDuplicatorElements() throws CMException
    {
        // The elements are built in a separate list, so duplicatorElementList stays null while
        // they are created, and createDuplicatorElement does not call postCreate on loaded
        // elements.
        ArrayList<DuplicatorElement>	    tempList;
        tempList = new ArrayList<DuplicatorElement>();

        // create each duplicator element object, and set the names of
	// all child policies correctly.
        for (int j = 0; j < count; j++) {
            DuplicatorElement      de;
            de = createDuplicatorElement(j, true);
            tempList.add(de);
        }

	// The list is published only once all count elements exist.
	duplicatorElementList = tempList;
    }

    /**
     * Gets the reference to this Duplicator's factory.
     *
     * @return the Duplicator's factory
     */
    protected DuplicatorElementFactory getDuplicatorElementFactory()
    {
        return duplicatorElementFactory;
    }

    /**
     * The delimiter for a Duplicator is always empty string
     */
    @Override
    protected String getDelimiter()
    {
        // An empty delimiter makes element paths like "list[0]/title" instead of inserting a
        // separator.
        return "";
    }

    /**
     * The initial load and clone replacements pass true as the flag; elements added with
     * addChildren pass false.
     */
    protected interface DuplicatorElementFactory {
        DuplicatorElement create(int index, boolean initialize);
    }

	/**
	 * Builds the compound model type for a duplicator, with an "elements"
	 * list attribute and the model types of its children.
	 */
	public static ModelType getModelType(PolicyCMServerModelDomain domain,
			InputTemplateDescription inputTemplate) {

		// The type name comes from a field's own input template when one is set; otherwise the
		// description name is used.
		String typeName = inputTemplate.getName();

		if (inputTemplate instanceof FieldDescription) {
			if (((FieldDescription) inputTemplate).getInputTemplate() != null) {
				typeName = ((FieldDescription) inputTemplate).getInputTemplate();
			}
		}

		ModelTypeCompound modelType = new ModelTypeCompound(domain, typeName);

		// The elements are exposed as one list attribute.
		modelType.addAttribute("elements", domain.getModelType(List.class.getName()));

		modelType.setStaticAttribute("_childModelTypes", PolicyModelTypeUtil.getChildrenModelType(domain,
				inputTemplate));

		return modelType;
	}

}
