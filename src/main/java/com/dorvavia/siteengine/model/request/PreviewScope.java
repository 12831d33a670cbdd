/*
 * Reports whether preview or interactive preview is on, and supplies writable preview data and GUI
 * resource texts.
 */
package com.dorvavia.siteengine.model.request;

import com.dorvavia.model.ModelWrite;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface PreviewScope {

    boolean isInPreviewMode();

    boolean isInInteractivePreviewMode();

    ModelWrite getData();

    GuiResourceBundle getGuiResourceBundle();

}
