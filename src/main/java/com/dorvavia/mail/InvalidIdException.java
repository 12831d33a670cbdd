/*
 * Checked exception whose only state is its message.
 */
package com.dorvavia.mail;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class InvalidIdException extends Exception {
    public InvalidIdException(String message) {
        super(message);
    }
}
