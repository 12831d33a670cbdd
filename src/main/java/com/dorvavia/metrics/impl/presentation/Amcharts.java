/*
 * Produces chart XML built from <chart>, <series>, <graphs>, <guides> and <labels> elements out of
 * timing statistics. Callers register ThinTimeBinGroup sources with addDataSource and may set a
 * sort column. They then call toXML. toXML builds a string table with one row per key of the first
 * source and one column per source, plus an optional remainder column. It sorts that table with
 * ByIndexComparator and prints it through printTable. printLineChartData and the histogram methods
 * write the same element layout from an int matrix or HistogramTimeBin arrays, without the
 * registered sources. The sources, headers and total column index are instance state read by every
 * table-building step.
 */
package com.dorvavia.metrics.impl.presentation;

import com.dorvavia.metrics.impl.HistogramTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

public class Amcharts 
{
    public static int TEXT = 0;
    public static int CSV = 1;
    public static int HTML = 2;
        
    private List<ThinTimeBinGroup> _tbgs;
    private List<String> _headers;
    /**
     * Index into _headers of the source marked as total, or -1 when there is none. When it is set,
     * each row gets an extra last cell holding that total minus the other sources, and printTable
     * draws that cell instead of the total source.
     */
    private int _totalColumn;
    /**
     * Index into a row array: 0 is the key and 1..n are the sources in registration order. A
     * negative value leaves rows in key enumeration order.
     */
    private int _sortColumn;
    private boolean _sortAscending;
        
    public Amcharts()
    {
        _tbgs = new ArrayList<ThinTimeBinGroup>();
        _headers = new ArrayList<String>();
        _totalColumn = -1;
        _sortColumn = 0;
        _sortAscending = true;
    }

    public void addDataSource(ThinTimeBinGroup tbg, String header, boolean isTotal)
    {
        if( isTotal)
        {
            // The total column is the index this source is about to receive. If isTotal is passed
            // more than once, only the last such source counts.
            _totalColumn = _headers.size();
        }
        _tbgs.add( tbg);
        _headers.add( header);
    }    
        
    public void setSortColumn(int i, boolean ascending)
    {
        _sortColumn = i;
        _sortAscending = ascending;
    }
        
    /**
     * Renders into an in-memory buffer. The result is an empty string when the first registered
     * source is null, because the writer overload then prints nothing.
     */
    public String toXML( String title, String fieldName, int maxValues)
    {            
        StringWriter w = new StringWriter();
        toXML(w, title, fieldName, maxValues);
        return w.getBuffer().toString();
    }
    
    /**
     * maxValues caps only the number of <series> labels; each graph still gets a value for every
     * row of the table.
     */
    public void toXML(Writer w, String title, String fieldName, int maxValues)
    {
        PrintWriter pw = new PrintWriter(w);
                                        
        // Needs at least one registered source, because getTableData calls get(0). A null table
        // means the first source is null, and then not even the <chart> element is written.
        String [][] table = getTableData(_tbgs, fieldName);
        if( table == null)
            return;

        sort(table, _sortColumn, _sortAscending);
            
        printTable( pw, title, _headers, table, maxValues);
        pw.flush();
    }
                    
