package com.dorvavia.mail.impl;

import com.dorvavia.pear.PEARApplicationMBean;

/**
 * Management interface for NewsLetterServerImpl; declares nothing beyond PEARApplicationMBean.
 */
public interface NewsLetterServerImplMBean extends PEARApplicationMBean {
    // nothing at the moment
}
