/*
 * Variant of the configuration policy that reads the default input template's external id from a
 * component named defaultInputTemplate, keyed by content type, instead of from a child policy; all
 * other settings are inherited.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CMRuntimeException;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.common.logging.LogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UnifiedContentDynamicConfigPolicy extends UnifiedContentConfigPolicy {

    private static final Logger logger = LogUtil.getLog();

    @Override
    public InputTemplate getDefaultInputTemplate(String contentType) {
        try {
            String inputTemplateName = getComponent("defaultInputTemplate", contentType);
            // A missing component raises IllegalArgumentException, which bypasses the CMException
            // handler; server lookup errors are logged as severe and rethrown as
            // CMRuntimeException.
            if (inputTemplateName == null) {
                throw new IllegalArgumentException("No template for content type: " + contentType);
            }
            ExternalContentId templateId = new ExternalContentId(inputTemplateName);
            return (InputTemplate) getCMServer().getPolicy(templateId);
        } catch (CMException e) {
            String message = "Failed to resolve the default input template in the Unified Content Config. Please check the configuration.";
			logger.log(Level.SEVERE, message, e);
            throw new CMRuntimeException(message, e);
        }
    }
}
