package com.dorvavia.unified.content;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.impl.Version;

import java.util.Map;

/**
 * A unified base representation of media assets.
 */
@Version(1)
@PublicApi
public interface Media_v1 extends UnifiedContent {
    /**
     * The URI that will be used to make the URL absolute if referencing the enclosing resource.
     */
    public final static String THIS_URI = "this";

    public String getName();

    public void setName(String name);

    /**
     * Read-only here, since this interface has no setter for the mime type.
     */
    public String getMimeType();

    public String getDescription();

    public void setDescription(String value);

    public Map<String, String> getCustomAttributes();

    public void setCustomAttributes(Map<String, String> attributes);

    public void setByline(String byline);

    public String getByline();

    public void setCaption(String caption);

    public String getCaption();

    /**
     * Redeclared from UnifiedContent with the same contract.
     */
    @Override
    public Categorization getCategorization();

    @Override
    public void setCategorization(Categorization categorization);
}
