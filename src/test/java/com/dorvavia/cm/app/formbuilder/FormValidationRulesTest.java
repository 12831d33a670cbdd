/*
 * Tests the form builder's validation pieces in isolation, using Mockito mocks in place of the CM
 * server, request and policies. It covers the required and pattern rules on raw values, and
 * RuleValidator turning a refused rule into an error holder whose message is filled with the
 * rule's values. It also covers BaseFormController building one map per linked content, and
 * GroupFieldController closing open groups when a stop field asks for it. The controllers under
 * test read their collaborators from request attributes, so each test stubs those attributes
 * before calling in.
 */
package com.dorvavia.cm.app.formbuilder;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.formbuilder.error.FormErrorFactory;
import com.dorvavia.cm.app.formbuilder.field.group.FieldSetGroup;
import com.dorvavia.cm.app.formbuilder.field.group.Group;
import com.dorvavia.cm.app.formbuilder.field.group.GroupFieldController;
import com.dorvavia.cm.app.formbuilder.field.group.StopGroupFieldPolicy;
import com.dorvavia.cm.app.formbuilder.input.FormParameters;
import com.dorvavia.cm.app.formbuilder.input.validation.RuleValidator;
import com.dorvavia.cm.app.formbuilder.input.validation.error.ErrorHolder;
import com.dorvavia.cm.app.formbuilder.input.validation.error.FieldErrorHolder;
import com.dorvavia.cm.app.formbuilder.input.validation.error.FormError;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.FieldNotEmptyRule;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.FieldRule;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.MaxNumberParametersRule;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.RegularExpressionRule;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.ContentPathCreator;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.servlet.RequestPreparator;
import com.dorvavia.cm.servlet.URLBuilder;
import com.dorvavia.cm.servlet.dispatcher.AbstractServletOutputTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

import junit.framework.TestCase;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The rules that FormController's field validation rests on, the messages a refused
 * submission shows, and what the form controllers hand their views.
 */
public class FormValidationRulesTest extends TestCase
{
    public void testARequiredFieldRefusesNothingEmptyAndItsNonValue()
    {
        // The constructor argument is the non-value, such as a select's prompt. Null values, a
        // single empty string and exactly that non-value are all refused; only a real value
        // passes.
        FieldNotEmptyRule required = new FieldNotEmptyRule("choose");
        assertFalse(required.execute(new FieldRule.Input(null)));
        assertFalse(required.execute(new FieldRule.Input(new String[] { "" })));
        assertFalse(required.execute(new FieldRule.Input(new String[] { "choose" })));
        assertTrue(required.execute(new FieldRule.Input(new String[] { "Ada" })));
        // a pattern leaves an empty field to the required rule, and must match a value whole
        RegularExpressionRule digits = new RegularExpressionRule("[0-9]+");
        // An empty value passes the pattern, and "12a" fails even though it starts with digits, so
        // the expression has to cover the whole value.
        assertTrue(digits.execute(""));
        assertFalse(digits.execute("12a"));
        assertTrue(digits.execute("12"));
    }

    public void testARefusedFieldGetsItsRulesMessageWithTheRulesValues()
    {
        FormParameters parameters = mock(FormParameters.class);
        // Four submitted values, one of them the "-" that the rule below is told to ignore,
        // leaving a, b and c to count.
        when(parameters.getParameterValues("select")).thenReturn(new String[] { "a", "-", "b", "c" });
        final FormError tooMany = mock(FormError.class);
        when(tooMany.getMessage()).thenReturn("Choose at most {0} ({1})");
        // Every refusal gets the same mocked error, whose message has two placeholders for the
        // rule's values.
        FormErrorFactory errors = new FormErrorFactory() {
            public FormError createFormError()
            {
                return tooMany;
            }
        };
        List found = new ArrayList();
        // "-" is not counted: three choices where two are allowed
        new RuleValidator("select", new MaxNumberParametersRule("-", 2), errors).validate(parameters, found);
        assertEquals(1, found.size());
        assertEquals("select", ((FieldErrorHolder) found.get(0)).getField());
        // {0} is filled with the rule's limit, 2. {1} has no value from this rule, so the
        // formatter leaves its marker text in its place rather than failing.
        assertEquals("Choose at most 2 ({###Illegal index >>1<<###})", ((ErrorHolder) found.get(0)).getErrorMessage());

        // a rule without a message still refuses, with the code's own text
        found.clear();
        // "name" is not stubbed, so the mock gives no values, which the required rule refuses. A
        // null factory still yields an error, carrying the fallback description.
        new RuleValidator("name", new FieldNotEmptyRule(), null).validate(parameters, found);
        assertEquals("$$$ Missing error description $$$", ((ErrorHolder) found.get(0)).getErrorMessage());

        found.clear();
        // Three counted values against a limit of three are accepted, so the limit is inclusive.
        new RuleValidator("select", new MaxNumberParametersRule("-", 3), errors).validate(parameters, found);
        assertTrue(found.isEmpty());
    }

