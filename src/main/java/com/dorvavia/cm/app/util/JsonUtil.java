/*
 * Escapes a string for use inside a JSON string literal. Gson writes the string as one quoted JSON
 * value, and the surrounding quotes are then cut off.
 */
package com.dorvavia.cm.app.util;

import com.google.gson.stream.JsonWriter;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.logging.Level;

public class JsonUtil {
    public static String escapeJson(String string) {
        StringWriter writer = new StringWriter();
        JsonWriter json = new JsonWriter(writer);

        // Lenient mode allows a lone top-level value to be written; HTML-safe mode also escapes
        // characters such as < > & and '.
        json.setLenient(true);
        json.setHtmlSafe(true);

        try {
            json.value(string);
            json.flush();
        } catch (IOException e) {
            LogUtil.getLog().log(Level.FINE, "Flush failure", e);
        }

        String res = writer.toString();

        // Drops the opening and closing quote that JsonWriter added around the value.
        return res.substring(1, res.length() - 1);
    }
}
