/*
 * Static helpers that walk the parts of one content and pass each to the matching exporter. The
 * parts are ACL, content lists, metadata, components, content references and files. Content lists
 * and content references share group names: the reference export skips every group that is a
 * content list, so list groups are written only as contentlist elements. Each helper turns checked
 * failures into ExportFailureException, and callers choose the order in which parts are written.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentFileInfo;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.collections.ContentListRead;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.UserServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Static delegation methods for exporting the parts of a content.
 * 
 */
public class ExporterUtil {

    @SuppressWarnings("unused")
    protected final static String CLASS = ExporterUtil.class.getName();

    @SuppressWarnings("unused")
    protected static Logger logger = Logger.getLogger(CLASS);

    /**
     * Content with no ACL id exports nothing. The ACL is looked up on the user server and passed
     * to the ACL exporter.
     */
    public static void exportAcl(
            Element contentElement,
            ContentRead contentToExport, AclExporter aclExporter, UserServer userServer)
    {
        try {
            AclId aclId = contentToExport.getAclId();
    
            if (aclId != null) {
                Acl acl = userServer.findAcl(aclId);
                      
                aclExporter.exportAcl(contentElement, acl, contentToExport);
            }
        } catch (Exception e) {
            throw new ExportFailureException("Couldn't get ACL for "
                    + contentToExport.getContentId(), e);
        }
    }

    public static void exportContentLists(Element contentElement,
            ContentRead contentToExport, ContentListExporter contentListExporter)
    {
        try {
            ContentList defaultContentList = contentToExport.getContentList();
            // The default list is exported first. Empty or null defaults are skipped here, just as
            // the list exporter itself would skip them.
            if (defaultContentList != null && defaultContentList.size() > 0) {
                contentListExporter.exportContentList(contentElement,
                        defaultContentList, contentToExport);
            }

            // Default content list is explicitly exported above, don't list it
            // twice.
            String contentListNames[] = contentToExport
                    .getAvailableContentListNames();
            for (int idx = 0; idx < contentListNames.length; idx++) {
                String name = contentListNames[idx];

                if (name != null) {
                    // Skips the named list whose name equals the default list's storage group,
                    // because it was already written above. When there is no default list, every
                    // non-null name is exported.
                    if (defaultContentList == null
                            || !name.equals(defaultContentList
                                    .getContentListStorageGroup()))
                    {
                        ContentList contentList = contentToExport
                                .getContentList(name);

                        // A name with no list behind it is skipped rather than treated as an
                        // error.
                        if (contentList != null) {
                            contentListExporter.exportContentList(
                                    contentElement, contentList, contentToExport);
                        }
                    }
                }
            }
        } catch (CMException e) {
            throw new ExportFailureException(
                    "Couldn't export content list for "
                            + contentToExport.getContentId(), e);
        }
    }

    public static void exportMetadata(Element contentElement,
            ContentRead contentToExport,
            ContentMetadataExporter metadataExporter)
    {
        // Pure delegation, kept so that all parts are exported through one class.
        metadataExporter.exportMetadata(contentElement, contentToExport);
    }

    public static void exportComponents(Element contentElement,
            ContentRead contentToExport, ComponentExporter componentExporter)
    {
        try {
            String groups[] = contentToExport.getComponentGroupNames();

            // Components are visited group by group, then name by name, in the order the content
            // returns them. Each pair is exported separately.
            for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                String group = groups[groupIndex];
    
                String names[] = contentToExport.getComponentNames(group);
    
                for (int nameIndex = 0; nameIndex < names.length; nameIndex++) {
                    String name = names[nameIndex];
                    componentExporter.exportComponent(contentElement, group,
                            name, contentToExport);
                }
            }
        } catch (CMException e) {
            throw new ExportFailureException(
                    "Couldn't get component groups or names", e);
        }
    }

    public static void exportContentReferences(Element contentElement,
            ContentRead contentToExport,
            ContentReferenceExporter contentReferenceExporter)
    {
        try {
            // gather content list groups for comparison, they should not be
            // exported as references
            Set contentLists = new HashSet(Arrays.asList(contentToExport
                .getAvailableContentListNames()));
    
            ContentListRead defaultContentList = contentToExport.getContentList();
            if (defaultContentList != null) {
                // Added separately because the default list's group is not assumed to appear among
                // the available names.
                contentLists.add(defaultContentList.getContentListStorageGroup());
            }
    
            String groups[] = contentToExport.getContentReferenceGroupNames();
    
            for (int groupIndex = 0; groupIndex < groups.length; groupIndex++) {
                String group = groups[groupIndex];
    
                // will export this as content list
                if (contentLists.contains(group)) {
                    continue;
                }
    
                String names[] = contentToExport.getContentReferenceNames(group);
    
                for (int nameIndex = 0; nameIndex < names.length; nameIndex++) {
                    String name = names[nameIndex];
                    // Every name in a non-list group is passed on; the reference exporter decides
                    // whether a null reference writes anything.
                    contentReferenceExporter.exportContentReference(
                            contentElement, group, name, contentToExport);
                }
            }
        } catch (CMException e) {
            throw new ExportFailureException("Couldn't get content reference groups or names", e);
        }
    }

    public static void exportFiles(Element contentElement,
            ContentRead contentToExport, FileExporter fileExporter) {
        try {
            // Asks for files from the root path with the flag set to true. Directory entries in
            // the result are filtered out below, so only regular files reach the file exporter.
            ContentFileInfo files[] = contentToExport.listFiles("", true);

            // A null or empty array exports nothing.
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    if (!files[i].isDirectory()) {
                        fileExporter
                                .exportFile(contentElement, files[i], contentToExport);
                    }
                }
            }
        } catch (CMException e) {
            throw new ExportFailureException("Couldn't get files to export from "
                    + contentToExport.getContentId(), e);
        } catch (IOException e) {
            throw new ExportFailureException("Couldn't get files to export from "
                    + contentToExport.getContentId(), e);
        }
    }

}
