/*
 * Provides a model store whose state is a list that is read and written through a transform view.
 * getList wraps the raw list in a ModelStoreTransformList, so element reads pass through the
 * transform's fromStore and writes pass through toStore. getAttribute adds two list-specific names
 * on top of the inherited lookup: one returns the elements as a Java array built by
 * convertListToArray, the other returns the view. Index writes pad the raw list with nulls so any
 * non-negative index can be set, and setList swaps the raw list that later views wrap.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ModelStore} on top of a {@link List}.
 */
@PublicApi
public class ModelStoreInVector<V> extends ModelStoreInCollection<V> implements ModelStore
{
    /**
     * Creates a vector based model store on top of the supplied List.
     */
    public ModelStoreInVector(List<V> l) 
    {
        super(l);
    }
    
    /**
     * Creates a vector based model store on top of a new List.
     */
    public ModelStoreInVector() 
    {
        super(new ArrayList<V>());
    }

    public ModelStoreInVector(final ModelStoreTransform trans, List<V> l) {
        super(trans, l);
    }

    /**
     * @return The List holding the store.
     */
    @Override
    public List<V> getList()
    {
        // Each call builds a new view over the current raw list with no element type, so fromStore
        // receives null as its type. Views taken before setList keep wrapping the old list.
        return (List<V>) new ModelStoreTransformList(_transform, null, (List<?>) _attrStore);
    }
    
    /**
     * Various array stuff.
     */
    @Override
    public Object getAttribute(ModelType mt,  String attrName, ModelType fromThisType) 
    {
        // '_data' yields the elements as an array of mt's array element type, for example an int[]
        // when that type is named int. 'list' yields the transformed view, and any other name
        // falls back to the parent.
        if("_data".equals(attrName))
        {
            String valueTypeName = mt.getArrayType().getName();

            return convertListToArray(mt, valueTypeName, getList());

        } 
        else if("list".equals(attrName))
        {        
            return getList();
        } else
        {
            return super.getAttribute(mt, attrName, fromThisType);
        }
    }

    /**
     * Chooses the conversion by type name. The eight primitive names build a primitive array by
     * unboxing each element, a Java-array model type builds an object array, and anything else
     * returns the list unchanged. The length comes from the raw list and the elements come from
     * the view over that same list. Each transformed element must therefore be the matching
     * wrapper, such as Integer for int, or the cast throws; a null element, such as padding from
     * setElement, fails when unboxed.
     */
    private Object convertListToArray(ModelType mt, String valueTypeName, List<?> list) {
        Object result;

        if("int".equals(valueTypeName))
        {
            int []a = new int[_attrStore.size()];

            for(int i = 0; i < a.length; i++)
            {
                a[i]  = ((Integer) list.get(i)).intValue();
            }

            result = a;
        } 
        else if("long".equals(valueTypeName))
        {
            long []a = new long[_attrStore.size()];

            for(int i = 0; i < a.length; i++)
            {
                a[i]  = ((Long) list.get(i)).longValue();
            }

            result = a;
        } 
        else if("short".equals(valueTypeName))
        {
            short []a = new short[_attrStore.size()];

            for(int i = 0; i < a.length; i++)
            {
                a[i]  = ((Short) list.get(i)).shortValue();
            }

            result = a;
        } 
        else if("byte".equals(valueTypeName))
        {
            byte []a = new byte[_attrStore.size()];

            for(int i = 0; i < a.length; i++)
            {
                a[i]  = ((Byte) list.get(i)).byteValue();
            }

            result = a;
        } 
        else if("boolean".equals(valueTypeName))
        {
            boolean []a = new boolean[_attrStore.size()];

            for(int i = 0; i < a.length; i++)
            {
                a[i]  = ((Boolean) list.get(i)).booleanValue();
            }

            result = a;
        } 
        else if("char".equals(valueTypeName))
        {
            char []a = new char[_attrStore.size()];

            for(int i = 0; i < a.length; i++)
            {
                a[i]  = ((Character) list.get(i)).charValue();
            }

            result = a;
        } 
        else if("double".equals(valueTypeName))
        {
            double []a = new double[_attrStore.size()];

            for(int i = 0; i < a.length; i++)
            {
                a[i]  = ((Double) list.get(i)).doubleValue();
            }

            result = a;
        } 
        else if("float".equals(valueTypeName))
        {
            float []a = new float[_attrStore.size()];

            for(int i = 0; i < a.length; i++)
            {
                a[i]  = ((Float) list.get(i)).floatValue();
            }

            result = a;
        } 
        else if(((ModelTypeArray) mt).representsJavaTypeArray())
        {
            try
            {
                // This type annotation is ok since this case is reserved for
                // java array models (as opposed to model arrays).
                Object[] array;
                                
                if (ModelStoreTransformUtil.transformStoreModels(_transform)) {
                    // create an untyped object array if the elements will be transformed.
                    array = new Object[list.size()];
                } else {
                    // Without element transformation, the array is typed by loading valueTypeName
                    // as a class, so java.lang.String gives a String[]. An element of any other
                    // type then raises ArrayStoreException.
                    array = (Object[]) Array.newInstance(Class.forName(valueTypeName), list.size());
                }
                
                result = (Object) list.toArray(array);
            }
            catch(NegativeArraySizeException e)
            {
                // This can't happen.
                throw new RuntimeException("This can't happen: Got list with negative size: " + list, e);
            } catch (ClassNotFoundException e)
            {
                throw new RuntimeException("Can't create array of " + valueTypeName, e);
            }
            catch (ArrayStoreException e)
            {
                System.out.println(e);
                throw e;
            }
        } else
        {
            result = list;
        }
        return result;
    }

    /**
     * Set the underlying List.
     */
    public void setList(List<V> v) 
    {
        // Only the raw list is replaced; the transform stays. Views from earlier getList calls
        // still point at the previous list.
        _attrStore = v;    
    }

    @Override
    protected V getElement(String name)
    {
        try 
        {
            // The element name is a decimal index, so "2" reads position 2 through the transformed
            // view. A non-numeric name, an index outside the list, or any failure in the transform
            // yields null instead of an exception.
            int index = Integer.parseInt(name);
            
            return getList().get(index);
        } 
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    protected void setElement (int i, Object value) {
        // Grows the list for an index past the end: with size 2 and i = 4 the loop adds (4 - 2) +
        // 1 = 3 nulls, making size 5 so that index 4 exists. A negative i skips the padding and
        // goes straight to set.
        if ((i >= 0) && (i >= _attrStore.size())) 
        {   
            for (int il = (i - _attrStore.size()) + 1; il > 0; il--)
            {
                _attrStore.add(null);
            }
        }
        
        // Writing through getList passes value through the transform's toStore before it reaches
        // the raw list.
        getList().set(i, (V)value);
    }
    
    @Deprecated
    public void setAt (
        ModelType mt,
        int i, 
        Object value, 
        ModelType toThisType)
    {
        // Pads exactly like setElement, but the value is then written to the raw list as given,
        // with no toStore conversion.
        if ((i >= 0) && (i >= _attrStore.size())) 
        {   
            for (int il = (i - _attrStore.size()) + 1; il > 0; il--)
            {
                _attrStore.add(null);
            }
        }
        
        ((List<Object>)_attrStore).set(i, value);
    }
}
