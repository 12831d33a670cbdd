/*
 * Renders and edits a duplicator policy as a list of repeated entries, and in mode 2 adds a number
 * input and a "set count" button above and below that list so the user can type a target entry
 * count. initSelf creates the two input/button pairs. preRender writes the policy's current count
 * into both inputs on every render. When either button is submitted, setCount compares both inputs
 * against that count, clamps the changed value to the policy's minimum and maximum, and removes
 * entries from the end or appends new ones. ODuplicatorEntry is one rendered entry: it owns the
 * policy widgets for one index, names them by that index, and renames and re-registers them with
 * the content session when the index changes.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Layout;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.policy.DuplicatorPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.gui.orchid.widget.ONumberInput;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Widget for use when the policy being edited is a subclass of 
 * {@link com.dorvavia.cm.app.policy.DuplicatorPolicy}
 */
@PublicApi
public class ODuplicatorPolicyWidget extends OAbstractDuplicatorPolicyWidget
    implements Editor, Viewer
{
    protected final static String CLASS =
        ODuplicatorPolicyWidget.class.getName();

    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * The set counter button can be displayed before or after
     * the list of duplicator entities. The buttons perform the same action
     * and are available from both places. If one place is modified
     * the other is updated with the same value. This makes
     * it neccessary to have two input fields (text input and button).
     */
    private ONumberInput countInputBefore;

    /**
     * Second half of the before/after pair. It is created in the same block as countInputBefore,
     * so both are null or both are set.
     */
    private ONumberInput countInputAfter;

    private OSubmitButton setCountBefore;

    private OSubmitButton setCountAfter;

    
    /**
     * Creates the inputs and buttons used to adjust the number of entries in the duplicator,
     * both for the start and for the end of the widget.
     */
    public void initSelf(OrchidContext oc) throws OrchidException
    {
        super.initSelf(oc);
        
        // getDuplicatorPolicy returns null if the policy is not a DuplicatorPolicy, so the
        // hasSetCount call below needs the cast to succeed.
        DuplicatorPolicy duplicator = getDuplicatorPolicy(); 
        
        // All four count controls are created only when the content session's mode is 2 and the
        // policy reports hasSetCount. Otherwise they stay null, and the null checks in the
        // parameter, anchor, render and toolbar code below depend on that.
        if (getContentSession().getMode() == 2 &&
                duplicator.hasSetCount())
        {
            
            
            // Both inputs get the same alert message and a text width of 3, so the two places look
            // and behave the same.
            countInputBefore = new ONumberInput();
            addAndInitChild(oc, countInputBefore);
            countInputBefore.setAlertMessage(LocaleUtil.format("cm.field.duplicator.OnlyNumbersCanBeEntered", oc.getMessageBundle()));

            countInputBefore.getTextInput().setSize(3);
            
            countInputAfter = new ONumberInput();
            addAndInitChild(oc, countInputAfter);            
            countInputAfter.setAlertMessage(LocaleUtil.format("cm.field.duplicator.OnlyNumbersCanBeEntered", oc.getMessageBundle()));

            countInputAfter.getTextInput().setSize(3);
            
            
            
            // Each button gets its own SetCountListener instance. Both end in setCount, which
            // works out from the input values which side the user changed.
            setCountBefore = new OSubmitButton();
            setCountBefore.setLabel(LocaleUtil.format("cm.field.duplicator.SetCount", oc.getMessageBundle()));  
            setCountBefore.addSubmitListener(new SetCountListener());
            addAndInitChild(oc, setCountBefore);
            
            
            setCountAfter = new OSubmitButton();
            setCountAfter.setLabel(LocaleUtil.format("cm.field.duplicator.SetCount", oc.getMessageBundle()));  
            setCountAfter.addSubmitListener(new SetCountListener());
            addAndInitChild(oc, setCountAfter);
        }
        
        // Access keys and tab indexes come from separate policy parameters for the first and last
        // controls, with '\0' and 0 passed as fallbacks, so each copy can be reached independently
        // from the keyboard.
        if (this.countInputBefore != null) {
            countInputBefore.getTextInput().setAccessKey(PolicyUtil.getParameterAsChar("firstCountInputAccessKey", '\0', getPolicy()));
            countInputBefore.getTextInput().setTabIndex(PolicyUtil.getParameterAsInt("firstCountInputTabIndex", 0, getPolicy()));
        }
        
        if (this.countInputAfter != null) {
            countInputAfter.getTextInput().setAccessKey(PolicyUtil.getParameterAsChar("lastCountInputAccessKey", '\0', getPolicy()));
            countInputAfter.getTextInput().setTabIndex(PolicyUtil.getParameterAsInt("lastCountInputTabIndex", 0, getPolicy()));
        }
        
        if (this.setCountBefore != null) {
            setCountBefore.setAccessKey(PolicyUtil.getParameterAsChar("firstCountButtonAccessKey", '\0', getPolicy()));
            setCountBefore.setTabIndex(PolicyUtil.getParameterAsInt("firstCountButtonTabIndex", 0, getPolicy()));
        }

        if (this.setCountAfter != null) {
            setCountAfter.setAccessKey(PolicyUtil.getParameterAsChar("lastCountButtonAccessKey", '\0', getPolicy()));
            setCountAfter.setTabIndex(PolicyUtil.getParameterAsInt("lastCountButtonTabIndex", 0, getPolicy()));            
        }

    }

    public void initValueFromPolicy()
    {
        super.initValueFromPolicy();
    }

    public void initChildPolicyWidgets(OrchidContext oc)
        throws CMException, OrchidException
    {
        // The superclass builds the entry widgets first. nextEntryId is read afterwards, so the
        // anchor points at the slot the next added entry will take.
        super.initChildPolicyWidgets(oc);

        if (this.setCountBefore != null) {
            // Only setCountBefore is tested because both buttons are created together in initSelf.
            // After a submit, the page hash jumps to that entry's anchor.
            this.setCountBefore.setHashOnSubmit(getEntryAnchorId(this.nextEntryId));
            this.setCountAfter.setHashOnSubmit(getEntryAnchorId(this.nextEntryId));
        }

    }

    protected DuplicatorPolicy getDuplicatorPolicy()
	{
		try {
			// On a ClassCastException the wrong class name is logged and null is returned, so
			// callers get null instead of an exception.
			return (DuplicatorPolicy) getPolicy();
		} catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS,
					"getDuplicatorPolicy",
					"Wrong policy class, got " + getPolicy().getClass().getName() +
					" expected " + DuplicatorPolicy.class.getName(),
					cce);
			
			return null;
		}
	}

    @Override
    protected String getEntryAnchorId(int index) throws OrchidException 
    {
        // Anchor ids are the compound id, an underscore, then the index; a compound id "X" and
        // index 3 give "X_3".
        return getCompoundId() + "_" + index;
    }

    public void preRender(OrchidContext oc)
    {
        super.preRender(oc);

        // Both inputs are reset to the stored count on every render. setCount depends on this: an
        // input that still equals the count is treated as unchanged.
        if (countInputBefore != null && countInputAfter != null) {
	        try {
	        	countInputBefore.setValue(getDuplicatorPolicy().getCount());
	        	countInputAfter.setValue(getDuplicatorPolicy().getCount());
	        } catch (CMException cme) {
	            // If reading the count fails, the error is reported and the inputs keep whatever
	            // value they held before.
	            handleError(cme, oc);
	        }
        }
    }



	@Override
	protected boolean hasBeforeToolBarExtension() {
		// The before toolbar is extended only when the top input and button both exist. The render
		// hook below checks the same condition again.
		return countInputBefore != null && setCountBefore != null;
	}

	@Override
	protected void renderBeforeLeftToolBarLocal(OrchidContext oc)
			throws OrchidException, IOException {
		if (countInputBefore != null && setCountBefore != null) {
			countInputBefore.render(oc);
        	setCountBefore.render(oc);
        }		
	}

	@Override
	protected void renderBeforRightToolBarLocal(OrchidContext oc) {
		// No buttons to show 		
	}

	@Override
	protected boolean hasAfterToolBarExtension() {
		// Mirrors hasBeforeToolBarExtension for the controls shown after the list.
		return countInputAfter != null && setCountAfter != null;
	}

	@Override
	protected void renderAfterLeftToolBarLocal(OrchidContext oc)
			throws OrchidException, IOException {
		if (countInputAfter != null && setCountAfter != null) {
			countInputAfter.render(oc);
        	setCountAfter.render(oc);
        }		
	}

	@Override
	protected void renderAfterRightToolBarLocal(OrchidContext oc) {
		// No buttons to show 		
	}


    public void setCount(OrchidContext oc) throws OrchidException
    {
    	// Read both, find if there was a change. If so, update accordingly.
    	int countBefore = countInputBefore.getInt(-1);
    	// getInt is called with -1, and a -1 later acts as "no usable value". A negative result
    	// stops setCount at the newCount < 0 check.
    	int countAfter = countInputAfter.getInt(-1);
    	// newCount stays -1 when neither input differs from the stored count, which makes the
    	// method return without changes.
    	int newCount = -1;
        int count = 0;        
        // If getCount throws, the error is reported and count stays 0, so any non-negative input
        // is then treated as an increase from zero.
        try {
            count = getDuplicatorPolicy().getCount();
        } catch (CMException cme) {
            handleError(cme, oc);
        }
        // If both inputs differ, the top one wins. For example, with count 3, top 3 and bottom 5,
        // only the bottom differs, so newCount becomes 5.
        if (countBefore != count) {
        	newCount = countBefore;
        } else if (countAfter != count){
        	newCount = countAfter;
        }

        // Stops here on "no change" and on a negative value typed by the user.
        if (newCount < 0) {
        	return;
        }

        if (newCount < count) {
            // Shrinking below the minimum reports an error and clamps to the minimum. For example,
            // with count 4, input 1 and min 2, entries 3 and 2 are removed, leaving two.
            if (newCount < getDuplicatorPolicy().getMinCount()) {
            	handleError(
            		new CMException("Duplicator is at its minimum size",
            			"cm.field.duplicator.minimum",
            			"" + getDuplicatorPolicy().getMinCount()),
            		oc);                    			
            	newCount = getDuplicatorPolicy().getMinCount();
            }

            // Entries are removed from the highest index down, so the indexes still to be removed
            // stay valid after each removal.
            for (int i = count; i > newCount; --i) {
                removeEntry(i - 1, oc);
            }
        } else if (newCount > count) {
            // A negative maxCount is never compared, so it means no upper limit. Otherwise an
            // oversized request is reported and clamped, e.g. count 2, input 9, max 5 adds three
            // entries.
            if (getDuplicatorPolicy().getMaxCount() >= 0 &&
                newCount > getDuplicatorPolicy().getMaxCount())
            {
            	handleError(
						new CMException("Duplicator is at its maximum size",
							"cm.field.duplicator.maximum",
							"" + getDuplicatorPolicy().getMaxCount()),
							oc);

            	newCount = getDuplicatorPolicy().getMaxCount();
            }

            // Appends newCount - count entries; addEntry takes no index, so entries are only added
            // at the end.
            for (int i = count; i < newCount; ++i) {
            	addEntry(oc);
            }
        }

    }

    /**
     * Submit listener shared by both set-count buttons. It forwards to setCount on the outer
     * widget, which reads both inputs.
     */
    private class SetCountListener implements WidgetEventListener
    {
        public void processEvent(OrchidContext oc, OrchidEvent e)
            throws OrchidException
        {
            setCount(oc);
        }
    }
    
    
    /**
     * One duplicated entry: a fieldset holding the policy widgets for a single index, plus
     * per-entry remove, clone and move buttons when the mode is 2.
     */
    public static class ODuplicatorEntry extends OWidgetBase 
    {
        
        private OSubmitButton removeButton;
        private OSubmitButton cloneButton;
        
        /**
         * Created in initSelf, so addEntryElement, renameChildPolicyWidgets, releaseSelf and
         * localRender must only run after initSelf.
         */
        private ArrayList<OPolicyWidget> elements;
        private String id;
        private String stylesheetClass = "group";
        /**
         * The owning duplicator widget. It supplies the content session, the policy flags, error
         * handling and the base name for child widget names.
         */
        private final OAbstractDuplicatorPolicyWidget parentWidget;
  
        private OSubmitButton moveUpButton;
        private OSubmitButton moveDownButton;        
        /**
         * These flags only decide whether the move buttons are rendered. The buttons exist only
         * when the policy has legacy move buttons.
         */
        private boolean showMoveUpButton;
        private boolean showMoveDownButton;
        
        
        public ODuplicatorEntry(OAbstractDuplicatorPolicyWidget parentWidget)
        {
            this.parentWidget = parentWidget;
        }
        
        public void initSelf(OrchidContext oc) throws OrchidException
        {
            elements = new ArrayList<OPolicyWidget>();
            
            // Per-entry buttons are built only in content-session mode 2. In any other mode, all
            // four button fields stay null and localRender prints no button cell.
            if (parentWidget.getContentSession().getMode() == 2) {
                    
                // The remove button is created when the policy's hasAddButton is true. Its
                // listener receives this entry and the button.
                if (parentWidget.getAbstractDuplicatorPolicy().hasAddButton()) {
                    removeButton = new OSubmitButton();
                    removeButton.setLabel(LocaleUtil.format("cm.field.duplicator.Remove", oc.getMessageBundle()));   
                    removeButton.addSubmitListener(new RemoveEntryListener(parentWidget, this, removeButton));
                    addAndInitChild(oc, removeButton);    
                }
                
                if (parentWidget.getAbstractDuplicatorPolicy().hasCloneButton()) {
                    cloneButton = new OSubmitButton();
                    cloneButton.setLabel(LocaleUtil.format("cm.field.duplicator.Clone", oc.getMessageBundle()));   
                    cloneButton.addSubmitListener(new CloneEntryListener(parentWidget, this, cloneButton));
                    addAndInitChild(oc, cloneButton);
                }
                
                // The move buttons pass -1 (up) or 1 (down) to their MoveEntryListener. Both are
                // created together but shown separately through the showMove flags.
                if (parentWidget.getAbstractDuplicatorPolicy().hasLegacyMoveButtons()) {
                    moveUpButton = new OSubmitButton();
                    moveUpButton.setLabel(LocaleUtil.format("cm.field.duplicator.MoveUp", oc.getMessageBundle()));   
                    moveUpButton.addSubmitListener(new MoveEntryListener(parentWidget, this, -1, moveUpButton));

                    moveDownButton = new OSubmitButton();
                    moveDownButton.setLabel(LocaleUtil.format("cm.field.duplicator.MoveDown", oc.getMessageBundle()));   
                    moveDownButton.addSubmitListener(new MoveEntryListener(parentWidget, this, 1, moveDownButton));

                    addAndInitChild(oc, moveUpButton);
                    addAndInitChild(oc, moveDownButton);
                }
                
            }
        }
        
        /**
         * Intentionally empty: an entry stores nothing itself.
         */
        public void store() {
        }
        
        public void addEntryElement(OPolicyWidget element, int index, OrchidContext context)
            throws OrchidException
        {
            // The name is set before addAndInitChild, so the child is initialised under its
            // indexed name.
            elements.add(element);
            
            element.setName(getChildPolicyWidgetName(element, index, context));
            
            addAndInitChild(context, element);
        }
        
        /**
         * Generates widget tree names like
         * "policy.body.duplicator[0]/String/TextInputTemplate".
         * 
         * @param context
         *            only used to get messages if getInputTemplate throws an
         *            exception
         */
        public String getChildPolicyWidgetName(
            OPolicyWidget child,
            int index,
            OrchidContext context)
        {
            // Built as parent name + "[index]/" + child name. For example, parent
            // "policy.body.duplicator", index 0 and template "String" give
            // "policy.body.duplicator[0]/String".
            String name = parentWidget.getName() ;
            String childName = "";
            
            if (child instanceof Layout) {
                Layout layout = (Layout) child;

                childName = layout.getLayoutDefinition().getName();
            } else {
                // If the input template cannot be read, the error goes to the parent widget and
                // childName stays empty, giving a name that ends in "[index]/".
                try {
                    childName = child.getPolicy().getInputTemplate().getName(); 
                } catch (CMException cme) {
                    parentWidget.handleError(cme, context);
                }
            }

            return name + "[" + index + "]/" + childName; 
        }
        
        /**
         * Callback applied to each node by walkPolicyWidgetTree, together with the node's parent.
         */
        private interface WidgetOperation {
            void execute(PolicyWidget targetWidget, ComplexPolicyWidget parentWidget);  
        }
         
        private void walkPolicyWidgetTree(PolicyWidget targetWidget, ComplexPolicyWidget parentWidget, WidgetOperation operation) {

            // Pre-order walk: a node is processed before its children, so when a child is handled,
            // its parent already has its new name.
            operation.execute(targetWidget, parentWidget);
            
            if (targetWidget instanceof ComplexPolicyWidget) {
                Iterator children = ((ComplexPolicyWidget)targetWidget).getChildPolicyWidgets();
                while (children.hasNext()) {
                    PolicyWidget childWidget = (PolicyWidget) children.next();
                    walkPolicyWidgetTree(childWidget, (ComplexPolicyWidget) targetWidget, operation);
                }
            } 
        }     
        
        /**
         * Called when the entry moves to another index. Each top-level element is unregistered,
         * renamed from the new index, its descendants are renamed from their parents, and the
         * element is registered again.
         */
        public void renameChildPolicyWidgets(int index, OrchidContext context) {
            
            for(int i=0; i<elements.size(); ++i) {

                final OPolicyWidget element = elements.get(i);

                // First we need to unregister all the widgets avoid name conflicts when registering new name.  
                parentWidget.getContentSession().unregisterPolicyWidget(element);
                
                // The top-level element is renamed directly from the index, which is why the tree
                // operation skips it below.
                element.setName(getChildPolicyWidgetName(element, index, context));

                walkPolicyWidgetTree(element, parentWidget, new WidgetOperation() {

                    public void execute(PolicyWidget targetWidget, ComplexPolicyWidget parentWidget) {
                        if (targetWidget == element) {
                            return;
                        }  
                                
                        // Because the walk is pre-order, parentName is the parent's already
                        // updated name, so the new index carries down the whole subtree.
                        String parentName = parentWidget.getName(); 
                        String name = null;
                        
                        // A layout is named by its layout definition rather than by an input template.  
                        if (targetWidget instanceof Layout) {
                            name = parentName + "/" + ((Layout) targetWidget).getLayoutDefinition().getName();
                        }
                        else { 
                            try {
                                name = parentName + "/" + targetWidget.getPolicy().getInputTemplate().getName();
                            } catch (CMException e) {
                                // If the template lookup fails, the widget keeps its old name and
                                // a warning is logged. That descendant may then still carry the
                                // old index.
                                ODuplicatorPolicyWidget.logger.log(Level.WARNING, "CMException while fetching input policy name for widget " + targetWidget.getName());
                                name = targetWidget.getName();
                            }   
                        }    
                            
                        targetWidget.setName(name);
                        
                    }
                });
                
                // Registered again only after the whole subtree is renamed, so the session sees
                // the element under its new name.
                parentWidget.getContentSession().registerPolicyWidget(element);
            }            
        }
        
        
        public void releaseSelf()
        {
            // Without a content session there is nothing to unregister from.
            if (parentWidget.getContentSession() == null) {
                return;
            }
            
            for (int i = 0; i < elements.size(); ++i) {
                OPolicyWidget element = elements.get(i);
                parentWidget.getContentSession().unregisterPolicyWidget(element);
            }
        }

        public List<OPolicyWidget> getEntryElements()
        {
            // Returns the live list, not a copy, so a caller that changes it changes what this
            // entry renders and renames.
            return this.elements;
        }

        protected void setAnchorId(String id)
        {
            this.id = id;
        }

        /**
         * Option to override the default class for the entry.
         */
        public void setStylesheetClass(String stylesheetClass) {
            this.stylesheetClass = stylesheetClass;
        }        

        /**
         * Set to true to enable the move up button. 
         */
        public void setShowMoveUp(boolean showMoveUp) {
            this.showMoveUpButton = showMoveUp;
        }
        
        /**
         * Set to true to enable the move down button. 
         */        
        public void setShowMoveDown(boolean showMoveDown) {
            this.showMoveDownButton = showMoveDown;
        }
                          
        public void localRender(OrchidContext oc) throws OrchidException, IOException
        {
            Device device = oc.getDevice();

            // Prints a fieldset with an optional id and class, then a one-row table: elements on
            // the left, buttons in a right-aligned cell.
            device.print("<fieldset ");

            if (id != null) {
                device.print("id='" + id + "' ");
            }
            
            if (stylesheetClass != null) {
                device.print(" class='" + stylesheetClass + "' ");
            }
           
            device.println(">");            
            
            device.println("<table width='100%'><tr><td align='left'>");

            Iterator<?> children = elements.iterator();
            while (children.hasNext()) {
                OPolicyWidget element = (OPolicyWidget) children.next();

                element.render(oc);
            }

            device.println("</td>");

            // The right-hand cell is opened and closed only when a remove or clone button exists.
            boolean showButtons = removeButton != null || cloneButton != null;
            
            if (showButtons) {
                device.print("<td align='right' valign='top' class='fieldcontrol'>");
            }
            
            if (removeButton != null) {
                device.print("<div>");
                removeButton.render(oc);
                device.print("</div>");
            }
            
            if (cloneButton != null) {
                device.print("<div>");
                cloneButton.render(oc);
                device.print("</div>");
            }

            // A move button is printed only when it was created and its show flag is set.
            if (moveUpButton != null && showMoveUpButton) {
                device.print("<div>");
                moveUpButton.render(oc);
                device.print("</div>");
            }

            if (moveDownButton != null && showMoveDownButton) {
                device.print("<div>");
                moveDownButton.render(oc);
                device.print("</div>");
            }
            
            if (showButtons) {
                device.print("</td>");
            } 

            device.println("</tr></table>");
            device.println("</fieldset>");
        }

    }
}
