/*
 * Renders one ThinTimeBinGroup as a table in plain text, CSV or HTML, chosen by a style constant.
 * toTable collects one string row per key (the key, then each field value) and sorts the rows by
 * the chosen column. It then prints a header row taken from the first enumerated bin, followed by
 * the rows. The printStart/printEnd helpers emit the style-specific markup, so both printTable
 * variants share one cell and row layout.
 */
package com.dorvavia.metrics.impl.presentation;

import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBinGroup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

public class PrettyPrint 
{
    public static final int TEXT = 0;
    public static final int CSV = 1;
    public static final int HTML = 2;        
    
    private ThinTimeBinGroup _tbg;
    private int _style = TEXT;
    private int _sortColumn = 0;
    private boolean _sortAscending = true;
    
    /**
     * Any style value other than HTML or CSV behaves as TEXT.
     */
    public PrettyPrint( ThinTimeBinGroup tbg, int style)
    {
        _tbg = tbg;
        _style = style;
    }
    
    public PrettyPrint( ThinTimeBinGroup tbg)
    {
        this( tbg, TEXT);
    }
    
    public void setSortColumn(int i, boolean ascending)
    {
        _sortColumn = i;
        _sortAscending = ascending;
    }
    
    public String toTable( String headerUrl, String keyUrl)
    {        
        StringWriter w = new StringWriter();
        toTable(w, headerUrl, keyUrl);
        return w.getBuffer().toString();
    }
    
    /**
     * Rows are sorted before printing, but the header still comes from the first bin in
     * enumeration order.
     */
    public void toTable(Writer w, String headerUrl, String keyUrl)
    {
        PrintWriter pw = new PrintWriter(w);
                                        
        String [][] table = getTableData();
    
        sort(table, _sortColumn, _sortAscending);
        
        printTable( pw, table, headerUrl, keyUrl);
        pw.flush();
    }
            
    /**
     * Field names are read per bin, so rows can differ in length when bins carry different fields.
     * The header uses only the first bin's names.
     */
    protected String[][] getTableData()
    {
        ArrayList<String[]> table = new ArrayList<String[]>();

        Enumeration<?> e = _tbg.enumerateKeys();
        while( e.hasMoreElements() )
        {
            String key = (String)e.nextElement();
            ThinTimeBin tb = _tbg.getThinTimeBin(key);
            String [] headers = tb.getFieldNames();
            String [] values = new String[headers.length+1];
            values[0] = key;
            for( int i = 0; i < headers.length; i++)
            {
                String value = tb.getField(headers[i]);
                values[i+1] = value;
            }
            table.add( values);
        }
        return table.toArray( new String [0][]);
    }
    
    protected void sort(String [][] table, int index, boolean ascending)
    {
        if( index >= 0)
        {
            Arrays.sort( table, new ByIndexComparator( index, ascending));
        }
    }
        
    /**
     * Prints the group in key enumeration order without sorting, with the header placed before the
     * first row.
     */
    void printTable(PrintWriter pw)                
    {            
        printStartOfTable(pw);
        
        boolean first = true;
        Enumeration<?> e = _tbg.enumerateKeys();
        while( e.hasMoreElements() )
        {
            String key = (String)e.nextElement();
            ThinTimeBin tb = _tbg.getThinTimeBin(key);
            if( first)
            {
                printStartOfRow(pw);
                printHeader(pw, tb, null);
                printEndOfRow(pw);
                first = false;
            }
            printStartOfRow(pw);
            printRow(pw, key, tb);
            printEndOfRow(pw);
        }
        
        printEndOfTable(pw);
    } 
            
    /**
     * The cells come from table, and _tbg is read only for the header. With an empty group, no
     * header row is printed.
     */
    public void printTable(PrintWriter pw, String [][] table, String headerUrl, String keyUrl)                
    {            
        printStartOfTable(pw);
        
        Enumeration<?> e = _tbg.enumerateKeys();
        if( e.hasMoreElements() )
        {
            String key = (String)e.nextElement();
            ThinTimeBin tb = _tbg.getThinTimeBin(key);
            printStartOfRow(pw);
            printHeader(pw, tb, headerUrl);
            printEndOfRow(pw);
        }        
        for( int i = 0; i < table.length; i++)
        {
            printStartOfRow(pw);
            printRow(pw, table[i], keyUrl);
            printEndOfRow(pw);
        }            
        printEndOfTable(pw);
    } 
    
