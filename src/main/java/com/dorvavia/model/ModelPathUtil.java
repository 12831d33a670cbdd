package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that read and write model attributes by separator-delimited paths.
 */
@PublicApi
public class ModelPathUtil
{
    /**
     * Splits on the literal separator, not on a regular expression. A leading or doubled separator
     * yields an empty part, but a trailing one does not: "/a//b/" with "/" gives {"", "a", "",
     * "b"}. An empty input gives an empty array.
     */
    public static String[] split(String s, String sepChar)
    {
        ArrayList<String> arr = new ArrayList<String>();
        for (int end, i = 0; i < s.length(); i = end + sepChar.length()) {
            end = s.indexOf(sepChar, i);
            if (end < 0) {
                end = s.length();
            }
            arr.add(s.substring(i, end));
        }
        return arr.toArray(new String[arr.size()]);
    }

    /**
     * Method used to lookup a value of a attribute on a model from a path.
     * A part containing a bracket, like Path1/Path2[name], is looked up as
     * Path2 followed by the extra part starting at the bracket.
     */
    public static Object get(Model m, String path)
    {
        // Uses the model's own separator when it is a ModelBase, otherwise "/".
        return get(m, path, (m instanceof ModelBase ? ((ModelBase) m).getSeparatorChar() : "/"));
    }

    /**
     * Returns the model's "_data" attribute, which holds the wrapped pojo when there is one, or
     * null.
     */
    public static Object getBean(Model m)
    {
        Object bean = m.getAttribute("_data");
        if (bean != null)
        {
            return bean;
        }
        return null;
    }
    
