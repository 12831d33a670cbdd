/*
 * Loads localized strings from .properties files attached to this content and serves them as
 * chained ResourceBundle objects. getPropertiesResourceBundle expands a locale into candidates
 * from root to most specific, builds a file name for each with getFileName, reads the files that
 * exist and makes each bundle the parent of the next, caching the result per requested locale.
 * getAvailableLocales works the other way, listing files that match the name base and parsing a
 * locale back out of each name.
 */
package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.i18n.PropertiesResourceBundle;
import com.dorvavia.common.io.StreamUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores a collection of localized strings.
 */
@PublicApi
@SuppressWarnings("serial")
public class ResourceBundlePolicy extends ContentPolicy
{
	public static final String DEFAULT_NAME_BASE = "localizedstrings";
	/**
	 * Component holding the file name base; text up to its last '/' is taken as a directory by
	 * getAvailableLocales.
	 */
	public static final String FILE_NAME_BASE = "fileNameBase";
	public static final String PROPERTIES_FILE_EXTENSION = ".properties";
	/** By Java convention, Locale with all empty string fields is used as base,
	 * see {@link ResourceBundle}. */
	final static Locale ROOT_LOCALE = new Locale("", "", "");

	private static final Logger LOG = LogUtil.getLog();

	/**
	 * Keyed by the requested locale; an entry is added on the first lookup, even when nothing
	 * could be read, and is never removed, so each locale's files are read at most once per
	 * instance.
	 */
	private Map<Locale, PropertiesResourceBundle> _resourceBundles = new ConcurrentHashMap<>();

	public ResourceBundle getResourceBundle(Locale locale)
	{
		return getPropertiesResourceBundle(locale);
	}

    public String getFileNameBase() throws CMException
    {
        return StringUtil.notEmpty(getComponent(FILE_NAME_BASE), DEFAULT_NAME_BASE);
    }

    public void setFileNameBase(String fileNameBase) throws CMException
    {
        setComponent(FILE_NAME_BASE, fileNameBase);
    }

