package com.dorvavia.common.lang;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Assist in handling exceptions.
 */
public class ExceptionUtil {

    /**
     * Converts the stack trace of a throwable to a string.
     * 
     * @param throwable any object to stringify the stack trace it.
     * @return a string containing the stack trace for the provides throwable.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter stringBuffer = new StringWriter();
        // A null throwable throws NullPointerException. The PrintWriter writes straight into the
        // StringWriter.
        throwable.printStackTrace(new PrintWriter(stringBuffer));
        return stringBuffer.toString();
    }
}
