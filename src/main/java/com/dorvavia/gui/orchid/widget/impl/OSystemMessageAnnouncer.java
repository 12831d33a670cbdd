/*
 * Collects the request's system, error, warning and info messages from the context in preRender
 * and clears them there. In localRender it emits a script that shows them in the client's system
 * message box, or clears the box when none were queued. Gson turns the messages into JSON objects,
 * and the box auto-hides only when all of them are plain info messages. A deferred script holding
 * the localized generic error text is built once in init and rendered each time. hasMessages
 * re-reads the context without clearing it.
 */
package com.dorvavia.gui.orchid.widget.impl;

import com.google.gson.Gson;
import com.dorvavia.common.collections.CollectionUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.html.CharConv;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.js.HasJSDependencies;
import com.dorvavia.orchid.util.MessageUtil;
import com.dorvavia.orchid.widget.OExtendedWidgetBase;
import com.dorvavia.orchid.widget.OJavaScript;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OSystemMessageAnnouncer
    extends OExtendedWidgetBase
    implements HasJSDependencies
{
    public final static String REGISTER_WIDGET_NAME = "systemMessageAnnouncer";

    /**
     * Raw list whose elements are cast to String when queued, so a non-string element throws
     * ClassCastException in localRender.
     */
    private List<?> infoMessages;

    private List<?> stickyInfoMessages;

    /**
     * INFO and STICKY_INFO share the icon class "info"; only INFO lets the box auto-hide.
     */
    private enum MessageType
    {
        INFO("info"), STICKY_INFO("info"), ERROR("error"), WARNING("warning"), SYSTEM("system");

        private final String _iconClass;

        MessageType(String iconClass)
        {
            this._iconClass = iconClass;
        }

        public String getIconClass()
        {
            return _iconClass;
        }
    }

    private class SystemMessage
    {
        private final String message;
        private final MessageType messageType;

        public SystemMessage(String message, MessageType messageType)
        {
            this.message = message;
            this.messageType = messageType;
        }

        public String getMessage()
        {
            return message;
        }

        public MessageType getMessageType()
        {
            return messageType;
        }
    }

    /**
     * Starts empty, but is replaced by MessageUtil's result on each preRender or hasMessages call.
     */
    private List<?> errorMessages = new ArrayList<Object>();
    private String systemMessage;
    private String warningMessage;

    private OJavaScript genericErrMsgText;

    /**
     * Runs super.init first, then builds the deferred script once. Its text is the "cm.msg.Error"
     * bundle message, converted by CharConv.CC_BR.toHTML and placed inside double quotes as
     * _genErrMsgTxt.
     */
    @Override
    public void init(OrchidContext oc)
        throws OrchidException
    {
        super.init(oc);
        genericErrMsgText = new OJavaScript();
        String message = CharConv.CC_BR.toHTML(LocaleUtil.format("cm.msg.Error", oc.getMessageBundle()));
        genericErrMsgText.addScript("var _genErrMsgTxt = \"" + message + "\"");
        genericErrMsgText.setIsDeferred(true);
        genericErrMsgText.init(oc);
    }

    @Override
    public void preRender(OrchidContext oc)
    {
        // The fields are read before the clear, so the messages render this time and are gone from
        // the context for later renders.
        getMessagesFromOrchidContext(oc);
        MessageUtil.clearMessages(oc);
    }

    private void getMessagesFromOrchidContext(OrchidContext oc)
    {
        errorMessages = MessageUtil.getErrorMessages(oc);
        systemMessage = MessageUtil.getSystemMessage(oc);
        infoMessages = MessageUtil.getInfoMessages(oc);
        stickyInfoMessages = MessageUtil.getStickyInfoMessages(oc);
        warningMessage = MessageUtil.getWarningMessage(oc);
    }

    @Override
    public void localRender(OrchidContext oc)
        throws IOException, OrchidException
    {
        ArrayList<SystemMessage> messages = new ArrayList<>();

        // Quick test that anything is present; an empty system message string still passes, since
        // only null is checked.
        if ((errorMessages != null && errorMessages.size() > 0) || warningMessage != null
                || (infoMessages != null && infoMessages.size() > 0)
                || (stickyInfoMessages != null && stickyInfoMessages.size() > 0)
                || (systemMessage != null)) {

            // The system message is queued first whenever it is set. Warning, sticky info and info
            // follow only when errorMessages is null, in that order of preference, and an empty
            // but non-null error list queues none of them. With errors null, warning "w" and info
            // ["a"], only SYSTEM (if set) and WARNING are queued.
            if (systemMessage != null) {
                this.queueMessage(systemMessage, MessageType.SYSTEM, messages);
            }

            // besides the system message, only one kind of message is queued
            if (errorMessages == null && warningMessage != null) {
                this.queueMessage(warningMessage, MessageType.WARNING, messages);

            } else if (errorMessages == null
                    && (stickyInfoMessages != null && stickyInfoMessages.size() > 0)) {
                for (int i = 0; i < stickyInfoMessages.size(); i++) {
                    this.queueMessage((String) stickyInfoMessages.get(i),
                                      MessageType.STICKY_INFO,
                                      messages);
                }

            } else if (errorMessages == null && (infoMessages != null && infoMessages.size() > 0)) {
                for (int i = 0; i < infoMessages.size(); i++) {
                    this.queueMessage((String) infoMessages.get(i), MessageType.INFO, messages);
                }

            } else if (errorMessages != null && errorMessages.size() > 0) {
                for (int i = 0; i < errorMessages.size(); ++i) {
                    this.queueMessage((String) errorMessages.get(i), MessageType.ERROR, messages);
                }
            }
        }

        if (messages.size() > 0) {
            // Starts true and turns false at the first message that is not INFO: two INFO messages
            // give true, while a SYSTEM message plus an INFO gives false.
            boolean autohide = true;
            List<Map<String, String>> jsonMessages = new ArrayList<Map<String, String>>();
            for (SystemMessage message : messages) {
                jsonMessages.add(createSystemMessageEntry(message));
                if (message.getMessageType() != MessageType.INFO) {
                    autohide = false;
                }
            }

            // Gson writes a JSON array of objects such as
            // [{"source":"p1","icon":"info","iconClass":"info","message":"Saved"}], with key order
            // following the HashMap.
            String messagesListJsonString = new Gson().toJson(jsonMessages);
            OJavaScript script = new OJavaScript();
            script.addScript("$(function () { Dorvavia.ui.systemMessageBox.showSystemMessages("
                        + autohide + ", " + messagesListJsonString + "); })");
            script.init(oc);
            script.render(oc);
        }
        else {
            // With nothing queued, the script asks the client to clear the messages from this
            // widget's compound id.
            OJavaScript script = new OJavaScript();
            script.addScript("$(function () { Dorvavia.ui.systemMessageBox.clearSystemMessages('"
                    + getCompoundId() + "'); })");
            script.init(oc);
            script.render(oc);
        }

        // Rendered on every call, whether or not there are messages.
        genericErrMsgText.render(oc);

        oc.getDevice().println(
                "<img src='"
                        + oc.getPathHandler().getImageDirPath()
                        + "/icons/error.png' style='display: none;' alt=''/>");
    }

    /**
     * "icon" and "iconClass" both get the type's icon class, and "source" is this widget's
     * compound id.
     */
    private Map<String, String> createSystemMessageEntry(SystemMessage message)
        throws OrchidException
    {
        Map<String, String> result = new HashMap<String, String>();
        result.put("source", getCompoundId());
        result.put("icon", message.getMessageType().getIconClass());
        result.put("iconClass", message.getMessageType().getIconClass());
        result.put("message", message.getMessage());
        return result;
    }

    private void queueMessage(String message, MessageType messageType, ArrayList<SystemMessage> messages)
    {
        messages.add(new SystemMessage(message, messageType));
    }

    @Override
    public boolean isAjaxTopWidget()
    {
        return true;
    }

    @Override
    public String[] getJSScriptDependencies()
    {
        return new String[] { "script/dorvavia-ui.js" };
    }

    /**
     * Re-reads the fields from the context without clearing them, so it does not consume messages.
     * Empty system or warning strings count as absent here, while localRender tests only for null.
     */
    public boolean hasMessages(OrchidContext oc)
    {
        getMessagesFromOrchidContext(oc);

        boolean errorEmpty = CollectionUtil.isNullOrEmpty(errorMessages);
        boolean infoEmpty = CollectionUtil.isNullOrEmpty(infoMessages);
        boolean stickyInfoEmpty = CollectionUtil.isNullOrEmpty(stickyInfoMessages);
        boolean systemEmpty = StringUtil.isEmpty(systemMessage);
        boolean warningEmpty = StringUtil.isEmpty(warningMessage);

        boolean result = !errorEmpty ||
                         !infoEmpty  ||
                         !stickyInfoEmpty ||
                         !systemEmpty ||
                         !warningEmpty;

        return result;
    }
}
