/*
 * Reads and validates the maxVersions and maxAge parameters when the policy is initialized, then
 * writes them into content metadata just before each commit. The values written are those parsed
 * by initSelf, or -1 where it kept the default.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ChildlessPolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Logger;

/**
 * On every commit, copies maxVersions and maxAge into the content's "dorvavia.ContentMetaData"
 * metadata. -1 is used when a parameter is absent.
 */
@PublicApi
public class ContentVersionLimiterPolicy extends ChildlessPolicyImplBase {
    protected static final String CLASS = ContentVersionLimiterPolicy.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);
    public static final String PARAMETER_MAX_VERSIONS = "maxVersions";
    public static final String PARAMETER_MAX_AGE = "maxAge";
    
    /**
     * -1 is the value kept when a parameter is absent or blank; values below -1 are rejected in
     * initSelf.
     */
    private int maxVersions = -1;
    private int maxAge = -1;
    
    @Override
    protected void initSelf() {
        String maxVersionsStr = PolicyUtil.getParameter(PARAMETER_MAX_VERSIONS, this);
        
        try {
            // Blank or absent text leaves the default; non-numeric text such as 'ten' becomes
            // IllegalArgumentException with the raw text in the message.
            if (maxVersionsStr != null && maxVersionsStr.trim().length() > 0) {
                maxVersions = Integer.parseInt(maxVersionsStr);
            }
        } catch(NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid max versions value: '" + maxVersionsStr + "'");
        }
        
        // Only -1 and non-negative values pass this check.
        if (maxVersions < -1) {
            throw new IllegalArgumentException("Invalid max versions value: '" + maxVersions + "'");
        }
        
        String maxAgeStr = PolicyUtil.getParameter(PARAMETER_MAX_AGE, this);
        
        try {
            if (maxAgeStr != null && maxAgeStr.trim().length() > 0) {
                maxAge = Integer.parseInt(maxAgeStr);
            }
        } catch(NumberFormatException nfe) {
            throw new IllegalArgumentException("Invalid max age value: '" + maxAgeStr + "'");
        }
        
        if (maxAge < -1) {
            throw new IllegalArgumentException("Invalid max age value: '" + maxAge + "'");
        }
    }

    @Override
    public void preCommitSelf() throws CMException {
        // With maxVersions 0 this method writes no maxversions entry; maxAge is written in every
        // case, -1 included.
        if (maxVersions != 0) {
            getContentUnwrapped().setMetaDataComponent("dorvavia.ContentMetaData",
                        "maxversions", String.valueOf(maxVersions));
        }

        getContentUnwrapped().setMetaDataComponent("dorvavia.ContentMetaData",
                "maxAge", String.valueOf(maxAge));
    }
}
