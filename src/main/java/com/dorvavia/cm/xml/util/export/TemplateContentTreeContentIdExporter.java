/*
 * Routes each content ID reference to one of two exporters. An ID whose getContentId() form is in
 * the given set goes to the included exporter; any other ID goes to the other exporter and is
 * recorded. After exporting, callers can read getUnexportedContents to see which referenced
 * contents fell outside the set.
 */
package com.dorvavia.cm.xml.util.export;

import com.dorvavia.cm.ContentId;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class TemplateContentTreeContentIdExporter implements ContentIdExporter
{
    protected static final String CLASS = TemplateContentTreeContentIdExporter.class.getName(); 
    protected static Logger logger = Logger.getLogger(CLASS);
    
    /**
     * Holds each ContentId handed to the other exporter, in the form it was received. Repeated
     * references collapse into one entry.
     */
    Set unexportedContents = new HashSet();
        
    Set contentsToExport;
    
    ContentIdExporter includedContentIdExporter;
    
    ContentIdExporter otherContentIdExporter;
    
    public TemplateContentTreeContentIdExporter(Set contentsToExport, ContentIdExporter includedContentIdExporter, ContentIdExporter otherContentIdExporter)
    {
        this.contentsToExport = contentsToExport;
        this.includedContentIdExporter = includedContentIdExporter;
        this.otherContentIdExporter = otherContentIdExporter;
    }

    public void exportContentId(Element contentIdElement, ContentId contentId)
    {
        contentIdElement.getOwnerDocument();
        
        // The lookup uses contentId.getContentId(), not contentId itself, so entries in
        // contentsToExport must be in that form for a match.
        if (contentsToExport.contains(contentId.getContentId()))
        {
            includedContentIdExporter.exportContentId(contentIdElement, contentId);
        }
        else
        {
            otherContentIdExporter.exportContentId(contentIdElement, contentId);
            unexportedContents.add(contentId);
        }
    }

    public Set getUnexportedContents()
    {
        // Returns the live set, not a copy, so it keeps growing if more IDs are exported
        // afterwards.
        return unexportedContents;
    }    
}
