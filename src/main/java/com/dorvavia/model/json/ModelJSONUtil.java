package com.dorvavia.model.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeFieldData;
import com.dorvavia.model.ModelTypeFieldDataProvider;
import com.dorvavia.model.ModelWrite;

import java.util.HashMap;
import java.util.Map;

/**
 *  Provides basic operations to convert model type object to
 *  JSON and vice versa.
 *  Boolean values map to JSON booleans, other basic values map to
 *  JSON strings (as given by exportToString()).
 *
 *  Arrays map to JSON arrays and compounds map to JSON objects,
 *  with all children converted recursively.
 */
public class ModelJSONUtil {
    private static final Map<String, String> _primitiveObjectTypes = new HashMap<String, String>();

    static {
        _primitiveObjectTypes.put(int.class.getName(), Integer.class.getName());
        _primitiveObjectTypes.put(long.class.getName(), Long.class.getName());
        _primitiveObjectTypes.put(double.class.getName(), Double.class.getName());
        _primitiveObjectTypes.put(float.class.getName(), Float.class.getName());
        _primitiveObjectTypes.put(boolean.class.getName(), Boolean.class.getName());
        _primitiveObjectTypes.put(char.class.getName(), Character.class.getName());
        _primitiveObjectTypes.put(byte.class.getName(), Byte.class.getName());
        _primitiveObjectTypes.put(short.class.getName(), Short.class.getName());
        _primitiveObjectTypes.put(void.class.getName(), Void.class.getName());
    }

    private ModelJSONUtil(){}

    /**
     * Convert a Model Object to JSON, recursively converting its children.
     *
     * @param mt static type of the model object
     * @param o Model Object to convert.
     * @param context conversion context
     * @return JSON instance representing the input.
     */
    public static JsonElement toJSON(ModelType mt, Object o, ModelJSONContext context)
    {
        return context.toJSON(context.wrap(mt, o));
    }

    /**
     * Convert a JSON element to a Model Object, recursively converting
     * its children. Type information is read from "_type" properties.
     *
     * @param mt expected type, or null if unknown
     * @param jsonElement JSON element to convert
     * @param context conversion context
     * @return model object representing the input.
     */
    public static Object fromJSON(ModelType mt, JsonElement jsonElement, ModelJSONContext context)
    {
        return context.fromJSON(jsonElement, mt);
    }

    public static Object fromJSON(JsonElement jsonElement, ModelJSONContext context) 
    {
        return fromJSON(null, jsonElement, context);
    }

    public static boolean isPrimitiveSame(ModelType mt1, ModelType mt2)
    {
        String staticName = mt1.getName();
        String primitiveStatic = _primitiveObjectTypes.get(staticName);
        if(primitiveStatic != null)
        {
           staticName = primitiveStatic;
        }

        String dynamicName = mt2.getName();
        String primitiveDynamic = _primitiveObjectTypes.get(dynamicName);
        if(primitiveDynamic != null)
        {
           dynamicName = primitiveDynamic;
        }

        return staticName.equals(dynamicName);
    }

    public static Object basicFromJSON(JsonPrimitive jvalue, ModelType mt, ModelJSONContext context)
    {
        if(null == jvalue) {
            return null;
        }

        if(jvalue.isJsonNull()) return null;

        return mt.importFromString(jvalue.getAsString());
    }

    public static Object arrayFromJSON(JsonArray jvalue, ModelType arrayType, ModelJSONContext context){

        ModelWrite model = arrayType.newInstance(context.domain.getModelStoreFactory());
        for (int i = 0; i < jvalue.size(); i++)
        {
            context.enter(String.valueOf(i), null); 

            JsonElement element = jvalue.get(i);
            ModelType mt = context.inferJsonType(element, null, arrayType.getArrayType());
            if (mt.isBasic() && element.isJsonObject()) 
            {
                // Resolve wrapped element (of the form: { "_type": ..., "value": ... })
                element = element.getAsJsonObject().get("value");
            }
            model.setAttribute(String.valueOf(i), context.fromJSON(element, mt));

            context.leave(String.valueOf(i), null);
        }

        return model;
    }

