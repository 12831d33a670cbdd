/*
 * Exposes the underlying content as a Department by casting whatever getContentUnwrapped()
 * returns.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.Department;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class DepartmentPolicy extends ContentPolicy implements Department
{
    protected Department getContentInternal()
    {
        return (Department) getContentUnwrapped();
    }
}
