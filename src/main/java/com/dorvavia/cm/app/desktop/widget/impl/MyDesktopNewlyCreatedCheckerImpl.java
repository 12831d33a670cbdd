/*
 * Reports whether OMyDesktopPolicyWidget created the desktop in this request by reading the
 * request attribute that widget sets, "p.mydesktop.content.created".
 */
package com.dorvavia.cm.app.desktop.widget.impl;

import javax.servlet.ServletRequest;

public class MyDesktopNewlyCreatedCheckerImpl implements MyDesktopNewlyCreatedChecker
{
    ServletRequest servletRequest;

    public MyDesktopNewlyCreatedCheckerImpl(ServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    @Override
    public boolean isMyDesktopNewlyCreated()
    {
        Boolean attributeValue =
            (Boolean) servletRequest.getAttribute(
                "p.mydesktop.content.created");
        // An absent attribute gives false, and the null check keeps unboxing from throwing.
        return attributeValue != null && attributeValue;
    }
}
