/*
 * Declares nothing beyond JMSServiceImplMBean; EventDispatcherJMS implements it.
 */
package com.dorvavia.cm.event.impl;

import com.dorvavia.jms.impl.JMSServiceImplMBean;

public interface EventDispatcherJMSMBean extends JMSServiceImplMBean {

}
