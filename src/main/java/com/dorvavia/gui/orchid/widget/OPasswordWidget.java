/*
 * Collects a password and its confirmation in two OPasswordInput children created in initSelf.
 * getPassword and getConfirmPassword return the raw values and leave any comparison to the caller.
 * localRender writes each localized label with a line break, then its input, with a blank line
 * between the two pairs.
 */
package com.dorvavia.gui.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OPasswordInput;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;

/**
 * A widget with a password input and a password confirmation input.
 */
@PublicApi
public class OPasswordWidget
    extends OWidgetBase
{
    private OPasswordInput password;
    private OPasswordInput confirmPassword;

    @Override
    public void initSelf(OrchidContext oc)
        throws OrchidException
    {
        password = new OPasswordInput();
        confirmPassword = new OPasswordInput();
        addAndInitChild(oc, password);
        addAndInitChild(oc, confirmPassword);
    }

    public String getPassword()
    {
        return password.getValue();
    }

    public String getConfirmPassword()
    {
        return confirmPassword.getValue();
    }

    @Override
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        Device device = oc.getDevice();


        // The labels are looked up on every render from the request's message bundle, so they
        // follow the current locale.
        String passwordLabel = LocaleUtil.format("cm.widget.Password.Password", oc.getMessageBundle());
        String confirmLabel = LocaleUtil.format("cm.widget.Password.ConfirmPassword", oc.getMessageBundle());

        device.println("" + passwordLabel + "<br />");
        password.render(oc);
        device.println("<br /><br />");
        device.println("" + confirmLabel + "<br />");
        confirmPassword.render(oc);
    }
}
