package com.dorvavia.ejb.cm;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.ejb.cm.file.ContentFileIdentifier;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URIs of content files, as stored in content data and handed to the file service:
 * content://MAJOR-MINOR-VERSION/PATH, e.g. content://1-234-5/images/a.jpg. The file service
 * gets the host as the first directory and the path below it.
 */
public class ServiceLegacyUtil {
    public static final String SCHEME = "content";

    public static URI createURI(RealContentId contentId, String path) throws URISyntaxException {
        return createURI(contentId.getMajor(), contentId.getMinor(), contentId.getCommitId(), path);
    }

    public static URI createURI(VersionedContentId contentId, String path) throws URISyntaxException {
        return createURI(contentId.getMajor(), contentId.getMinor(), contentId.getVersion(), path);
    }

    private static URI createURI(int major, int minor, long version, String path) throws URISyntaxException {
        String host = major + "-" + minor + "-" + version;

        return new URI(SCHEME, host, path.startsWith("/") ? path : "/" + path, null);
    }

    /**
     * The content version and path of a URI made by createURI.
     * @throws URISyntaxException if the URI is not of that form
     */
    public static ContentFileIdentifier parseURI(IdFactory idFactory, URI uri) throws URISyntaxException {
        String host = uri.getHost();
        String[] parts = host != null ? host.split("-") : new String[0];

        if (!SCHEME.equals(uri.getScheme()) || parts.length != 3 || uri.getPath() == null) {
            throw new URISyntaxException(uri.toString(), "Not a content file URI");
        }

        try {
            RealContentId realContentId = idFactory.createRealContentId(Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]), Long.parseLong(parts[2]));
            String path = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();

            return new ContentFileIdentifier(realContentId, path);
        } catch (NumberFormatException e) {
            throw new URISyntaxException(uri.toString(), "Not a content file URI: " + e.getMessage());
        }
    }
}
