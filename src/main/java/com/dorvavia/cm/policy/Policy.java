package com.dorvavia.cm.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

@PublicApi
public interface Policy {
    /**
     * Default group name for components, which are addressed by a combined group and name.
     */
    public static final String DEFAULT_COMPONENT_GROUP = "user";

    /**
     * The policy receives its contents, template, parent and server here, all in one call.
     */
    void init(
            String policyName,
            Content[] contents,
            InputTemplate inputTemplate,
            Policy parentPolicy,
            PolicyCMServer cmServer);

    VersionedContentId getContentId();

    Content getContent();

    /**
     * Callback after a new content item is created, separate from postCreateNewVersion for a new
     * version.
     */
    void postCreate() throws CMException;

    void postCreateNewVersion() throws CMException;

    /**
     * Prepare this Policy for a commit of the Content it represents.
     * @return the result of the prepare operation
     * @throws CMException
     */
    PrepareResult prepare() throws CMException;

    /**
     * Called by server immediately prior to committing a new version of
     * this policy.
     */
    void preCommit() throws CMException;

    /**
     * Callback after the policy has been committed.
     */
    void postCommit() throws CMException;

    /**
     * Callback before an abort, the counterpart of preCommit on the abort path.
     */
    void preAbort() throws CMException;

    /**
     * The policy can be placed in a policy tree with child policies assigned to
     * to it. This property gives the name of this policy in that tree.
     */
    String getPolicyName() throws CMException;

    /**
     * Set the name of this policy. Doesn't affect this policy's name in the
     * parent tree.
     *
     * @param policyName The name of the policy
     */
    void setPolicyName(String policyName) throws CMException;

    /**
     * Returns the parent policy of this policy. Changing the returned parent
     * does not affect the policy's actual parent.
     *
     * @return  The parent of this policy. Returns null if this policy has
     * no parent.
     */
    Policy getParentPolicy() throws CMException;

    /**
     * Return the names of the child policies assigned to this policy. Modifying
     * the returned list's content does not affect the real list of child
     * policies.
     */
    List getChildPolicyNames() throws CMException;

    /**
     * Retrieve a named child policy. Modifying the returned
     * policy does not affect the actual child policy.
     *
     * @param policyName The name of the policy to get.
     * @return The requested policy or null if no such policy exists.
     */
    Policy getChildPolicy(String policyName) throws CMException;

    /**
     * Returns the content manager that created the policy.
     */
    PolicyCMServer getCMServer() throws CMException;

    /**
     * Returns the input template for the content represented by the policy.
     */
    InputTemplate getInputTemplate() throws CMException;

    /**
     * Called to remove the resources (if any) associated with this info set.
     */
    void removePolicyData() throws CMException;

    /**
     * groupAndName is one string carrying both the component group and the component name.
     */
    public void setComponent(String groupAndName, String value)
            throws CMException;

    public String[] getComponentNames() throws CMException;

    public String getComponent(String groupAndName) throws CMException;

    /**
     * References are keyed the same way as components, by one combined group-and-name string.
     */
    public void setContentReference(String groupAndName, ContentId contentId) throws CMException;

    public String[] getContentReferenceNames() throws CMException;

    public ContentId getContentReference(String groupAndName) throws CMException;

    /**
     * Retrieves an OutputTemplate through the input template of this
     * policy. Fetches the content through the first (most local) input
     * template in the hierarchy from the leaf content that implements the
     * OutputTemplate interface.
     */
    public OutputTemplate getOutputTemplate(String mode) throws CMException;

}
