/*
 * Exports a content and the tree of contents it references into a DOM document, for deep copying.
 * Each export resolves the root, builds and filters a CopyTree from DeepCopySettings, and picks an
 * external ID generator for tree members. It then wires a routing content ID exporter: tree
 * members get the chosen IDs, while outside references go through an ExistingExternalIdGenerator,
 * optionally rewriting the root's security parent. A DeepCopyTreeExporter writes the tree, and an
 * insertion naming the root can then be added to the document element. Every step uses the CM and
 * user servers given at construction.
 */
package com.dorvavia.cm.xml.util.export.deepcopy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.app.deepcopy.CopyTreeNode;
import com.dorvavia.cm.app.deepcopy.DeepCopySettings;
import com.dorvavia.cm.app.deepcopy.impl.CopyTree;
import com.dorvavia.cm.app.deepcopy.impl.CopyTreeBuilder;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.xml.util.export.ContentIdExporter;
import com.dorvavia.cm.xml.util.export.DefaultExternalIdGenerator;
import com.dorvavia.cm.xml.util.export.ExistingExternalIdGenerator;
import com.dorvavia.cm.xml.util.export.ExternalIdContentIdExporter;
import com.dorvavia.cm.xml.util.export.ExternalIdGenerator;
import com.dorvavia.cm.xml.util.export.PrefixExternalIdGenerator;
import com.dorvavia.cm.xml.util.export.RewritingExternalIdGenerator;
import com.dorvavia.cm.xml.util.export.TemplateContentTreeContentIdExporter;
import com.dorvavia.cm.xml.util.export.deepcopy.impl.DeepCopyTreeExporter;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.user.server.UserServer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import org.w3c.dom.Document;

@PublicApi
public class DeepCopyExporter {

    protected static Logger LOG = LogUtil.getLog();

    PolicyCMServer _cmServer;
    UserServer _userServer;

    public DeepCopyExporter(PolicyCMServer cmServer, UserServer userServer) {
        _cmServer = cmServer;
        _userServer = userServer;
    }

    ContentRead getRootContent(ContentId rootId) throws CMException {
        // The root may be given as a symbolic ID; translating it yields the specific version that
        // is then read and exported.
        VersionedContentId versionedRootId = _cmServer.translateSymbolicContentId(rootId);

        return _cmServer.getContent(versionedRootId);
    }

    ExternalIdGenerator createExternalIdGenerator(String externalIdPrefix) {
        ExternalIdGenerator includedEidGenerator;

        // A non-null prefix gives tree members prefix plus external ID, or prefix plus content ID
        // string. A null prefix falls back to ExistingExternalIdGenerator.
        if (externalIdPrefix != null) {
            includedEidGenerator = new PrefixExternalIdGenerator(externalIdPrefix);
        }
        else {
            includedEidGenerator = new ExistingExternalIdGenerator();
        }

        return includedEidGenerator;
    }

    ContentIdExporter createContentIdExporter(ExternalIdGenerator externalIdGenerator,
            String rootSecurityParent, ContentRead rootContent, CopyTree tree) throws CMException {
        /*
         * If a new security parent has been specified, references to the security parent of
         * the root content are rewritten to the given external ID, so that the root content
         * gets a different security parent than in the source installation the tree is being
         * exported from.
         */

        ExternalIdContentIdExporter includedContentIdExporter = new ExternalIdContentIdExporter(
                _cmServer);
        includedContentIdExporter.setExternalIdGenerator(externalIdGenerator);

        // Only references to contents outside the tree use this generator. Because of that,
        // security-parent rewriting never changes the IDs given to exported contents.
        ExternalIdGenerator unexportedExternalIdGenerator = new ExistingExternalIdGenerator();

        if (rootSecurityParent != null) {
            unexportedExternalIdGenerator = createRewritingGenerator(rootSecurityParent,
                                                                     rootContent,
                                                                     unexportedExternalIdGenerator);
        }

        ExternalIdContentIdExporter excludedContentIdExporter = new ExternalIdContentIdExporter(
                _cmServer);
        excludedContentIdExporter.setExternalIdGenerator(unexportedExternalIdGenerator);

        /*
         * A template content tree content ID exporter handles the targets that are exported as
         * part of the export differently.
         */

        HashSet contentIdsToExport = new HashSet();

        // Only deep-copyable nodes enter the included set. References to any other node in the
        // tree are routed to the excluded exporter. node.getContentId() supplies the form that
        // TemplateContentTreeContentIdExporter checks against.
        Iterator allNodesInTree = tree.getReferenceMap().values().iterator();

        while (allNodesInTree.hasNext()) {
            CopyTreeNode node = (CopyTreeNode) allNodesInTree.next();

            if (node.isDeepCopyable()) {
                contentIdsToExport.add(node.getContentId());
            }
        }

        ContentIdExporter contentIdExporter = new TemplateContentTreeContentIdExporter(
                contentIdsToExport, includedContentIdExporter, excludedContentIdExporter);

        return contentIdExporter;
    }

