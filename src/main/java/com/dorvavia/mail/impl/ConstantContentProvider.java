/*
 * Content provider that returns the same message for every parameter, including null, without
 * copying it.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.mail.ContentProvider;
import com.dorvavia.mail.MIMEMessage;

public class ConstantContentProvider implements ContentProvider {

    private MIMEMessage message;

    public ConstantContentProvider(MIMEMessage message) {
        this.message = message;
    }

    public MIMEMessage getContent(String param) {
        return message;
    }


}
