/*
 * Keeps a content's external id, which may be set once but never changed. setValue only buffers
 * the new id. prepareSelf checks it against the required flag, the input validator, the stored id
 * and ids already used on the server, and only when all pass does it set a flag so preCommitSelf
 * writes the id to the content. getValue always reads the id stored on the content, not the
 * buffered one.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Policy that represents and maintains external id.
 */
@PublicApi
public class ExternalIdPolicy extends SingleValuePolicy implements
        SystemPolicy {

    /**
     * Buffered value from setValue; null until set.
     */
    private String externalId;

    /**
     * Set only by a passing prepareSelf. preCommitSelf writes the id only when this is true, so
     * prepare must run before commit.
     */
    private boolean setExternalId;

    public void setValue(String value) throws CMException {
        externalId = value;
    }

    public String getValue() throws CMException {
        ExternalContentId externalContentId = getContent().getExternalId();
        return externalContentId != null ? externalContentId.getExternalId() : null;
    }

    public String getDefaultValue() {
        return null;
    }

    public PrepareResult prepareSelf() throws CMException {
        PrepareResult result = new PrepareResult(PolicyUtil.getLabelOrName(this));
        
        // The required check fails only when both the buffered value and the stored id are null or
        // empty.
        if (PolicyUtil.isRequired(this) && (externalId == null || externalId.length()==0) && (getValue()==null || getValue().length()==0)) {
            result.setError(true);
            result.setLocalizeMessage("cm.policy.ValueRequired");
        }

        inputValidator.validate(externalId, result);
        if (result.isError()) {
            return result;
        }

        String oldExternalId = getValue();
        // Changing an existing id is refused: a stored "a" with a new "b" gives mayNotChange,
        // while a new "a" passes on and returns at the next check.
        if (externalId != null && oldExternalId != null && !oldExternalId.equals(externalId)) {
            result.setError(true);
            result.setLocalizeMessage("cm.field.ExternalId.mayNotChange");
            return result;
        }
        
        // A blank or whitespace-only value, or the id already stored, returns without marking anything to store.
        if (externalId == null || externalId.trim().length()==0 || externalId.equals(oldExternalId)) {
            return result;
        }

        ExternalContentId id = new ExternalContentId(externalId);
        try {
            // Finding a content means the id is already taken; an operation failure is read as no
            // match.
            ContentRead content = getCMServer().getContent(id);
            if (content != null) {
                result.setError(true);
                result.setLocalizeMessage("cm.field.ExternalId.alreadyExists");
                return result;
            }
        } catch (ContentOperationFailedException ignore) {
            // treated as no existing content with this id
        }

        setExternalId = true;
        return result;
    }

    @Override
    public void preCommitSelf() throws CMException {
        if (setExternalId) {
            getContent().setExternalId(externalId);
        }
    }
}
