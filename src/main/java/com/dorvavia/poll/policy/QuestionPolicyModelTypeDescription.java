/*
 * Declares the read-only view of a question, namely its text, option snapshots and key; each
 * accessor may throw CMException.
 */
package com.dorvavia.poll.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.model.ModelTypeDescription;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface QuestionPolicyModelTypeDescription extends ModelTypeDescription {

    public String getQuestion()
            throws CMException;
    
    public QuestionPolicy.Option[] getOptions()
            throws CMException;
    
    public String getKey()
            throws CMException;
}
