/*
 * Holds the bytes produced for a derived image together with a flag marking that result immutable;
 * both are fixed at construction and returned as given.
 */
package com.dorvavia.cm.app.imagemanager;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class DerivedImageData {
    private final byte[] byteArray;
    private final boolean immutable;

    public DerivedImageData(byte[] byteArray, boolean immutable){
        this.byteArray = byteArray;
        this.immutable = immutable;
    }

    public byte[] getGeneratedData() {
        return byteArray;
    }

    public boolean isImmutable() {
        return immutable;
    }
}