    /**
     * Lookup a value on a model and if that value is a pojo wrapped 
     * in a Model object return the underlying pojo.
     * 
     * @see ModelPathUtil#get(Model, String)
     */
    public static Object getBean(Model m, String path)
    {
        Object value = get(m, path,
                (m instanceof ModelBase ? ((ModelBase) m).getSeparatorChar() : "/"));
        if (value == null)
        {
            return null;
        }
        // Only a Model result is unwrapped. A Model without "_data", and any plain value, come
        // back as they are.
        if (value instanceof Model)
        {
            Model mdl = ((Model) value);
            Object bean = mdl.getAttribute("_data");
            if (bean != null)
            {
                return bean;
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Model m, String path, Class<T> klass)
    {
        // klass only fixes T. Because of erasure no check happens here, so a wrong type fails
        // where the caller uses the result.
        return (T) get(m, path);
    }
    
    /**
     * Method used to lookup a value of a attribute on a model from a path.
     * A part containing a bracket, like Path1/Path2[name], is looked up as
     * Path2 followed by the extra part starting at the bracket.
     */
    public static Object get(Model m, String path, String sepChar)
    {
        // The domain comes from the model type and falls back to the model itself. It is used to
        // wrap non-model values met along the path.
        ModelType mt = m.getModelType();
        ModelDomain md = null;
        if (mt != null) {
            md = mt.getModelDomain();
        }
        if (md == null) {
            md = m.getModelDomain();
        }
        // An empty path names the model itself.
        if (path.length() == 0) {
            return m;
        }
        if (sepChar == null) {
            sepChar = "/";
        }
        String regexp = sepChar;
        String[] parts = ModelPathUtil.split(path, regexp);
        
        Object attr = null;
        String extraPart = null;
        // The loop ends once a step yields no model. That happens on a missing value, giving null,
        // or on a plain value at the last part, which is returned as is.
        for (int i = 0; m != null && i < parts.length;) {
            // reuse previous part content if any
            String part = (extraPart==null ? parts[i] : extraPart);
            extraPart=null;
            // Only a bracket after the first character splits the part. "b[name]" is looked up as
            // "b" and then as "[name]", with i held back for the second lookup. A part starting
            // with a bracket is used whole, so "[x][y]" is one lookup.
            int bracketIndex = part.indexOf("[");
            if (bracketIndex > 0) {
                extraPart = part.substring(bracketIndex);
                part = part.substring(0, bracketIndex);
            }

            // we are looking for a Model object (m) and a value attribute (attr).
            
            Model testM = null;
            attr = null;
            if (testM==null) {
                // try using MT as name->model translator.
                if (mt != null) {
                    // The model type may resolve the name itself; plain attribute lookup is the
                    // fallback.
                    attr = mt.parsePath(m, part);
                }
                if (attr == null) {
                    attr = m.getAttribute(part);
                }
            }
            
            if (attr != null && attr instanceof Model) {
                testM = (Model) attr;
            }

            // A non-model value is wrapped only when more lookups follow, so the last value is
            // never wrapped. Maps and lists become models directly and object arrays go through a
            // list view. Anything else goes through the domain's type for its class, or a bean
            // type created for it, in the untyped models' domain when there is no domain.
            if ((extraPart!=null||i+1 < parts.length) && testM == null && attr != null) {
                // more parts follow, so the 'attr' object has to be wrapped in a Model
                if (attr instanceof Map)
                    testM = new ModelBase(md, (Map<?, ?>) attr);
                else if (attr instanceof List)
                    testM = new ModelListBase(md, (List<?>) attr);
                else if (attr.getClass().isArray()) {
                    // Only arrays of a reference type pass this cast; a primitive array throws
                    // ClassCastException.
                    testM = new ModelListBase(md, Arrays.<Object>asList((Object[]) attr));
                } else {
                    ModelType attrMT= null;
                    if (md != null && attr != null) {
                        attrMT= md.getModelType(attr.getClass().getName());
                    }

                    if (attrMT != null && attr != null) {
                        testM = new ModelBase(md, attrMT, new ModelStoreInBean(attr));
                    } else {
                        if (attr == null) {
                            throw new RuntimeException("Model needed: part='" + part + "' (" +
                                path + ") is not " + "Model, in model='" + m + "'");
                        } else {
                            // with extra path part try to create a Model from pojo, its type
                            // made in the untyped models' domain when the model has none
                            ModelType beanType = (md != null ? md : new ModelBase().getModelDomain())
                                .getOrCreateModelTypeBean(attr.getClass(), true);
                            testM = new ModelBase(md, beanType, new ModelStoreInBean(attr));
                        }
                    }
                }
            }

            // set the search model
            m = testM;
            
            // set the type of the search model
            if (m != null) {
                mt = m.getModelType();
            }
            // move to next part if any extra part has not been detected
            if (extraPart==null){
                i++;
            }

        }
        // A path ending on a model returns that model, otherwise the raw value.
        if (m != null) {
            return m;
        }
        else {
            return attr;
        }
    }

    /**
     * Method for setting values on a model using a path. Will create
     * missing models for the intermediate parts of the path.
     * This method is not able to handle bracketed path parts, only
     * paths where every intermediate part is a Model or a Map.
     * 
     * For a more complete method for looking up values use
     * <code>get</code>.
     * 
     * @return the previous value of the attribute
     */
    public static Object set(Model m, String path, Object value) {
        // Always splits on "/", unlike get, which uses the model's own separator.
        return set(m, path, "/", value);
    }
    
    /**
     * Walks every part but the last, reusing, wrapping or creating intermediate models, then
     * writes the last part on the model reached. The path needs at least one part.
     */
    public static Object set(Model m, String path, String sepChar, Object value)
    {
        ModelType mt = m.getModelType();
        ModelDomain md = null;
        if (mt != null) {
            md = mt.getModelDomain();
        }
        if (sepChar == null) {
            sepChar = "/";
        }
        String regexp = sepChar;
        String[] parts = ModelPathUtil.split(path, regexp);
        ModelType tmpType = mt;
        for (int i = 0; m != null && i + 1 < parts.length; i++) {
            Model tmpM = null;
            String part = parts[i];
            Object attr = m.getAttribute(part);
            // For an existing child model, the parent's declared attribute type wins over the
            // child's own type.
            if (attr != null && attr instanceof Model) {
                tmpM = (Model) attr;
                if (mt != null) {
                    tmpType = mt.getAttributeType(part);
                }
                if (tmpType == null && tmpM != null) {
                    tmpType = tmpM.getModelType();
                }
            }
            // A Map is wrapped, so writes below it land in that map. Its type is unknown.
            if (tmpM == null && attr != null && attr instanceof Map) {
                tmpM = new ModelBase(md, (Map) attr);
                tmpType = null;
            }
            // A missing value, or any value that is neither a Model nor a Map, is replaced by a
            // new empty model stored on the parent.
            if (tmpM == null) {
                if (!(m instanceof ModelWrite)) {
                    throw new RuntimeException("Model not writable "
                        + path + " " + m.getClass().getName());
                }
                tmpM = new ModelBase(md);
                tmpType = null;
                ((ModelWrite) m).setAttribute(part, tmpM);
                // Read back to make sure the parent kept the new model; otherwise later writes
                // would go to a model attached to nothing.
                if (m.getAttribute(part) == null) {
                    throw new RuntimeException("Unable to add model for " + part + " in path " + path);
                }
            }
            m = tmpM;
            mt = tmpType;
        }
        String name;
        name = parts[parts.length - 1];
        
        if (!(m instanceof ModelWrite)) {
            throw new RuntimeException("Model not writable "
                + path + " " + m.getClass().getName());
        }
        ModelWrite mW = (ModelWrite) m;
        Object oldValue = mW.getAttribute(name);
        // With a known attribute type, a String value is converted through it. A null conversion
        // result keeps the original string.
        if (mt != null) {
            mt = mt.getAttributeType(name);
            if (mt != null) {
                if (value instanceof String)
                {
                    if (mt.hasStringExportImportSupport()) {
                        Object v = mt.importFromString((String)value);
                        if (v != null)
                            value = v;
                    }
                }
            }
        }
        mW.setAttribute(name, value);
        return oldValue;
    }
    
    public static class RelativePathException extends RuntimeException
    {
        public RelativePathException(String message)
        {
            super(message);
        }
    }

    /**
     * Resolves relativePath against topPath. Every occurrence of parentLevelToken followed by
     * separator counts as one level up, wherever it appears, and only the text after the last one
     * is kept. Example: "a/b/c", "../../d", "/", ".." gives "a/d". Going up exactly as many levels
     * as topPath has parts leaves just the tail; going up more throws RelativePathException.
     */
    public static String getRelativePath(String topPath, 
                                         String relativePath,
                                         String separator,
                                         String parentLevelToken) throws RelativePathException
    {
        String levelToken = parentLevelToken + separator;
        
        int tokenIndex = 0, lastTokenIndex = 0, levelsUp = 0;
        
        while ( (tokenIndex = relativePath.indexOf(levelToken, tokenIndex)) != -1 )
        {
            tokenIndex = tokenIndex + levelToken.length();
            
            lastTokenIndex = tokenIndex;
            
            ++levelsUp;
        }

        String endPath = relativePath.substring(lastTokenIndex, relativePath.length());
        
        String[] parts = ModelPathUtil.split(topPath, separator);
        int numberOfPartsToUse = parts.length - levelsUp;
        
        if (numberOfPartsToUse < 0)
        {
            throw new RelativePathException("Relative path exceeds top level.");
        }
        
        StringBuffer path = new StringBuffer();
        
        for (int i = 0; i < numberOfPartsToUse; ++i)
        {
            path.append(parts[i]);
            path.append(separator);
        }

        path.append(endPath);
        
        return path.toString();
    }
}
