package com.dorvavia.cm.app.formbuilder.input.validation.policy;

/**
 * This policy can be used as a baseclass for policies that check the existence of a field.
 * 
 */
public abstract class RequiredFieldPolicy extends ValidationRulePolicy
{
}
