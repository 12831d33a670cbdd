/*
 * Holds the shared state for converting model objects to and from Gson JSON trees: the Gson
 * instance, the model domain, a read-only settings map and the options derived from it. Conversion
 * is recursive: toJSON and fromJSON pick a model type, then hand off to the type's own JSON
 * support or to ModelJSONUtil for basic, array and compound values, which call back into this
 * context for children. Type names travel as "_type" inside objects or as sibling "<name>_type"
 * properties. Calls to enter and leave bracket each child, so a debug state can track the current
 * path.
 */
package com.dorvavia.model.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.dorvavia.model.DescribesModelType;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStorePojoTransform;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeArray;
import com.dorvavia.model.ModelTypeDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelJSONContext
{
    public final Gson gson;
    public final ModelDomain domain;
    /**
     * Read-only view of the map given at construction; create(Map) derives new contexts from it
     * instead of mutating it.
     */
    public final Map<String, String> settings;

    /**
     * Path and cycle tracking; a no-op unless the debug setting is "true".
     */
    private final ModelJSONContextState _state;
    private final ModelJSONTypeInfo _type;
    private final ModelStorePojoTransform _pojoTransform;
    private final boolean _createMissing;

    public ModelJSONContext (Gson gson, ModelDomain domain, Map<String, String> settings) 
    {
        this.gson = gson;
        this.domain = domain;
        this.settings = Collections.unmodifiableMap(settings);

        // The type setting must match a constant name exactly, e.g. "ALL"; any other value makes
        // valueOf throw IllegalArgumentException. Absent means MIN.
        if(settings.containsKey("type")) 
        {
            _type = ModelJSONTypeInfo.valueOf(settings.get("type"));
        } else {
            _type = ModelJSONTypeInfo.MIN;
        }

        // Bean types are created on demand by default; when the missing setting is present, only
        // the value "create" keeps that behaviour.
        if(settings.containsKey("missing")) 
        {
            _createMissing = "create".equals(settings.get("missing"));
        } else {
            _createMissing = true;
        }

        _pojoTransform = new ModelStorePojoTransform(domain);

        if("true".equals(settings.get("debug")))
        {
            _state = new ModelJSONContextDebugState();
        } else {
            _state = new ModelJSONContextState();
        }
    }

    public String currentPath() { return _state.getPath(); }
    public ModelJSONTypeInfo getIncludeType() { return _type; }
    public boolean createBeanTypes() { return _createMissing; }

    /**
     * Names the sibling property carrying a field's type, e.g. "owner" gives "owner_type";
     * isTypeNameProperty recognises such names so compound parsing skips them.
     */
    public String typeNameForProperty(String name) 
    {
        return name + "_type";
    }

    public boolean isTypeNameProperty(String name)
    {
        return name.endsWith("_type");
    }

    /**
     * Merges the overrides over the current settings into a new context. A new Gson with pretty
     * printing is built only when pretty becomes "true" here but was not before; in every other
     * case the existing Gson is reused.
     */
    public ModelJSONContext create(Map<String, String> settings)
    {
        Map<String, String> result = new HashMap<String, String>(this.settings);
        result.putAll(settings);

        if("true".equals(result.get("pretty")) && !"true".equals(this.settings.get("pretty")))
        {
            return ModelJSONContext.create(this.domain, result);
        }

        return ModelJSONContext.create(this.gson, this.domain, result);
    }

    public static ModelJSONContext create(ModelDomain md)
    {
        return ModelJSONContext.create(md, Collections.emptyMap());
    }

    /**
     * Pretty printing is enabled only for the exact value "true"; the constructor reads all other
     * settings.
     */
    public static ModelJSONContext create(ModelDomain md, Map<String, String> settings)
    {
        GsonBuilder b = new GsonBuilder();
        if(settings.containsKey("pretty") && "true".equals(settings.get("pretty")))
        {
           b = b.setPrettyPrinting();
        }

        return ModelJSONContext.create(b.create(), md, settings);
    }

    public static ModelJSONContext create(Gson gson, ModelDomain md, Map<String, String> settings)
    {
        return new ModelJSONContext(gson, md, settings);
    }

    public Object fromJSON(JsonElement jsonElement, ModelType expected)
    {
        return fromJSON(jsonElement, null, expected);
    }

    public Object fromJSON(JsonElement jsonElement, JsonElement jsHint, ModelType expected)
    {
        // Null and JSON null both yield null before any type inference, so null values need no
        // type information.
        if(null == jsonElement || jsonElement.isJsonNull()) {
            return null;
        }

        ModelType mt = inferJsonType(jsonElement, jsHint, expected);

        // Types with their own JSON support are checked first, so they override the basic, array
        // and compound handling below. Each of those branches requires the matching JSON shape and
        // throws otherwise.
        if (mt instanceof ModelTypeJSONSupport)
        {
            return ((ModelTypeJSONSupport) mt).fromJSON(jsonElement, mt, this);
        }
        else if(mt.isBasic()) {
            if(jsonElement != null && !jsonElement.isJsonPrimitive()) {
                String msg = "Wrong json element for basic, expected primitive for model type " + mt.getName();
                throw new IllegalArgumentException(msg);
            }

            return ModelJSONUtil.basicFromJSON(jsonElement.getAsJsonPrimitive(), mt, this);
        }
        else if(mt.isArray())
        {
            if(jsonElement != null && !jsonElement.isJsonArray()) {
                String msg = "Wrong json element for basic, expected array for model type " + mt.getName();
                throw new IllegalArgumentException(msg);
            }

            return ModelJSONUtil.arrayFromJSON(jsonElement.getAsJsonArray(), mt, this);
        }
        else if(mt.isCompound())
        {
            if(jsonElement != null && !jsonElement.isJsonObject()) {
                String msg = "Wrong json element for basic, expected object for model type " + mt.getName();
                throw new IllegalArgumentException(msg);
            }

            return ModelJSONUtil.compoundFromJSON(jsonElement.getAsJsonObject(), mt, this);
        }
        else {
            throw new IllegalArgumentException("Unsupported model type for model: " + jsonElement);
        }
    }

    public JsonElement toJSON(WrappedModel wm)
    {
        // Null wrappers become JSON null; otherwise the dynamic type, not the static one, selects
        // the encoding.
        if(wm == null) {
            return JsonNull.INSTANCE;
        } if (wm.dynamicType instanceof ModelTypeJSONSupport) {
            return ((ModelTypeJSONSupport) wm.dynamicType).toJSON(wm, this);
        } else if(wm.dynamicType.isBasic()) {
            return ModelJSONUtil.basicToJSON(wm, this);
        } else if(wm.dynamicType.isArray()) {
            return ModelJSONUtil.arrayToJSON(wm, this);
        } else if(wm.dynamicType.isCompound()) {
            return ModelJSONUtil.compoundToJSON(wm, this);
        } else {
            throw new IllegalArgumentException("Unsupported model type " + wm.dynamicType.getName() + " (" + wm.dynamicType.getClass().getName() + ") " + " without JSON support");
        }
    }

    public WrappedModel wrap(ModelType mt, Object value)
    {
        // The static type defaults to the wildcard type "?" when none is given.
        ModelType _static = mt;

        if (_static == null)
        {
            _static = domain.getModelType("?");
        }

        // Model values carry their own type, which becomes the dynamic type without any inference
        // or transformation.
        if (value instanceof Model)
        {
            return new WrappedModel(_static, ((Model) value).getModelType(), (Model)value);
        }

        if (value == null)
        {
            return null;
        }

        // Without a usable static type, the dynamic type is inferred from the value. Lists become
        // a new "?[]" array type and maps the wildcard type. Other objects take the type
        // registered under their class name, created as a bean type when allowed and otherwise
        // rejected.
        if (mt == null || mt.getName().equals("?"))
        {
            if (value instanceof List)
            {
                mt = new ModelTypeArray(null, "?[]", domain.getModelType("?"));
            }
            else if (value instanceof Map)
            {
                mt = domain.getModelType("?");
            }
            else
            {
                mt = domain.getModelType(value.getClass().getName());
                if(mt == null) 
                {
                    if(!createBeanTypes()) {
                        throw new IllegalArgumentException(String.format("Can not find a model type for '%s' in model domain '%s'", value.getClass().getName(), domain.getName()));
                    }
                    mt = domain.getOrCreateModelTypeBean(value.getClass(), true);
                }
            }
        }

        // Keeps the static primitive name when it matches the boxed dynamic one, e.g. static "int"
        // with inferred "java.lang.Integer" keeps "int".
        if(ModelJSONUtil.isPrimitiveSame(_static, mt)) {
            mt = _static;
        }

        // Basic values stay as the transformed object; every other type must come back as a Model.
        Object pojoModel = _pojoTransform.fromStore(mt, value);

        if (mt.isBasic())
        {
            return new WrappedModel(_static, mt, pojoModel);
        }
        else
        {
            return new WrappedModel(_static, mt, (Model) pojoModel);
        }
    }

    /**
     * Returns the type name to write, or null for none. NONE never writes and ALL always writes
     * the dynamic name. MIN writes it only when the static type is the wildcard or its name
     * differs, e.g. static Animal holding Dog gives "Dog".
     */
    public String requiredTypeInfo(WrappedModel wm)
    {
        switch (this.getIncludeType())
        {
            case NONE:
                return null;  // Don't add type info at all

            case ALL:
                break;

            case MIN:
                boolean staticTypeMatch = wm.staticType.getName().equals(wm.dynamicType.getName());
                boolean typeIsDefined   = !wm.staticType.getName().equals("?");
                if(staticTypeMatch && typeIsDefined)
                {
                    return null;
                } else {
                    // Infer missing type, or type mismatch
                }

                break;
        }

        return wm.dynamicType.getName();
    }

    public ModelType inferJsonType(JsonElement jsonElement, JsonElement typeHint, ModelType staticType)
    {
        // The dynamic type comes from an object's own "_type" property, or for non-objects from
        // the sibling type hint; otherwise it stays the wildcard.
        ModelType dynamicType = domain.getModelType("?");

        if(jsonElement.isJsonObject())
        {
            if (jsonElement.getAsJsonObject().has("_type"))
            {
                String typeName = jsonElement.getAsJsonObject().get("_type").getAsString();
                dynamicType = modelTypeForTypeName(typeName);
            }
        } 
        else if (typeHint != null && typeHint.isJsonPrimitive()) 
        {
            String typeName = typeHint.getAsString();
            dynamicType = modelTypeForTypeName(typeName);
        }

        boolean staticUnknown  = staticType == null || staticType.getName().equals("?");
        boolean dynamicUnknown = dynamicType.getName().equals("?");

        // With both types unknown, only a JSON string can still be read, as a String; anything
        // else throws.
        if(staticUnknown && dynamicUnknown) 
        {
            if(jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString())
            {
                return domain.getModelType(String.class.getName());
            }

            throw new IllegalArgumentException("Could not infer type (missing _type) of " + jsonElement);
        }

        if(staticUnknown) 
        {
            return dynamicType;
        }
        if(dynamicUnknown)
        {
            return staticType;  // Always use static type iff dynamic type is unknown!
        }

        // When both types are known, equal or primitive-equivalent types resolve to the static
        // type, and a wildcard-element static array accepts any dynamic array. Every other pairing
        // throws, naming the path when the debug state supplies one.
        if(dynamicType.getName().equals(staticType.getName()) ||
           ModelJSONUtil.isPrimitiveSame(staticType, dynamicType))
        {
            return staticType; // Dynamic and static types match, use static only (to support primitives)
        }

        // Special case for arrays
        if(staticType.isArray() && staticType.getArrayType().getName().equals("?") && dynamicType.isArray())
        {
            return dynamicType;
        }

        String msg = "Missmatched types, ";
        String path = this.currentPath();
        if(path != null)
        {
            msg += " for path '"+path+"', ";
        }

        msg += "expected " + staticType.getName() + " but got " + dynamicType.getName();
        throw new IllegalArgumentException(msg);
    }

    /**
     * Checks the annotation and ModelTypeDescription, then all interfaces and the superclass chain
     * recursively; the null superclass of Object or of an interface ends the search.
     */
    private static boolean describesModelType(Class<?> klass)
    {
        if(klass == null)
        {
            return false;
        }
        if(klass.isAnnotationPresent(DescribesModelType.class) || ModelTypeDescription.class.isAssignableFrom(klass))
        {
            return true;
        }
        for(Class<?> i : klass.getInterfaces())
        {
            if(describesModelType(i))
            {
                return true;
            }
        }
        return describesModelType(klass.getSuperclass());
    }

    /**
     * Null or empty names give the wildcard type. Unknown names throw unless bean types may be
     * created and the class, once found, describes a model type; a class that cannot be found also
     * throws.
     */
    private ModelType modelTypeForTypeName(String typeName) 
    {
        ModelType mt = null;
        if(typeName != null && typeName.length() > 0) 
        {
            mt = domain.getModelType(typeName);
            if(mt == null && createBeanTypes())
            {
                try {
                    // Only classes that describe a model type are taken, and nothing is initialized before that check.
                    Class<?> klass = Class.forName(typeName, false, Thread.currentThread().getContextClassLoader());
                    if(describesModelType(klass))
                    {
                        mt = domain.getOrCreateModelTypeBean(klass, true);
                    }
                } catch(ClassNotFoundException e) {
                    throw new IllegalArgumentException("Model type class not found for: " + typeName, e);
                }
            }

            if(mt == null)
            {
                throw new IllegalArgumentException("Type not found '" + typeName + "'");
            }
        }

        if(mt == null) 
        {
            mt = domain.getModelType("?");
        }

        return mt;
    }

    /**
     * Called by ModelJSONUtil around each child; calls must nest with matching names because the
     * debug state checks each leave against its last enter.
     */
    void enter(String name, WrappedModel wm)
    {
        _state.enter(name, wm);
    }

    void leave(String name, WrappedModel wm)
    {
        _state.leave(name);
    }

}
