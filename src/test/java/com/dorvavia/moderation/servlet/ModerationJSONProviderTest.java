/*
 * Mocks a ModeratablePolicy, wraps it in a Moderatable inside a ModeratableList, and marshals the
 * list with the JSON marshaller of the JAXB context that ModerationJSONProvider returns for
 * ModeratableList. It then compares the whole output text.
 */
package com.dorvavia.moderation.servlet;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dorvavia.cm.client.filter.state.ModerationState;
import com.dorvavia.moderation.ModeratablePolicy;
import com.dorvavia.moderation.webservice.jersey.Moderatable;
import com.dorvavia.moderation.webservice.jersey.ModeratableList;
import com.sun.jersey.api.json.JSONJAXBContext;

import java.io.StringWriter;

import junit.framework.TestCase;

/**
 * What the moderation service's search answers: its moderatables as JSON, "data" always an array.
 */
public class ModerationJSONProviderTest extends TestCase
{
    public void testAModeratableListIsWrittenAsADataArrayOfItsModeratables() throws Exception
    {
        // Only the four getters whose values the expected JSON names are stubbed.
        ModeratablePolicy policy = mock(ModeratablePolicy.class);
        when(policy.getId()).thenReturn("3.1");
        when(policy.getText()).thenReturn("Nice article");
        when(policy.getPublishingDateTime()).thenReturn(1000L);
        when(policy.getModerationState()).thenReturn(ModerationState.State.PUBLIC_PENDING);

        StringWriter json = new StringWriter();
        ((JSONJAXBContext) new ModerationJSONProvider().getContext(ModeratableList.class)).createJSONMarshaller()
            .marshallToJSON(new ModeratableList(new Moderatable(policy)), json);

        // Even a single moderatable comes out as an array under "data". The long time and the
        // count are both written as JSON strings ("1000", "1"), so this pins the provider's
        // notation for one-element lists and for numbers.
        assertEquals("{\"data\":[{\"id\":\"3.1\",\"text\":\"Nice article\",\"publishingDateTime\":\"1000\","
            + "\"moderationState\":\"PUBLIC_PENDING\"}],\"size\":\"1\"}", json.toString());
    }
}