    protected void printStartOfRow( PrintWriter pw)
    {
        if( _style == HTML)
            pw.print( "<tr>");        
    }
    
    protected void printEndOfRow( PrintWriter pw)
    {
        if( _style == HTML)
            pw.println( "</tr>");
        else
            pw.println();
    }

    protected void printStartOfTable( PrintWriter pw)
    {
        if( _style == HTML)
            pw.print( "<table border=\"1\">");        
    }
    
    protected void printEndOfTable( PrintWriter pw)
    {
        if( _style == HTML)
            pw.println( "</table>");
    }
    
    protected void printStartOfCell( PrintWriter pw)
    {
        if( _style == HTML)
            pw.print( "<td>");        
    }        

    /**
     * Every cell, the last included, is followed by a separator in CSV and TEXT, so each line ends
     * with a comma or a space.
     */
    protected void printEndOfCell( PrintWriter pw)
    {
        if( _style == HTML)
            pw.print( "</td>");        
        else if( _style == CSV)
            pw.print( ',');
        else
            pw.print( ' ');
    }            
    
    /**
     * The link suffix is 0 for the key column and i+1 for fields, matching the row positions the
     * sort uses. For example, headerUrl sort?c= links the second field to sort?c=2.
     */
    protected void printHeader(PrintWriter pw, ThinTimeBin tb, String baseUrl )
    {
        printStartOfCell(pw);        
        if( baseUrl != null)
            pw.print( "<a href=\"" + baseUrl + 0 + "\">");
        pw.print("key");
        if( baseUrl != null)
            pw.print( "</a>");
        printEndOfCell(pw);
        
        String [] headers = tb.getFieldNames();
        for( int i = 0; i < headers.length; i++)
        {
            printStartOfCell(pw);
            if( baseUrl != null)
                pw.print( "<a href=\"" + baseUrl + (i+1) + "\">");
            pw.print( headers[i]);
            if( baseUrl != null)
                pw.print( "</a>");
            printEndOfCell(pw);
        }
    }
    
    protected void printRow( PrintWriter pw, String key, ThinTimeBin tb)
    {
        printStartOfCell(pw);
        pw.print(key);
        printEndOfCell(pw);        

        String [] headers = tb.getFieldNames();
        for( int i = 0; i < headers.length; i++)
        {
            String value = tb.getField(headers[i]);
            printStartOfCell( pw);
            pw.print( value);
            printEndOfCell(pw);
        }
    }
            
    /**
     * Only the key cell is linked, to keyUrl followed by the key.
     */
    protected void printRow( PrintWriter pw, String [] row, String keyUrl)
    {
        for( int i = 0; i < row.length; i++)
        {
            printStartOfCell(pw);
            if( keyUrl != null && i == 0)
                pw.print( "<a href=\"" + keyUrl + row[0] + "\">");
            pw.print( row[i]);
            if( keyUrl != null && i == 0)
                pw.print( "</a>");
            printEndOfCell(pw);
        }
    }
            
    /**
     * Orders rows the same way as Amcharts.ByIndexComparator. It compares numerically when both
     * cells parse as long, puts null after non-null, and otherwise uses String.compareTo. An index
     * outside the first array falls back to identity hash codes.
     */
    class ByIndexComparator implements Comparator<String[]>
    {
        int _index;
        boolean _ascending;
            
            
        public ByIndexComparator( int index, boolean ascending)
        {
            _index = index;
            _ascending = ascending;
        }
            
        public int compare(String [] aArr, String [] bArr)
        {            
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
                v = aArr.hashCode() - bArr.hashCode();
            }
                
            if( !_ascending)
                v = -v;
            return v;
        }
    }            
}
