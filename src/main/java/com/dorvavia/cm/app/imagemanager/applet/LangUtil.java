/*
 * Looks up localized labels in a Properties table loaded from a stream or a URL. When no entry
 * exists, get falls back to returning the key itself, so it returns null only for a null key.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

@PublicApi
public class LangUtil {
    protected Properties props = new Properties();

    public void load(InputStream is) throws IOException {
        props.load(is);
    }

    public void load(URL url) throws IOException {
        InputStream is = url.openStream();
        load(is);
        is.close();
    }

    public String get(String key) {
        if (key == null) {
            return null;
        }

        return props.getProperty(key, key);
    }
}
