/*
 * Tracks the conversion path as a stack of named frames, each holding the object being visited.
 * Enter pushes a frame after refusing any object already on the stack by identity, and leave pops
 * only a frame with the same name. getPath joins the frame names with "/", e.g. "order/items/0".
 */
package com.dorvavia.model.json;

import com.dorvavia.model.ModelStoreInBean;

import java.util.ArrayList;
import java.util.List;

public class ModelJSONContextDebugState
    extends ModelJSONContextState
{

    List<StateObject> stack = new ArrayList<StateObject>();

    private static class StateObject
    {
        public final Object object;
        public final String name;
        
        public StateObject(Object object, String name) 
        {
            this.object = object;
            this.name = name; 
        }
    }

    @Override
    public String getPath()
    {
        return getState(stack);
    }

    @Override
    public void enter(String name, WrappedModel wm)
    {
        // The identity used for cycles is the wrapped value, else the bean data for bean-backed
        // models, else the model itself. Null wrappers, as passed while reading JSON, give null,
        // which never counts as a cycle.
        Object o = null;
        if(wm != null) 
        {
            o = wm.value;
            if(o == null)
            {
                if(wm.model.getModelStore() instanceof ModelStoreInBean)
                {
                    o = wm.model.getAttribute("_data");
                } else {
                    o = wm.model;
                }
            }
        };

        for(int i=0;i<stack.size();i++)
        {
            if(stack.get(i).object == o && o != null) 
            {
                // The message names the path up to the earlier frame and the current path plus the
                // new name, e.g. "a" and "a/b/child".
                List<StateObject> state = new ArrayList<StateObject>();
                for(int j=0;j<=i;j++)
                {
                    state.add(stack.get(j));
                }
                throw new IllegalArgumentException("Attempt to introduce cycle, object was added both on " + getState(state) + " and " + getState(stack) + "/" + name);
            }
        }
        stack.add(new StateObject(o,name));
    }

    @Override
    public void leave(String name)
    {
        if(stack.size() == 0)
        {
            throw new IllegalStateException("Tried to pop empty stack (name="+name+")");
        }
        else if(!stack.get(stack.size()-1).name.equals(name)) 
        {
            throw new IllegalStateException("Tried to pop " + name + " (state=" + getState(stack));
        } else {
            stack.remove(stack.size()-1);
        }
    }

    private String getState(List<StateObject> state) 
    {
        StringBuilder sb = new StringBuilder();
        for(StateObject so : state)
        {
            if(sb.length() != 0) 
            {
                sb.append("/");
            }
            sb.append(so.name);
        }
        return sb.toString();
    }

}
