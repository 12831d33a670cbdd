/*
 * Cuts a slash-led path into its first segment and everything after it, always returning two
 * non-null strings.
 */
package com.dorvavia.cm.webservice.requesthandler.parser;

public class PathSplitter
{

    public String[] splitPath(String path)
    {

        // The search starts at index 1 to skip the leading slash, and the first character is
        // dropped whatever it is, so input is expected to start with '/'.
        int slashPos = path != null ? path.indexOf('/', 1) : -1;

        String[] splitString = new String[2];

        // "/a/b/c" gives "a" and "/b/c", while "/a" gives "a" and "". Null, "" or "/" give "" and
        // "".
        if (slashPos != -1) {
            splitString[0] = path.substring(1, slashPos);
            splitString[1] = path.substring(slashPos);
        }
        else {
            // Look out for null or empty string and that leading '/' exists.
            if (path != null && path.length() > 1) {
                splitString[0] = path.substring(1);
            }
            else {
                splitString[0] = "";
            }

            splitString[1] = "";
        }

        return splitString;
    }
}
