package com.dorvavia.ejb.sql;

import java.sql.SQLException;

/**
 * Indicates an SQL transaction that exhibits bad behaviour but where it is fine just to retry.
 */
public class RetryException extends SQLException {
    public RetryException(String message, SQLException original) {
        // Carries over the original SQL state and vendor error code unchanged.
        super(message, original.getSQLState(), original.getErrorCode());
    }
}
