package com.dorvavia.cm.xml.util.export.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.OutputStream;

/**
 * Can export a tree of contents, suitable for cloning a content including
 * everything directly or indirectly referenced in a target installation.
 */
@PublicApi
public interface DeepCopyStreamExporter {

    /**
     * Writes the whole tree to target. In both implementations a null prefix keeps existing IDs, a
     * null security parent disables rewriting, and a null insert target adds no insertion.
     */
    public void exportTree(OutputStream target,
                            ContentId rootId,
                            String externalIdPrefix,
                            String rootSecurityParent,
                            String rootInsertTarget,
                            DeepCopySettings settings) throws Exception;
}
