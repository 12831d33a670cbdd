/*
 * Marks a deprecated subclass that adds no behavior to PEARServletContextListener.
 */
package com.dorvavia.gui.orchid.session.impl;

import com.dorvavia.pear.PEARServletContextListener;

@Deprecated
public class AppServletContextListener extends PEARServletContextListener {

}
