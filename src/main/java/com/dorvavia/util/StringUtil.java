package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

@PublicApi
public abstract class StringUtil {
    private static final String CLASS = StringUtil.class.getName();
    private static Logger logger = Logger.getLogger(CLASS);
    public static String notNull(Object object) {
        // A null object becomes the empty string; anything else uses its toString().
        return object == null ? "" : object.toString();
    }	

    /** @return string unless it is null, in which case defaultValue is returned */
    public static String notNull(String string, String defaultValue) {
        return string == null ? defaultValue : string;
    }	

    /** @see com.dorvavia.common.lang.StringUtil#notEmpty */
    public static String notEmpty(String string, String defaultValue) {
        return com.dorvavia.common.lang.StringUtil.notEmpty(string, defaultValue);
    }	

    /** @see com.dorvavia.common.lang.StringUtil#isEmpty */
    public static boolean isEmpty(String string) {
        return com.dorvavia.common.lang.StringUtil.isEmpty(string);
    }	

    /** @see com.dorvavia.common.lang.StringUtil#toInt */
    public static int toInt(String param, int defaultValue) {
        return com.dorvavia.common.lang.StringUtil.toInt(param, defaultValue);
    }

    /** @see com.dorvavia.common.lang.StringUtil#toLong */
    public static long toLong(String param, long defaultValue) {
        return com.dorvavia.common.lang.StringUtil.toLong(param, defaultValue);
    }

    /** @see com.dorvavia.common.lang.StringUtil#toDouble */
    public static double toDouble(String param, double defaultValue) {
        return com.dorvavia.common.lang.StringUtil.toDouble(param, defaultValue);
    }

    /** @see com.dorvavia.common.lang.StringUtil#toBool */
    public static boolean toBool(String param, boolean defaultValue) {
        return com.dorvavia.common.lang.StringUtil.toBool(param, defaultValue);
    }

    /** @return the value, adjusted to be within interval [min..max], e.g. range(10, 0, 8) returns 8 */
    public static int range(int value, int min, int max) {
        // max is applied after min, so when min > max the result is max. For example, range(5, 10,
        // 8) returns 8.
        value = Math.max(value, min);
        return Math.min(value, max);
    }

    /**
     * @return string decoded with URLDecoder, null if string is null
     */
    public static String getURLDecodedString(String string) throws UnsupportedEncodingException {
        if (string != null) {
            // The one-argument decode uses the platform default encoding.
            string = URLDecoder.decode(string);
        }

        return string;
    }

    /**
     * @return string encoded with URLEncoder, null if string is null
     */
    public static String getURLEncodedString(String string) throws UnsupportedEncodingException {
        if (string != null) {
            string = URLEncoder.encode(string);
        }

        return string;
    }

    /**
     * @return          trimmed string, empty string instead of null
     */
    public static String trim(final String trim) throws UnsupportedEncodingException {
        if (trim == null) {
            return "";
        } else {
            return trim.trim();
        }
    }
     
   /**
    * Longer strings are cut. At maxlength 6 or more, the first maxlength-1 characters are kept
    * plus "...", so "abcdefghij" with 8 gives "abcdefg...", which is 10 characters. Below 6 the
    * string is cut to exactly maxlength with no dots.
    */
   public static String beginning(String string, int maxlength) {
       int minLengthToAddDots = 6;
       
       if (string == null) {
            return "";
        }
        
        if (string.length() > maxlength) {
            if (maxlength >= minLengthToAddDots) {
                string = string.substring(0, maxlength - 1);
                string += "...";
            } else {
                string = string.substring(0, maxlength);
            }
        }

        return string;
    }

    /**
     * Replaces every occurrence of replaceWhat in string with replaceWith.
     * 
     * @throws IllegalArgumentException if any parameter is null
     */
    public static String replace(final String string, final String replaceWhat, final String replaceWith) {
       
        if (string == null || replaceWhat == null || replaceWith == null) {
            throw new IllegalArgumentException("null value");
        }

        if (replaceWhat.length() == 0) {
            return string;
        }

        StringBuffer ret = new StringBuffer();
       
        int nPos = string.indexOf(replaceWhat);
        int startPos = 0;

        while (nPos != -1) {
            String subString = string.substring(startPos, nPos);

            ret.append(subString);
            ret.append(replaceWith);

            // Scanning resumes after the match, so matches never overlap and inserted text is not
            // rescanned. For example, replace("aaa", "aa", "b") gives "ba".
            startPos = nPos + replaceWhat.length();
            nPos = string.indexOf(replaceWhat, startPos);
        }

        if (startPos < string.length()) {
            ret.append(string.substring(startPos));
        }

        return ret.toString();
    }

    /**
     * @return true if and only if string anEnding (is a URL, its host name part is extrcted, and) it ends with
     * one of strings in manyEnds delimited by ",", ";", space or tab
     */
    public static boolean oneOfEndsWith(String anEnding, String manyEnds) {
        if (anEnding == null || manyEnds == null)
            return false;

        StringTokenizer tokens = new StringTokenizer(manyEnds, ",; \t");

        String anEnd = anEnding;

        // anEnding could be a URL, in that case, we only use its host
        try {
            anEnd = new URL(anEnd).getHost();
        } catch (MalformedURLException mue) {
            // do nothing, use original string
        }
        
        while (tokens.hasMoreTokens()) {
            if (anEnd.endsWith(tokens.nextToken()))
                return true;
        }

        return false;
    }