    public static Object compoundFromJSON(JsonObject jvalue, ModelType compoundType, ModelJSONContext context)
    {
        ModelWrite model = compoundType.newInstance(context.domain.getModelStoreFactory());
        for(Map.Entry<String, JsonElement> el : jvalue.entrySet())
        {
            if(context.isTypeNameProperty(el.getKey()))
            {
                continue; // Skip implicit type information properties
            }

            ModelTypeFieldData field = model.getModelType().getModelTypeFieldData(el.getKey());
            ModelType staticType = null;

            if(field != null && field.getModelType() != null)
            {
                staticType = field.getModelType();
            } else {
                // Unknown field in model, treat as wildcard type
                staticType = context.domain.getModelType("?");
            }

            JsonElement typeHint = jvalue.get(context.typeNameForProperty(el.getKey()));
            context.enter(el.getKey(), null);
            model.setAttribute(el.getKey(), context.fromJSON(el.getValue(), typeHint, staticType));
            context.leave(el.getKey(), null);
        }

        return model;
    }

    public static JsonElement basicToJSON(WrappedModel wm, ModelJSONContext modelJSONContext)
    {
        if(wm == null) 
        {
            return JsonNull.INSTANCE;
        } else if(wm.value instanceof Boolean) {
            return new JsonPrimitive((Boolean)wm.value);
        } else {
            return new JsonPrimitive(wm.dynamicType.exportToString(wm.value));
        }
    }

    public static JsonArray arrayToJSON(WrappedModel wm, ModelJSONContext context)
    {
        boolean basicWithTypeInfo = false;
        switch(context.getIncludeType())
        {
            case NONE:
                basicWithTypeInfo = false; 
                break;

            case ALL:
                basicWithTypeInfo = true;
                break;

            case MIN:
                // If basic array is wildcard
                basicWithTypeInfo = wm.dynamicType.getArrayType().getName().equals("?");
                break;
        }

        ModelType elementType = wm.dynamicType.getArrayType();

        JsonArray list = new JsonArray();
        int size = (Integer) wm.model.getAttribute("size");
        for(int i=0;i<size;i++)
        {
            Object value = wm.model.getAttribute(String.valueOf(i));

            WrappedModel arrwm = context.wrap(elementType, value);
            context.enter(String.valueOf(i), arrwm);
            JsonElement json = context.toJSON(arrwm);
            context.leave(String.valueOf(i), arrwm);

            if(arrwm != null && arrwm.dynamicType.isBasic() && basicWithTypeInfo)
            {
                JsonObject obj = new JsonObject();
                obj.addProperty("_type", arrwm.dynamicType.getName());
                obj.add("value", json);
                list.add(obj);
            }
            else 
            {
                list.add(json);
            }
        }

        return list;
    }

    public static JsonElement compoundToJSON(WrappedModel wm, ModelJSONContext context)
    {
        JsonObject result = new JsonObject();

        String typeInfo = context.requiredTypeInfo(wm);

        if (typeInfo != null)
        {
            result.addProperty("_type", typeInfo);
        }

        ModelType fieldType;

        ModelType wmType = wm.model.getModelType();
        for (String attributeName : wm.model.getAttributeNames())
        {
            if (wmType instanceof ModelTypeFieldDataProvider)
            {
                ModelTypeFieldData f = wmType.getModelTypeFieldData(attributeName);
                if (f != null && (f.isTransient() || f.isStatic() || !f.isRead()))
                {
                    // Don't export transient, static or write-only values to json, they are not meant to be serialized.
                    continue;
                }

                if (f != null) fieldType = f.getModelType();
                else { fieldType = wmType.getAttributeType(attributeName); } // No field data for the attribute, fall back on the less accurate attribute type.
            }
            else
            {
                fieldType = wmType.getAttributeType(attributeName);
            }

            Object fieldValue = wm.model.getAttribute(attributeName);
            WrappedModel fieldModel = context.wrap(fieldType, fieldValue);

            if(fieldModel != null)
            {
                String typeName = context.requiredTypeInfo(fieldModel);
                if (typeName != null)
                {
                    result.addProperty(context.typeNameForProperty(attributeName), typeName);
                }
            }

            context.enter(attributeName, fieldModel);
            result.add(attributeName, context.toJSON(fieldModel));
            context.leave(attributeName, fieldModel);
        }

        return result;
    }
}
