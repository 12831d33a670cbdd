/*
 * Management interface that lists HTTP parameters as "name : value" strings.
 */
package com.dorvavia.cm.client;

import java.util.List;

public interface HttpParamsStatusMBean
{
    public List<String> getHttpParams();
}