    /**
     * Rows follow the keys of the first source only, so keys present only in later sources are
     * dropped. Each row is [key, one value per source..., rest], and the rest cell exists only
     * when a total column is set. Example: sources A, B and T (total at index 2), with key k
     * holding 10, 5 and 40, give the row [k, 10, 5, 40, 25].
     */
    protected String[][] getTableData(List<ThinTimeBinGroup> tbgs, String fieldName)
    {
        ArrayList<String[]> table = new ArrayList<String[]>();
            
        ThinTimeBinGroup tbg0 = tbgs.get(0);
        if( tbg0 == null)
            return( null);
        Enumeration e = tbg0.enumerateKeys();
        while( e.hasMoreElements() )
        {
            String [] values;
            // The array size must match the layout above. printTable later reads the rest cell at
            // index headers.size()+1, which is the last slot only in the larger array.
            if( _totalColumn >= 0)
                values = new String[tbgs.size()+2];
            else
                values = new String[tbgs.size()+1];
                
            String key = (String)e.nextElement();
            values[0] = key;
            for( int t = 0; t < tbgs.size(); t++)
            {
                // A null source, or a key missing from that source, leaves the cell null.
                String value = null;
                ThinTimeBinGroup tbg = tbgs.get(t);
                if( tbg != null)
                {
                    ThinTimeBin tb = tbg.getThinTimeBin(key);
                    if( tb!= null)
                    {
                        value = tb.getField(fieldName);
                    }
                }
                values[t+1] = value;
                // The rest is computed while the loop passes the total column's index, and it
                // fills the last cell of the row.
                if( _totalColumn == t)
                {
                    String rest = String.valueOf( getRest(tbgs, _totalColumn, key, fieldName));
                    values[values.length-1] = rest;
                }
            }
            table.add( values);
        }
        return table.toArray( new String [0][]);
    }
        
    /**
     * Reads the field from every source for this key. Missing or non-numeric values count as 0
     * through getAsLong, so the result is the total minus the sum of all other sources and can be
     * negative; with 40, 10 and 5 it is 40 - 15 = 25.
     */
    private long getRest(List<ThinTimeBinGroup> tbgs, int totCol, String key, String fieldName) 
    {
        long others = 0;
        long total = 0;
        for( int t = 0; t < tbgs.size(); t++)
        {
            ThinTimeBinGroup tbg = tbgs.get(t);
            if( tbg != null)
            {
                ThinTimeBin tb = tbg.getThinTimeBin(key);
                if( tb != null)
                {
                    String value = tb.getField(fieldName);
                    long v = getAsLong(value);
                    if( totCol == t)
                        total = v;
                    else
                        others += v;
                    
                }
            }
        }
        return total - others;
    }

    /**
     * A negative index skips sorting, and index 0 sorts by key.
     */
    protected void sort(String [][] table, int index, boolean ascending)
    {
        if( index >= 0)
        {
            Arrays.sort( table, new ByIndexComparator( index, ascending));
        }
    }
        
    /**
     * Builds a javascript: link that calls a page function selectItem, with the key inserted
     * unchanged between single quotes.
     */
    private String getSelectUrl(String key)
    {                
        return "javascript:selectItem('" + key + "');";        
    }   
        
    /**
     * Writes one <series> label per row, up to maxValues, and one <graph> per header holding that
     * column's value for every row. The total source's graph is replaced by the rest column. With
     * three headers and the total at index 2, graph 2 reads cell 4 (colIndex 3 + 1) and is titled
     * (rest). The guide value is tot, summed over every printed cell of every graph, divided by
     * the row count. For example, two graphs over rows 10,20 and 30,40 give 100 / 2 = 50.
     */
    public void printTable(PrintWriter pw, String title, List<String> headers, String [][] table, int maxValues)                
    {            
        long tot = 0;
            
        pw.println( "<chart>");
        pw.println( "<series>");
        for( int i = 0; i < table.length && i < maxValues; i++)
        {
            pw.print( "<value xid=\"" + i + "\">");
            pw.print("<![CDATA[<a href=\"");
            pw.print( getSelectUrl( table[i][0]));
            pw.print( "\">");
            pw.print( table[i][0]);
            pw.println( "</a>]]></value>");
        }
        pw.println( "</series>");

        pw.println( "<graphs>");
        for( int c = 0; c < headers.size(); c++)
        {
            int colIndex = c;
            String header = headers.get(c);
            if( c == _totalColumn)
            {
                colIndex = headers.size();
                header = "(rest)";
            }
            pw.println( "<graph gid=\"" + c + "\"" + " title=\"" + header + "\"" + ">");
            for( int i = 0; i < table.length; i++)
            {
                // colIndex+1 skips the key cell at index 0. Null cells print as the text null and
                // add 0 to tot.
                String v = table[i][colIndex+1];
                String desc = header + ": " + v + " ms";
                pw.print( "<value " + "xid=\"" + i + "\"" + " url=\"" + getSelectUrl( table[i][0]) + "\"" + " description=\"" + desc + "\"" + ">");
                pw.print( v);
                pw.println( "</value>");                    
                tot += getAsLong( v);
            }
                
            pw.println( "</graph>");
        }
        // -1 marks an empty table, so no <guides> block is written.
        long avg = table.length > 0 ? tot/table.length : -1;
        pw.println( "</graphs>");
            
        if( avg >= 0)
        {
            pw.println( "<guides>");
            pw.println( "<guide>");
            pw.println( "<start_value>" + avg + "</start_value>");
            pw.println( "<title>Average</title>");
            pw.println( "<color>#111111</color>");
            pw.println( "<inside>true</inside>");
            pw.println( "</guide>");
            pw.println( "</guides>");
        }            
            
        if( title != null)
        {
            pw.println( "<labels>" + "<label>" + "<align>center</align>" + "<x>20</x>" + "<y>32</y>" + "<text><![CDATA[<b>" + title + "</b>" + "]]></text>" + "</label>" + "</labels>");
        }            
            
        pw.println( "</chart>");
    } 
        
