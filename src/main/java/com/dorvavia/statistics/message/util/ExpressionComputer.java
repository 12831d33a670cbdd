/*
 * Fills a string template from message fields. The "expression" property is parsed once, at
 * configure time, into an array whose entries are literal String pieces or Field references.
 * compute walks that array, appending the literals and the string value of each referenced field.
 * It caches the result on the message under the class name plus the requested field, so later
 * calls for that field on the same message skip evaluation.
 */
package com.dorvavia.statistics.message.util;

import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.LogMsgComputerGeneric;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A computer which computes a string value from an expression with
 * field names in it. Each ${field_name} in the expression is replaced
 * by the value of that field, e.g. ${user_id} gives the value of user_id.
 */
public class ExpressionComputer extends LogMsgComputerGeneric {
    protected final static String CLASS = ExpressionComputer.class.getName();
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * A field reference in the parsed expression.
     */
    static class Field {
        /**
         * The parsed ${...} name. It alone decides equality and hash code.
         */
        String name;
        
        public Field(String fieldName) {
            name = fieldName;
        }
        
        @Override
        public boolean equals(Object o) {
            return o instanceof Field && name.equals(((Field) o).name);
        }
        
        @Override
        public int hashCode() {
            return name.hashCode();
        }
        
        @Override
        public String toString() {
            return "Field(\""+ name + "\")";
        }
    }
    
    /**
     * The parsed expression.
     */
    Object[] parsedExpression;
    
    public ExpressionComputer() {        
    }
    
    public ExpressionComputer(GenericConfiguration config) {
        super(config);
    }

    @Override
    public void configure(GenericConfiguration config) {
        super.configure(config);
        String expression = config.getProperty("expression");

        // Parsing here means compute only has to concatenate tokens.
        parsedExpression = parseExpression(expression);
    }

    /**
     * index points at the '$' of "${". The name is the text from index+2 up to the first '}' after
     * index. For example, "a${user}b" with index 1 finds '}' at 7 and returns "user". Without a
     * closing brace it returns null.
     */
    static String getParamName(String expression, int index) {
        String name = null;
        
        int endIndex = expression.indexOf('}', index);
        
        if (endIndex > 0) {
            name = expression.substring(index + 2, endIndex);
        }
        
        return name;
    }
    
    /**
     * Traced on "id=${user_id}!": the first '$' is at 3, so "id=" is added, then Field("user_id").
     * The index moves to 13, finds no more '$', and adds "!". An empty expression gives an empty
     * array, and "${a}" gives only the Field, with no empty strings around it.
     */
    static Object[] parseExpression(String expression) {
        int expressionLength = expression.length();
        List parts = new ArrayList();
        
        int index = 0;
        int lastIndex = index;
        
        while (index < expressionLength) {
            index = expression.indexOf('$', index);
            
            if (index == -1) {
                parts.add(expression.substring(lastIndex, expressionLength));
                
                break;
            }
            
            if (index >= 0) {
                char nextChar = index + 1 < expressionLength ? expression.charAt(index + 1) : 0;
                
                switch (nextChar) {
                // The second '$' is skipped too, so in "a$${x}" the ${x} is not read as a field.
                // The whole text stays literal, with both dollars kept.
                case '$':
                    // hit $$, another $, just continue.
                    index++;
                    
                    break;
                case '{':  
                    if (lastIndex != index) {
                        String before = expression.substring(lastIndex, index);
                        parts.add(before);                        
                    }
                    
                    String name = getParamName(expression, index);
                    // An unclosed "${" makes the rest of the expression, from the '$', one literal
                    // piece, and parsing stops.
                    if (name == null) {
                        parts.add(expression.substring(index));
                        return parts.toArray();
                    }
                    parts.add(new Field(name));
                    
                    // Jumps just past the closing brace. The next literal starts there.
                    index = expression.indexOf('}', index) + 1;
                    lastIndex = index;
                    continue;
                default:
                    
                    // just continue
                }

                index++;
            }            
        }
        
        return parts.toArray();
    }
        
    
    /**
     * String tokens are appended as they are, and any other token is treated as a Field. A
     * NoSuchFieldException from the message stops evaluation and propagates.
     */
    public static String evaluateExpression(Object[] parsedExpression, LogMsg message) throws NoSuchFieldException {
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < parsedExpression.length; i++) {
            Object token = parsedExpression[i];
            
            if (token instanceof String) {
                buf.append((String) token);    
            }
            else {
                buf.append(message.getFieldAsString(((Field) token).name));
            }
        }
        
        return buf.toString();
    }
    
    @Override
    public Object compute(String field, LogMsg message) throws NoSuchFieldException {
        // The key depends only on this class and the field name. Two ExpressionComputers computing
        // the same field name on one message therefore share one cache entry.
        String cacheFieldName = CLASS + "." + field;
        
        Object result = message.getFieldCache(cacheFieldName);
        
        if (result != null) {
            return result;
        }

        // configure has not run, so there is nothing to evaluate.
        if (parsedExpression == null) {
            return null;
        }
        
        result = evaluateExpression(parsedExpression, message);               
        
        
        // The result is cached only after evaluation succeeds, so a thrown exception leaves no
        // entry.
        message.setFieldCache(cacheFieldName, result);

        return result;
    }
}
