package com.dorvavia.gui.orchid.widget;

import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renders a button which, when clicked, will display a Javascript-block.
 * Activation "onSubmit" will only occur if all optional activation script snippets + the confirm
 * message
 * are evaluated to true by the client
 * 
 * NB! The onclick and confirmMessage properties are mutually exclusive !
 * 
 */
@SuppressWarnings("serial")
@PublicApi
public class OConfirmButton extends OSubmitButton {
    protected static final String CLASS = OConfirmButton.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    /** The message the user is asked to confirm before the onSubmit will fire */
    private String confirmMessage;

    /** The snippet(s) to evaluate before the confirm message is shown */
    private String activationScriptSnippet;

    private String onClick;

    /**
     * @param message
     *            The message to present to the user using Javascript before every submit
     */
    public void setConfirmMessage(String message) {
        this.confirmMessage = message;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public void setActivationScriptSnippet(String activationScriptSnippet) {
        this.activationScriptSnippet = activationScriptSnippet;
    }

    public String getActivationScriptSnippet() {
        return activationScriptSnippet;
    }

    @Override
    public void setOnClick(String onClick) {
        // Kept locally as well, because getOnClick is overridden and decides when this value wins
        // over the generated script.
        this.onClick = onClick;
        // set super's onClick too
        super.setOnClick(onClick);
    }

    @Override
    public String getOnClick() {
        // An explicit onclick applies only while the button is enabled. Otherwise the confirm or
        // submit script is generated.
        if (onClick != null && isEnabled())
            return onClick;

        String click = null;
        if (getConfirmMessage() != null) {
            try {
                click = "javascript: if (";
                // Because of the short-circuit &&, the confirm dialog appears only when the
                // snippet evaluates to true. For example, snippet "ok()" gives "if (ok() &&
                // confirm(...))".
                if (activationScriptSnippet != null)
                    click += activationScriptSnippet + " && ";
                click +=
                        "confirm(\"" + confirmMessage + "\")) { document.";
                // On confirmation, the button value is written into its form field before
                // submitting. On cancel the click returns false.
                click +=
                        "mainform." + getCompoundId() +
                                ".value=\"" + getValue() + "\";" +
                                " sendForm();" +
                                "}" +
                                "else {return false;}";
            } catch (OrchidException e) {
                logger.logp(Level.WARNING, CLASS, "getOnClick",
                        "Could not get compound id", e);
                // If the id cannot be resolved, no click handler is produced at all.
                click = null;
            }
        } else {
            try {
                // Without a confirm message, the button submits at once, after writing its value
                // into the form field.
                click =
                        "javascript: "
                                + "document.mainform." + getCompoundId()
                                + ".value=\"" + getValue() + "\";"
                                + " sendForm()";
            } catch (OrchidException oe) {
                logger.logp(Level.WARNING, CLASS, "getOnClick",
                        "Could not get compound id", oe);
            }
        }
        return click;
    }
}
