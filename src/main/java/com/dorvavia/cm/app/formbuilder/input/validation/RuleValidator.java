/*
 * Validator that applies one FieldRule to all request values of one named field and, on failure,
 * records a FieldErrorHolder in the error list. The error definition comes from the given factory,
 * with MissingErrorBundle as the fallback.
 */
package com.dorvavia.cm.app.formbuilder.input.validation;

import com.dorvavia.cm.app.formbuilder.error.FormErrorFactory;
import com.dorvavia.cm.app.formbuilder.input.FormParameters;
import com.dorvavia.cm.app.formbuilder.input.validation.error.FieldErrorHolder;
import com.dorvavia.cm.app.formbuilder.input.validation.error.FormError;
import com.dorvavia.cm.app.formbuilder.input.validation.policy.MissingErrorBundle;
import com.dorvavia.cm.app.formbuilder.input.validation.rule.FieldRule;

import java.util.List;

public class RuleValidator implements Validator
{

    private final String field;
    private final FieldRule fieldRule;
    private final FormErrorFactory errorProvider;

    public RuleValidator(final String field, final FieldRule fieldRule, final FormErrorFactory errorProvider)
    {
        this.field = field;
        this.fieldRule = fieldRule;
        this.errorProvider = errorProvider;
    }

    public void validate(FormParameters formParameters, List errors)
    {
        String[] inputValues = formParameters.getParameterValues(field);
        // The rule works on this Input object; the values later used to fill message placeholders
        // are read back from it.
        FieldRule.Input validatorInput = new FieldRule.Input(inputValues);

        if (!fieldRule.execute(validatorInput))
        {
            FormError formError;
            // A null factory or a null created error both fall back to MissingErrorBundle, so the
            // holder never gets a null error.
            if (errorProvider == null)
            {
                formError = new MissingErrorBundle();
            }
            else
            {
                formError = errorProvider.createFormError();
                if (formError == null)
                {
                    formError = new MissingErrorBundle();
                }
            }

            errors.add(new FieldErrorHolder(formError, validatorInput.getOutputValues(), field));
        }
    }
}
