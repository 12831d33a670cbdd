/*
 * Describes list model types whose elements share one element type, and builds list models for
 * them backed by a ModelStoreInVector. newInstance starts a new list; newModelWrite wraps an
 * existing value after turning it into a List: ModelWrite values pass through unchanged, primitive
 * arrays are boxed element by element, object arrays are viewed through Arrays.asList, and
 * anything else is cast to List.
 */
package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is a base class for all list model types.  List model types may have
 * an element type which will be applied to all elements in the list.
 */
@PublicApi
public class ModelTypeArray extends ModelTypeCollection implements ModelInstanceFactory<Object> {

    /**
     * False until setRepresentsJavaTypeArray is called; it is only read by
     * representsJavaTypeArray.
     */
    private boolean representsJavaTypeArray;

    public ModelTypeArray(ModelDomain domain, String name, ModelType arrayType) {
	super(domain, name, arrayType);
    }

    public List newInstance() {
	return new ModelListBase(getModelDomain(), this, new ModelStoreInVector());
    }
    
    public ModelWrite newModelWrite(Object instance) {
	if (instance instanceof ModelWrite)
	    return (ModelWrite) instance;
	List<Object> t = null;
	// A non-array, non-ModelWrite value goes straight to the List cast at the end.
	if (instance.getClass().isArray()) {
	    if (instance.getClass().getComponentType().isPrimitive()) {
		// Each primitive component type has its own branch, which boxes elements in order; for
		// example, an int[] {1, 2} becomes an ArrayList holding Integer 1 and Integer 2.
		if (int[].class.isAssignableFrom(instance.getClass())) {
		    int[] x = (int[]) instance;
		    t = new ArrayList();
		    for (int i : x)
			t.add(i);
		} else if (long[].class.isAssignableFrom(instance.getClass())) {
		    long[] x = (long[]) instance;
		    t = new ArrayList();
		    for (long i : x)
			t.add(i);
		} else if (short[].class.isAssignableFrom(instance.getClass())) {
		    short[] x = (short[]) instance;
		    t = new ArrayList();
		    for (short i : x)
			t.add(i);
		} else if (boolean[].class.isAssignableFrom(instance.getClass())) {
		    boolean[] x = (boolean[]) instance;
		    t = new ArrayList();
		    for (boolean i : x)
			t.add(i);
		} else if (char[].class.isAssignableFrom(instance.getClass())) {
		    char[] x = (char[]) instance;
		    t = new ArrayList();
		    for (char i : x)
			t.add(i);
		} else if (byte[].class.isAssignableFrom(instance.getClass())) {
		    byte[] x = (byte[]) instance;
		    t = new ArrayList();
		    for (byte i : x)
			t.add(i);
		} else if (float[].class.isAssignableFrom(instance.getClass())) {
		    float[] x = (float[]) instance;
		    t = new ArrayList();
		    for (float i : x)
			t.add(i);
		} else if (double[].class.isAssignableFrom(instance.getClass())) {
		    double[] x = (double[]) instance;
		    t = new ArrayList();
		    for (double i : x)
			t.add(i);
		}
	    } else { 
		// Arrays.asList gives a fixed-size view backed by the caller's array rather than a copy.
		t = Arrays.asList((Object []) instance);
	    }
	} else {
	    t = (List) instance;
	}
	
	return new ModelListBase(getModelDomain(), this, new ModelStoreInVector(t));
    }

    /**
     * Sets/gets if this type represents a Java type Array.
     */
    public boolean representsJavaTypeArray() {
	return representsJavaTypeArray;
    }

    public void setRepresentsJavaTypeArray(boolean representsJavaTypeArray) {
	this.representsJavaTypeArray = representsJavaTypeArray;
    }
}
