/*
 * Shows the message of the error that an ErrorLinkPolicy points to and, when the content session's
 * mode is 2, lets the user edit it. initSelf fixes the error number from the widget's errorNumber
 * parameter and builds the child widgets. Submit listeners on the edit, save and cancel buttons
 * switch editErrorMessage; save also writes the text through the policy, which creates the error
 * in its bundle if it is missing. preRender copies the current message into the output and the
 * editor. localRender then shows either the editor with save and cancel, or the message with the
 * edit button.
 */
package com.dorvavia.cm.app.formbuilder.error;

import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.widget.OComplexFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.event.OrchidEvent;
import com.dorvavia.orchid.event.WidgetEventListener;
import com.dorvavia.orchid.widget.OSubmitButton;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OTextOutput;
import com.dorvavia.util.LocaleUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A widget that shows the message of the linked error and, in edit mode,
 * lets the user edit it.
 * 
 */
public class OErrorLinkWidget extends OComplexFieldPolicyWidget implements
		Editor, Viewer {
	protected final static String CLASS = OErrorLinkWidget.class.getName();
	protected final static Logger logger = Logger.getLogger(CLASS);

	// Widgets that are laid out on the page.
	private OSubmitButton editButton;
	private OTextOutput message;
	private OTextInput messageEditor;
	private OSubmitButton saveButton;
	private OSubmitButton cancelButton;
	/**
	 * Chooses between display and editor in localRender, and only the button listeners change it.
	 */
	private boolean editErrorMessage = false;
	/**
	 * Localized text shown whenever the linked error can't be found.
	 */
	private String statusErrorMessage;

	public OErrorLinkWidget() {
	}

	public void initSelf(OrchidContext oc) throws OrchidException {
		super.initSelf(oc);

		final ErrorLinkPolicy policy = getErrorLinkPolicy();

		// Determine the default error number:
		statusErrorMessage = LocaleUtil.format("formbuilder.errors.error.missing",
                (((ContentSessionImpl) getContentSession()).getMessageBundle()));
		// A missing errorNumber parameter yields -1, which is only logged below and not rejected.
		int errorNumber = PolicyUtil.getParameterAsInt("errorNumber", -1, policy);

		// Set the default error number for runtime purposes.
		try {
			// Stored as the policy's fallback, which it uses whenever its stored value isn't a
			// parseable integer.
			policy.setDefaultErrorNumber(errorNumber);
			
			// In mode 2 the parameter also overwrites any stored error number, so the link follows
			// the widget's configuration.
			if (getContentSession().getMode() == 2) {
				// Populate the errorNumber field of the ErrorLinkPolicy in edit mode.
				policy.setErrorNumber(errorNumber);
			}
			
			if (errorNumber < 0) {
				logger
						.logp(Level.WARNING, CLASS, "initSelf()",
								"Error numbers can't be negative.");
			}
		} catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "initSelf()", "Error getting error.", e);
			// A failure here aborts the widget's initialization.
			throw new OrchidException("Error getting error", e);
		}

		message = new OTextOutput();
		addAndInitChild(oc, message);

		// The edit controls exist only in this mode; in any other mode editButton, messageEditor,
		// saveButton and cancelButton stay null.
		if (getContentSession().getMode() == 2) {
			editButton = new OSubmitButton();
			
			String editLabel = LocaleUtil.format("formbuilder.errors.error.editMessage",
			        (((ContentSessionImpl) getContentSession()).getMessageBundle()));
			
			editButton.setLabel(editLabel);

			editButton.addSubmitListener(new WidgetEventListener() {
				public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
					editErrorMessage = true;
				}
			});

			addAndInitChild(oc, editButton);

			messageEditor = new OTextInput();
			messageEditor.setSize(50);
			addAndInitChild(oc, messageEditor);
			
			saveButton = new OSubmitButton();
			String saveLabel = LocaleUtil.format("formbuilder.errors.error.saveMessage",
			        (((ContentSessionImpl) getContentSession()).getMessageBundle()));
			
			saveButton.setLabel(saveLabel);
			
			saveButton.addSubmitListener(new WidgetEventListener() {
				public void processEvent(OrchidContext oc, OrchidEvent e)
						throws OrchidException {
					editErrorMessage = false;
					try {
						String errorMessage = messageEditor.getText();
						// setMessage looks the error up, and if the lookup returns null it first
						// creates the error in the bundle.
						policy.setMessage(errorMessage);
					} catch (CMException e1) {
						throw new OrchidException("Unable to set error message", e1);
					}
				}
			});
			addAndInitChild(oc, saveButton);
			
			cancelButton = new OSubmitButton();
			
			String cancelLabel = LocaleUtil.format("formbuilder.errors.error.cancelMessage",
                    (((ContentSessionImpl) getContentSession()).getMessageBundle()));
			
			cancelButton.setLabel(cancelLabel);

			cancelButton.addSubmitListener(new WidgetEventListener() {
				public void processEvent(OrchidContext oc, OrchidEvent e) throws OrchidException {
					editErrorMessage = false;
					// Resets the editor to the stored message, or to the missing-error text when
					// no error is found.
					setMessageEditorText();
				}
			});
			
			addAndInitChild(oc, cancelButton);
		}
	}

	public void preRender(OrchidContext oc) throws OrchidException {
		super.preRender(oc);
		
		ErrorPolicy error;
		
		// The error is looked up again on each preRender. With no error, the output shows the
		// missing-error text and the editor is emptied.
		if ((error = getError()) != null) {
			message.setText(error.getMessage());
			if (messageEditor != null) {
				messageEditor.setText(error.getMessage());
			}
		}
		else {
			message.setText(statusErrorMessage);
			if (messageEditor != null) {
				messageEditor.setText("");
			}
		}
	}

	/**
	 * Get the error link policy of this widget.
	 */
	protected ErrorLinkPolicy getErrorLinkPolicy() {
		try {
			return (ErrorLinkPolicy) getPolicy();
		} catch (ClassCastException cce) {
			logger.logp(Level.WARNING, CLASS, "getDuplicatorPolicy",
					"Wrong policy class, got "
							+ getPolicy().getClass().getName() + " expected "
							+ ErrorLinkPolicy.class.getName(), cce);
			return null;
		}
	}

	/**
	 * Renders either the message editor or the message with its edit button.
	 */
	public void localRender(OrchidContext oc) throws OrchidException,
			IOException {
		// editErrorMessage only becomes true through the edit button's listener, which exists only
		// in mode 2, so the editor widgets rendered here have been created.
		if (editErrorMessage) {
			messageEditor.render(oc);
			saveButton.render(oc);
			cancelButton.render(oc);
		} else {
			message.render(oc);
			// Outside mode 2 no edit button was created.
			if (editButton != null) {
				editButton.render(oc);
			}
		}
	}

	private void setMessageEditorText() {
		ErrorPolicy error;
		
		if ((error = getError()) != null) {
			messageEditor.setText(error.getMessage());
		}
		else {
			messageEditor.setText(statusErrorMessage);
		}
	}
	
	private ErrorPolicy getError() {
		try {
			// A CMException from the lookup is logged and reported to callers as no error.
			return getErrorLinkPolicy().getError();
		}
		catch (CMException e) {
			logger.logp(Level.WARNING, CLASS, "getError", "Unable to get error.", e);
		}
		return null;
	}
}
