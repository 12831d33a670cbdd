package com.dorvavia.common;

import com.dorvavia.common.logging.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that can be used to represent a product version,
 * and to aquire the current product version.
 */
public class ProductVersion implements Serializable
{
    /**
     * Negative generations mark the two sentinels. isRealVersion rejects any negative field, so
     * neither sentinel counts as a real version.
     */
    private static final long serialVersionUID = 6342353676930709024L;

    private static final Logger LOG = LogUtil.getLog();
    
    /**
     * Classpath resource holding the version string
     */
    static String VERSION_RESOURCE = "META-INF/productVersion.txt";

    private int generation;
    private int major;
    private int minor;

    private static final int UNINSTALLED_GENERATION = -2; 
    private static final int UNKNOWN_GENERATION = -1; 
    private static final int UNKNOWN_MINOR = -1;
    private static final int UNKNOWN_MAJOR = -1;

    /**
     * Marker for a version that is not known.
     */
    public static final ProductVersion UNKNOWN = new ProductVersion(UNKNOWN_GENERATION,UNKNOWN_MAJOR,UNKNOWN_MINOR);

    /**
     * Marker for a missing installation.
     */
    public static final ProductVersion UNINSTALLED = new ProductVersion(UNINSTALLED_GENERATION,UNKNOWN_MAJOR,UNKNOWN_MINOR); 
    
    /**
     * The version of the running code, read when the class is loaded.
     * {@link #CODE_STRING} holds the raw string, {@link #CODE} the parsed version
     * (null if it could not be read).
     */
    public static String CODE_STRING = null;
    public static ProductVersion CODE = null;

    static {
        ClassLoader cl = ProductVersion.class.getClassLoader();
        
        // Any failure, including an Error, is logged instead of rethrown, so the class still loads
        // and CODE stays null.
        try {
            CODE = readCurrentVersion(cl);
        } catch (Throwable t) {
            String m = "Could not init class.";
            
            // Only a URLClassLoader exposes its URLs, so the classpath is added to the message
            // just in that case.
            if (cl instanceof URLClassLoader) {
                m += " Classpath was: " +
                    Arrays.asList(((URLClassLoader)cl).getURLs());
            }

            LOG.log(Level.SEVERE, m, t);
        }
    }
    
    /**
     * An immutable ProductVersion.
     */
    public ProductVersion(int generation, int major, int minor)
    {
        this.generation = generation;
        this.major = major;
        this.minor = minor;
    }

    public boolean isUninstalled() {
        return this.generation == UNINSTALLED_GENERATION;
    }
    
    public boolean isUnknown()
    {
        return generation == UNKNOWN_GENERATION;
    }

    /**
     * Tells whether the product version is a real version, known valid
     */
    public boolean isRealVersion() {
        return generation >= 0 && major >= 0 && minor >= 0;
    }
    
    /**
     * Tells whether the version information is for a version before installation alignment.
     * @return true iff the generation is at most 9 and the major number is below 8.
     */
    public boolean isPreInstallationInfo() {
        // UNKNOWN and UNINSTALLED also satisfy this, since their generation and major are
        // negative.
        return (this.generation <=9 && this.major < 8);
    }
    
    public int getGeneration()
    {
        return this.generation;
    }

    public int getMajor()
    {
        return this.major;
    }
    
    public int getMinor()
    {
        return this.minor;
    }

    /*
     * Reads and parses the version resource.
     */
    static ProductVersion readCurrentVersion(ClassLoader classLoader) throws IOException {
        InputStream is = classLoader.
            getResourceAsStream(VERSION_RESOURCE);
        
        if (is == null) {
            throw new IOException("Could not find resource '" + VERSION_RESOURCE + "'.");
        }
        
        BufferedReader br = new BufferedReader(
            new InputStreamReader(is, "UTF-8"));
        
        // Only the first line is read. CODE_STRING is set before parsing, so it keeps the raw text
        // even when parsing then fails.
        CODE_STRING = br.readLine();
        
        br.close();
        
        if (CODE_STRING == null) {
            throw new IOException("Could not parse the string, somehow empty string property set");
        }
        String [] nums = CODE_STRING.trim().
                split("\\.|-DR|-"); 
                //We are allowing X.Y.Z or X.Y-Z or X.Y-DRZ
        if (nums.length<3) {
            throw new IOException("Could not parse the string '" + CODE_STRING + "', too few numbers");            
        }
        
        try {
        // Number errors are rethrown as IOException, so callers handle a single failure type.
        return new ProductVersion(
            Integer.parseInt(nums[0]), 
            Integer.parseInt(nums[1]), 
            Integer.parseInt(nums[2]));
        }
        catch (NumberFormatException nfe) {
            throw new IOException("Could not parse the string '" + CODE_STRING + "', bad number format: " +  nfe.getMessage());            
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ProductVersion))
            return false;
        
        ProductVersion v = (ProductVersion) o;
        
        // Equality uses only the three numbers, so a parsed version equals one built with the same
        // numbers.
        return (v.generation == generation &&
                v.major == major &&
                v.minor == minor);
    }

    @Override
    public int hashCode()
    {
        int hash = 1;
        
        // Uses the same three fields as equals, keeping the hash consistent with it.
        hash = hash * 31 + generation;
        hash = hash * 31 + major;
        hash = hash * 31 + minor;
        
        return hash;
    }
    
    @Override
    public String toString()
    {
        // The sentinels are checked first so they never print as "-1.-1.-1" or "-2.-1.-1".
        if (isUninstalled())
            return "no installation";
        
        if (isUnknown())
            return "unknown";
        
        return "" + generation + "." + major + "." + minor;
    }
}
