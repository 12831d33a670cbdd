/*
 * Renders a CallTimerData as the rows of an HTML table, without the enclosing TABLE tags. Each
 * table method sorts class and method names, then writes one header row and one row per method
 * into a StringBuffer through openRow, appendCell and closeRow. toHtmlTable adds per-bucket
 * distribution cells coloured by their share of total time. cacheCompare turns call counts against
 * a second CallTimerData into a hit ratio, and getTimeDiffHtmlTable sets counts, totals and
 * averages beside that data and ends with a totals row.
 */
package com.dorvavia.service.cm.timing;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 ** Class which can present CallTimerData in various ways in e.g. html format.
 */
public class CallTimerDataPresenter
{
    protected CallTimerData ctd;

    public CallTimerDataPresenter(CallTimerData ctd)
    {
        this.ctd = ctd;
    }

    /**
     * The int and long overloads only convert the number to text for the String version.
     */
    protected void appendCell(StringBuffer buf, String style, String params,
                              int i)
    {
        appendCell(buf, style, params, String.valueOf(i));
    }

    protected void appendCell(StringBuffer buf, String style, String params,
                              long i)
    {
        appendCell(buf, style, params, String.valueOf(i));
    }

    /**
     * params is copied raw into the tag before the class attribute, so callers pass whole
     * attribute text such as bgcolor="red". A null s writes a single space so the cell is not
     * empty.
     */
    protected void appendCell(StringBuffer buf, String style, String params,
                              String s)
    {
        buf.append("<TD");
        if (params != null) {
            buf.append(" " + params);
        }
        if (style != null) {
            buf.append(" class=" + style);
        }
        buf.append(">");
        if (s != null) {
            buf.append(s);
        } else {
            buf.append(" ");
        }
        buf.append("</TD>");
    }

    protected void appendCell(StringBuffer buf, String s)
    {
        appendCell(buf, null, null, s);
    }

    protected void openRow(StringBuffer buf)
    {
        buf.append("<TR>");
    }

    protected void closeRow(StringBuffer buf)
    {
        // The newline after each row keeps one table row per output line.
        buf.append("</TR>");
        buf.append("\n");
    }

    /**
     * Print out an HTML table describing all methods.
     */
    public void printHtmlTable()
    {
        // Uses "h" for header cells and "t" for data cells, the class names the server's style
        // sheet defines.
        System.out.print(toHtmlTable("h", "t"));
    }

    /**
     * Return an HTML table describing all methods.
     */
    public String toHtmlTable(String headerClass, String dataClass)
    {
        StringBuffer buf = new StringBuffer();

        String[] columns = MethodData.getColumns();
        int[] lowLimits = MethodData.getLowLimits();

        openRow(buf);
        appendCell(buf, headerClass, null, "class");
        appendCell(buf, headerClass, null, "method");
        // The header holds class and method, then every column title MethodData supplies; the data
        // rows below must follow this order.
        for (int i = 0; i < columns.length; i++) {
            appendCell(buf, headerClass, null, columns[i]);
        }
        closeRow(buf);

        String[] className = ctd.getClassNames();
        // Sorted in place so rows come out alphabetically by class and then by method, whatever
        // order the data returns.
        sort(className);
        for (int i = 0; i < className.length; i++) {
            String cl = className[i];
            String[] methodNames = ctd.getMethodNames(cl);
            sort(methodNames);
            for (int m = 0; m < methodNames.length; m++) {
                String method = methodNames[m];
                openRow(buf);
                // Class names under the checked package prefix lose the prefix and the dot after
                // it (13 characters); other names are shown in full.
                if (cl.startsWith("com.dorvavia")) {
                    appendCell(buf, dataClass, null, cl.substring(13));
                } else {
                    appendCell(buf, dataClass, null, cl);
                }
                appendCell(buf, dataClass, null, method);
                MethodData md = ctd.getMethodData(cl, method);
                int cnt = md.getCnt();
                long total = md.getTotal();
                long avg = md.getAverageDuration();

                // Count, total and average fill the cells under the first three column titles,
                // followed by one cell per distribution bucket.
                appendCell(buf, dataClass, null, cnt);
                appendCell(buf, dataClass, null, total);
                appendCell(buf, dataClass, null, avg);

                int[] distCnt = md.getDistributionCnt();
                long[] distTotal = md.getDistributionTotal();
                // decor supplies each bucket cell's attribute text and cell its content; both
                // arrays have one entry per bucket.
                String[] decor = makeDecore(distCnt, distTotal,
                                            lowLimits, cnt, total);

                String[] cell = makeCells(distCnt, distTotal,
                                          lowLimits, cnt, total);

                for (int d = 0; d < distCnt.length; d++) {
                    appendCell(buf, dataClass, decor[d], cell[d]);
                }
                closeRow(buf);
            }
        }
        return buf.toString();
    }

