/*
 * Implements the import context. It resolves relative file names against a context directory and
 * refuses names that escape it. It creates new contents or new versions from representation
 * objects. Each policy made by createContent is recorded, and the representation is then handed to
 * that policy along with this context, so nested contents created during consumption are recorded
 * too. commit and abort finish all recorded policies in one server call.
 */
package com.dorvavia.content.representation;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.webservice.exception.NotFoundException;
import com.dorvavia.cm.webservice.service.UnifiedContentCreator;
import com.dorvavia.unified.content.IdAware;
import com.dorvavia.unified.content.ParentAware;
import com.dorvavia.unified.content.UnifiedContentConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContextImpl
    implements Context
{

    private final UnifiedContentCreator _creator;
    private final UnifiedContentConfig _config;
    private final PolicyCMServer _cmServer;
    /**
     * Policies in the order they were created; commit and abort act on all of them, and nothing
     * removes entries.
     */
    private final List<Policy> _policies;
    private final File _contextDir;

    public ContextImpl(UnifiedContentCreator creator, UnifiedContentConfig config,
            PolicyCMServer cmServer, File contextDir)
    {
        _creator = creator;
        _config = config;
        _cmServer = cmServer;
        _contextDir = contextDir;
        _policies = new ArrayList<Policy>();
    }

    public BinaryFile getBinaryFile(String fileName) {
        File file = new File (_contextDir, fileName);
        // Names such as "../other" are rejected here rather than opened.
        if (!isInsideContextDir(file)) {
            throw new IllegalArgumentException("The file '" + fileName +
                    "' is not located within the context directory");
        }
        return new BinaryFileImpl(file);
    }

    private boolean isInsideContextDir(File file) {
        try {
            // With no context directory the base is the current working directory, since new
            // File("") canonicalizes to it.
            File base = (_contextDir != null ? _contextDir : new File("")).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator stops a sibling such as /data/ctx2/a from passing as inside
            // /data/ctx; it also means the base directory itself, /data/ctx, is not accepted.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Canonical paths resolve "..", "." and symbolic links, so /data/ctx/../x becomes
            // /data/x and fails the prefix check.
            String targetPath = file.getCanonicalFile().getPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            // A file whose canonical path cannot be computed is treated as outside.
            return false;
        }
    }

    public VersionedContentId createContent(Object representation, ContentId securityParent) throws CMException
    {
        ContentId parentId = securityParent;

        // Parent lookup order is the argument, then the representation's own parent id, then the
        // config default; the latter two apply only when the argument is null.
        if (parentId == null) {
            if (representation instanceof ParentAware) {
                parentId = ((ParentAware) representation).getParentId();
            }

            if (parentId == null) {
                parentId = _config.getDefaultSecurityParent();
            }
        }

        Policy newContent = null;

        ContentId representedContentId = null;
        VersionedContentId existingContentId = null;

        if (representation instanceof IdAware) {
            representedContentId = ((IdAware) representation).getId();

            if (representedContentId != null) {
                // The id is tried as given and then as its latest version, and either hit is
                // translated to a concrete versioned id. A missing external id is not an error: it
                // leads to a new content below that carries that external id.
                if (_cmServer.contentExists(representedContentId)) {
                    existingContentId =
                        _cmServer.translateSymbolicContentId(representedContentId);
                } else if (_cmServer.contentExists(representedContentId.getLatestVersionId())) {
                    existingContentId =
                        _cmServer.translateSymbolicContentId(representedContentId.getLatestVersionId());
                } else if (!(representedContentId instanceof ExternalContentId)) {
                    throw new NotFoundException("The content with id '" +
                            representedContentId +
                            "' was not found");
                }
            }
        }

        if (existingContentId != null) {
            ContentRead contentToUpdate = _cmServer.getContent(existingContentId);

            // An existing content gets a new version that keeps its input template; the security
            // parent and major come from the per-call ContextContentConfig.
            newContent = _creator.createUnifiedContentVersion(existingContentId,
                    contentToUpdate.getInputTemplateId(),
                    representation,
                    new ContextContentConfig(representation, parentId, _config, _cmServer),
                    _config.getUnifiedContentFactory());
        }
        else {
            newContent = _creator.createUnifiedContent(representation,
                    new ContextContentConfig(representation, parentId, _config, _cmServer),
                    _config.getUnifiedContentFactory());

            if (representedContentId instanceof ExternalContentId) {
                newContent.getContent().setExternalId(
                        ((ExternalContentId)representedContentId).getExternalId());
            }
        }

        // The policy is recorded before consumption, so abort() includes it even if consumption
        // fails. The cast requires every created policy to implement RepresentationConsumer, or a
        // ClassCastException follows.
        _policies.add(newContent);
        ((RepresentationConsumer) newContent).consumeRepresentation(representation, this);

        return newContent.getContentId();
    }

    public void commit() throws CMException {
        // All recorded policies, nested ones included, are passed together in the order they were
        // recorded.
        _cmServer.commitContents(_policies.toArray(new Policy[0]));
    }

    public void abort() throws CMException {
        _cmServer.abortContents(_policies.toArray(new Policy[0]), true);
    }

    public InputTemplate getDefaultInputTemplate(Object representation) {
        return _config.getDefaultInputTemplate(representation);
    }

    public InputTemplate getDefaultInputTemplate(String contentType) {
        return _config.getDefaultInputTemplate(contentType);
    }

}
