package com.dorvavia.test.common;

import com.dorvavia.cm.ContentIdFactory;
import com.dorvavia.cm.client.ContentRead;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a user of the admin GUI does on a page of a frame: follow an action link, press a button, find an id.
 */
public class GuiPages
{
    private final AdminGui _gui;
    private final String _frame;

    public GuiPages(AdminGui gui, String frame)
    {
        _gui = gui;
        _frame = frame;
    }

    /**
     * Posts the page with the event of its action link (actionEventData({$action:..., ...})), as the link's
     * script does, and the given fields.
     */
    public String act(String page, String action, String... nameValues) throws Exception
    {
        Matcher link = Pattern.compile("actionEventData\\(\\{\\$action:(?:&quot;|\"|')" + action
            + "(?:&quot;|\"|')(.*?)\\}\\)").matcher(page);
        if (!link.find()) {
            throw new IllegalStateException("No " + action + " in " + page);
        }
        List<String> fields = new ArrayList<String>(Arrays.asList(nameValues));
        fields.addAll(Arrays.asList("eventDataClass", "com.dorvavia.cm.app.orchid.event.impl.EventDataUtil$ActionEventData",
            "$action", action));
        Matcher value = Pattern.compile("\\$([A-Za-z]+):(?:&quot;|\"|')([^&\"']*)").matcher(link.group(1));
        while (value.find()) {
            fields.add("$" + value.group(1));
            fields.add(value.group(2));
        }
        return submit(page, fields.toArray(new String[0]));
    }

    /**
     * Presses the n-th (from 0) button that sets its hidden field to label and sends the form.
     */
    public String press(String page, String label, int n, String... nameValues) throws Exception
    {
        StringBuilder value = new StringBuilder();
        for (String word : label.split(" ")) {
            value.append(value.length() == 0 ? "" : "[ +]").append(Pattern.quote(word));
        }
        Matcher button = Pattern.compile("mainform\\.([A-Za-z0-9_]+)\\.value=\"" + value + "\"").matcher(page);
        for (int i = 0; i <= n; i++) {
            if (!button.find()) {
                throw new IllegalStateException("No " + label + " " + n + " in " + page);
            }
        }
        String[] fields = Arrays.copyOf(nameValues, nameValues.length + 2);
        fields[nameValues.length] = button.group(1);
        fields[nameValues.length + 1] = label;
        return submit(page, fields);
    }

    /**
     * Posts the page's main form as a browser does: its fields (AdminGui.submit's), its selects' selected
     * options and checked checkboxes, and the given fields (a null value unchecks a checkbox).
     */
    public String submit(String page, String... nameValues) throws Exception
    {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Matcher select = Pattern.compile("<select name='([^']*)'[^>]*>([\\s\\S]*?)</select>").matcher(page);
        while (select.find()) {
            Matcher option = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(select.group(2));
            if (option.find()) {
                fields.put(select.group(1), option.group(1));
            }
        }
        Matcher checkbox = Pattern.compile("<input type='checkbox' name='([^']*)' value='([^']*)'[^>]*checked='checked'")
            .matcher(page);
        while (checkbox.find()) {
            fields.put(checkbox.group(1), checkbox.group(2));
        }
        for (int i = 0; i < nameValues.length; i += 2) {
            fields.put(nameValues[i], nameValues[i + 1]);
        }
        List<String> form = new ArrayList<String>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null) {
                form.addAll(Arrays.asList(field.getKey(), field.getValue()));
            }
        }
        return _gui.submit(_frame, page, form.toArray(new String[0]));
    }

    /**
     * Posts the page's main form as multipart/form-data, as a form with a file input does, with the file in
     * fileField and the given fields.
     */
    public String upload(String page, String fileField, String fileName, byte[] file, String... nameValues)
        throws Exception
    {
        return _gui.upload(_frame, page, fileField, fileName, file, nameValues);
    }

    /**
     * The hub's content of an id (as the GUI shows it), read by a client of its own.
     */
    public static ContentRead content(AdminGui gui, String id) throws Exception
    {
        return gui.getHub().withClient(cmServer -> cmServer.getContent(ContentIdFactory.createContentId(id)));
    }

    /**
     * The first group of pattern in page.
     */
    public static String find(String page, String pattern)
    {
        Matcher m = Pattern.compile(pattern).matcher(page);
        if (!m.find()) {
            throw new IllegalStateException("No " + pattern + " in " + page);
        }
        return m.group(1);
    }
}
