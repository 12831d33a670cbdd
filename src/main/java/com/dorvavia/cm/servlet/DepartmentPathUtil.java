/*
 * Builds a path from department content ids, starting and ending with "/", e.g. "/1.2/3.4/" for
 * two departments; a null array yields "/".
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.cm.ContentId;

public class DepartmentPathUtil {
    public static String getDepartmentPath(ContentId[] departments) {

        StringBuffer sb = new StringBuffer();

        sb.append("/");

        if(departments != null) {
            for (int i = 0; i < departments.length; i++) {
                sb.append(departments[i].getContentId().getContentIdString() + "/");
            }
        }

        return sb.toString();
    }
}
