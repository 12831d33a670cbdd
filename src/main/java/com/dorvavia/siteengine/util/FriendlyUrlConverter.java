/*
 * Turns free text into names fit for friendly URLs. convert folds accented Latin letters to ASCII,
 * replaces every other character that is not an ASCII letter, digit or hyphen with a caller-chosen
 * string, then collapses runs and trims the ends. convertPermissive instead keeps any Unicode
 * letter or digit and turns everything else into single dashes.
 */
package com.dorvavia.siteengine.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * Creates a name that you could use in friendly url & mabye even in content id too.
 */
@PublicApi
public class FriendlyUrlConverter
{
    public static String convert(String text) {
        return convert(text, "-");
    }
    
    private static char toSafe(char unsafe) {
        if (Character.isLetterOrDigit(unsafe)) {
            return unsafe;
        } else {
            return '-';
        }
    }
    
    /**
     * More permissive version that can filter whitespace and double dashes
     * into single dashes instead.
     */
    public static String convertPermissive(String nonconverted) {
        if (nonconverted == null) {
            return null;
        }
        
        StringBuilder converted = new StringBuilder(nonconverted.length());
        
        // A dash is appended only after a non-dash, so leading separators are dropped and runs
        // collapse to one. For example "  Hello  World! " builds "Hello-World-", and the trim
        // below turns it into "Hello-World".
        for (int i = 0; i < nonconverted.length(); i++) {
            char safe = toSafe(nonconverted.charAt(i));
            
            if (safe != '-' || 
                    converted.length() != 0 && 
                    converted.charAt(converted.length() - 1) != '-') 
            {
                converted.append(safe);
            } 
        }
        
        // delete last character if it is a dash
        int end = converted.length() - 1;
        // The buffer never starts with a dash, so a one-character result cannot be a dash. For an
        // empty result end is -1.
        if (end > 0) {
            if (converted.charAt(end) == '-') {
                converted.deleteCharAt(end);
            }
        }
        
        return converted.toString();
    }
    
    public static String convert(String text, String strangeCharReplacement) {
        // A null text returns null, and a null replacement returns the text unchanged.
        if(text == null || strangeCharReplacement == null) {
            return text;
        } else {
            String regex = "\u00e9|\u00E8|\u00EA|\u00EB";
            String replacement = "e";
            text = text.replaceAll(regex, replacement);

            regex = "\u00C9|\u00C8|\u00CA|\u00CB";
            replacement = "E";
            text = text.replaceAll(regex, replacement);

            regex = "\u00ED|\u00EC|\u00EE|\u00EF";
            replacement = "i";
            text = text.replaceAll(regex, replacement);

            regex = "\u00CD|\u00CC|\u00CE|\u00CF";
            replacement = "I";
            text = text.replaceAll(regex, replacement);

            regex = "\u00F3|\u00F2|\u00F4|\u00F6";
            replacement = "o";
            text = text.replaceAll(regex, replacement);

            regex = "\u00D3|\u00D2|\u00D4|\u00D6";
            replacement = "O";
            text = text.replaceAll(regex, replacement);

            regex = "\u00e1|\u00E0|\u00E2|\u00E5|\u00E4";
            replacement = "a";
            text = text.replaceAll(regex, replacement);

            regex = "\u00C1|\u00C0|\u00C2|\u00C5|\u00C4";
            replacement = "A";
            text = text.replaceAll(regex, replacement);

            regex = "\u00FA|\u00F9|\u00FB|\u00FC";
            replacement = "u";
            text = text.replaceAll(regex, replacement);

            regex = "\u00DA|\u00D9|\u00DB|\u00DC";
            replacement = "U";
            text = text.replaceAll(regex, replacement);

            regex = "\u00DF";
            replacement = "ss";
            text = text.replaceAll(regex, replacement);

            regex = "\u00E7";
            replacement = "c";
            text = text.replaceAll(regex, replacement);

            // Existing hyphens survive this step, so with the default "-" they join the runs
            // collapsed next. For "Café au lait!" the text is now "Cafe-au-lait-".
            regex = "[^a-zA-Z0-9\\-]";
            text = text.replaceAll(regex, strangeCharReplacement);

            if(strangeCharReplacement.length() > 0) {
                // The replacement is used as a regular expression here, so characters in it that
                // have regex meaning change what matches.
                regex = strangeCharReplacement + "+";
                replacement = strangeCharReplacement;
                text = text.replaceAll(regex, replacement);//removes duplicates

                // One character is cut from each end, so "Cafe-au-lait-" becomes "Cafe-au-lait".
                // An empty replacement skips collapsing and trimming, so strange characters are
                // simply deleted.
                if(text.startsWith(strangeCharReplacement)) {
                    text = text.substring(1, text.length());
                }

                if(text.endsWith(strangeCharReplacement)) {
                    text = text.substring(0, text.length()-1);
                }
            }
            
            return text;
        }
    }
}
