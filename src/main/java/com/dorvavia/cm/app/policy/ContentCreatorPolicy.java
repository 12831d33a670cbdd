/*
 * Creates new content for a given major and input template, and can place it under a security
 * parent and copy categorization metadata onto it. createContent drives the work: the parameters
 * createWithSecurityParent, requirePreviewableSecurityParent and inheritCategorization are read
 * through PolicyUtil on every call, so changing them changes later calls. The only state shared
 * between calls is the metadata utility used for copying.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentCreator;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.metadata.Metadata;
import com.dorvavia.metadata.util.MetadataPolicyUtil;
import com.dorvavia.siteengine.structure.Page;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

@PublicApi
@SuppressWarnings("deprecation")
public class ContentCreatorPolicy extends ChildlessPolicyImplBase implements ContentCreator
{
	protected static final String CLASS =
		ContentCreatorPolicy.class.getName();
	protected static final Logger logger =
		Logger.getLogger(CLASS);

    private static final String REQUIRE_PREVIEWABLE_SECURITY_PARENT = "requirePreviewableSecurityParent";
    private static final String INHERIT_CATEGORIZATION = "inheritCategorization";

    private MetadataPolicyUtil metadataUtil = new MetadataPolicyUtil();

    @SuppressWarnings("unchecked")
	public Policy createContent(int major, ContentId inputTemplateId) throws CMException {
        Policy policy;

        if (shouldCreateWithSecurityParent()) {
            // The security parent comes from this policy's securityParentAlias and securityParent
            // parameters. A null result falls through to the securityParent parameter of the input
            // template being created.
            ContentId securityParentId = PolicyUtil.getIdForAliasParameter("securityParentAlias",
                    PolicyUtil.getIdParameter("securityParent", this), this, 
                    PolicyUtil.getCurrentCallerUserData(getCMServer()));

            if (securityParentId == null) {
            	securityParentId = PolicyUtil.getIdParameter("securityParent", 
            	        (InputTemplate) getCMServer().getContent(inputTemplateId));
            }

            // When a previewable parent is required, a missing parent or one whose policy is not a
            // Page is replaced by the server's default security parent. If that default is null,
            // the earlier value, possibly null, is kept and passed to createContent.
            if (shouldRequirePreviewableSecurityParent() && (securityParentId == null || 
                    !(getCMServer().getPolicy(securityParentId) instanceof Page))) {

                ContentId previewableId = PolicyUtil.getDefaultSecurityParentId(getCMServer());

                if (previewableId != null) {
                    securityParentId = previewableId;
                }
            }

            policy = getCMServer().createContent(major, securityParentId, inputTemplateId);
        } else {
            policy = getCMServer().createContent(major, inputTemplateId); 
        }

        // Metadata comes from the new content's security parent only when createWithSecurityParent
        // is on and inheritCategorization is "securityparent". The value "content" copies from the
        // top policy above this one. Any other value, or "securityparent" without
        // createWithSecurityParent, copies nothing.
        if (shouldCreateWithSecurityParent() && shouldInheritFromSecurityParent()) {
            inheritCategorization(policy, getCMServer().getPolicy(policy.getContent().getSecurityParentId()));
        } else if (shouldInheritCategorizationFromCreator()) {
            inheritCategorization(policy, PolicyUtil.getTopPolicy(this));
        }

        return policy;
    }

    /**
     * Reads the metadata of the source policy and writes it onto the target policy.
     */
    private void inheritCategorization(Policy targetPolicy, Policy sourcePolicy) throws CMException {
        Metadata sourceMetadata = metadataUtil.getMetadataFromPolicy(sourcePolicy); 
        metadataUtil.setMetadataOnPolicy(sourceMetadata,  targetPolicy);    
    }

    private boolean shouldCreateWithSecurityParent() {
        return PolicyUtil.getParameterAsBoolean("createWithSecurityParent", false, this);
    }

    private boolean shouldRequirePreviewableSecurityParent() {
        return PolicyUtil.getParameterAsBoolean(REQUIRE_PREVIEWABLE_SECURITY_PARENT, false, this);
    }

    private boolean shouldInheritCategorizationFromCreator() {
        String value = PolicyUtil.getParameter(INHERIT_CATEGORIZATION, this);
        return "content".equals(value);
    }

    private boolean shouldInheritFromSecurityParent() {
        String value = PolicyUtil.getParameter(INHERIT_CATEGORIZATION, this);
        return "securityparent".equals(value);
    }
}
