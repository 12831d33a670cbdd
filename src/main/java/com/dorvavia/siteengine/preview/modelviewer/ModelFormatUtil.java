/*
 * Renders a model's attributes as one HTML table keyed by dotted paths. toFlatStructure starts the
 * recursion at level 1 with an empty path and a new CurrentRow. modelToHTMLTable opens and closes
 * the table only at level 1. It sorts attribute names and skips unreadable ones. It recurses into
 * sub-models and into Model items of lists, and shares one row counter so odd-row styling runs
 * through the whole table. At the depth limit, sub-models and lists are shown as placeholders.
 */
package com.dorvavia.siteengine.preview.modelviewer;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.html.CharConv;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelTypeFieldData;
import com.dorvavia.model.ModelTypeFieldDataProvider;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelFormatUtil {

    private static Logger LOG = LogUtil.getLog(ModelFormatUtil.class);

    /**
     * Returns the model as a HTML table on flat structure format, i.e. example.1.example2
     * This method does not support models referred from a model assigned to an attribute
     * somewhere other than the specified one.
     * @param model  Model to generate table from
     * @param keyPrefix  prefix which is positioned in front of every key, i.e. name.value etc
     * @param numTraversedLevels  how many levels of sub-models to traverse. Use 1 for only the model given as parameter,
     *                         use a bigger number if in the model tree there can be sub-trees which are expected to be shown.
     * @return HTML model dump
     */
    public static String toFlatStructure(Model model, String keyPrefix, int numTraversedLevels) {
        StringBuffer buffer = new StringBuffer();

        // A null or empty prefix becomes "", so key cells start directly with the path.
        String realPrefix = keyPrefix != null && keyPrefix.length() > 0 ? keyPrefix : "";

        modelToHTMLTable(buffer, "", model, 1, new CurrentRow(), numTraversedLevels, realPrefix);

        return buffer.toString();
    }

    /**
     * An attribute counts as readable unless the model type has field data for it and that data
     * reports it as not readable. If there is no model type or no field data, it is readable.
     */
    private static boolean isReadable(Model model, String attribute) {
        ModelTypeFieldDataProvider provider = model.getModelType();
        if (provider != null) {
            if (provider.getModelTypeFieldData(attribute) != null) {
                ModelTypeFieldData fieldData = provider.getModelTypeFieldData(attribute);
                if (!fieldData.isRead()) {
                    return false;
                }
            }
        }

        return true;
    }

    private static void modelToHTMLTable(StringBuffer buffer, String currentPath, Model model, int currentLevel, CurrentRow curRow, int numTraversedLevels, String keyPrefix) {
        // Only the outermost call writes the table and header, so rows from nested calls land in
        // the same table.
        if (currentLevel == 1) {
            buffer.append("<div class='modelDump'><table>");
            buffer.append("<tr><th>Key</th><th>Type</th><th>Value</th></tr>");
        }

        String[] attributeNames = model.getAttributeNames();
        // Sorting puts each model's rows in alphabetical order by attribute name.
        Arrays.sort(attributeNames);

          for (int i = 0; i < attributeNames.length; i++) {
              String attributeName = attributeNames[i];
              
              if (isReadable(model, attributeName)) {
                Object o = null;

                // If reading an attribute throws, an error row is written with the exception class
                // and the loop moves on to the next attribute.
                try {
                    o = model.getAttribute(attributeName);
                } catch(Exception e) {
                    String key = currentPath + "." + attributeName;
                    LOG.log(Level.WARNING, "Error while retrieving attribute", e);
                    buffer.append("<tr class='error'><td>" + keyPrefix + key + "</td><td>Unknown</td>" +
                        "<td>Error retrieving (" + e.getClass() + ")</td></tr>");                   
                    continue;                    
                }
                    
                // Depth limit: with numTraversedLevels 1, any Model or List at the top level
                // becomes a placeholder. With 2, top-level sub-models are expanded and their own
                // sub-models become placeholders. At the limit, a List is a placeholder even when
                // it holds plain values.
                if (currentLevel >= numTraversedLevels
                    && (o instanceof Model || o instanceof List)) {
                    // The counter starts at 1, so the first row, third row and so on get class
                    // 'odd'.
                    buffer.append("<tr" + (curRow.getCurrrentRow() % 2 != 0 ? " class='odd'" : "") + ">");
                    buffer.append("<td class='key'>");
                    buffer.append(keyPrefix);
                    if (currentPath.length() > 0) {
                        buffer.append(currentPath + ".");
                    }
                    buffer.append(attributeName);
                    buffer.append("</td><td class='type'>");
                  
                    // The type column shows the model type's attribute type, or "?" when the model
                    // has no type.
                    if(model.getModelType() != null) {
                        buffer.append(model.getModelType().getAttributeType(attributeName));
                    } else {
                        buffer.append("?");
                    }
                    buffer.append("</td><td class='value'>");
                    
                    if (o instanceof Model) {
                        buffer.append("{SubModel, not shown}");            
                    } else {
                        buffer.append("{List, not shown}");
                    }
                    
                    buffer.append("</td></tr>");
                    curRow.nextRow();
                } else if (o instanceof Model) {
                    int newLevel = currentLevel + 1;
                    // Builds the child's path, for example "" and "author" give "author", and
                    // "author" and "address" give "author.address".
                    String relPath = currentPath + (currentPath.length() > 0 ? "." : "") + attributeName;
                    modelToHTMLTable(buffer, relPath, (Model)o, newLevel, curRow, numTraversedLevels, keyPrefix);
                  } else if(o instanceof List) {
                      // Only Model items advance the index, so a list of [Model, "x", Model] gives
                      // keys "list.0" and "list.1".
                      int index = 0;
                      
                        for(Iterator it = ((List)o).iterator(); it.hasNext(); ) {

                            Object item = null;
                            
                            // If the iterator throws, an error row is written and the rest of the
                            // list is skipped.
                            try {
                                item = it.next();
                            } catch(Exception e) {
                                String key = currentPath + "." + attributeName + " (list terminated on error))";
                                LOG.log(Level.WARNING, "Error while retrieving attribute", e);
                                buffer.append("<tr class='error'><td>" + keyPrefix + key + "</td><td>Unknown</td>" +
                                    "<td>Error retrieving (" + e.getClass() + ")</td></tr>");                   
                                break;                    
                            }
                            
                            if(item instanceof Model) {
                                int newLevel = currentLevel + 1;
                                // Model items in a list are keyed by the list's attribute name and
                                // position under the current path, e.g. "list.0" or "parent.list.1".
                                String relPath = currentPath + (currentPath.length() > 0 ? "." : "") + attributeName + "." + index++;
                                modelToHTMLTable(buffer, relPath, (Model)item, newLevel, curRow, numTraversedLevels, keyPrefix);                                
                            } else {
                                // Each plain item gets its own row under the list's attribute
                                // name, so a list of three strings gives three rows with the same
                                // key.
                                buffer.append("<tr" + (curRow.getCurrrentRow() % 2 != 0 ? " class='odd'" : "") + ">");
                                buffer.append("<td class='key'>");
                                buffer.append(keyPrefix);
                                if (currentPath.length() > 0) {
                                    buffer.append(currentPath + ".");
                                }
                                buffer.append(attributeName);
                                buffer.append("</td><td class='type'>");
                                if(model.getModelType() != null) {
                                    buffer.append(model.getModelType().getAttributeType(attributeName));
                                } else {
                                    buffer.append("?");
                                }
                                buffer.append("</td><td class='value'>");
                                CharConv cc = new CharConv();
                                // The value is turned into a string by concatenation, so a null
                                // item shows as "null" before CharConv.toHTML converts it for
                                // HTML.
                                buffer.append(cc.toHTML("" + item) + "</td></tr>");
                                curRow.nextRow();
                            }                            
                        }                      
                  } else {
                    // Scalar attributes, meaning anything that is neither a Model nor a List, get
                    // one row. Here the key cell also carries inline padding.
                    buffer.append("<tr" + (curRow.getCurrrentRow() % 2 != 0 ? " class='odd'" : "") + ">");
                    buffer.append("<td class='key' style='padding: 5px; padding-right: 10px;'>");
                    buffer.append(keyPrefix);
                    if (currentPath.length() > 0) {
                        buffer.append(currentPath + ".");
                    }
                    buffer.append(attributeName);
                    buffer.append("</td><td class='type'>");
                    if(model.getModelType() != null) {
                        buffer.append(model.getModelType().getAttributeType(attributeName));
                    } else {
                        buffer.append("?");
                    }
                    buffer.append("</td><td class='value'>");
                    CharConv cc = new CharConv();
                    buffer.append(cc.toHTML("" + o) + "</td></tr>");
                    curRow.nextRow();
                }
           }                  
        }

        // Closes the table opened at level 1, after all nested calls have appended their rows.
        if (currentLevel == 1) {
            buffer.append("</table></div>");
        }
    }
}
