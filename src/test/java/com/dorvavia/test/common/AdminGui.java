package com.dorvavia.test.common;

import com.dorvavia.cli.DorvaviaCommandLineInterfaceClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The admin GUI as a browser sees it: a hub that db-install (the CLI) filled with the system content, the
 * dorvavia web application, and a logged-in user's cookies. Pages are read as "status body".
 */
public class AdminGui
{
    private final File _dir;
    private HubServer _hub;
    private DorvaviaWebApp _webApp;
    private String _base;
    private Callable<String> _beforeWebApp;
    private final List<String> _cookies = new ArrayList<String>();

    public AdminGui(File dir)
    {
        _dir = dir;
    }

    public void start() throws Exception
    {
        start("", false);
    }

    /**
     * Starts as start() does, with lines added to the hub's connection.properties before the web application
     * reads it (e.g. the Solr server's URL), and the web application able to take AJAX events
     * (DorvaviaWebApp.setParentLoaderPriority).
     */
    public void start(String connectionProperties) throws Exception
    {
        start(connectionProperties, true);
    }

    /**
     * Starts as start(String) does, with a server that the web application connects to when it starts: beforeWebApp
     * starts it once the hub is installed and returns the lines it adds to connection.properties.
     */
    public void start(Callable<String> beforeWebApp) throws Exception
    {
        _beforeWebApp = beforeWebApp;
        start("", true);
    }

    private void start(String connectionProperties, boolean ajax) throws Exception
    {
        _hub = new HubServer(new File(_dir, "hub"));
        _hub.start();
        String out = new JavaMain(_dir, DorvaviaCommandLineInterfaceClient.class.getName(), new String[] { "-Dp.unsafe" },
            "db-install", "-c", _hub.getConnectionPropertiesUrl().toString()).run("");
        if (!out.contains("Install successful!")) {
            throw new IllegalStateException(out);
        }
        if (_beforeWebApp != null) {
            connectionProperties += _beforeWebApp.call();
        }
        FileWriter properties = new FileWriter(new File(_dir, "hub/root/connection.properties"), true);
        properties.write(connectionProperties);
        properties.close();
        _webApp = new DorvaviaWebApp(new File(_dir, "dorvavia"));
        _webApp.setParentLoaderPriority(ajax);
        _base = _webApp.start(_hub, "");
    }

    public void stop() throws Exception
    {
        try {
            if (_webApp != null) {
                _webApp.stop();
            }
        } finally {
            _hub.stop();
        }
    }

    /**
     * Imports content elements (of a batch of content XML) into the hub as a user does, with the CLI's import as
     * sysadmin; returns its output.
     */
    public String importContent(String contents) throws Exception
    {
        File file = TestBase.writeFile(new File(_dir, "import-" + System.nanoTime() + ".xml"),
            "<batch xmlns='http://www.dorvavia.com/dorvavia/cm/xmlio'>" + contents + "</batch>");
        return new JavaMain(_dir, DorvaviaCommandLineInterfaceClient.class.getName(), new String[0], "import", "-c",
            _hub.getConnectionPropertiesUrl().toString(), "-u", "sysadmin", "-p", "sysadmin", file.getPath()).run("");
    }

    public HubServer getHub()
    {
        return _hub;
    }

    /**
     * Forgets the cookies, as another browser would have none: the next login opens another session.
     */
    public void newBrowser()
    {
        _cookies.clear();
    }

    public HttpURLConnection login() throws Exception
    {
        return request("/login", "j_username=sysadmin&j_password=sysadmin&j_uri=%2Fdorvavia%2Fcm%2F");
    }

    /**
     * Opens the window of the frame set servlet (cm/CM) and returns its frames' sources by name.
     */
    public Map<String, String> openWindow() throws Exception
    {
        String page = read(request("/cm/CM", null));
        Matcher window = Pattern.compile("newWindow\\('[0-9]+', '(CM\\?owid=[0-9]+)'").matcher(page);
        if (!window.find()) {
            throw new IllegalStateException(page);
        }
        page = read(request("/cm/" + window.group(1), null));
        Map<String, String> frames = new LinkedHashMap<String, String>();
        Matcher frame = Pattern.compile("<frame (?:id='[^']*' )?name='([^']*)'[^>]*src='([^']*)'").matcher(page);
        while (frame.find()) {
            frames.put(frame.group(1), "/cm/" + frame.group(2).replace("&amp;", "&"));
        }
        return frames;
    }