    /**
     * Each bucket cell shows its share of the method's total time and its call count: a total of
     * 200 with 50 in the bucket over 3 calls gives "25%(3)". A bucket with neither time nor calls,
     * or a method with zero total time, shows "-".
     */
    protected String[] makeCells(int[] dCnt, long[] dTot,
                                 int[] lowLimits, int cnt, long total)
    {
        String[] cells = new String[dCnt.length];
        for (int d = 0; d < dCnt.length; d++) {
            double percent = 0;
            if (total != 0 && (dTot[d] > 0 || dCnt[d] > 0)) {
                percent = (double) dTot[d] / (double) total;
                String perCentStr = toPercentStr(percent);
                cells[d] = perCentStr + "%(" + String.valueOf(dCnt[d]) + ")";
            } else {
                cells[d] = "-";
            }
        }
        return cells;
    }

    /**
     * The "#" pattern gives a whole number with no decimals, so 0.256 becomes "26".
     */
    protected String toPercentStr(double p)
    {
        DecimalFormat fmt = new DecimalFormat("#");
        return fmt.format(new Double(p * 100.0));
    }

    /**
     * Buckets holding more than half the method's total time are marked red, and more than a
     * quarter yellow. Other entries stay null, so appendCell writes no attribute; a zero total
     * leaves every entry null.
     */
    protected String[] makeDecore(int[] dCnt, long[] dTot,
                                  int[] lowLimits, int cnt, long total)
    {
        String[] decor = new String[dCnt.length];
        for (int d = 0; d < dCnt.length; d++) {
            double percent = 0;
            if (total != 0) {
                percent = (double) dTot[d] / (double) total;
                if (percent > 0.5) {
                    decor[d] = "bgcolor=\"red\"";
                } else if (percent > 0.25) {
                    decor[d] = "bgcolor=\"yellow\"";
                }
            }
        }
        return decor;
    }

    protected void sort(String[] arr)
    {
        Arrays.sort(arr);
    }

    /**
     * Hit-ratio table: for each method in this data, the share of its calls that did not reach the
     * original data, followed by count, total and average.
     */
    public String cacheCompare(CallTimerData original,
                               String headerClass,
                               String dataClass)
    {
        StringBuffer buf = new StringBuffer();

        String[] columns = MethodData.getColumns();
        int[] lowLimits = MethodData.getLowLimits();

        openRow(buf);
        appendCell(buf, headerClass, null, "class");
        appendCell(buf, headerClass, null, "method");
        appendCell(buf, headerClass, null, "hit ratio");
        // Only the first three column titles are used, matching the count, total and average
        // cells.
        for (int i = 0; i < 3; i++) {
            appendCell(buf, headerClass, null, columns[i]);
        }
        closeRow(buf);

        String[] className = ctd.getClassNames();
        sort(className);
        for (int i = 0; i < className.length; i++) {
            String cl = className[i];
            String[] methodNames = ctd.getMethodNames(cl);
            sort(methodNames);
            for (int m = 0; m < methodNames.length; m++) {
                String method = methodNames[m];
                openRow(buf);
                if (cl.startsWith("com.dorvavia")) {
                    appendCell(buf, dataClass, null, cl.substring(13));
                } else {
                    appendCell(buf, dataClass, null, cl);
                }
                appendCell(buf, dataClass, null, method);

                MethodData md = ctd.getMethodData(cl, method);
                int cnt = md.getCnt();
                long total = md.getTotal();
                long avg = md.getAverageDuration();

                // A method absent from the original keeps zero figures, so any calls here give a
                // ratio of 100%.
                MethodData mdOrig = original.getMethodData(cl, method);
                int cntOrig = 0;
                long totalOrig = 0;
                long avgOrig = 0;
                int[] distCntOrig = null;
                long[] distTotalOrig = null;
                if (mdOrig != null) {
                    cntOrig = mdOrig.getCnt();
                    totalOrig = mdOrig.getTotal();
                    avgOrig = mdOrig.getAverageDuration();
                    distCntOrig = mdOrig.getDistributionCnt();
                    distTotalOrig = mdOrig.getDistributionTotal();
                }

                // Example: 100 calls here and 10 in the original give (100 - 10) / 100 = 0.9.
                double part = cacheHitRatio(cntOrig, cnt);
                appendCellRatio(buf, dataClass, part);
                appendCell(buf, dataClass, null, cnt);
                appendCell(buf, dataClass, null, total);
                appendCell(buf, dataClass, null, avg);
                closeRow(buf);
            }
        }
        return buf.toString();
    }

