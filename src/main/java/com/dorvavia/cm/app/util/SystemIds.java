package com.dorvavia.cm.app.util;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Exposes some known ids of certain special content in the system.
 *
 * <p>These constants might be used in your applications. Note that there are
 * more special content that has a fixed id that may not be referenced directly
 * here.<p>
 */
@PublicApi
public class SystemIds {
    // Create a private constructor to avoid instances just for a bunch of
    // constants.
    private SystemIds() {
    }

    /**
     * Each *_EID string is an external id. The matching ContentId field wraps it in an
     * ExternalContentId, so it is resolved by name rather than by a numeric id.
     */
    public static final String ROOT_EID = "p.RootDepartment";

    public static ContentId ROOT = new ExternalContentId(ROOT_EID);

    public static final String SECURITY_ROOT_EID = "p.SecurityRootDepartment";

    public static ContentId SECURITY_ROOT = new ExternalContentId(
            SECURITY_ROOT_EID);

    public static final String CONFIG_ROOT_EID = "p.SystemDepartment";

    /**
     * START_DEPARTMENT, below, is a fixed numeric id (major 2, minor 10), unlike the roots defined
     * above.
     */
    public static ContentId CONFIG_ROOT = new ExternalContentId(CONFIG_ROOT_EID);

    /**
     * The id of the start department.
     */
    public static ContentId START_DEPARTMENT = new ContentId(2, 10);
    
    /** The external id of the LocalizedStrings content */
    public static final String GUI_LOCALIZEDSTRINGS_CONTENT = "p.GuiLanguages";
    
    /** The external id of the GuiLanguages content containing the extra languages*/
    public static final String GUI_EXTRA_LOCALIZEDSTRINGS_CONTENT = "extra.GuiLanguages";

}
