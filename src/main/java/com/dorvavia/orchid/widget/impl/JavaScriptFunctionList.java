/*
 * Keeps a set of JavaScript functions keyed by the function object itself, each flagged as
 * persistent or not. It turns them into a script holding their definitions, or into a block of
 * calls to them. A function added twice keeps its first entry and its first persistence flag.
 * clearFunctions drops only the non-persistent entries, so a persistent function survives every
 * clear until removeFunction is called for it. Output follows HashMap iteration order, not
 * insertion order.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.orchid.widget.OJavaScriptFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class JavaScriptFunctionList
{
    /**
     * Map value that pairs a function with its persistence flag; clearFunctions reads the flag and
     * the function it holds.
     */
    private class FunctionEntry
    {
        public OJavaScriptFunction function;
        public boolean persistent;
        public FunctionEntry(OJavaScriptFunction function,
                boolean persistent)
        {
            this.function = function;
            this.persistent = persistent;
        }
        @Override
        public int hashCode()
        {
            return function.hashCode();
        }
    }
    private HashMap functions = new HashMap();
    public void addFunction(OJavaScriptFunction function,
            boolean persistent)
    {
        // Stops a duplicate add from overwriting the entry, so adding f as persistent and then as
        // non-persistent leaves f persistent.
        if (!functions.containsKey(function))
            functions.put(function, new FunctionEntry(function, persistent));
    }
    public void removeFunction(OJavaScriptFunction function)
    {
        functions.remove(function);
    }
    public OJavaScript getFunctionJavaScript()
    {
        OJavaScript script = new OJavaScript();
        Iterator iter = functions.values().iterator();
        while (iter.hasNext())
        {
            FunctionEntry entry = (FunctionEntry) iter.next();
            if (entry.function != null)
                script.addFunction(entry.function);
        }
        return script;
    }
    public String getFunctionCalls()
    {
        String functionCalls = "";
        Iterator iter = functions.values().iterator();
        while (iter.hasNext())
        {
            FunctionEntry entry = (FunctionEntry) iter.next();
            if (entry != null && entry.function != null)
            {
                // Each function becomes an indented call with no arguments, so a function named
                // init yields "    init();" plus a newline.
                functionCalls += "    " + entry.function.getFunctionName() 
                    + "();";
                functionCalls += "\n";
            }
        }
        return functionCalls;
    }
    public void clearFunctions()
    {
        // Entries are collected first and removed after the loop, because removing from the map
        // while its values iterator is open would break the iteration.
        ArrayList toRemove = new ArrayList();
        Iterator iter = functions.values().iterator();
        while (iter.hasNext())
        {
            FunctionEntry entry = (FunctionEntry) iter.next();
            if (!entry.persistent)
                toRemove.add(entry);
        }
        for (int i = 0; i < toRemove.size(); i++)
            removeFunction(((FunctionEntry) toRemove.get(i)).function);
    }
}
