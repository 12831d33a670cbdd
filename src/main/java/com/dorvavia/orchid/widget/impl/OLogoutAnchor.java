/*
 * Link to the logout URL from the path handler, targeting _top so the whole window navigates,
 * labelled with the localized text for user.action.LogOut.
 */
package com.dorvavia.orchid.widget.impl;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OAnchor;
import com.dorvavia.util.LocaleUtil;

public class OLogoutAnchor extends OAnchor {

    @Override
    public void initSelf(OrchidContext orchidContext) throws OrchidException {
        setHref(orchidContext.getPathHandler().getLogoutURL());
        setTarget("_top");
        setLabel(LocaleUtil.format("user.action.LogOut", orchidContext.getMessageBundle()));
    }
}