    public List<Locale> getAvailableLocales()
    {
        List<Locale> result = new ArrayList<Locale>();
        try
        {
        	String fileNameBase = getFileNameBase();
            // Example: base "i18n/localizedstrings" lists directory "i18n" and matches names
            // starting with "localizedstrings"; a base without '/' lists directory "".
            int fileNameDelimiter = fileNameBase.lastIndexOf('/');
            String directory;
            if (fileNameDelimiter >= 0)
            {
                directory = fileNameBase.substring(0, fileNameDelimiter);
                fileNameBase = fileNameBase.substring(fileNameDelimiter + 1);
            }
            else
            {
                directory = "";
            }

            ContentFileInfo[] fileInfos = listFiles(directory, false);
            for (ContentFileInfo fileInfo : fileInfos)
            {
                if (isResourcePropertiesFile(fileInfo, fileNameBase))
                {
                    String fileName = fileInfo.getName();
                    Locale localeFromFileName = getLocaleFromFileName(fileNameBase, fileName);
                    if (localeFromFileName != null)
                    {
                        result.add(localeFromFileName);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is only logged, and the locales found before it are still returned.
            LOG.log(Level.WARNING, "Unable to list available locales from "
                    + getContentId().getContentIdString(), e);
        }
        return result;
    }

    private boolean isResourcePropertiesFile(ContentFileInfo fileInfo, String fileNameBase)
    {
        if (fileInfo.isDirectory())
        {
            return false;
        }
        String fileName = fileInfo.getName();
        return fileName.startsWith(fileNameBase) && fileName.endsWith(PROPERTIES_FILE_EXTENSION);
    }

    private Locale getLocaleFromFileName(String fileNameBase, String fileName)
    {
        // The text between base and extension holds the locale, and the split limit of 4 keeps
        // further underscores in the variant. Example: "localizedstrings_sv_SE.properties" gives
        // "_sv_SE", then ["", "sv", "SE"] and Locale("sv", "SE"); "localizedstrings.properties"
        // gives "", which splits to [""] and so to ROOT_LOCALE.
        String localeCode = fileName.substring(
                fileNameBase.length(),
                fileName.length() - PROPERTIES_FILE_EXTENSION.length());
        String[] parts = localeCode.split("\\_", 4);
        // A non-empty first part means the name runs on from the base without an underscore, as in
        // "localizedstrings2.properties", so it is not read as a locale.
        if (parts.length > 0 && ! "".equals(parts[0]))
        {
            return null;
        }
        switch (parts.length) {
        case 1:
            return ROOT_LOCALE;
        case 2:
            return new Locale(parts[1]);
        case 3:
            return new Locale(parts[1], parts[2]);
        case 4:
            return new Locale(parts[1], parts[2], parts[3]);
        default:
            return null;
        }
    }

	PropertiesResourceBundle getPropertiesResourceBundle(Locale locale)
	{
		// On a miss, a missing candidate file is skipped and the previous bundle stays the parent,
		// so lookups fall back to the nearest less specific file that exists.
		PropertiesResourceBundle bundle = _resourceBundles.get(locale);
		if (bundle == null)
		{
			String fileName = null;
			try
			{
				String nameBase = getFileNameBase();
				PropertiesResourceBundle parent = null;
				for (Locale localeCandidate : getLocaleCandidates(locale))
				{
					fileName = getFileName(nameBase, localeCandidate);
					InputStream fileData = getFileStream(fileName);
					if (fileData != null)
					{
						Properties localizedProperties = new Properties();
						localizedProperties.load(fileData);
						StreamUtil.close(fileData);
						bundle = new PropertiesResourceBundle(localizedProperties, parent);
						parent = bundle;
					}
				}
			}
			catch (Exception e)
			{
				// The message names the file being read, or the locale if no file name was built
				// yet; a bundle built before the failure is still cached.
				LOG.log(Level.WARNING, "Unable to read "
                        + (fileName != null
                        ? fileName
                        : locale)
                        + " from "
						+ getContentId().getContentIdString(), e);
			}
			if (bundle == null)
			{
				// An empty bundle is cached when no file was found, so the files are not read
				// again for this locale.
				bundle = new PropertiesResourceBundle(new Properties());
			}
			_resourceBundles.put(locale, bundle);
		}
		return bundle;
	}

    /**
     * Example: sv_SE_X gives [sv_SE_X, sv_SE, sv, ROOT_LOCALE], reversed to root first; the most
     * specific entry is the locale object itself.
     */
    private List<Locale> getLocaleCandidates(Locale locale)
	{
		String language = locale != null ? locale.getLanguage() : "";
		String country = locale != null ? locale.getCountry() : "";
		String variant = locale != null ? locale.getVariant() : "";

		List<Locale> locales = new ArrayList<Locale>(4);
		if (! StringUtil.isEmpty(variant))
		{
			locales.add(locale);
		}
		if (! StringUtil.isEmpty(country))
		{
			locales.add(locales.isEmpty() ? locale : new Locale(language, country));
		}
		if (! StringUtil.isEmpty(language))
		{
			locales.add(locales.isEmpty() ? locale : new Locale(language));
		}
		locales.add(ROOT_LOCALE);

		Collections.reverse(locales);
		return locales;
	}

    private String getFileName(String nameBase, Locale locale)
	{
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();

		StringBuilder sb = new StringBuilder(nameBase);
		// Language is written when present, or when both country and variant are, since && binds
		// tighter than ||. Examples: sv_SE gives "localizedstrings_sv_SE.properties", ("", "SE",
		// "V") gives "localizedstrings__SE_V.properties" and ROOT_LOCALE gives
		// "localizedstrings.properties".
		if (! StringUtil.isEmpty(language) || ! StringUtil.isEmpty(country) && ! StringUtil.isEmpty(variant))
			sb.append('_').append(language);
		if (! StringUtil.isEmpty(country) || ! StringUtil.isEmpty(variant))
			sb.append('_').append(country);
		if (! StringUtil.isEmpty(variant))
			sb.append('_').append(variant);
		sb.append(PROPERTIES_FILE_EXTENSION);
		return sb.toString();
	}
}
