/*
 * Groups child module containers under one parent container. Children added through
 * addModuleContainer or the array constructor are registered as listeners on a shared
 * ModuleControlGroupProxy, which also backs this container's ContainerModuleControl and answers
 * realizeStatus and isStatusRealized. initContainedModule gives each child a unique name and a
 * bean name derived from this container's own, then initializes it with the shared container
 * services. destroyContainedModule destroys the children before the superclass cleanup. getTree
 * and getContainerDescription walk the same child list in insertion order to describe the
 * hierarchy.
 */
package com.dorvavia.service.management.standard;

import com.dorvavia.application.management.DescriptiveManagedBean;
import com.dorvavia.management.DetailLevel;
import com.dorvavia.management.StandardManagedBeanName;
import com.dorvavia.service.management.api.ContainedModule;
import com.dorvavia.service.management.api.ModuleContainer;
import com.dorvavia.service.management.api.ModuleContainerGroupProvider;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StdModuleContainerContainer extends StdModuleContainer implements
        ModuleContainerGroupProvider {
    private static final String CLASS = StdModuleContainerContainer.class
            .getName();
    private static final Logger LOG = Logger.getLogger(CLASS);

    /**
     * Child containers in the order they were added; every traversal below follows this order.
     */
    protected Vector _containers = new Vector();
    /**
     * One proxy per container, obtained with this container as argument; children report status
     * changes to it, and it is the group behind the container control.
     */
    protected ModuleControlGroupProxy _moduleControlGroupProxy = ModuleControlGroupProxy
            .getInstance(this);
    
    protected static final String EMPTYSTR = "";

    public StdModuleContainerContainer() {
        this(null);
    }

    public StdModuleContainerContainer(String name) {
        super(name);
        // Runs after field initializers have completed, so _moduleControlGroupProxy is already set
        // when the control is built from it.
        createContainerModuleControl();
    }

    public StdModuleContainerContainer(String name,
            DetailLevel moduleContainerMBeanDetailLevel) {
        this(name);

        this.moduleContainerMBeanDetailLevel = moduleContainerMBeanDetailLevel;
    }

    public StdModuleContainerContainer(String containerName,
            ModuleContainer[] children) {
        this(containerName);

        // Each child is added, and a status change fired, one at a time in array order.
        for (int i = 0; i < children.length; i++) {
            addModuleContainer(children[i]);
        }
    }
    
    @Override
    protected void createContainerModuleControl() {
        try {
            _containerModuleControl = new ContainerModuleControl(
                _moduleControlGroupProxy);
        } catch (Exception e) {
            // Any failure building the control is wrapped unchecked, so construction of the
            // container itself fails.
            throw new RuntimeException("ContainerModuleControl create failed", e);
        }
    }

    public void addModuleContainer(ModuleContainer child) {
        // The listener is registered before the child joins the list, then a status change is
        // fired so the group reflects the new member.
        child.addStatusChangeListener(_moduleControlGroupProxy);
        _containers.add(child);

        _moduleControlGroupProxy.fireStatusChange();
    }
    
    public String getTree(int verbose, int indent) {
        StringBuffer buf = new StringBuffer();
        appendSpace(buf, indent);
        buf.append("ContainerContainer: " + getManagedBeanName());
        buf.append('\n');
        Iterator i = _containers.iterator();
        while (i.hasNext()) {
            ModuleContainer child = (ModuleContainer) i.next();
            // Children that are not StdModuleContainer get no line in the tree.
            if (child instanceof StdModuleContainer) {
                buf.append(((StdModuleContainer) child).getTree(verbose,
                        indent + 2));
            }
        }

        return buf.toString();
    }

    public Map getContainerDescription() {
        Properties props = (Properties) super.getContainerDescription();

        int cnt = 0;
        String myName = getManagedBeanName().toString();
        
        Iterator i = _containers.iterator();
        while (i.hasNext()) {
            ModuleContainer child = (ModuleContainer) i.next();

            // Keys are numbered by position, e.g. the second child yields ContainedModule1.name,
            // ContainedModule1.class and ContainedModule1.parent.
            String prefix = "ContainedModule" + cnt;

            props.setProperty(prefix + ".name", child.getManagedBeanName()
                    .toString());

            props.setProperty(prefix + ".class", child.getClass().getName());

            props.setProperty(prefix + ".parent", myName);

            cnt++;
        }

        return props;
    }

    public void initContainedModule() throws Exception {
        boolean trace = LOG.isLoggable(Level.FINER);

        if (trace)
            LOG.entering(CLASS, "initContainedModule", _containers);

        try {
            HashSet names = new HashSet();

            {
                Iterator i = _containers.iterator();
                while (i.hasNext()) {
                    ModuleContainer child = (ModuleContainer) i.next();
                    
                    String name = child.getName();
                    // An empty name is replaced by the class name, a dash and the hash code, so
                    // unnamed children still get a name to check and use.
                    if (name.equals("")) {
                        name = child.getClass().getName() + "-" +  child.hashCode();
                    }
                    
                    // A duplicate resolved name aborts initialization; children initialized
                    // earlier in the loop stay initialized.
                    if (!names.add(name))
                        throw new IllegalStateException(
                                "Config error! More than one subcontainer of " +
                                getName() + " has name " + name);

                    // Each child's bean name comes from a typedClone of this container's bean
                    // name, altered with the resolved child name.
                    StandardManagedBeanName childName = _managedBeanName
                            .typedClone();

                    alterComponentName(childName, name);
                    
                    child.initContainer(childName, _containerServices);
                }
            }

        } finally {
            if (trace)
                LOG.exiting(CLASS, "initContainedModule", _moduleHolders);
        }
    }

    public void destroyContainedModule() throws Exception {
        boolean trace = LOG.isLoggable(Level.FINER);
        if (trace)
            LOG.entering(CLASS, "destroyContainedModule", _containers);
        try {
            Iterator i = _containers.iterator();
            while (i.hasNext()) {
                ModuleContainer mc = (ModuleContainer) i.next();

                // Children are destroyed first, in insertion order, then the superclass cleans up;
                // an exception from a child ends the loop and skips the superclass step.
                mc.destroyContainer();
            }
            super.destroyContainedModule();
        } finally {
            if (trace)
                LOG.exiting(CLASS, "destroyContainedModule");
        }
    }

    public ContainedModule getContainedModule() {
        // we should always have a null holder
        return null;
    }

    public Iterator getModuleContainerIterator() {
        return _containers.iterator();
    }

    public Iterator getModuleControlIterator() {
        // Each call builds a fresh iterator over the current child list.
        return new ModuleControlFromModuleContainerIterator(_containers
                .iterator());
    }


    @Override
	public int realizeStatus() {
        // Status comes from the group proxy that all children report to, not from the superclass.
        return _moduleControlGroupProxy.realizeStatus();
    }

    @Override
	public boolean isStatusRealized() {
        return _moduleControlGroupProxy.isStatusRealized();
    }
    
    public DescriptiveManagedBean[] getManagedBeans() {
        // Because getContainedModule returns null here, the outcome depends only on whether any
        // child was added; with none, an empty array is returned and nothing is registered.
        if (_containers.size() <= 0 && getContainedModule() == null) {
            LOG
                    .info("Will not register any MBeans for container \""
                                    + _name
                                    + "\" since it has no child containers");

            return new DescriptiveManagedBean[0];
        } else {
            return super.getManagedBeans();
        }
    }

}
