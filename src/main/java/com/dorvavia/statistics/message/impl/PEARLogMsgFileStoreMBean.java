package com.dorvavia.statistics.message.impl;

import com.dorvavia.pear.management.DorvaviaMBean;

/**
 * Joins the store's management operations with DorvaviaMBean and adds no members.
 */
public interface PEARLogMsgFileStoreMBean extends LogMsgFileStoreMBean, DorvaviaMBean
{
    
}