    /**
     * Posts the page's main form back to its frame with the given fields set (others keep their values,
     * text inputs and text areas included).
     */
    public String submit(String path, String page, String... nameValues) throws Exception
    {
        Map<String, String> form = formFields(page);
        for (int i = 0; i < nameValues.length; i += 2) {
            form.put(nameValues[i], nameValues[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return read(request(path.substring(0, path.indexOf('?') < 0 ? path.length() : path.indexOf('?')),
            body.toString()));
    }

    /**
     * Posts the page's main form as multipart/form-data (as a form with a file input is sent), with the
     * given fields set and a file in fileField.
     */
    public String upload(String path, String page, String fileField, String fileName, byte[] data, String... nameValues)
        throws Exception
    {
        Map<String, String> form = formFields(page);
        for (int i = 0; i < nameValues.length; i += 2) {
            form.put(nameValues[i], nameValues[i + 1]);
        }
        String boundary = "----gui" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                + field.getValue() + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
            + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        HttpURLConnection c = open(path.substring(0, path.indexOf('?') < 0 ? path.length() : path.indexOf('?')));
        c.setRequestProperty("User-Agent", "Mozilla/5.0 Gecko");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setDoOutput(true);
        c.getOutputStream().write(body.toByteArray());
        return read(c);
    }

    /**
     * Sends an action event (as the pages' sendEventData does) to the frame at path, e.g. view or edit of a
     * content id.
     */
    public String sendAction(String path, String page, String action, String contentId, String... nameValues)
        throws Exception
    {
        String[] fields = new String[nameValues.length + 6];
        fields[0] = "eventDataClass";
        fields[1] = "com.dorvavia.cm.app.orchid.event.impl.EventDataUtil$ActionEventData";
        fields[2] = "$action";
        fields[3] = action;
        fields[4] = "$contentId";
        fields[5] = contentId;
        System.arraycopy(nameValues, 0, fields, 6, nameValues.length);
        return submit(path, page, fields);
    }

    /**
     * The main form's hidden, text and text area fields by name.
     */
    public static Map<String, String> formFields(String page)
    {
        Map<String, String> form = new LinkedHashMap<String, String>();
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(page);
        while (input.find()) {
            String name = attribute(input.group(1), "name");
            String type = attribute(input.group(1), "type");
            if (name != null && (type == null || type.equals("hidden") || type.equals("text"))) {
                String value = attribute(input.group(1), "value");
                form.put(name, value == null ? "" : value.replace("&quot;", "\"").replace("&lt;", "<")
                    .replace("&gt;", ">").replace("&amp;", "&"));
            }
        }
        Matcher select = Pattern.compile("<select([^>]*)>(.*?)</select>", Pattern.DOTALL).matcher(page);
        while (select.find()) {
            Matcher option = Pattern.compile("<option value=['\"]([^'\"]*)['\"]( selected)?").matcher(select.group(2));
            String value = null;
            while (option.find()) {
                value = value == null || option.group(2) != null ? option.group(1) : value;
            }
            if (attribute(select.group(1), "name") != null && value != null) {
                form.put(attribute(select.group(1), "name"), value);
            }
        }
        Matcher textarea = Pattern.compile("<textarea([^>]*)>([^<]*)</textarea>").matcher(page);
        while (textarea.find()) {
            String name = attribute(textarea.group(1), "name");
            if (name != null) {
                form.put(name, textarea.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            }
        }
        return form;
    }

    /**
     * The name of the submit link or button whose text is label: its hidden field takes "x" (OSubmitLink).
     */
    public static String submitName(String page, String label)
    {
        Matcher link = Pattern.compile("document\\.mainform\\.([A-Za-z0-9_]+), \"x\"\\)[^>]*>(?:<[^>]*>)*\\s*"
            + Pattern.quote(label)).matcher(page);
        if (!link.find()) {
            throw new IllegalStateException("No " + label + " in " + page);
        }
        return link.group(1);
    }

    private static String attribute(String tag, String name)
    {
        Matcher m = Pattern.compile("\\b" + name + "=(?:'([^']*)'|\"([^\"]*)\")").matcher(tag);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    public HttpURLConnection request(String path, String form) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        for (String cookie : _cookies) {
            c.addRequestProperty("Cookie", cookie);
        }
        c.setRequestProperty("User-Agent", "Mozilla/5.0 Gecko");
        if (form != null) {
            c.setDoOutput(true);
            // a JSON-RPC call (the AJAX bridge) is sent as the pages' scripts send it
            c.setRequestProperty("Content-Type", form.startsWith("{") ? "text/plain; charset=UTF-8"
                : "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        List<String> setCookies = c.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                String cookie = setCookie.split(";")[0];
                for (int i = _cookies.size() - 1; i >= 0; i--) {
                    if (_cookies.get(i).startsWith(cookie.substring(0, cookie.indexOf('=') + 1))) {
                        _cookies.remove(i);
                    }
                }
                _cookies.add(cookie);
            }
        }
        return c;
    }

    public String get(String path) throws Exception
    {
        return read(request(path, null));
    }

    public static String read(HttpURLConnection c) throws Exception
    {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return c.getResponseCode() + " " + out.toString("UTF-8");
    }

    /**
     * A connection to path with the logged-in user's cookies, for requests that post other than a form.
     */
    public HttpURLConnection open(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(_base + path).openConnection();
        for (String cookie : _cookies) {
            c.addRequestProperty("Cookie", cookie);
        }
        return c;
    }
}
