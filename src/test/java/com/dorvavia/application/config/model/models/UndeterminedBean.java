/*
 * Bean with four properties whose declared types leave the element or value type open: a wildcard
 * list of SimpleBean subtypes, a List<Object>, an Object and a CustomListBean. toString, hashCode
 * and equals all cover the same four fields, treating null as a value of its own.
 */
package com.dorvavia.application.config.model.models;

import java.util.List;

public class UndeterminedBean {
	private List<? extends SimpleBean> anySimple;

	private List<Object> any;
	
	private Object anyObject;
	
	private CustomListBean customList;

	public Object getAnyObject() {
		return anyObject;
	}

	public void setAnyObject(Object anyObject) {
		this.anyObject = anyObject;
	}

	public List<? extends SimpleBean> getAnySimple() {
		return anySimple;
	}

	public void setAnySimple(List<? extends SimpleBean> anySimple) {
		this.anySimple = anySimple;
	}

	public List<Object> getAny() {
		return any;
	}

	public void setAny(List<Object> any) {
		this.any = any;
	}

	public CustomListBean getCustomList() {
		return customList;
	}

	public void setCustomList(CustomListBean customList) {
		this.customList = customList;
	}

	@Override
    public String toString() {
	    return "UndeterminedBean [anySimple=" + anySimple + ", any=" + any
	            + ", anyObject=" + anyObject
	            + ", customList=" + customList
	            + "]";
    }

	@Override
    public int hashCode() {
	    // Uses the usual fold with multiplier 31 over any, anyObject, anySimple and customList in
	    // that order; with all four null the result is 31^4 = 923521.
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((any == null) ? 0 : any.hashCode());
	    result = prime * result
	            + ((anyObject == null) ? 0 : anyObject.hashCode());
	    result = prime * result
	            + ((anySimple == null) ? 0 : anySimple.hashCode());
	    result = prime * result
	            + ((customList == null) ? 0 : customList.hashCode());
	    return result;
    }

	@Override
    public boolean equals(Object obj) {
	    if (this == obj)
		    return true;
	    if (obj == null)
		    return false;
	    // Requires an exact class match, so a subclass instance never equals an UndeterminedBean
	    // even when every field is equal.
	    if (getClass() != obj.getClass())
		    return false;
	    UndeterminedBean other = (UndeterminedBean) obj;
	    if (any == null) {
		    if (other.any != null)
			    return false;
	    } else if (!any.equals(other.any))
		    return false;
	    if (anyObject == null) {
		    if (other.anyObject != null)
			    return false;
	    } else if (!anyObject.equals(other.anyObject))
		    return false;
	    if (anySimple == null) {
		    if (other.anySimple != null)
			    return false;
	    } else if (!anySimple.equals(other.anySimple))
		    return false;
	    // customList uses the list equality it inherits from ArrayList, which compares elements
	    // only, so differing nested, interfaced or parameterized properties do not make two beans
	    // unequal.
	    if (customList == null) {
		    if (other.customList != null)
			    return false;
	    } else if (!customList.equals(other.customList))
		    return false;
	    return true;
    }		
}
