/*
 * Base for event payloads: each subclass supplies the event name, and each key holds a plain value
 * and an eval string that are set independently. Entries live in one map under the key prefixed
 * with "$". getValueKeys strips that prefix, while getAsJSCallback passes the prefixed keys and
 * only the plain values to a JSCallback.
 */
package com.dorvavia.orchid.event;

import com.dorvavia.orchid.ajax.JSCallback;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@PublicApi
public abstract class EventData {

    /**
     * The target is stored as an ordinary value under this key, so it also appears among
     * getValueKeys.
     */
    public final static String TARGET = "target";

    private String target = null;

    private HashMap values = new HashMap();

    abstract public String getEventName();

    public String getTarget() {
        return getValue(TARGET);
    }

    public void setTarget(String target) {
        setValue(TARGET, target);
    }

    public void setValue(String key, String value) {
        // Updating an existing entry keeps its eval string, and a new entry starts with a null
        // eval string.
        Object valueObj = (Value) values.get("$" + key);
        if (valueObj != null) {
            ((Value) valueObj).value = value;
        } else {
            values.put("$" + key, new Value(value, null));
        }
    }

    public void setEvalValue(String key, String evalString) {
        Object valueObj = (Value) values.get("$" + key);
        if (valueObj != null) {
            ((Value) valueObj).evalString = evalString;
        } else {
            values.put("$" + key, new Value(null, evalString));
        }
    }

    /**
     * Returns null both for an absent key and for a key that holds only an eval string.
     */
    public String getValue(String key) {
        Object valueObj = (Value) values.get("$" + key);
        if (valueObj != null) {
            return ((Value) valueObj).value;
        }
        return null;
    }

    public String getEvalValue(String key) {
        Object valueObj = (Value) values.get("$" + key);
        if (valueObj != null) {
            return ((Value) valueObj).evalString;
        }
        return null;
    }

    /**
     * The keys are copied into a new list, so the iterator does not reflect later changes. After
     * setTarget("x"), it yields target.
     */
    public Iterator getValueKeys() {
        Iterator keys = values.keySet().iterator();
        ArrayList result = new ArrayList();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (key.startsWith("$")) {
                key = key.substring("$".length(), key.length());
            }
            result.add(key);
        }
        return result.iterator();
    }

    public JSCallback getAsJSCallback() {
        Set keys = values.keySet();
        Map arg = new HashMap();

        // Eval strings are dropped here. After setValue("a","1"), the callback gets the argument
        // map {"$a": "1"}.
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Object key = it.next();
            arg.put(key, ((Value) values.get(key)).value);
        }

        return new JSCallback(getEventName(), arg);
    }

    private class Value {
        String value;

        String evalString;

        protected Value(String value, String evalString) {
            this.value = value;
            this.evalString = evalString;
        }

        public String toString() {
            return "Value [value=" + value + ", evalString=" + evalString
                    + "]";
        }
    }

    public String toString() {
        return "EventData [values=" + values + ", getEventName()="
                + getEventName() + ", getTarget()=" + getTarget() + "]";
    }

}