    /**
     * Returns -1 when there were no calls here, so the caller can tell no data from a real ratio.
     * More original calls than calls here also yields a negative value.
     */
    protected double cacheHitRatio(long original, long cache)
    {
        if (cache > 0) {
            return (double) (cache - original) / (double) cache;
        } else {
            return -1;
        }
    }

    protected void appendCellRatio(StringBuffer buf, String dataClass,
                                   double part)
    {
        String decor = null;
        String partStr;
        // Any negative ratio, including the -1 for no calls, shows as "<0%" on grey.
        if (part < 0) {
            partStr = "<0%";
            decor = "bgcolor=#888888";
        } else {
            partStr = toPercentStr(part) + "%";
            // Colour bands run from bright green at 95% and above down to red below 60%; 0.9 from
            // the example lands in the light-green band.
            if (part >= 0.95) {
                decor = "bgcolor=#00ff00";
            } else if (part >= 0.90) {
                decor = "bgcolor=#88ff88";
            } else if (part >= 0.80) {
                decor = "bgcolor=\"yellow\"";
            } else if (part >= 0.70) {
                decor = "bgcolor=#ffcccc";
            } else if (part >= 0.60) {
                decor = "bgcolor=#ff8888";
            } else {
                decor = "bgcolor=#ff0000";
            }
        }
        appendCell(buf, dataClass, decor, partStr);
    }


    /**
     * Columns set this data beside the original (labelled src) for count, total and average, then
     * this average minus the original's.
     */
    public String getTimeDiffHtmlTable(String headerClass,
                                       String dataClass,
                                       CallTimerData original)
    {
        StringBuffer buf = new StringBuffer();

        int[] lowLimits = MethodData.getLowLimits();

        openRow(buf);
        appendCell(buf, headerClass, null, "class");
        appendCell(buf, headerClass, null, "method");
        appendCell(buf, headerClass, null, "Cnt");
        appendCell(buf, headerClass, null, "Cnt src");
        appendCell(buf, headerClass, null, "Tot");
        appendCell(buf, headerClass, null, "Tot src");
        appendCell(buf, headerClass, null, "Avg");
        appendCell(buf, headerClass, null, "Avg src");
        appendCell(buf, headerClass, null, "Avg diff");
        closeRow(buf);

        String[] className = ctd.getClassNames();
        sort(className);

        // Running sums over every method row, used for the final totals row.
        int totCnt = 0;
        long totTime = 0;
        long totTimeOrig = 0;

        for (int i = 0; i < className.length; i++) {
            String cl = className[i];
            String[] methodNames = ctd.getMethodNames(cl);
            sort(methodNames);
            for (int m = 0; m < methodNames.length; m++) {
                String method = methodNames[m];
                openRow(buf);
                if (cl.startsWith("com.dorvavia")) {
                    appendCell(buf, dataClass, null, cl.substring(13));
                } else {
                    appendCell(buf, dataClass, null, cl);
                }
                appendCell(buf, dataClass, null, method);

                MethodData md = ctd.getMethodData(cl, method);
                int cnt = md.getCnt();
                long total = md.getTotal();
                long avg = md.getAverageDuration();

                // A method the original lacks is compared against zeros.
                MethodData mdOrig = original.getMethodData(cl, method);
                int cntOrig = 0;
                long totalOrig = 0;
                long avgOrig = 0;
                if (mdOrig != null) {
                    cntOrig = mdOrig.getCnt();
                    totalOrig = mdOrig.getTotal();
                    avgOrig = mdOrig.getAverageDuration();
                }

                totCnt += cnt;
                totTime += total;
                totTimeOrig += totalOrig;

                appendCell(buf, dataClass, null, cnt);
                appendCell(buf, dataClass, null, cntOrig);
                appendCell(buf, dataClass, null, total);
                appendCell(buf, dataClass, null, totalOrig);
                appendCell(buf, dataClass, null, avg);
                appendCell(buf, dataClass, null, avgOrig);
                appendCell(buf, dataClass, null, avg - avgOrig);

                closeRow(buf);
            }
        }
        // Totals row: "*" in the name columns, "-" where a sum is not shown, and the total time
        // difference in the last column.
        openRow(buf);
        appendCell(buf, dataClass, null, "*");
        appendCell(buf, dataClass, null, "*");
        appendCell(buf, dataClass, null, totCnt);
        appendCell(buf, dataClass, null, "-");
        appendCell(buf, dataClass, null, totTime);
        appendCell(buf, dataClass, null, totTimeOrig);
        appendCell(buf, dataClass, null, "-");
        appendCell(buf, dataClass, null, "-");
        appendCell(buf, dataClass, null, totTime - totTimeOrig);
        closeRow(buf);
        return buf.toString();
    }
}
