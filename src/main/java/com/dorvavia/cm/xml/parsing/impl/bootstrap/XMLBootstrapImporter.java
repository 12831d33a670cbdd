/*
 * Imports bootstrap XML into the content repository in three stages. The input is parsed into
 * BootstrapContent items, then resolved into transfer commands, then each command is committed.
 * Resolving takes two passes. The first pre-allocates new content for every external id the
 * repository does not yet know and maps each external id to its id. The second fills the new
 * commands, resolving references through that map before asking the repository. If resolving
 * fails, every pre-allocated version is removed. Each successful commit is recorded in a list that
 * lasts across imports.
 */
package com.dorvavia.cm.xml.parsing.impl.bootstrap;

import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClientProvider;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.InputTemplate;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.cm.client.impl.ServiceUtil;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.cm.xml.DocumentImporter;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.XMLParser;
import com.dorvavia.cm.xml.parsing.impl.handlers.bootstrap.BootstrapHandler;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.api.server.ContentRepository;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XMLBootstrapImporter implements DocumentImporter {

	private CMSubject caller;
	private ContentService contentService;
	private MajorService majorService;
	private XMLParser parser;

	/**
	 * Grows with every successful import until clearImportedContent replaces it.
	 */
	private List<Policy> imported = new ArrayList<Policy>();
	
	/**
	 * Needs a current caller, and casts the server to CmClientProvider to reach the repository
	 * services, so a server of any other type fails with ClassCastException.
	 */
	public XMLBootstrapImporter(PolicyCMServer server) throws CMException, ParserConfigurationException {
		if (server.getCurrentCaller() == null) {
			throw new RuntimeException("No caller set!");
		}
		
		caller = ServiceUtil.convertCaller(server.getCurrentCaller());

		ContentRepository repository = ((CmClientProvider)server).getCmClient().getContentRepository();
		contentService = repository.getContentService();
		majorService = repository.getMajorService();
		parser = new XMLParser(server);
  }
	
	/**
	 * Takes the services and caller directly instead of deriving them from the server, which here
	 * only feeds the parser.
	 */
	public XMLBootstrapImporter(PolicyCMServer server, ContentService contentService, MajorService majorService, CMSubject caller) throws CMException, ParserConfigurationException {
   	this.caller = caller;
		this.contentService = contentService;
		this.majorService = majorService;
		parser = new XMLParser(server);
  }

	/**
	 * A fresh handler per call keeps the results of earlier parses out of this one.
	 */
	BootstrapContent[] parse(Object input) throws Exception {
		BootstrapHandler bootstrap = new BootstrapHandler();
		parser.parse(input, bootstrap);
		return bootstrap.getParsedContent();
	}
	
	/**
	 * Returns a list of commands to create the content. 
	 */
	ContentTransferCommand[] resolve(BootstrapContent[] bootstraps) throws Exception {
		// Kept index-aligned with bootstraps; a slot stays null when the external id already
		// exists, so the second pass and abort skip it.
		ContentTransferCommand[] create = new ContentTransferCommand[bootstraps.length];
		// Holds both existing and newly allocated ids, so a content can refer to another one
		// defined in the same document by its pre-allocated id. A duplicate external id overwrites
		// the earlier entry.
		Map<String, ContentId> created = new HashMap<String, ContentId>();
		for (int i = 0; i < bootstraps.length; i++) {
			try {
				BootstrapContent bootstrap = bootstraps[i];
				ContentId translated = contentService.translateExternalId(bootstrap.getExternalid(), caller);
				if (translated == null) {
					String majorString = bootstrap.getMajor();
					create[i] = contentService.createNewContent(resolveMajor(majorString), true, 0, caller);
					created.put(bootstrap.getExternalid(), create[i].getPreAllocatedId().getContentId());
				}
				else {
					created.put(bootstrap.getExternalid(), translated);
				}
			} catch (Exception e) {
				// Removes every version allocated so far before rethrowing, so a failed import
				// leaves no half-created content.
				abort(create);
				throw e;
			}
		}
		List<ContentTransferCommand> ctcs = new ArrayList<ContentTransferCommand>();
		// Runs only after every id is known, so forward references work: if item 0 references item
		// 3, item 3's id is already in the map.
		for (int i = 0; i < bootstraps.length; i++) {
			if (create[i] != null) {
				try {
					ctcs.add(resolve(bootstraps[i], create[i], created));
				} catch (Exception e) {
					abort(create);
					throw e;
				}
			}
		}
		
		return ctcs.toArray(new ContentTransferCommand[ctcs.size()]);
	}
	
	/**
	 * Tries the value as a major name first, then as a number. For "12" with no major of that
	 * name, the digits match, parseInt gives 12, and getMajorInfo(12) must be non-null or a
	 * SyntaxErrorException follows. A string like "-1" fails the digit pattern and is rejected.
	 * Digits beyond int range make parseInt throw NumberFormatException.
	 */
	private int resolveMajor(String majorString) {
		int major = -1;
		MajorInfo majorInfo = majorService.getMajorByName(majorString);  
		if (majorInfo == null) {
			if (majorString.matches("\\d+")) {
				major = Integer.parseInt(majorString);
				majorInfo = majorService.getMajorInfo(major);
			}
			if (majorInfo == null) {
				throw new SyntaxErrorException(String.format("Invalid major '%s'", majorString));
			}
		}
		else {
			major = majorInfo.getId();
		}
		return major;
	}

	/**
	 * Sets the external id and the resolved security parent on the command. It then builds a new
	 * ContentData that starts as a copy of the command's current data and adds the template,
	 * components and references on top. It stores that ContentData back last, so nothing reaches
	 * the command until all lookups have succeeded.
	 */
	private ContentTransferCommand resolve(BootstrapContent bc, ContentTransferCommand ctc, Map<String, ContentId> mapping) throws CMSServerException, CMSSecurityException {
		ctc.setExternalId(bc.getExternalid());

		if (bc.getSecurityParentId() != null) {
			ctc.setSecurityId(resolve(bc.getSecurityParentId(), mapping));
		}
		
		ContentData cd = ctc.createContentData();
		cd.copy(ctc.getContentData());
		
		if (bc.getInputTemplateId() != null) {
			// The input template is stored as an ordinary content reference under this fixed group
			// and name.
			cd.setContentReference("dorvavia.Content", "inputTemplateId", resolve(bc.getInputTemplateId(), mapping));
		}
		
		for (BootstrapValue component : bc.getComponents()) {
			cd.setComponent(component.group, component.name, component.value);
		}
		
		for (BootstrapValue reference : bc.getReferences()) {
			cd.setContentReference(reference.group, reference.name, resolve(reference.value, mapping));
		}
		
		ctc.setContentData(cd);
		return ctc;
	}
	
	/**
	 * Resolves ids from this document first, then ids already in the repository. Anything else
	 * raises SyntaxErrorException, which makes the batch resolve abort.
	 */
	private ContentId resolve(String id, Map<String, ContentId> mapping) throws CMSServerException, CMSSecurityException {
		if (mapping.containsKey(id)) {
			return mapping.get(id);
		}
		ContentId res = contentService.translateExternalId(id, caller);
		if (res != null) {
			return res;
		}
		throw new SyntaxErrorException(String.format("External id '%s' could not be resolved", id));	
	}
	
	/**
	 * Removal is best effort: each failure is logged and the loop goes on, so one bad removal does
	 * not keep the other versions in place.
	 */
	private void abort(ContentTransferCommand[] commands) {
		for (ContentTransferCommand command : commands) {
			if (command != null) {
				try {
					contentService.removeContentVersion(command.getPreAllocatedId(), caller);
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to abort content version", e);
				}
			}
		}
	}
	
	/**
	 * Commits each command separately. Status 20000 counts as success and records the content. Any
	 * other status is collected, and a single exception is thrown only after all commands have
	 * been tried. For two failures the message reads "Failed to create content a status N, b
	 * status M".
	 */
	private void perform(Object input) throws Exception {
		BootstrapContent[] data = parse(input); 
		ContentTransferCommand[] commands = resolve(data);
		
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < commands.length; i++) {
			ContentTransferCommand cmd = commands[i];
			ContentTransfer commit = contentService.commit(cmd, StdContentTransferFilter.NOTHING_FILTER, caller);
			if (commit.getStatusCode() != 20000) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(cmd.getExternalId()).append(" status " + commit.getStatusCode());
			}
			else {
				// Converts the committed real id into a versioned id for the record.
				imported.add(new IdOnlyPolicy(ServiceUtil.convertRealContentId(commit.getRealContentId())));
			}
		}
		
		if (sb.length() > 0) {
			throw new CMException("Failed to create content " + sb.toString());
		}
	}
	
	public void importXML(Document document) throws Exception {
		perform(document);
	}

	public void importXML(InputStream input) throws Exception {
		perform(input);
	}

	public void importXML(String input) throws Exception {
		perform(input);
	}

	public void importXML(JarFile input) throws Exception {
		perform(input);
	}

	public void importXML(Document document, JarFile resourceFile)
			throws Exception {
		perform(document);
	}

	public void importXML(File input) throws Exception {
		perform(input);
	}

	public void importXML(Document doc, JarFile jarFile, String dir)
	  throws Exception {
	  perform(doc);
  }

	/**
	 * Returns a new array, so changes to it do not affect the internal list.
	 */
	public Policy[] getImportedContent() {
		return imported.toArray(new Policy[0]);
	}

	/**
	 * Swaps in a new list rather than emptying the old one.
	 */
	public void clearImportedContent() {
		imported = new ArrayList<Policy>();
	}
	
	/**
	 * Carries only the committed content's versioned id. Every other Policy method throws
	 * UnsupportedOperationException, so callers of getImportedContent can only use getContentId.
	 */
	private static class IdOnlyPolicy implements Policy {
		private VersionedContentId id;

		public IdOnlyPolicy(VersionedContentId id) {
			this.id = id;
		}

		public VersionedContentId getContentId() {
			return id;
		}

		public void init(String name, Content[] contents, InputTemplate inputTemplate,
				Policy parentPolicy, PolicyCMServer cmServer) {
			throw new UnsupportedOperationException();
		}

		public Content getContent() {
			throw new UnsupportedOperationException();
		}

		public void postCreate() throws CMException {
			throw new UnsupportedOperationException();
		}

		public void postCreateNewVersion() throws CMException {
			throw new UnsupportedOperationException();
		}

		public PrepareResult prepare() throws CMException {
			throw new UnsupportedOperationException();
		}

		public void preCommit() throws CMException {
			throw new UnsupportedOperationException();
		}

		public void postCommit() throws CMException {
			throw new UnsupportedOperationException();
		}

		public void preAbort() throws CMException {
			throw new UnsupportedOperationException();
		}

		public String getPolicyName() throws CMException {
			throw new UnsupportedOperationException();
		}

		public void setPolicyName(String newName) throws CMException {
			throw new UnsupportedOperationException();
		}

		public Policy getParentPolicy() throws CMException {
			throw new UnsupportedOperationException();
		}

		public List getChildPolicyNames() throws CMException {
			throw new UnsupportedOperationException();
		}

		public Policy getChildPolicy(String name) throws CMException {
			throw new UnsupportedOperationException();
		}

		public PolicyCMServer getCMServer() throws CMException {
			throw new UnsupportedOperationException();
		}

		public InputTemplate getInputTemplate() throws CMException {
			throw new UnsupportedOperationException();
		}

		public void removePolicyData() throws CMException {
			throw new UnsupportedOperationException();
		}

		public void setComponent(String name, String value) throws CMException {
			throw new UnsupportedOperationException();
		}

		public String[] getComponentNames() throws CMException {
			throw new UnsupportedOperationException();
		}

		public String getComponent(String name) throws CMException {
			throw new UnsupportedOperationException();
		}

		public void setContentReference(String name,
				com.dorvavia.cm.ContentId ref) throws CMException {
			throw new UnsupportedOperationException();
		}

		public String[] getContentReferenceNames() throws CMException {
			throw new UnsupportedOperationException();
		}

		public com.dorvavia.cm.ContentId getContentReference(String name)
				throws CMException {
			throw new UnsupportedOperationException();
		}

		public OutputTemplate getOutputTemplate(String mode) throws CMException {
			throw new UnsupportedOperationException();
		}

	}
}
