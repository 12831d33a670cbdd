package com.dorvavia.cm.webservice.contenttypes;

import java.util.regex.Pattern;

public class AcceptedType
{
    String mainType;
    String subType;
    private Pattern pattern;

    /**
     * Stays 1 unless a "q=" parameter is given; a value that is not a number makes construction
     * fail with NumberFormatException.
     */
    float priority = 1;

    final String acceptHeader;

    private String charSet;
    
    public AcceptedType(String acceptHeader)
    {
        acceptHeader = acceptHeader.trim();
        
        this.acceptHeader = acceptHeader;
        parseAcceptHeader(acceptHeader);
    }

    private void parseAcceptHeader(String acceptHeader)
    {
        String[] typeAndParams = acceptHeader.split(";");

        // The limit of 2 keeps everything after the first slash in the subtype, so "a/b/c" gives
        // subtype "b/c"; text with no slash is rejected below with IllegalArgumentException.
        String[] typeAndSubType = typeAndParams[0].split("/", 2);

        if (typeAndSubType == null || typeAndSubType.length < 2) {
            throw new IllegalArgumentException("Invalid Accept Header: '" + 
                    acceptHeader + "'");
        }
        
        mainType = typeAndSubType[0].toLowerCase();
        subType = typeAndSubType[1].toLowerCase();
        
        parseParameters(typeAndParams);
        
        String mainTypePattern = getPattern(mainType);
        String subTypePattern = getPattern(subType);
        
        pattern = Pattern.compile(mainTypePattern + "/" + subTypePattern);
    }

    private String getPattern(String type)
    {
        String typePattern;
        
        if ("*".equals(type)) {
            typePattern = ".*";
        }
        else {
            typePattern = Pattern.quote(type);
        }
        return typePattern;
    }

    
    private void parseParameters(String[] typeAndParams)
    {
        for (int i = 1; i < typeAndParams.length; i++) {
            String trimmed = typeAndParams[i].trim();
            
            // Parameter names are compared case-sensitively, so "Q=0.5" or "Charset=..." is
            // ignored; the charset value keeps its original case.
            if (trimmed.startsWith("q=")) {
                priority = Float.parseFloat(trimmed.substring(2)); 
            }
            else if (trimmed.startsWith("charset=")) {
                charSet = trimmed.substring("charset=".length());
            }
        }                
    }

    public boolean matches(String type)
    {
        // The candidate is lower-cased because the stored types were, which makes the whole-string
        // match case-insensitive.
        return pattern.matcher(type.toLowerCase()).matches(); 
    }

    @Override
    public String toString()
    {
        return acceptHeader;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((acceptHeader == null) ? 0 : acceptHeader.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AcceptedType other = (AcceptedType) obj;
        if (acceptHeader == null) {
            if (other.acceptHeader != null) {
                return false;
            }
        }
        else if (!acceptHeader.equals(other.acceptHeader)) {
            return false;
        }
        return true;
    }

    public String getCharSet()
    {
        return charSet;
    }
}
