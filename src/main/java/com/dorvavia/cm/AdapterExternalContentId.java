package com.dorvavia.cm;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * The external id by which content of an adapted (external) system is known in the repository:
 * "p.adapterId:&lt;adapter major&gt;:&lt;adapter content id&gt;".
 */
@PublicApi
public class AdapterExternalContentId extends ExternalContentId
{
    private static final long serialVersionUID = 1L;

    public static final String PREFIX = "p.adapterId:";

    private final int adapterMajor;
    private final String adapterContentId;

    public AdapterExternalContentId(int adapterMajor, String adapterContentId)
    {
        super(adapterMajor, PREFIX + adapterMajor + ":" + adapterContentId);
        this.adapterMajor = adapterMajor;
        this.adapterContentId = adapterContentId;
    }

    /**
     * Reads an external id of the form above; throws IllegalArgumentException for any other.
     */
    public static AdapterExternalContentId fromExternalId(String externalId)
    {
        int endOfMajor = externalId == null || !externalId.startsWith(PREFIX) ? -1
            : externalId.indexOf(':', PREFIX.length());

        if (endOfMajor < 0) {
            throw new IllegalArgumentException("Not an adapter external id: " + externalId);
        }
        try {
            return new AdapterExternalContentId(
                Integer.parseInt(externalId.substring(PREFIX.length(), endOfMajor)),
                externalId.substring(endOfMajor + 1));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not an adapter external id: " + externalId, e);
        }
    }

    public int getAdapterMajor()
    {
        return adapterMajor;
    }

    public String getAdapterContentId()
    {
        return adapterContentId;
    }
}
