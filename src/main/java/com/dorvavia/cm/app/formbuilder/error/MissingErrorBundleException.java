/*
 * Checked exception type that adds nothing to what Exception provides.
 */
package com.dorvavia.cm.app.formbuilder.error;

public class MissingErrorBundleException extends Exception
{

}