    /**
     * table is indexed [x position][series]. xLabels needs one entry per row, and seriesLabels
     * needs one title per column.
     */
    public void printLineChartData(PrintWriter pw, String [] xLabels, String [] seriesLabels, int [][] table)                
    {            
        pw.println( "<chart>");
        printSeriesLabels( pw, xLabels);
        printIntGraphValues( pw, table, seriesLabels);
        pw.println( "</chart>");
    }
            
    void printSeriesLabels( PrintWriter pw, String [] labels)
    {
        pw.println( "<series>");
        for( int r = 0; r < labels.length; r++)
        {
            pw.print( "<value " + "xid=\"" 
                      + r + "\"");
                
            pw.print( ">");
            pw.print( labels[r]);
            pw.println( "</value>");
        }
        pw.println( "</series>");            
    }
        
    /**
     * Graph ids start at 1. Zero cells are omitted, which leaves gaps at those x positions. The
     * column count comes from table[0], so the table needs at least one row.
     */
    void printIntGraphValues( PrintWriter pw, int [][] table, String [] seriesLabels)
    {
        pw.println( "<graphs>");            
        for( int c = 0; c < table[0].length; c++)
        {
            pw.println( "<graph gid=\"" + (c+1) + "\"" + " title=\"" + seriesLabels[c] + "\"" + ">");
            for( int r = 0; r < table.length; r++)
            {
                if( table[r][c] != 0)
                {
                    pw.print( "<value " + "xid=\"" + r + "\"");
                    pw.print( ">");
                    pw.print( table[r][c]);
                    pw.println( "</value>");
                }
            }
            pw.println( "</graph>");
        }
        pw.println( "</graphs>");
    }    
        
    /**
     * Null, blank or non-numeric text yields 0, because the exception thrown by trim on null is
     * caught as well. Such cells therefore add nothing to sums.
     */
    private long getAsLong( String s)
    {
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }
        
    /****************************************************************/
    /** HISTOGRAM                                                  **/    
    /****************************************************************/    
        
    public String histogramToXML(HistogramTimeBin [] tbs, String title, String [] subTitle)                            
    {
        StringWriter w = new StringWriter();            
        printHistogram( new PrintWriter(w), title, subTitle, tbs);
        return w.getBuffer().toString();
    }

