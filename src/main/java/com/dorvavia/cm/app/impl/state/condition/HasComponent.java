/*
 * Checks whether a stored component of the session's current content matches an expected value. It
 * loads the content by the session's content id through PolicyCMServerVersionUtil and reads the
 * component by group and name. It then compares that component case-insensitively with the
 * configured value. Missing content, a missing component or any exception yields false.
 */
package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.util.PolicyCMServerVersionUtil;
import com.dorvavia.cm.client.ContentRead;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HasComponent implements Condition {
    private static final String CLASS = HasComponent.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);

    private String group;
    private String name;
    private String value;

    public HasComponent(String group, String name, String value) {
        this.group = group;
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {

        try {
            ContentSessionImpl contentSession =
                    ContentSessionUtil.getContentSession(viewState);

            ContentId id = contentSession.getContentId();

            ContentRead content = 
                PolicyCMServerVersionUtil.getContent(contentSession.getPolicyCMServer(), id);

            if (content == null) {
                return false;
            }

            // An absent component comes back null and fails the check, even when the configured
            // value is itself null.
            String s = content.getComponent(group, name);

            if (s == null) {
                return false;
            }

            // Case is ignored, so a configured "TRUE" matches a stored "true".
            if (s.equalsIgnoreCase(value)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Only the group, name and value are logged; the exception itself is not passed to the
            // logger.
            logger.logp(Level.WARNING, CLASS, "test",
                    "Could not check for component with group " + group + ", " +
                    "name " + name +", value " + value);
            return false;
        }
    }

}
