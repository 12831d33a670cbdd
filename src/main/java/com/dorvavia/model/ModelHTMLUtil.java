/*
 * Renders a Model, or a ModelType when no Model is given, as an HTML table. ModelUtil.toTable
 * first flattens it into a header list and string rows. The header names are mapped to column
 * indices, and each row is printed in the column order given by the sort list. The short overloads
 * fix that order and the depth, 1 for a type and 999 for a model; the longer ones default the text
 * limit to 300 and the path to null. Cell text goes through trim and escapeHtml, and the name cell
 * may become a link built from baseUrl, the row's type, the attribute name and urlSuffix.
 */
package com.dorvavia.model;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class.
 */
public class ModelHTMLUtil
{

    //---------------------------------------------------------------------
    // HTML methods
    //---------------------------------------------------------------------

    public static String buildTable(ModelType mt)
    {
        // A type table lists no value column, is built with keepPath true, and expands only one
        // level.
        List<String> sort = new ArrayList<>();
        sort.add("name");
        sort.add("description");
        sort.add("type");
        sort.add("modifiers");
        return buildTable(null, mt, sort, true, false, 1, null, null);
    }

    public static String buildTable(Model m)
    {
        List<String> sort = new ArrayList<>();
        sort.add("name");
        sort.add("description");
        sort.add("value");
        sort.add("type");
        // 999 sets a depth limit far above the single level used for types.
        return buildTable(m, null, sort, true, false, 999, null, null);
    }

    /**
     * @param   baseUrl: url to use for making hyper links.
     */
    public static String buildTable(Model m, ModelType mt, List sort,
                                    boolean keepPath, boolean removeStdPrefix, int maxLevels, String baseUrl, String urlSuffix)
    {
        // Defaults: cell text is cut at 300 characters, and toTable gets no starting path.
        return buildTable(m, mt, sort, keepPath, removeStdPrefix,
                maxLevels, baseUrl, urlSuffix, 300, null);
    }

    /**
     * @param   baseUrl: url to use for making hyper links.
     */
    public static String buildTable(Model m, ModelType mt, List sort,
                                    boolean keepPath, boolean removeStdPrefix, int maxLevels, String baseUrl, String urlSuffix,
                                    int maxTextLength, String path)
    {
        List<String> headers = new ArrayList<>();
        List<String[]> table = new ArrayList<>();
        CharArrayWriter chWriter = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(chWriter);

        // toTable fills headers and table in place; each row array is indexed by header position,
        // which colNameToIndex records so that columns can be picked by name.
        ModelUtil.toTable(m, mt, null, maxLevels, keepPath, removeStdPrefix, path, headers, table, null, 0);
        HashMap<String, Integer> colNameToIndex = new HashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            String s = headers.get(i);
            colNameToIndex.put(s, Integer.valueOf(i));
        }
        pw.println("<table class='table table-bordered table-hover'><tr>");
        // The header row follows the sort order, not the order in which toTable produced the
        // headers.
        printTableHeader(sort, pw, m);
        pw.println("</tr>");
        Iterator<String[]> i = table.iterator();
        while (i.hasNext()) {
            printTableRow(i.next(), pw, colNameToIndex, baseUrl, sort, m, mt, maxTextLength, urlSuffix);
        }
        pw.println("</table>");
        // Closing flushes the PrintWriter into chWriter before its text is read.
        pw.close();
        return chWriter.toString();
    }

    /**
     * Skips value when there is no Model, the same skip printTableRow applies, so header and row
     * cells stay aligned.
     */
    private static void printTableHeader(List sort, PrintWriter pw, Model m) {
        for (int i = 0; i < sort.size(); i++) {
            String s = (String)sort.get(i);
            if (m == null && s.equals("value")) {
                continue;
            }
            pw.print("<th>");
            pw.print(escapeHtml(s));
            pw.print("</th>");
        }
    }

    /**
     * Every sort entry must name a header produced by toTable, since each index lookup is unboxed
     * and a missing name throws NullPointerException.
     */
    private static void printTableRow(String[] row, PrintWriter pw, Map colNameToIndex, String baseUrl, List sort, Model model, ModelType modelType, int maxTextLength, String urlSuffix) {
        pw.println("<tr>");
        String typeName = null;
        Integer index = (Integer)colNameToIndex.get("type");
        if (index != null) {
            typeName = row[index];
        }
        String url = null;
        if (baseUrl != null) {
            url = baseUrl;
        }
        // Example: baseUrl "show?type=", type "Person", name "age" and an empty urlSuffix give
        // href "show?type=Person&attr=age"; with no type column the link is baseUrl plus the
        // attribute part.
        if (url != null && typeName != null) {
            url += escapeHtml(typeName);
        }
        // Unboxing here needs a value header even for a type table, where the value column itself
        // is not printed.
        int valueIndex = (Integer)colNameToIndex.get("value");
        Iterator<String> i = sort.iterator();
        while (i.hasNext()) {
            String s = i.next();
            if (model == null && s.equals("value")) {
                continue;
            }
            int r = (Integer)colNameToIndex.get(s);
            pw.print("<td>");
            if (row[r] != null) {
                if (s.equals("name")) {
                    String name = escapeHtml(row[r]);
                    String columnName = name;
                    String value = row[valueIndex] != null ? row[valueIndex] : "";
                    // A name is linked when a baseUrl exists and either the row's value is Model
                    // or starts with List, or a ModelType is being rendered, so every row of a
                    // type table links once baseUrl is given.
                    if (url != null && ("Model".equals(value) || modelType != null || value.startsWith("List"))) {
                        columnName = "<a href=\""+url+"&attr="+name+urlSuffix+"\">"+name+"</a>";
                    }
                    pw.print(columnName);
                }
                else if (s.equals("value") && "Model".equals(row[r])) {
                    // A nested model shows its type: value Model with type Address prints "Model
                    // (Address)", then is trimmed to maxTextLength.
                    pw.print(escapeHtml(trim(row[r] + " (" + (typeName != null ? typeName : "Unknown") + ")", maxTextLength)));
                }
                else {
                    pw.print(escapeHtml(trim(row[r], maxTextLength)));
                }
            }
            else {
                // Null cells print a non-breaking space so the cell is not left empty.
                pw.print("&nbsp;");
            }
            pw.print("</td>");
        }
        pw.println("</tr>");
    }

    /**
     * Replaces the five HTML-special characters with entities; null becomes an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Pads with spaces or cuts to exactly len characters; adjust("ab", 4) gives "ab  " and
     * adjust("abcdef", 4) gives "abcd".
     */
    static String adjust(String s, int len) {
        if (s == null) {
            s = "";
        }
        if (s.length() > len) {
            return s.substring(0, len);
        }
        while (s.length() < len) {
            s += " ";
        }
        return s;
    }

    /**
     * Longer text is cut and gets " ...", so the result can reach maxLen+4 characters; with maxLen
     * 3, "abcdef" gives "abc ...". Null becomes an empty string.
     */
    static String trim(String s, int maxLen) {
        if (s == null) {
            s = "";
        }
        if (s.length() > maxLen) {
            return s.substring(0, maxLen) + " ...";
        }
        return s;
    }
}
