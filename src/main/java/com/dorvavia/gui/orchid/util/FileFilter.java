package com.dorvavia.gui.orchid.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The GUI viewer supports filtering when specifying files in a file chooser. The user can either import single files or convert directories to
 * dorvavia policies. Implementors of this interface is designed to guide the user to select only certain files. For example: selecting records
 * in a csv-file and map it to Dorvavia objects in the importing wizard.
 */
@PublicApi
public interface FileFilter {
    /**
     * Should return true if the parameter filePath is accepted and displayed to the user. 
     * The method is called using the string representation of the file instead of the file object in the fileFilter-interface. 
     * If the lookAtDirectoryName-parameter is set to true, 
     * the directory will be filtered as well, if it is set to false it will pass without filtering based on the dir name.
     * 
     * @param filePath
     *            the full or relative path name to the file.
     * @param fileName
     *            the separated fileName. This is currently the last section of the filePath
     * @param lookAtDirectoryName
     *            true if the directory-name should be included in the filtering. This may be used if the directory should be ignored.
     * @return true if the file should be accepted and visible in the fileChooser. A false value will make the chooser skip the file.
     */
    boolean accept(String filePath, String fileName, boolean lookAtDirectoryName);

    /**
     * Should give a human readable String describing which file-formats that will be recognized by the GUI.
     * 
     * The String shall contain the real users language. That is; we shall never include strings like "queue.filter".
     * 
     * @param bundle
     *            the default internationalization template where Dorvavia specific property-translations has been loaded.
     * @param locale
     *            the locale specified by the user and been picked up by the orchid framework.
     * @return the text that will be visible at the "Choose files <textDescription>" to the user
     */
    String getAcceptDescription(ResourceBundle bundle, Locale locale);
}