    public void testTheLinksOfContentHaveTheirTitlesAndTheSelectedOne() throws Exception
    {
        PolicyCMServer cmServer = mock(PolicyCMServer.class);
        ContentPolicy news = mock(ContentPolicy.class);
        when(news.getName()).thenReturn("News");
        // Both ids resolve to the same policy through ContentId's equality, so both links get the
        // title "News".
        when(cmServer.getPolicy(new ContentId(1, 100))).thenReturn(news);
        when(cmServer.getPolicy(new ContentId(1, 101))).thenReturn(news);
        HttpServletRequest request = mock(HttpServletRequest.class);
        // the request attributes that RequestPreparator keeps its path creator and URL builder in
        when(request.getAttribute(RequestPreparator.class.getName() + ".cpc")).thenReturn(mock(ContentPathCreator.class));
        when(request.getAttribute(RequestPreparator.class.getName() + ".ub")).thenReturn(mock(URLBuilder.class));
        BaseFormController controller = new BaseFormController();
        // Only the CM server is given; the controller gets null for its other collaborators.
        controller.init("form", null, null, null, cmServer);
        // The second argument is the selected content. Each returned map carries the policy's name
        // as "title" and whether its id equals the selected one as "selected", kept in the order
        // of the given ids.
        List links = controller.getLinksInternal(Arrays.asList(new ContentId(1, 100), new ContentId(1, 101)),
            new ContentId(1, 101), request);
        assertEquals(2, links.size());
        assertEquals("News", ((Map) links.get(0)).get("title"));
        assertEquals(Boolean.FALSE, ((Map) links.get(0)).get("selected"));
        assertEquals(Boolean.TRUE, ((Map) links.get(1)).get("selected"));
    }

    public void testAStopGroupFieldThatStopsAllGroupsClosesEveryOpenGroup() throws Exception
    {
        // A local subclass, so the test can call the controller's getModel with its own content id
        // and request.
        class Controller extends GroupFieldController
        {
            Map model(HttpServletRequest request) throws CMException
            {
                return getModel(new ContentId(1, 100), null, request);
            }
        }
        StopGroupFieldPolicy stop = mock(StopGroupFieldPolicy.class);
        // The field ends the previous group and asks to end every group, not only the innermost
        // one.
        when(stop.endPreviousGroup()).thenReturn(true);
        when(stop.isEndingAllGroups()).thenReturn(true);
        AbstractServletOutputTemplate.Context context = mock(AbstractServletOutputTemplate.Context.class);
        when(context.getPolicy()).thenReturn(stop);
        // two nested groups open
        Stack open = new Stack();
        open.push(new FieldSetGroup());
        open.push(new FieldSetGroup());
        HttpServletRequest request = mock(HttpServletRequest.class);
        // The controller finds the stop field's policy through the request's context attribute,
        // and the open groups through the "groupsPresent" stack.
        when(request.getAttribute(AbstractServletOutputTemplate.DORVAVIA_CONTEXT)).thenReturn(context);
        when(request.getAttribute("groupsPresent")).thenReturn(open);
        when(request.getAttribute(RequestPreparator.class.getName() + ".cpc")).thenReturn(mock(ContentPathCreator.class));
        // One end tag per popped group, innermost first, joined into the close group's end tag.
        // The stack is left empty, as the next assert shows.
        assertEquals("</fieldset></fieldset>", ((Group) new Controller().model(request).get("closeGroup")).getEndTag());
        assertTrue(open.isEmpty());
    }
}
