/*
 * Client-side wrapper for department contents. It supplies a department-specific default policy
 * and refuses to remove the ACL from the root department, passing every other removal to the
 * inherited behaviour.
 */
package com.dorvavia.cm.client.impl.service2client;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Department;
import com.dorvavia.cm.client.OperationNotAllowedException;
import com.dorvavia.cm.policy.DepartmentPolicy;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.service.cm.api.content.ContentTransfer;

/**
 * Client side department implementation.
 * 
 * On this interface we can define methods that are present only on departments.
 */
public class DepartmentImpl extends ContentImpl implements Department
{
    private final static String CLASS = DepartmentImpl.class.getName();

    /** The content id of the root department. */
    private static final ContentId ROOT_DEPARTMENT_ID = new ContentId(2, 0);

    /**
     * ContentObjectWrapper finds this constructor reflectively by exactly these three parameter
     * types, so changing the signature makes that lookup fail.
     */
    public DepartmentImpl(ClientContentContainer cmServer,
            ContentTransfer contentTransfer, boolean isWritable)
    {
        super(cmServer, contentTransfer, isWritable);
    }

    @Override
    public Policy createDefaultPolicyInstance()
    {
        return new DepartmentPolicy();
    }

    @Override
    public void removeAcl() throws CMException
    {
        // The comparison ignores version, so every version of the root department id (2, 0) is
        // blocked; the exception carries a message key as well as the text.
        if (ROOT_DEPARTMENT_ID.equalsIgnoreVersion(getContentId()))
        {
            throw new OperationNotAllowedException("You are not allowed to remove the ACL from the root department!",
                    "cm.widget.Acl.noRemoveRootDepartmentAclPermission");
        }
        else
        {
            super.removeAcl();
        }
    }
}
