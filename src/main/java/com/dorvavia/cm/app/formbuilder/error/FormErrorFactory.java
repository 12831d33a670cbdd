package com.dorvavia.cm.app.formbuilder.error;

import com.dorvavia.cm.app.formbuilder.input.validation.error.FormError;

/**
 * Interface to be implemented by all components that can produce an instance of
 * {@link FormError}.
 */
public interface FormErrorFactory {

	/**
	 * May return null when no error can be produced, as ErrorLinkPolicy does.
	 */
	public FormError createFormError();
}
