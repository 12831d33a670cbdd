/*
 * Looks up named templates for NanoTemplate's #include placeholders.
 */
package com.dorvavia.metrics.impl.presentation;

public interface NanoTemplateProvider 
{
    NanoTemplate getTemplate(String templateName);
}
