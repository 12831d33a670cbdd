/*
 * Turns an EventData object into JavaScript source and a URL query string, and rebuilds an
 * EventData from a parameter map whose values are arrays. encode walks the object's value keys
 * once and appends each value to several buffers in step, so the function definition, call
 * expression, object literal and query string list the same keys in the same order; EncodeResult
 * carries them together. decode reverses only the query form: it loads the class named under
 * EVENT_DATA_CLASS and copies back the prefixed values as strings. A separate reflective path
 * groups getter and setter methods by property name in order to count a function's arguments.
 */
package com.dorvavia.orchid.event.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.orchid.event.Actions;
import com.dorvavia.orchid.event.EventData;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventDataCodec
{
    protected final static String CLASS = EventDataCodec.class.getName(); 
    protected final static Logger logger = Logger.getLogger(CLASS);

    /**
     * Query parameter that carries the fully qualified EventData class name; encode writes it
     * first and decode needs it to choose the class to instantiate.
     */
    public final static String EVENT_DATA_CLASS = "eventDataClass";
    /**
     * Marks value keys in the JS object and the query string, so "hej" becomes "$hej" (URL-encoded
     * as "%24hej"); decode applies only parameters that start with it, and strips it again.
     */
    public final static String VALUES_PREFIX = "$";

    /**
     * The reflective methods found for one property; a field stays null when the class has no
     * matching method.
     */
    private static class MethodMetadata
    {
        String name;
        Method getterMethod;
        Method setterMethod;
        Method setEvalMethod;
        Method getEvalMethod;
        
        MethodMetadata(String name)
        {
            this.name = name;
        }
    }
    
    // Groups the getter/setter methods of the event data class by property name.
    private static Map examineEventData(EventData eventData)
    {
        // Property names keep the case of the method name, so getFoo and setFoo share the key
        // "Foo".
        HashMap methodMetadataMap = new HashMap();
        Class c = eventData.getClass();
        // Methods are ordered subclass first, then each superclass; for a method declared in both,
        // the later superclass copy overwrites the slot, so a getFoo declared in Sub and in its
        // parent ends up as the parent's Method.
        Method[] methods = getEventDataMethods(c, null);
        
        // Seeds an entry for "value"; because the getValue/setValue family is skipped below, it
        // only gets methods when a name's remainder is exactly "value", and an entry without a
        // getter adds nothing to getNoOfArguments.
        getMethodMetadata(methodMetadataMap, "value");
        
        for(int i=0; i<methods.length; i++)
        {
            Method method = methods[i];
            String methodName = method.getName();
            
            // These generic accessors are excluded so they are not turned into properties;
            // getValueKeys, for example, would otherwise yield a property "ValueKeys".
            if(methodName.equals("getTarget") ||
               methodName.equals("getEventName") ||
               methodName.equals("getValue") ||
               methodName.equals("getEvalValue") ||
               methodName.equals("setValue") ||
               methodName.equals("setEvalValue") ||
               methodName.equals("getValueKeys"))
            {
                continue;
            }
                
            // The Eval prefixes must be tested before plain set/get, because "setEvalFoo" also
            // starts with "set" and would otherwise be filed as the setter of a property
            // "EvalFoo".
            if(methodName.startsWith("setEval"))
            {
                String propertyName = methodName.substring("setEval".length());
                MethodMetadata metadata = getMethodMetadata(methodMetadataMap, propertyName);

                // A null entry means the property name is EventName or Target, which
                // getMethodMetadata refuses to track.
                if(metadata!=null)
                {
                    metadata.setEvalMethod = method;
                }
            }
            else
            if(methodName.startsWith("getEval"))
            {
                String propertyName = methodName.substring("getEval".length());
                MethodMetadata metadata = getMethodMetadata(methodMetadataMap, propertyName);
                
                if(metadata!=null)
                {
                    metadata.getEvalMethod = method;
                }
            }
            else
            if(methodName.startsWith("set"))
            {
                String propertyName = methodName.substring("set".length());
                MethodMetadata metadata = getMethodMetadata(methodMetadataMap, propertyName);

                if(metadata!=null)
                {
                    metadata.setterMethod = method;
                }
            }
            else
            if(methodName.startsWith("get"))
            {
                String propertyName = methodName.substring("get".length());
                MethodMetadata metadata = getMethodMetadata(methodMetadataMap, propertyName);
                
                if(metadata!=null)
                {
                    metadata.getterMethod = method;
                }
            }
        }
        
        return methodMetadataMap;
    }
    
    public static EncodeResult 
        encodeJS(EventData eventData)
    {
        // Uses a double quote as the delimiter for string values.
        return encodeJS(eventData, "\"");
    }
    
    public static EncodeResult
        encodeJS(EventData eventData, String stringDelimiter)
    {
        return encode(eventData, stringDelimiter);
    }
    
    public static String 
        encodeQueryString(EventData eventData)
    {
        // Only the query-string part of the full encoding is kept; the delimiter has no effect on
        // it because jsq never contains delimiters.
        return encode(eventData, "\"").getJSQ();
    }
    
    /**
     * Each key from getValueKeys is handled once: an eval value takes precedence and is written
     * unquoted, otherwise a plain value is written by type, and a key with neither is skipped. For
     * event name view, value hej="Nisse" and eval hej2="top.window.foo" in that key order, the
     * call is view({$hej:"Nisse", $hej2:top.window.foo}), the literal is the same without view(
     * and ), and the query is eventDataClass=<class>&%24hej=Nisse&%24hej2=top.window.foo.
     */
    private static EncodeResult 
        encode(EventData eventData, String stringDelimiter)
    {
        
        StringBuffer jss = new StringBuffer(); 
        StringBuffer jsb = new StringBuffer(); 
        StringBuffer jsc = new StringBuffer();
        StringBuffer jse = new StringBuffer(); 
        StringBuffer jsq = new StringBuffer();
        
        int i = 0;

        // jsb is the fixed function body, appended to jss at the end: the generated function only
        // forwards its argument to sendEventData.
        jsb.append("sendEventData(eventdata);\n");
        jsb.append("}\n");

        jss.append("(eventdata) {\n");
        
        jsc.append("({");
        
        jse.append("{");

        // The class name always comes first so decode can find it; this "&" is added before any
        // value, which leaves the query ending in "&" when no value is written.
        jsq.append(encodeKeyValue(EVENT_DATA_CLASS, eventData.getClass().getName()));
        jsq.append("&");
        
        Iterator valueKeys = eventData.getValueKeys();
        
        // hasAddedFirst controls the separators: ", " and "&" go before every entry except the
        // first one written.
        boolean hasAddedFirst = false;
        
        while(valueKeys.hasNext())
        {
            Object result;
            
            String key = (String)valueKeys.next();
            
            result = eventData.getEvalValue(key);
            
            
            if(result!=null)
            {
                if(hasAddedFirst)
                {
                    jsc.append(", ");
                    jse.append(", ");
                    jsq.append("&");
                }
            
                String argument = VALUES_PREFIX+key;

                // The eval text is inserted verbatim, neither escaped nor quoted, so it must
                // already be a valid JavaScript expression and is evaluated where the call runs.
                jsc.append(argument + ":" + result.toString() + "");
                
                jse.append(argument + ":" + result.toString() + "");
                
                jsq.append(encodeKeyValue(argument, result.toString()));
                
                i++;
                hasAddedFirst = true;
            }
            else
            {
                result = eventData.getValue(key);
                
                if(result!=null)
                {
                    if(hasAddedFirst)
                    {
                        jsc.append(", ");
                        jse.append(", ");
                        jsq.append("&");
                    }
                    
                    String argument = VALUES_PREFIX+key;
    
                    jsc.append(argument + ":");
                    jse.append(argument + ":");
                    
                    if(result instanceof String)
                    {
                        // The string is escaped before delimiting so quotes or line breaks inside
                        // it cannot end the literal; the query string gets the raw value, which
                        // encodeKeyValue URL-encodes instead.
                        String jsValue = escapeJSString(result.toString());
                        jsc.append(stringDelimiter + jsValue + stringDelimiter);
                        jse.append(stringDelimiter + jsValue + stringDelimiter);
                        
                        jsq.append(encodeKeyValue(argument, result.toString()));
                        
                        hasAddedFirst = true;
                    }
                    else
                    if(result instanceof Integer)
                    {
                        // Integers are written bare so they arrive as JS numbers; the query string
                        // carries their decimal text.
                        jsc.append(((Integer)result).intValue());
                        jse.append(((Integer)result).intValue());
                        
                        jsq.append(encodeKeyValue(argument, ""+((Integer)result).intValue()));
                        
                        hasAddedFirst = true;
                    }
                    else
                    {
                        // Any other type becomes the string literal "VOID" in the JS forms, and no
                        // value for it goes into the query string.
                        jsc.append("\"VOID\"");
                        jse.append("\"VOID\"");
                        
                        hasAddedFirst = true;
                    }
                    
                    i++;
                }
            }
        }
        
        jsc.append("})");
        jse.append("}");
        
        String fName = eventData.getEventName();
        
        // The event name is prepended only after the loop, giving "function view(eventdata) {" and
        // "view({...})"; it must be a valid JavaScript identifier for the output to parse.
        jss.insert(0, "function " + fName);
        jsc.insert(0, fName);
        
        jss.append(jsb.toString()); 

        // The last form wraps the call in an anonymous function, e.g. function()
        // {view({$hej:"Nisse"}) } .
        return new EncodeResult(jss.toString(),
                                            jsc.toString(),
                                            fName,
                                            jsq.toString(),
                                            jse.toString(),
                                            "function() {" + jsc.toString() + " } ");
    }
    
    private static String escapeJSString(String s)
    {
        // The extra capacity leaves room for a few escapes before the buffer has to grow.
        StringBuffer sb = new StringBuffer(s.length() + 16);

        for(int i=0; i<s.length(); i++)
        {
            char ch = s.charAt(i);

            switch(ch)
            {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if(ch < 0x20 || ch == '"' || ch == '\'' || ch == '<' || ch == '>' ||
                       ch == '&' || ch == '\u2028' || ch == '\u2029')
                    {
                        String hex = Integer.toHexString(ch);
                        sb.append("\\u");
                        for(int j=hex.length(); j<4; j++)
                        {
                            sb.append('0');
                        }
                        sb.append(hex);
                    }
                    else
                    {
                        sb.append(ch);
                    }
            }
        }

        return sb.toString();
    }

    /**
     * Unmodifiable bundle of one encoding: JSS is the function definition, JSC the call
     * expression, JSE the bare object literal, JSQ the query string, JSF the call wrapped in an
     * anonymous function, plus the event name used as function name.
     */
    public static class EncodeResult
    {
        private String jss;
        private String jsc;
        private String functionName;
        private String jsq;
        private String jse;
        private String jsf;
        
        EncodeResult(String jss, String jsc, String functionName, String jsq, String jse, String jsf)
        {
            this.jss = jss;
            this.jsc = jsc;
            this.functionName = functionName;
            this.jsq = jsq;
            this.jse = jse;
            this.jsf = jsf;
        }
        
        public String getJSS()
        {
            return jss;
        }
        
        public String getJSC()
        {
            return jsc;
        }
        
        public String getFunctionName()
        {
            return functionName;
        }

        public String getJSQ()
        {
            return jsq;
        }

        public String getJSE()
        {
            return jse;
        }

        public String getJSF()
        {
            return jsf;
        }
    }

    // Collects the declared methods of c and its superclasses up to EventData.
    private static Method[] getEventDataMethods(Class c, Method[] methods)
    {
        // Recurses up the superclass chain, appending each class's declared methods after those
        // already gathered. If the chain ends without meeting EventData, getSuperclass yields
        // null, the next call throws, and the exception is logged and the methods gathered so far
        // are returned.
        try
        {
            Method declaredMethods[] = c.getDeclaredMethods();
                
            if(methods==null)
            {
                methods = new Method[0];
            }
            
            Method combinedMethods[] = new Method[methods.length + declaredMethods.length];
            
            System.arraycopy(methods, 0, combinedMethods, 0, methods.length);
            System.arraycopy(declaredMethods, 0, combinedMethods, methods.length, declaredMethods.length);
             
            // The check follows the concatenation so the methods declared by EventData itself are
            // included.
            if(c==EventData.class)
            {
                return combinedMethods;
            }
            
            Class cSuper = c.getSuperclass();
            
            return getEventDataMethods(cSuper, combinedMethods);
            
        }
        catch(Exception e)
        {
            logger.logp(Level.SEVERE, CLASS, "getEventDataMethods",
                    "Exception gathering methods from class " + c.getName(), e);
        }

        return methods;
    }
    
    
    /**
     * Counts one argument per reflected property that has an eval getter or a plain getter
     * (setters alone do not count), plus one per value key; a class with getAction and getMajor
     * and two value keys yields 4.
     */
    public static int getNoOfArguments(EventData eventData)
    {
        Map methodMetadataMap = examineEventData(eventData);
        
        int i = 0;
        
        for(Iterator iter = methodMetadataMap.values().iterator(); iter.hasNext(); )
        {
            MethodMetadata mm = (MethodMetadata)iter.next();

            if(mm.getEvalMethod!=null)
            {
                i++;
            }
            else
            if(mm.getterMethod!=null)
            {
                i++;
            }
        }

        Iterator keys = eventData.getValueKeys();
        
        while(keys.hasNext())
        {
            keys.next();
            i++;
        }
        
        return i;
    }
    
    /**
     * Returns the entry for propertyName, creating it on first use, or null for EventName and
     * Target so those never become properties.
     */
    private static MethodMetadata getMethodMetadata(Map methodMetadataMap, 
                                  String propertyName)
    {
        if("EventName".equals(propertyName) ||
           "Target".equals(propertyName))
        {
            return null;
        }

        MethodMetadata metadata = (MethodMetadata)methodMetadataMap.get(propertyName);

        if(metadata==null)
        {
            metadata = new MethodMetadata(propertyName);
            methodMetadataMap.put(propertyName, metadata);
        }
        
        return metadata;
    }

    /**
     * Appends the argument count to the event name, so "view" with three arguments gives "view3";
     * encode names its function with the bare event name instead.
     */
    public static String getFunctionName(EventData eventData)
    {
        return eventData.getEventName() + getNoOfArguments(eventData);
    }
    
    /**
     * Expects a map whose values are arrays, such as the one main builds; the class name is the
     * first element under EVENT_DATA_CLASS, and a missing or empty entry returns null.
     */
    public static EventData decode(Map map)
    {
        Object[] eventDataClassName = (Object[])map.get(EVENT_DATA_CLASS);
        
        if(eventDataClassName==null || eventDataClassName.length<=0)
            {
                return null;
            }
            
        try
        {
            // initialize is false, so the named class's static initializers do not run unless it
            // passes the EventData check and is instantiated below.
            Class eventDataClass = Class.forName((String)eventDataClassName[0], false,
                                                 EventDataCodec.class.getClassLoader());

            if(!EventData.class.isAssignableFrom(eventDataClass))
            {
                logger.logp(Level.SEVERE, CLASS, "decode",
                        "Class " + eventDataClass.getName() + " is not an event data class");
                return null;
            }

            // Needs an accessible no-argument constructor; failures here and in the casts below
            // are caught, logged and turned into a null result.
            EventData eventData = (EventData)eventDataClass.newInstance();

            Iterator requestArgs = map.keySet().iterator();
            
            while(requestArgs.hasNext())
            {
                String propertyName = (String)requestArgs.next();
            
                if(propertyName.equals(EVENT_DATA_CLASS))
                    {
                        continue;
                    }
                
                // Only prefixed parameters are applied, and only their first value, always as a
                // String: "$hej"=["Nisse"] sets value hej to "Nisse", keys such as "Action" or
                // "Major" are ignored, and an Integer encoded earlier comes back as its text.
                if(propertyName.startsWith(VALUES_PREFIX))
                    {
                        String[] values = (String[])map.get(propertyName);
                        
                        if(values!=null && values.length>0)
                            {
                                propertyName = propertyName.substring(VALUES_PREFIX.length(), propertyName.length());
                                eventData.setValue(propertyName, values[0]);
                            }
                    }
            }
            
            return eventData;
        }
        catch(Exception e)
        {
            logger.logp(Level.SEVERE, CLASS, "decode",
                    "Exception while decoding map", e);
        }
        
        return null;
    }
    
    public static String encodeKeyValue(String key, String value)
    {
        // UTF-8 is required on every Java platform, so the fallback to the platform-default
        // encoder below is not expected to run; spaces become "+".
        String encoding = "UTF-8";
        
        try
        {
            return URLEncoder.encode(key, encoding) + "=" + 
                       URLEncoder.encode(value, encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            logger.logp(Level.WARNING, CLASS, "encodeKeyValue",
                            "Could not encode url with encoding " + encoding, e);
            
            return URLEncoder.encode(key) + "=" + 
                       URLEncoder.encode(value);
        }
    }
    
    public static void main(String[] argv)
    {
        // Demo: encodes a sample view event, prints the JS forms and the query string, then
        // decodes a hand-built map in which only "$hej" carries the value prefix.
        EventData test = Actions.getViewEventData(new ContentId(2, 100));
        
        test.setValue("hej", "Nisse");
        test.setValue("publish", new VersionedContentId(1, 2, 33).toString());
        test.setEvalValue("hej2", "top.window.foo");
        
        EncodeResult result = EventDataCodec.encodeJS(test);

        System.out.println("JS Signature:");
        System.out.println(result.getJSS());
        System.out.println("JS Call:");
        System.out.println(result.getJSC());
        System.out.println("JS Method name:");
        System.out.println(result.getFunctionName());
        System.out.println("Query string:");

        
        String queryString = EventDataCodec.encodeQueryString(test);
        System.out.println(queryString);
        System.out.println(URLEncoder.encode(queryString));
       
        Map map = new HashMap();
        map.put(EVENT_DATA_CLASS, new Object[] { test.getClass().getName() });
        map.put("Action", new String[] { "tjosan!" });
        map.put("Major", new String[] { (new Integer(11)).toString() });
        map.put("Minor", new String[] { (new Integer(12)).toString() });
        map.put("$" + "hej", new String[] {"Nisse"});
        
        test = EventDataCodec.decode(map);
        
        System.out.println("hej: " + test.getValue("hej"));
        System.out.println("hej2: " + test.getValue("hej2"));
        System.out.println("publish: " + test.getValue("publish"));
    }
}
