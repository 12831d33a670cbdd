/*
 * An IOException subtype that only carries a message given at construction.
 */
package com.dorvavia.service.cm.basic.file;

import java.io.IOException;

public class FileFoundException extends IOException {
    private static final long serialVersionUID = -325852793522599407L;

    public FileFoundException(String msg) {
        super(msg);
    }
}
