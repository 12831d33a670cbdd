/*
 * Checks that a ContentListWrapperDefinition reads its label from the input template's "parameter"
 * component "contentListLabel." plus the definition's name.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.cm.client.InputTemplate;

import junit.framework.TestCase;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The settings that a content list wrapper definition reads from its policy's input template.
 */
public class ContentListWrapperDefinitionTest extends TestCase
{
    public void testEachDefinitionWithoutALabelComponentGetsItsOwnLabelParameter() throws Exception
    {
        Policy policy = mock(Policy.class);
        InputTemplate inputTemplate = mock(InputTemplate.class);
        when(policy.getInputTemplate()).thenReturn(inputTemplate);
        when(inputTemplate.getComponent("parameter", "contentListLabel.articles")).thenReturn("Articles");
        when(inputTemplate.getComponent("parameter", "contentListLabel.recommended")).thenReturn("Recommended");

        // Two definitions over one policy must each get their own label, so a label shared between
        // definitions fails.
        assertEquals("Articles", new ContentListWrapperDefinition("articles", "articles", policy, null).getLabel());
        assertEquals("Recommended",
            new ContentListWrapperDefinition("recommended", "recommended", policy, null).getLabel());
    }
}
