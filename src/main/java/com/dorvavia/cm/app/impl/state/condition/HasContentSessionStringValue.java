package com.dorvavia.cm.app.impl.state.condition;

import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.Condition;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.StateMachineException;

/**
 * This condition has true if the value in ContentSession returned by
 * the getValue method for the set key equals the set value.
 */
public class HasContentSessionStringValue implements Condition {

    private String key;

    private String value;

    public HasContentSessionStringValue(String key, String value) {
        this.key = key;
        this.value = value;

    }

    @Override
    public boolean test(ViewState viewState)
            throws StateMachineException {
        ContentSessionImpl contentSession =
            ContentSessionUtil.getContentSession(viewState);

        // Comparison is case-sensitive. A missing or non-String session value never equals the set
        // value, so it gives false.
        return this.value.equals(contentSession.getValue(key));
    }
}
