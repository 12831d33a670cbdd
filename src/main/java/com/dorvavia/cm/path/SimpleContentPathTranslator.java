/*
 * Translates between arrays of content ids and slash-separated path strings by handing the walk
 * over the path to a RecursivePathTranslator, which calls back into this class through an
 * anonymous exposer for each segment. Translation of a single segment goes to a
 * PathSegmentTranslatorId built from the policy CM server. Both helpers are created on first use
 * if init has not created them already. Segments are URL-encoded and decoded as UTF-8. Because the
 * exposer calls the methods of this instance, subclass overrides of translate, encode and decode
 * take part in the recursive walk.
 */
package com.dorvavia.cm.path;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.path.impl.PathSegmentTranslatorId;
import com.dorvavia.cm.path.impl.RecursivePathTranslator;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

@PublicApi
public class SimpleContentPathTranslator extends AbstractContentPathTranslator implements ContentPathTranslator, PartialContentPathTranslator{
    private RecursivePathTranslator pathTranslator;

    /**
     * Each callback forwards to this instance, so the overridden versions of validateContentId,
     * decode, encode and both translate methods are the ones RecursivePathTranslator uses.
     */
    private RecursivePathTranslator.ContentPathTranslatorExposer exposer = new RecursivePathTranslator.ContentPathTranslatorExposer() {
        
        @Override
        public ContentId validateContentId(ContentId contentId) throws CMException {
            return SimpleContentPathTranslator.this.validateContentId(contentId);
        }

        @Override
        public String decode(String string) throws CMException {
            return SimpleContentPathTranslator.this.decode(string);
        }

        @Override
        public String encode(String string) throws CMException {
            return SimpleContentPathTranslator.this.encode(string);
        }

        @Override
        public String translate(ContentId contentId, ContentId parentId) throws CMException {
            return SimpleContentPathTranslator.this.translate(contentId, parentId);
        }

        @Override
        public ContentId translate(String currentSegment, ContentId parentId) throws CMException {
            return SimpleContentPathTranslator.this.translate(currentSegment, parentId);
        }
    };

    public static final String PATH_SEPARATOR = "/";

    private PathSegmentTranslatorId idTranslator;

    @Override
    public void init(ConfigRead config) 
    {
        super.init(config);
        // Built here from the CM server that super.init makes available; getIdTranslator creates
        // it later if this has not run.
        idTranslator = new PathSegmentTranslatorId(getPolicyCMServer());
    }

    @Override
    public String createPath(ContentId[] contentIds) throws CMException 
    {
        // Start index 0 means the path is built from the first element of the array onward.
        return createPath(contentIds, 0);
    }
    
    @Override
    public String createPath(ContentId[] contentIds, int startIndex) throws CMException {
    	return getPathTranslator().createPath(contentIds, startIndex, null);
    }
    
    /**
     * Returns the element just before startIndex, or null when startIndex is 0 or less; for
     * example startIndex 2 gives contentIds[1].
     */
    private ContentId getParentId(ContentId[] contentIds, int startIndex) {
        ContentId parentId = null;
        if (startIndex -1 >= 0) {
            parentId = contentIds[startIndex - 1];
        }
        return parentId;
    }

    @Override
    public List getContentIdList(String path) throws PathTranslationException 
    {
        return getPathTranslator().getContentIdList(path, null);
    }

    protected String encode(String string) throws CMException {
        try {
            // Encoding per segment means a slash inside a segment becomes %2F and cannot be read
            // as a separator.
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            // UTF-8 is a charset every Java platform must support, so this is rethrown unchecked
            // instead of being declared as CMException.
            throw new RuntimeException("Unrecoverable error!", uee);
        }
    }

    protected String decode(String string) throws CMException {
        try {
            return URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Unrecoverable error!", uee);
        }
    }

    protected String translate(ContentId contentId, ContentId parentId) throws CMException 
    {
        return getIdTranslator().translate(contentId, parentId);
    }

    private PathSegmentTranslatorId getIdTranslator() {
        // Lazy creation covers calls that arrive before init has set the field.
        if (idTranslator == null) {
            idTranslator = new PathSegmentTranslatorId(getPolicyCMServer());
        }
        return idTranslator;
    }

    protected ContentId translate(String pathSegment, ContentId parentId) throws CMException 
    {
        return getIdTranslator().translate(pathSegment, parentId);
    }

    private RecursivePathTranslator getPathTranslator() {
        // Built on first use with the exposer as its callback, so it sees this class's overrides.
        if (pathTranslator == null) {
            pathTranslator = new RecursivePathTranslator(getPolicyCMServer(), exposer);
        }
        return pathTranslator;
    }
}