    CopyTree buildCopyTree(ContentRead rootContent, DeepCopySettings settings) throws CMException {
        CopyTreeBuilder builder = new CopyTreeBuilder();

        // The tree is built from the root's content ID, then the same tree object is passed to
        // filterTree with the same settings and returned.
        CopyTree tree = builder.buildTree(_cmServer, rootContent.getContentId(), settings);

        builder.filterTree(_cmServer, tree, settings);

        return tree;
    }

    DeepCopyTreeExporter createDeepCopyTreeExporter(ExternalIdGenerator eidGenerator,
            String rootSecurityParent, ContentRead rootContent, CopyTree tree) throws CMException {

        ContentIdExporter contentIdExporter = createContentIdExporter(eidGenerator,
                                                                      rootSecurityParent,
                                                                      rootContent,
                                                                      tree);

        // The routing exporter already holds the tree's deep-copyable IDs, so the tree must be
        // built before this is called.
        return new DeepCopyTreeExporter(_cmServer, _userServer, contentIdExporter);
    }

    public void exportContentTree(Document doc,
                                  ContentId rootId,
                                  String externalIdPrefix,
                                  String rootSecurityParent,
                                  String rootInsertTarget,
                                  DeepCopySettings settings) throws CMException {

        ContentRead rootContent = getRootContent(rootId);

        CopyTree tree = buildCopyTree(rootContent, settings);

        ExternalIdGenerator eidGenerator = createExternalIdGenerator(externalIdPrefix);

        DeepCopyTreeExporter exporter = createDeepCopyTreeExporter(eidGenerator,
                                                                   rootSecurityParent,
                                                                   rootContent,
                                                                   tree);

        // The tree is written into doc first, because the insertion below is appended to doc's
        // document element.
        exporter.exportCopyTree(doc, tree, settings);

        if (rootInsertTarget != null) {
            // The root is named with the same generator the included exporter uses for tree
            // members, not with the outside-reference generator.
            exporter.addInsertion(doc.getDocumentElement(), rootInsertTarget, null,
                                  eidGenerator.generateExternalId(rootContent));
        }
    }

    /**
     * Same steps as exportContentTree, but exportCopyTreeToJar also receives the jar stream. This
     * method is package-private and is called by DeepCopyJarExporter.
     */
    void exportContentTreeWithJarFiles(Document doc,
                                  JarOutputStream jarStream,
                                  ContentId rootId,
                                  String externalIdPrefix,
                                  String rootSecurityParent,
                                  String rootInsertTarget,
                                  DeepCopySettings settings) throws CMException {

        ContentRead rootContent = getRootContent(rootId);

        CopyTree tree = buildCopyTree(rootContent, settings);

        ExternalIdGenerator eidGenerator = createExternalIdGenerator(externalIdPrefix);

        DeepCopyTreeExporter exporter = createDeepCopyTreeExporter(eidGenerator, rootSecurityParent,
                                                                   rootContent, tree);

        exporter.exportCopyTreeToJar(doc, jarStream, tree, settings);

        if (rootInsertTarget != null) {
            exporter.addInsertion(doc.getDocumentElement(), rootInsertTarget, null,
                                  eidGenerator.generateExternalId(rootContent));
        }
    }

    /**
     * Builds the generator for outside references when the root gets a new security parent. The
     * root's current security parent is read. If that parent has an external ID, that string is
     * mapped to rootSecurityParent on top of the given delegate. Otherwise the delegate is
     * replaced by a DefaultExternalIdGenerator, and the ID it produces for the parent is mapped
     * instead. For example, a parent external ID "site.A" with rootSecurityParent "site.B" makes
     * outside references that resolve to "site.A" export as "site.B".
     */
    private RewritingExternalIdGenerator createRewritingGenerator(
            String rootSecurityParent,
            ContentRead rootContent,
            ExternalIdGenerator unexportedExternalIdGenerator)
            throws CMException {

        RewritingExternalIdGenerator rewritingIdGenerator = new RewritingExternalIdGenerator();

        ContentId securityParentId = rootContent.getSecurityParentId();

        ContentRead securityParent = _cmServer.getContent(securityParentId);

        ExternalContentId externalId = securityParent.getExternalId();

        if (externalId != null) {
            // Target generator generates simple external ID.

            rewritingIdGenerator.setExternalIdGenerator(unexportedExternalIdGenerator);

            // Map source external ID to target external ID.

            rewritingIdGenerator.addMapping(externalId.getExternalId(), rootSecurityParent);
        }
        else {
            DefaultExternalIdGenerator generator = new DefaultExternalIdGenerator();

            rewritingIdGenerator.setExternalIdGenerator(generator);

            rewritingIdGenerator.addMapping(generator.generateExternalId(securityParent),
                                            rootSecurityParent);
        }
        return rewritingIdGenerator;
    }
}
