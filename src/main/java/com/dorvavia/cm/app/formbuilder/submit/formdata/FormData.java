/*
 * Marker type for submitted form entries; it declares no members.
 */
package com.dorvavia.cm.app.formbuilder.submit.formdata;

public interface FormData {
}
