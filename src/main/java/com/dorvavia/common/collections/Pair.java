/*
 * Two values held together as one serializable value object that cannot be changed once built;
 * either element may be null.
 */
package com.dorvavia.common.collections;

import com.dorvavia.common.lang.ObjectUtil;

import java.io.Serializable;

/**
 * An immutable pair; car is the first element and cdr the second. Equal when both elements are.
 */
public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final A _car;
    private final B _cdr;

    public Pair(A car, B cdr) {
        _car = car;
        _cdr = cdr;
    }

    public A car() {
        return _car;
    }

    public B cdr() {
        return _cdr;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;

        if (!(o instanceof Pair))
            return false;

        Pair<?, ?> other = (Pair<?, ?>) o;

        return ObjectUtil.equals(_car, other._car) && ObjectUtil.equals(_cdr, other._cdr);
    }

    public int hashCode() {
        // Multiplying the first hash by 31 makes order count, so ("a", "b") and ("b", "a")
        // normally hash differently, unlike the XOR in MapEntry.
        return 31 * ObjectUtil.hash(_car) + ObjectUtil.hash(_cdr);
    }

    public String toString() {
        return "(" + _car + ", " + _cdr + ")";
    }
}