    /**
     * Each character of delimiter separates tokens, and empty tokens are dropped. Null input gives
     * an empty array, and any exception gives null.
     */
    public static String[] split(final String stringToSplit, final String delimiter) {
      String[] result = null;

      try {
         if( stringToSplit != null ) {
            StringTokenizer st = new StringTokenizer(stringToSplit, delimiter);
        
            result = new String[ st.countTokens() ];

            int i = 0;

            while ( st.hasMoreTokens() ) {
               result[ i ] = st.nextToken();

               i++;
            }
         }
         else {
            result = new String[0]; 
         }
      }
      catch ( Exception e ) {
         result = null;
      }
      
      return result;
   }    

   
   public static List list(final String stringToSplit, final String delimiter) {
       return Arrays.asList(split(stringToSplit, delimiter));
   }
   
   /**
    * Splits a delimiter separated list. The string elemts are trimmed 
    * and the delimiter can be escaped by using the escape character. Security consideration: backslash can't be used to espace itself as in bash or java strings.
    */
   public static List list(final String stringToSplit, final String delimiter, final char escape)
   {
       // A delimiter preceded by escape stays in the entry with the escape removed, and entries
       // are trimmed. For example, "a\,b, c" with "," and '\\' gives ["a,b", "c"]. A trailing
       // delimiter adds no empty entry, but empty entries elsewhere are kept.
       List list = new ArrayList();

       int entryStart = 0;
       int lastCommaIndex = 0;
       
       while (entryStart < stringToSplit.length()) {
           int entryEnd = stringToSplit.indexOf( delimiter, lastCommaIndex);
           
           if (entryEnd > 0 && stringToSplit.charAt(entryEnd-1) == escape) {
               // escaped comma, try next comma
               lastCommaIndex = entryEnd + 1;
               continue;
           }
           
           if (entryEnd == -1) {
               entryEnd = stringToSplit.length(); // last string
           }                   
           
           String entry = stringToSplit.substring(entryStart, entryEnd);
           
           String escapedDelimiter = escape + delimiter;
           
           // replaceAll takes a regular expression, so a backslash escape has to be doubled to
           // match literally.
           if (escape == '\\') {
               // Java regular expressions does not understand the single \ is an escape character 
               // and therefore problems with the string \,
               escapedDelimiter = "\\\\" + delimiter; 
           }
           
           entry = entry.replaceAll(escapedDelimiter, delimiter);                      
           
           list.add(entry.trim());
           
           entryStart = entryEnd + 1;
           
           lastCommaIndex = entryStart;
       }	  
       
       return list;
    }
   	
   /**
    * One token that is not an int makes the whole result null, not a partial array.
    */
   public static int[] splitIntoInts(final String stringToSplit, final String delimiter) {
      int[] result = null;

      try {
         if( stringToSplit != null ) {
            StringTokenizer st = new StringTokenizer(stringToSplit, delimiter);
        
            result = new int[ st.countTokens() ];

            int i = 0;

            while ( st.hasMoreTokens() ) {
               result[ i ] = Integer.parseInt( st.nextToken() );

               i++;
            }
         }
         else {
            result = new int[0]; 
         }
      }
      catch ( Exception e ) {
         result = null;
      }
 
      return result;
   }

   /**
    * Performs case insensitive indexOf, searching from fromIndex.
    * An empty pattern is found at fromIndex.
    */
   public static int caseInsensitiveIndexOf(String text, String pattern, int fromIndex)
   {
       final int textLength = text.length();
       final int patternLength = pattern.length();
       int i;
       int j;
       int k;
       char first;
       
       
       // Like String.indexOf, an empty pattern at or past the end is found at textLength.
       if (fromIndex >= textLength) {
           return (patternLength == 0 ? textLength : -1);
       }
       
       if (fromIndex<0) {
           fromIndex = 0;
       }
       
       if (patternLength == 0) {
           return fromIndex;
       }
       
       first = Character.toLowerCase(pattern.charAt(0));
       
       // Now look for first
       
       i = fromIndex;
       // max is the last start index where the pattern still fits. If the pattern is longer than
       // the text, max is negative and -1 is returned.
       int max = textLength - patternLength;
       
    	 next:   while (true) {
          
          // Find first character of pattern
          while (i <= max && Character.toLowerCase(text.charAt(i)) != first) {
             i++;
          }
          
          /* Found first character, now look at the rest of pattern */
          if (i <= max ) {
             j = i + 1;
             int end = j + patternLength - 1;
             for (k = 1; j < end; k++)
                if (Character.toLowerCase(text.charAt(j++)) != Character.toLowerCase(pattern.charAt(k))) {
                   // On a mismatch, search restarts one position after the current candidate.
                   i++;
                   /* Look for pattern's first char again. */
                   continue next;
                }

             return i;
          }
          else {
             return -1;
          }
       }
    }
   
   /** @see com.dorvavia.common.lang.StringUtil#capitalize */
    public static String capitalize(String string) {
        return com.dorvavia.common.lang.StringUtil.capitalize(string);
    }  
    
    /**
     * Returns the longest shared leading part, e.g. "abcd" and "abxy" give "ab". Null arguments
     * throw NullPointerException.
     */
    public String commonPrefix(String a, String b)
    {
       int lastChecked = 0;
       while (lastChecked < a.length() && lastChecked < b.length()
              && a.charAt(lastChecked) == b.charAt(lastChecked))
       {
          ++lastChecked;
       }
       return a.substring(0, lastChecked);
    }
    
    public static boolean equals(String a, String b) {
        return com.dorvavia.common.lang.StringUtil.equals(a, b);
    }
    
    /**
     * Like string .equalsIgnoreCase but now handles nulls.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls count as equal; one null never equals a string.
        if (a == null && b == null) {
            return true;
        } else if (a == null || b == null) {
            return false;
        } else {
            return a.equalsIgnoreCase(b);
        }
    }
}
