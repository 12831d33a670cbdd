/*
 * Checked exception reporting a product version mismatch, carrying only a message.
 */
package com.dorvavia.ejb.installation;

public class ProductVersionMissmatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductVersionMissmatchException(String message) {
        super(message);
    }
}
