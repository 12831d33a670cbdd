/*
 * Accessor contract for an article representation under the name "article" and version 1: paired
 * getters and setters for title, body, lead, byline, editorial notes, three dates, custom string
 * attributes and image references, plus the categorization inherited from UnifiedContent.
 */
package com.dorvavia.unified.content;

import com.dorvavia.model.DescribesModelType;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.impl.Name;
import com.dorvavia.unified.content.impl.Version;

import java.util.Date;
import java.util.List;
import java.util.Map;

@Name("article")
@Version(1)
@DescribesModelType
@PublicApi
public interface Article_v1 extends UnifiedContent {
    public String getTitle();

    public void setTitle(String title);

    public String getBody();

    public void setBody(String body);

    public void setLead(String lead);

    public String getLead();

    public void setByline(String byline);

    public String getByline();

    public void setEditorialNotes(String notes);

    public String getEditorialNotes();

    public Date getPublishedDate();

    public void setPublishedDate(Date value);

    public Date getCreatedDate();

    public void setCreatedDate(Date value);

    public Date getModifiedDate();

    public void setModifiedDate(Date value);

    public Map<String, String> getCustomAttributes();

    public void setCustomAttributes(Map<String, String> attributes);

    /**
     * Images are held as ImageReference_v1 entries, each carrying a ContentId, rather than as
     * embedded Image_v1 values.
     */
    public void setImages(List<ImageReference_v1> images);

    public List<ImageReference_v1> getImages();
}
