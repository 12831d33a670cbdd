/*
 * SQLException subclass that keeps the SQL state and vendor error code of a caught SQLException
 * but carries its own message.
 */
package com.dorvavia.ejb.sql;

import com.dorvavia.common.logging.LogUtil;

import java.sql.SQLException;
import java.util.logging.Logger;

public class DeadlockException
    extends SQLException
{
    protected static Logger LOG = LogUtil.getLog();

    public DeadlockException(String s, SQLException originatingException)
    {
    	super(s, originatingException.getSQLState(), originatingException.getErrorCode());
    }
}
