/*
 * Provides factory methods for the operations behind autosave; they share one session-stored hash
 * and the "p.saveTemporary" component group. readHash records a SHA-1 fingerprint of the stored
 * content. saveIfChanged stores the widgets, re-hashes and stamps a datetime only when the hash
 * has moved. mark writes the isAutoSave and author components, and unmark resets all three.
 * readMark copies the isAutoSave value into the session, and isAutoSaved answers the same question
 * for the desktop-list operation.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.ComponentDiff;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.LockInfo;
import com.dorvavia.cm.VersionInfo;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.impl.service2client.ContentImpl;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyCMServer;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.user.server.Caller;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoSaveOperations {
                
    /**
     * Session key holding a Boolean telling whether the last
     * save-if-changed found changed content.
     */
    public static final Object CONTENT_AUTOSAVED = "contentAutoSaved";

    /**
     * Session key for the last computed content hash; readHash and saveIfChanged write it, and
     * saveIfChanged compares against it.
     */
    public static final Object AUTOSAVE_CONTENT_HASH = "autosaveContentHash";
    
    public static final String AUTHOR = "author";
    
    public static final String DATETIME = "datetime";
    
    private static final Logger LOG =  LogUtil.getLog();
    
    /**
     * Shared diff applied by every unmark; it is set up once in the static block below.
     */
    private static final ComponentDiff RESET_AUTOSAVE_DATA;
    
    static {
        // clear is a no-op, so any call to clear on this single shared instance leaves its three
        // entries intact for the next unmark.
        RESET_AUTOSAVE_DATA = new ComponentDiff() {

            private static final long serialVersionUID = 570576249359506912L;

            @Override
            public void clear() {
                // Do not clear data.
                return;
            }};
       
        // Each autosave component is given a null value, and setComponents applies these as the
        // reset.
        RESET_AUTOSAVE_DATA.addDiff("p.saveTemporary",
            "isAutoSave", null);        
        RESET_AUTOSAVE_DATA.addDiff("p.saveTemporary",
            AUTHOR, null);
        RESET_AUTOSAVE_DATA.addDiff("p.saveTemporary",
            DATETIME, null);
    }
    
    private AutoSaveOperations() { }
    
    /**
     * Save content if it has changed 
     */
    public static Operation saveIfChanged() {
        return new SaveIfChangedOperation();
    }
    
    /**
     * Mark the current content as autosaved.
     */
    public static Operation mark() {
        return new MarkOperation();
    }
    
    /**
     * Unmark, i.e. delete autosave markers from the current content.
     */
    public static Operation unmark() {
        return new UnmarkOperation();
    }
    
    public static Operation readMark() {
        return new ReadAutosaveMarkOperation();
    }
    
    public static Operation readHash() {
        return new ReadAutosaveHashOperation();
    }
    
    static class SaveIfChangedOperation implements Operation {
        
        public void execute(ViewState mv) throws StateMachineException {
            ContentSessionImpl session = ContentSessionUtil.getContentSession(mv);
            Policy mainPolicy = session.getTopPolicy();
            
            // Acts only in session mode 2 with an open top policy; otherwise neither the hash nor
            // the autosave flag is touched.
            if (session.getMode() == 2
                    && mainPolicy != null) {
                try {
                    // Widgets are stored first, so the content read next includes the user's
                    // latest input.
                    session.getTopWidget().store();
                    PolicyCMServer cmServer = mv.getPolicyCMServer();
                    // Content is re-read from the server and cast to ContentImpl to reach its raw
                    // data for hashing.
                    ContentImpl content = (ContentImpl) cmServer.getContent(mainPolicy.getContentId());
                    String currentHash = hashContent(content.getContentDataRead());

                    String lastHash = (String) session.getValue(AUTOSAVE_CONTENT_HASH);
                    
                    // Example: with no earlier hash (null), the first run only records the hash
                    // and reports false. A later run whose hash differs reports true and stamps
                    // the datetime.
                    boolean saveContent = lastHash != null && !currentHash.equals(lastHash); 
                    
                    if (saveContent) {
                        content.setComponent("p.saveTemporary",
                            DATETIME, String.valueOf(System.currentTimeMillis()));

                        // Flush the cache of the policy's content.
                        mainPolicy.getContent().flushCache();
                    }
                        
                    // The hash is stored whether or not a save happened, so the next call compares
                    // against this state.
                    session.setValue(AUTOSAVE_CONTENT_HASH, currentHash);
                    session.setValue(CONTENT_AUTOSAVED, Boolean.valueOf(saveContent));
                }
                catch (CMException cme) {
                    throw new StateMachineException(
                            "Error while storing content.",
                            "cm.msg.ErrorWhileStoring", cme);
                }
            }
        }
    }
    
    static class MarkOperation implements Operation {
        public void execute(ViewState mv) throws StateMachineException {
            try {
                ContentSessionImpl session = ContentSessionUtil.getContentSession(mv);
                    
                Policy mainPolicy = session.getTopPolicy();
                
                if (mainPolicy != null) {
                    Content content = mainPolicy.getContent();
                    ContentId contentId = mainPolicy.getContentId();
                    PolicyCMServer cmServer = mv.getPolicyCMServer();
                    Caller currentCaller = cmServer.getCurrentCaller();
                    
                    // The check runs only when the caller does not hold the lock. If the caller
                    // committed the current version without holding the lock, marking is refused
                    // with the unlocked error.
                    if (!LockInfo.isLockedBy(cmServer.getLockInfo(contentId), currentCaller)) {
                        content.clearCache(); // Clear cache before reading the VersionInfo.
                        VersionInfo versionInfo = content.getVersionInfo();
                        
                        if (currentCaller.getUserId().equals(versionInfo.getCommittedBy())) {
                            throw new StateMachineException("Error while autosaving", "cm.msg.autosave.ErrorUnlocked");
                        }
                    }
                    
                    // The marks live in p.saveTemporary, which hashContent skips for components,
                    // so marking does not change the hash.
                    content.setComponent("p.saveTemporary",
                            "isAutoSave", "true");
                    content.setComponent("p.saveTemporary",
                    	    AUTHOR, session.getUserId().getPrincipalIdString());
                }
            } catch (CMException cme) {
                // Storage failures are reported with the mark-specific message key.
                throw new StateMachineException("Error while autosaving", "cm.msg.autosave.ErrorMark", cme);
            }
        }
    }
    
    static class UnmarkOperation implements Operation {
        public void execute(ViewState mv) throws StateMachineException {
            try {
                ContentSessionImpl session = ContentSessionUtil.getContentSession(mv);
                
                Policy mainPolicy = session.getTopPolicy();
                
                if (mainPolicy != null) {
                    Content content = mainPolicy.getContent();
                    
                    // Applies the shared reset diff, so isAutoSave, author and datetime are all
                    // set to null in one call.
                    content.setComponents(RESET_AUTOSAVE_DATA);
                }
            } catch (CMException cme) {
                throw new StateMachineException("Error while saving", "cm.msg.autosave.ErrorUnmark", cme);
            }
        }
    }
    
    static class ReadAutosaveMarkOperation implements Operation {
        public void execute(ViewState mv) throws StateMachineException {
            try {
                ContentSessionImpl session = ContentSessionUtil.getContentSession(mv);
                    
                Policy mainPolicy = session.getTopPolicy();

                // Both read operations do nothing unless the top policy has enableAutosave set;
                // the parameter defaults to false.
                if (mainPolicy != null &&
                        PolicyUtil.getParameterAsBoolean(
                                "enableAutosave", false, mainPolicy)) {
                    String autosaved = getMark(mainPolicy.getContent());
                    // Stores the raw component string under versionAutoSaved, not a Boolean.
                    session.setValue((Object) "versionAutoSaved", (Object) autosaved);
                }
            } catch (CMException cme) {
                throw new StateMachineException("Error while reading", "cm.msg.autosave.ErrorMarked", cme);
            }
        }
    }

    static class ReadAutosaveHashOperation implements Operation {
        public void execute(ViewState mv) throws StateMachineException {
            try {
                ContentSessionImpl session = ContentSessionUtil.getContentSession(mv);
                    
                Policy mainPolicy = session.getTopPolicy();

                if (mainPolicy != null &&
                        PolicyUtil.getParameterAsBoolean(
                                "enableAutosave", false, mainPolicy)) {
                    PolicyCMServer cmServer = mv.getPolicyCMServer();
                    ContentImpl content = (ContentImpl) cmServer.getContent(mainPolicy.getContentId());
                    String currentHash = hashContent(content.getContentDataRead());
                    // Seeds the baseline hash for saveIfChanged; without it, the first
                    // saveIfChanged only records a baseline and reports no change.
                    session.setValue(AUTOSAVE_CONTENT_HASH, currentHash);
                }
            } catch (CMException cme) {
                throw new StateMachineException("Error while reading", "cm.msg.autosave.ErrorMarked", cme);
            }
        }
    }

    private static String getMark(Content content) throws CMException {
        String autosaved = content.getComponent(
                "p.saveTemporary",
                "isAutoSave");
        return autosaved;
    }

    public static boolean isAutoSaved(Content content) {
        try {
            // Boolean.valueOf yields true only for "true" in any letter case; null or any other
            // value means not autosaved.
            return Boolean.valueOf(getMark(content));
        } catch (CMException e) {
            // A read failure counts as not autosaved instead of propagating.
            LOG.log(Level.WARNING, "Couldn't check if content was autosaved, assuming not autosaved", e);
            return false;
        }
    }

    /**
     * Builds a canonical text of the content and hashes it. Groups and names are sorted, so the
     * same data gives the same hash whatever order the store returns them in.
     */
    static String hashContent(ContentDataRead contentDataRead) throws StateMachineException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // The wrapped stream discards every byte it receives; only the digest, updated on the
            // way through, sees the data.
            DigestOutputStream dos = new DigestOutputStream(new OutputStream() {
                @Override public void write(int b) throws IOException {}
            }, digest);
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(dos, "UTF-8"));

            // Section headers keep the component, reference and file listings apart, so a name
            // moved between sections still changes the hash.
            pw.println("Components");
            String[] componentGroupNames = contentDataRead.getComponentGroupNames();
            Arrays.sort(componentGroupNames);
            for (String componentGroup : componentGroupNames) {
                // The autosave markers are left out, so marking or stamping the content does not
                // count as a change.
                if ("p.saveTemporary".equals(componentGroup)) {
                    continue;
                }
                String[] componentNames = contentDataRead.getComponentNames(componentGroup);
                Arrays.sort(componentNames);

                for (String componentName : componentNames) {
                    pw.print(componentName);
                    pw.print("=");
                    pw.println(contentDataRead.getComponent(componentGroup, componentName));
                }
            }

            pw.println("References");
            String[] referenceGroupNames = contentDataRead.getContentReferenceGroupNames();
            Arrays.sort(referenceGroupNames);
            for (String referenceGroup : referenceGroupNames) {
                if ("p.saveTemporary".equals(referenceGroup)) {
                    continue;
                }

                String[] referenceName = contentDataRead.getContentReferenceNames(referenceGroup);
                Arrays.sort(referenceName);
                for (String componentName : referenceName) {
                    pw.print(componentName);
                    pw.print("=");
                    pw.println(contentDataRead.getContentReference(referenceGroup, componentName));
                }
            }

            pw.println("Files");
            String[] fileGroupNames = contentDataRead.getFileGroupNames();
            Arrays.sort(fileGroupNames);
            // File groups are not filtered; each file contributes its name and the string form of
            // what getFile returns.
            for (String fileGroup : fileGroupNames) {
                String[] fileNames = contentDataRead.getFileNames(fileGroup);
                Arrays.sort(fileNames);
                for (String fileName : fileNames) {
                    pw.print(fileName);
                    pw.print("=");
                    pw.println(contentDataRead.getFile(fileGroup, fileName));
                }
            }
            // Flushing pushes the writer's buffered characters through the encoder into the digest
            // before digest() is read; without it, trailing lines could be missing from the hash.
            pw.flush();
            pw.close();

            // SHA-1 yields 20 bytes, so the result is 40 lowercase hex characters.
            return byteArray2Hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new StateMachineException("Error while storing content.",
                    "cm.msg.ErrorWhileStoring", e);
        } catch (UnsupportedEncodingException e) {
            throw new StateMachineException("Error while storing content.",
                    "cm.msg.ErrorWhileStoring", e);
        }
    }

    private static String byteArray2Hex(byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // %02x on a byte prints its unsigned value as two digits: for example, -1 gives "ff"
            // and 10 gives "0a".
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
}
