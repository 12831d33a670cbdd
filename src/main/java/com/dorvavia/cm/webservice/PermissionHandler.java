/*
 * Declares a single permission check on a content id that may also write to the HTTP response when
 * access is refused.
 */
package com.dorvavia.cm.webservice;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface PermissionHandler {

    public boolean checkPermission(ContentId contentId,
            HttpServletResponse response) throws CMException, IOException;

}