    public void printHistogram(PrintWriter pw, String title, String [] subTitle, HistogramTimeBin [] tbs)
    {
        pw.println( "<chart>");
        pw.println( "<series>");            

        // The first non-null entry supplies the bin labels for the shared x axis. The other
        // entries' bins are matched to these labels by index.
        HistogramTimeBin tb = null;
        for( int i = 0; i < tbs.length && tb == null; i++)
            tb = tbs[i];
        // When every entry is null, the method returns having written only the opening <chart> and
        // <series> tags.
        if( tb == null)
            return;
        for( int bin = 0; bin < tb.getHistogramBinCount(); bin++)
        {
            String value = tb.getHistogramLabel(bin);
            pw.print( "<value xid=\"" + bin + "\"" + ">");
            pw.print( value);
            pw.print( "</value>");
        }
        pw.println( "</series>");
            
        pw.println( "<graphs>");
        // Graph ids are array positions, so null entries leave gaps in gid. subTitle needs an
        // entry for every non-null position.
        for( int g = 0; g < tbs.length; g++)
        {
            tb = tbs[g];
            if( tb != null)
            {
                pw.println( "<graph gid=\"" + g + "\"" + " title=\"" + subTitle[g] + "\"" + ">");
                    
                for( int bin = 0; bin < tb.getHistogramBinCount(); bin++)
                {
                    String desc = tb.getHistogramValue(bin) 
                        + " '" + subTitle[g] + "'" + " operations with duration between " + tb.getHistogramLabel(bin)
                        + " and ";
                    // The last bin is open-ended: with labels 0, 10 and 100, the third bin reads
                    // as between 100 and infinity ms.
                    if( bin + 1 < tb.getHistogramBinCount())
                    {
                        desc = desc + tb.getHistogramLabel(bin+1); 
                    }
                    else
                    {
                        desc = desc + "infinity";
                    }
                    desc += " ms";                        
                    pw.print( "<value xid=\"" + bin + "\"" + " description=\"" + desc + "\"" + ">");
                        
                    pw.print( tb.getHistogramValue(bin));
                    pw.println( "</value>");
                }
                pw.println( "</graph>");
            }
        }            
        pw.println( "</graphs>");            
            
        // The summary's <b> and <br> tags sit inside CDATA, so they reach the chart as label
        // markup rather than XML.
        pw.println( "<labels>" + "<label>" + "<align>center</align>" + "<x>20</x>" + "<y>16</y>" + "<text><![CDATA[<b>" + title + "</b>" + ", " 
                    + getSummary(tbs, subTitle)
                    + "]]></text>" + "</label>" + "</labels>");
            
        pw.println( "</chart>");
            
        pw.flush();
    }            
        
    /**
     * Skips null entries. A <br> follows every entry whose position is not the last in the array,
     * so a null last entry leaves a trailing <br>.
     */
    String getSummary(HistogramTimeBin [] tbs, String [] title)
    {
        StringBuilder buf = new StringBuilder();
        for( int i = 0; i < tbs.length; i++)
        {
            if( tbs[i] == null)
                continue;
            buf.append( "<b>" + title[i] + ":</b> ");                
            buf.append( tbs[i].toSummaryString());
            if( i + 1 < tbs.length)
            {
                buf.append( "<br>");
            }                
        }           
        return buf.toString();
    }        
            
    /**
     * Compares row arrays by one column. It compares numerically when both cells parse as long, so
     * 9 sorts before 10. Otherwise null sorts after non-null, and the rest use String.compareTo,
     * so 9 against x compares as text. If the index lies outside the first array, it falls back to
     * identity hash codes. Descending order negates the result.
     */
    class ByIndexComparator implements Comparator
    {
        int _index;
        boolean _ascending;
            
            
        public ByIndexComparator( int index, boolean ascending)
        {
            _index = index;
            _ascending = ascending;
        }
            
        public int compare(Object o1, Object o2)
        {            
            String [] aArr = (String [])o1;
            String [] bArr = (String [])o2;
            int v = 0;
            if( _index >= 0 && _index < aArr.length)
            {
                String aStr = aArr[_index];
                String bStr = bArr[_index];
            

                try
                {
                    long aVal = Long.parseLong(aStr);
                    long bVal = Long.parseLong(bStr);
                    v = Long.compare(aVal, bVal);
                }
                catch (Exception e)
                {
                    if( aStr == null)
                    {
                        if ( bStr == null)
                            v = 0;
                        else
                            v = 1;
                    }
                    else if( bStr == null)
                    {
                        v = -1;
                    }
                    else
                    {
                        v = aStr.compareTo(bStr);
                    }                        
                }
            }
            else
            {
                v = o1.hashCode() - o2.hashCode();
            }
                
            if( !_ascending)
                v = -v;
            return v;
        }
    }            
}
