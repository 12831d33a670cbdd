package com.dorvavia.mail.impl;

import com.dorvavia.mail.AddressProvider;

import java.io.File;
import java.io.IOException;

/*!
 * An AddressProvider stored in a file to maintain state between instantiations.
 */
public class FileBackedAddressProvider
        extends FileBackedSerializableObject {


    /*!
     * Create a new FileBackedAddressProvider.
     */
    public FileBackedAddressProvider(File file)
            throws IOException {
        super(file);
    }


    /*!
     * Create a new FileBackedAddressProvider
     * with an explicit AddressProvider
     */
    public FileBackedAddressProvider(AddressProvider addressProvider, File file)
            throws IOException {
        super(addressProvider, file);

    }

    public AddressProvider get() {
        return (AddressProvider) object;
    }

    public void set(AddressProvider addressProvider) {
        this.object = addressProvider;
    }

}
