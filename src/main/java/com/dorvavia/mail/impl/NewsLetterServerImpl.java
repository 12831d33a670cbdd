/*
 * Runs a mail server that stores newsletters, mailings of a newsletter, and single MIME mails as
 * directories under one storage root, and hands active ones to a background Mailer for sending.
 * The constructor reads configuration, builds the directory tree, collects address-provider
 * modules, starts the mailer and reloads active state from disk. start then exports the object
 * over RMI and binds it in the registry, and stop undoes both after the mailer has finished.
 * Remote entry points check an ACL permission through the user server before they create, look up,
 * stop or retire objects. Finished mailings and mails are moved by deactivate from the active maps
 * and directories to the inactive ones, where lookups still find them by id. Methods that touch
 * the shared maps synchronize on the server instance.
 */
package com.dorvavia.mail.impl;

import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.mail.InvalidIdException;
import com.dorvavia.mail.MIMEMessage;
import com.dorvavia.mail.Mail;
import com.dorvavia.mail.MailSettings;
import com.dorvavia.mail.MailTransporter;
import com.dorvavia.mail.Mailing;
import com.dorvavia.mail.MailingSettings;
import com.dorvavia.mail.NewsLetter;
import com.dorvavia.mail.NewsLetterSecurity;
import com.dorvavia.mail.NewsLetterSettings;
import com.dorvavia.mail.ServerBrokenException;
import com.dorvavia.mail.gui.AddressProviderConfig;
import com.dorvavia.pear.PEARCMApplication;
import com.dorvavia.pear.RMIRegistry;
import com.dorvavia.pear.config.ConfigRead;
import com.dorvavia.pear.config.ConfigReadException;
import com.dorvavia.user.server.Acl;
import com.dorvavia.user.server.AclId;
import com.dorvavia.user.server.Caller;
import com.dorvavia.user.server.InvalidSessionKeyException;
import com.dorvavia.user.server.PermissionDeniedException;
import com.dorvavia.user.server.User;
import com.dorvavia.user.server.UserServer;
import com.dorvavia.util.DirectoryFilter;
import com.dorvavia.util.NotAvailableException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

/**
 * Serves the remote and internal newsletter interfaces from a single object, which is also the RMI
 * object exported in start.
 */
public class NewsLetterServerImpl extends PEARCMApplication implements
        NewsLetterServerInternalRemote, NewsLetterSecurity,
        NewsLetterServerInternal, NewsLetterServerImplMBean {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Module name that getMailTransporter requires among the configured modules; startup fails
     * without it.
     */
    public static final String MAIL_TRANSPORTER = "SMTPMailTransporter";

    protected final ConfigRead _config;
    private RMIRegistry _registry;
    private Remote _stub;
    private String _remoteName;

    private AddressProviderConfig[] _addressProviderConfigs;
    
    /**
     * The order of steps matters. The maps must exist before recover fills them. The directories
     * must exist before anything is loaded from or written to them. The mailer must be running
     * before recover, because recover hands every active mailing and mail to it.
     */
    public NewsLetterServerImpl(ConfigRead cfg, Object[] modules,
            String[] names) throws RemoteException, IOException,
            NamingException, ConfigReadException, ClassNotFoundException,
            NoSuchMethodException, InvocationTargetException,
            IllegalAccessException, InstantiationException {
        super(cfg, modules, names);
        
        activeMailings = new HashMap<String, MailingInternal>();
        activeMails = new HashMap<String, MailInternalCommon>();
        newsLetters = new HashMap<String, NewsLetterInternal>();
        
        _config = cfg;
        _registry = (RMIRegistry) getModule("RMIRegistry");
        _remoteName = _config.getString("remoteName");
        // Read once here; both getDefaultBatchSize methods only return this value.
        defaultBatchSize = cfg.getInt("batchsize");
        
        // The storage root is created from the plain path before it is read a second time through
        // getDirectory.
        rootDir = cfg.getFile("storage.file.directory");
        ensureExists(rootDir);
        rootDir = cfg.getDirectory("storage.file.directory");

        // Keeps every module that implements AddressProviderConfig, in module order; if there are
        // none, the array below is empty rather than null.
        ArrayList addressProviderList = new ArrayList();
        for (int m = 0; m < modules.length; m++) {
            if (modules[m] instanceof AddressProviderConfig) {
                addressProviderList.add(modules[m]);
            }
        }
        _addressProviderConfigs = 
            (AddressProviderConfig[]) addressProviderList.toArray(new AddressProviderConfig[0]);
       
        // ensureExists calls mkdir, which creates only the last path component, so each parent
        // ("mails", "mailings") is created before its "active" and "inactive" children.
        File mailRootDir = new File(rootDir, "mails");
        ensureExists(mailRootDir);
        activeMailRootDir = new File(mailRootDir, "active");
        ensureExists(activeMailRootDir);
        inactiveMailRootDir = new File(mailRootDir, "inactive");
        ensureExists(inactiveMailRootDir);

        File mailingRootDir = new File(rootDir, "mailings");
        ensureExists(mailingRootDir);
        activeMailingRootDir = new File(mailingRootDir, "active");
        ensureExists(activeMailingRootDir);
        inactiveMailingRootDir = new File(mailingRootDir, "inactive");
        ensureExists(inactiveMailingRootDir);

        newsLetterRootDir = new File(rootDir, "newsletters");
        ensureExists(newsLetterRootDir);
        // Removed newsletters are moved here rather than deleted, so getRealNewsLetter can still
        // load them by id.
        inactiveNewsLetterRootDir = new File(rootDir, "removed-newsletters");
        ensureExists(inactiveNewsLetterRootDir);

        // The ACL id is set before any remote call can arrive, because every permission check
        // passes it to the user server.
        setAclId();
        // If makeMailer ran after recover, every recovered mailing or mail would fail at
        // mailer.addMail; recover's catch would log it and skip it, leaving it in the map but
        // never sent.
        makeMailer(getMailTransporter());
        recover();
        
        logger.logp(Level.INFO, CLASS, "NewsLetterServerImpl", 
            "Newsletter server successfully started");
    }

    @Override
    public void start() throws Exception {
        super.start();

        _stub = UnicastRemoteObject.exportObject(this, getRMIServerPort());
        _registry.bind(_remoteName, _stub);
    }

    @Override
    public void stop() {
        try {
            logger.info("Shutting down newsletter server");
            mailer.shutDown();
            // Wait for mailer to finish.
            while (mailer.isAlive()) {
                try {
                    mailer.join();
                } catch (InterruptedException ex) {
                    // Try harder to join...
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "stop", e);
        }
        
        // Runs even when the mailer shutdown threw, because that exception is caught and logged
        // above.
        _registry.unbind(_remoteName);

        try {
            // With force set to true, the object is unexported even while remote calls, such as
            // shutDown itself, are still in progress.
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            logger.log(Level.WARNING, "Could not unexport remote stub: " + e, e);
        }
        
        super.stop();
    }

    /**
     * Looks the transporter up by the fixed module name. When it is absent, the exception leaves
     * the constructor through makeMailer and aborts startup.
     */
    protected MailTransporter getMailTransporter() {
        String name = MAIL_TRANSPORTER;

        if (getModuleNames().contains(name)) {
            return (MailTransporter) getModule(name);
        } else {
            throw new ConfigReadException("No " + name + " available");
        }
    }

    /**
     * Every permission check in this class uses the id read here from "permission.aclId".
     */
    protected void setAclId() {
        aclId = new AclId(_config.getInt("permission.aclId"));
    }

    static String CLASS = NewsLetterServerImpl.class.getName();
    /**
     * CLASS is passed as the source class to logp, entering, exiting and throwing throughout the
     * class.
     */
    static Logger logger = Logger.getLogger(CLASS);

    @Override
    public void log(String msg) {
        logger.logp(Level.INFO, CLASS, "log", msg);
    }

    @Override
    public void log(Exception exception) {
        logger.logp(Level.WARNING, CLASS, "log", exception.getMessage(),
                new Object[] { exception });
    }

    /**
     * Both "maildelay" and "minimumbatch" go straight to the Mailer constructor; the mailer is
     * started at once, so it can already receive work while recover is still loading entries.
     */
    protected void makeMailer(MailTransporter transporter) {
        int delay = _config.getInt("maildelay");
        int minimumBatchSize = _config.getInt("minimumbatch");
        mailer = new Mailer(this, transporter, delay, minimumBatchSize);
        mailer.start();
    }

    /**
     * Rebuilds in-memory state from the storage tree. Every directory under "newsletters" becomes
     * an active newsletter, and every directory under the active mailing and mail folders is
     * registered and handed to the mailer. Inactive entries are not loaded here; they are read
     * from disk on demand by id. The directory name serves as the id.
     */
    protected void recover() {
        logger.entering(CLASS, "recover");

        DirectoryFilter dirFilter = new DirectoryFilter();

        // Newsletters

        File[] newsLetterDirs = newsLetterRootDir.listFiles(dirFilter);
        for (int n = 0; n < newsLetterDirs.length; n++) {
            File newsLetterDir = newsLetterDirs[n];
            String id = newsLetterDir.getName();
            try {
                // Only IOException is caught for newsletters, so any other exception from
                // NewsLetterInternal aborts recover and with it the constructor.
                logger.logp(Level.FINE, CLASS, "recover", 
                    "Recovering newsletter " + id);
                newsLetters.put(id, new NewsLetterInternal(this, id,
                        newsLetterDir));
            } catch (IOException e) {
                logger.logp(Level.WARNING, CLASS, "recover", 
                    "Couldn't recover newsletter", new Object[] { id, e });
            }
        }

        // Active mailings

        logger.logp(Level.FINEST, CLASS, "recover", "Recovering mailings");
        File[] mailingDirs = activeMailingRootDir.listFiles(dirFilter);
        for (int m = 0; m < mailingDirs.length; m++) {
            File mailingDir = mailingDirs[m];
            String id = mailingDir.getName();
            try {
                logger.logp(Level.FINE, CLASS, "recover", 
                    "Recovering mailing " + id);
                MailingInternal mailing = new MailingInternal(this, id,
                        mailingDir);
                // The lock keeps these map updates consistent with the synchronized methods that
                // remote callers may already be invoking.
                synchronized (this) {
                    activeMailings.put(mailing.getId(), mailing);
                }
                // A mailing that fails here stays in activeMailings even though the mailer never
                // received it, because the put has already happened.
                mailer.addMail(mailing);
            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "recover", 
                    "Couldn't recover mailing", new Object[] { id, e });
            }
        }

        // Active mails

        logger.finest("Recovering mails");
        File[] mailDirs = activeMailRootDir.listFiles(dirFilter);
        for (int m = 0; m < mailDirs.length; m++) {
            File mailDir = mailDirs[m];
            String id = mailDir.getName();
            try {
                logger.finest("Recovering mail " + id);
                MailInternal mail = new MailInternal(this, id, mailDir);
                synchronized (this) {
                    activeMails.put(mail.getId(), mail);
                }
                mailer.addMail(mail);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Couldn't recover mail", new Object[] {
                    id, e });
            }
        }

        logger.exiting(CLASS, "recover");
    }

    /**
     * When the path already exists, nothing is checked, even if it is a regular file. A failed
     * mkdir, for example because the parent is missing, becomes an IOException that aborts
     * startup.
     */
    protected void ensureExists(File directory) throws IOException {
        if (!directory.exists() && !directory.mkdir()) {
            throw new IOException("Can't create " + directory.getPath());
        }
    }

    /**
     * Needs "newsletterAdmin". Because stop force-unexports this object, the remote call that
     * triggered it is itself cut off.
     */
    public void shutDown(Caller caller) throws RemoteException,
            PermissionDeniedException {
        assertAccess("newsletterAdmin", caller);
        stop();
    }

    // Groups objects by year and month.
    static class YearMonthMap {
        private Map years = new HashMap();

        public Iterator get(Integer year, Integer month) {
            Iterator result = null;
            
            Map months = (Map) years.get(year);
            
            if (months != null) {
                Collection objects = (Collection) months.get(month);
                
                if (objects != null) {
                    result = objects.iterator();
                }
            }
            
            if (result == null) {
                result = new Vector().iterator();
            }
    
            return result;
        }
    
        public void put(Integer year, Integer month, Object object) {
            Map months = (Map) years.get(year);
            
            if (months == null) {
                months = new HashMap();
                years.put(year, months);
            }
            
            Collection objects = (Collection) months.get(month);
            
            if (objects == null) {
                objects = new LinkedList();
                months.put(month, objects);
            }
            
            objects.add(object);
        }
    }

    File rootDir;
    File newsLetterRootDir;
    File inactiveNewsLetterRootDir;
    File activeMailingRootDir;
    File inactiveMailingRootDir;
    Map activeMailings;
    File activeMailRootDir;
    File inactiveMailRootDir;
    Map activeMails;
    Map newsLetters;
    Mailer mailer;

    public YearMonthMap mailingsByDate = new YearMonthMap();

    /**
     * Counter suffix for getNewId; it starts at 0 on every server start and is never reset while
     * running.
     */
    private int idNumber = 0;

    /**
     * Builds an id as the current millisecond time, a hyphen and the counter, for example "1000-5"
     * at time 1000 with counter 5. Synchronization ensures that two calls within the same
     * millisecond still get different counter values. The id also names the object's directory.
     */
    synchronized protected String getNewId() {
        String newId = String.valueOf(new Date().getTime()) + "-"
                + String.valueOf(idNumber++);
        return newId;
    }

    /**
     * Creates a mailing of an existing newsletter and queues it. The caller needs
     * "newsletterSend". The newsletter is resolved through getRealNewsLetter, so a removed
     * newsletter can still be mailed. Any RuntimeException, including one raised while checking
     * access, is logged and rethrown as a RemoteException. exiting is logged in finally with the
     * result, which is null on failure.
     */
    public Mailing mail(NewsLetter newsLetter, MailingSettings settings,
            Caller caller) throws ServerBrokenException, NotAvailableException,
            IOException, RemoteException, PermissionDeniedException {
        MailingExternal external = null;
        logger.entering(CLASS, "mail", new Object[] { newsLetter, settings, caller });
        assertAccess("newsletterSend", caller);

        try {
            NewsLetterInternal realNewsLetter = getRealNewsLetter(newsLetter.getId());

            String newMailingId = getNewId();
            logger.info("Mailing newsletter " + newsLetter.getName() + " (" 
                + newsLetter.getId() + "). Mailing ID is "
                + newMailingId + ".");

            File mailingDir = new File(activeMailingRootDir, newMailingId);

            MailingInternal newMailing;
            try {
                // An IllegalStateException from the constructor becomes a ServerBrokenException,
                // and an IOException is logged and passed on unchanged.
                newMailing = new MailingInternal(this, newMailingId,
                        mailingDir, realNewsLetter, settings, caller);
            } catch (IllegalStateException exception) {
                logger.severe("Directory for mailing with ID " 
                    + newMailingId + " (" + mailingDir.getPath() 
                    + ") already exists. "
                    + "This means there is probably a bug in the " + "server");
                ServerBrokenException newException = new ServerBrokenException(
                        "Duplicate mailing directory name", exception);
                logger.throwing(CLASS, "mail", newException);
                throw newException;
            } catch (IOException e) {
                logger.logp(Level.SEVERE, CLASS, "mail", 
                    "Couldn't create mailing", new Object[] { newMailingId, e });
                throw e;
            } catch (InvalidSessionKeyException e) {
                throw new PermissionDeniedException(e.getMessage());
            }

            // Add the mailing to the mailer, and note that we've done
            // so. This probably has to be atomic...
            synchronized (newMailing) {
                synchronized (this) {
                    activeMailings.put(newMailingId, newMailing);
                }
                mailer.addMail(newMailing);

                external = newMailing.toExternal();
                return external;
            }
        } catch (RuntimeException e) {
            logger.throwing(CLASS, "mail", e);
            RemoteException wrapper = new RemoteException("Unexpected exception", e);
            throw wrapper;
        } finally {
            logger.exiting(CLASS, "mail", external);
        }      
    }

    /**
     * Same flow as the newsletter mailing: access check, new id, a directory under the active mail
     * folder, registration and queueing under the mail's lock. Unlike that method, it logs no
     * exiting record and has no mapping for session-key exceptions.
     */
    public Mail mail(MIMEMessage message, MailSettings settings, 
        Caller caller) 
        throws ServerBrokenException, NotAvailableException, IOException, 
        RemoteException, PermissionDeniedException {
        logger.entering(CLASS, "mail", 
            new Object[] { message, settings, caller });
        assertAccess("newsletterSend", caller);

        try {
            String newMailId = getNewId();
            logger.fine("Sending mail with ID " + newMailId + ".");

            File mailDir = new File(activeMailRootDir, newMailId);

            MailInternal newMail;
            try {
                newMail = new MailInternal(this, newMailId, mailDir, settings,
                        message, caller);
            } catch (IllegalStateException exception) {
                logger.severe("Directory for mail with ID " 
                    + newMailId + " (" 
                    + mailDir.getPath() + ") already exists. "
                    + "This means there is probably a bug in the " + "server");
                // The IllegalStateException is kept as the cause of the ServerBrokenException.
                throw new ServerBrokenException("Duplicate mailing directory name", exception);
            } catch (IOException e) {
                logger.logp(Level.SEVERE, CLASS, "mail", 
                    "Couldn't create mail", new Object[] { newMailId, e });
                throw e;
            }

            synchronized (newMail) {
                synchronized (this) {
                    activeMails.put(newMailId, newMail);
                }
                mailer.addMail(newMail);

                return newMail.toExternal();
            }
        } catch (RuntimeException e) {
            logger.logp(Level.WARNING, CLASS, "mail", "Unexpected exception", e);
            throw new RemoteException("Unexpected exception", e);
        }
    }

    /**
     * Uses default MailingSettings. Access is checked here and again in the delegated call, so the
     * ACL and the user are looked up twice.
     */
    public Mailing mail(NewsLetter newsLetter, Caller caller)
            throws IOException, ServerBrokenException, NotAvailableException,
            RemoteException, PermissionDeniedException {
        assertAccess("newsletterSend", caller);
        return mail(newsLetter, new MailingSettings(), caller);
    }

    /**
     * Only activeMailings is searched, so the id of a single mail or of a mailing already
     * deactivated is silently ignored.
     */
    synchronized public void stopMailing(String id, Caller caller)
            throws RemoteException, PermissionDeniedException {
        assertAccess("newsletterSend", caller);
        MailInternalCommon mailing = (MailInternalCommon) activeMailings.get(id);

        if (mailing != null) {
            logger.info("Stopping mailing " + id);
            
            mailing.stop();
        }
    }

    /**
     * Moves a finished mailing or mail into the matching inactive directory under its unchanged
     * name and drops it from the active map. Later lookups then rebuild it from disk. It locks the
     * server first and then the object. A MailInternalCommon that is neither subtype is left
     * untouched.
     */
    synchronized public void deactivate(MailInternalCommon mailing) {
        synchronized (mailing) {
            File mailingDir = mailing.getWorkingDirectory();

            if (mailing instanceof MailingInternal) {
                mailingDir.renameTo(new File(inactiveMailingRootDir, mailingDir.getName()));
                activeMailings.remove(mailing.getId());
            } else if (mailing instanceof MailInternal) {
                mailingDir.renameTo(new File(inactiveMailRootDir, mailingDir.getName()));
                activeMails.remove(mailing.getId());
            }
        }
    }

    /**
     * Needs "newsletterCreate". The directory is renamed into "removed-newsletters" rather than
     * deleted, so lookups by id through getRealNewsLetter still load it. An unknown id does
     * nothing.
     */
    synchronized public void removeNewsLetter(String id, Caller caller)
            throws RemoteException, PermissionDeniedException {
        assertAccess("newsletterCreate", caller);

        NewsLetterInternal newsLetter = (NewsLetterInternal) newsLetters.get(id);
        if (newsLetter != null) {
            logger.info("Removing newsletter " + newsLetter.getName() + " (" 
                + newsLetter.getId() + ")");
            
            File newsLetterDir = newsLetter.getWorkingDirectory();
            newsLetterDir.renameTo(new File(inactiveNewsLetterRootDir,
                    newsLetterDir.getName()));
            newsLetters.remove(id);
        }
    }

    /**
     * Returns a fresh list of external views of the active mailings only. Synchronization keeps
     * the map from changing during iteration.
     */
    synchronized public Collection getActiveMailings(Caller caller)
            throws RemoteException, PermissionDeniedException {
        assertAccess("newsletterView", caller);

        try {
            Iterator iterator = activeMailings.values().iterator();
            LinkedList externalMailings = new LinkedList();
            while (iterator.hasNext()) {
                MailingInternal mailing = (MailingInternal) iterator.next();
                externalMailings.add(mailing.toExternal());
            }
            return externalMailings;
        } catch (RuntimeException e) {
            logger.throwing(CLASS, "getActiveMailings", e);
            throw new RemoteException("Unexpected exception", e);
        }
    }

    synchronized MailingInternal getMailingInternal(String id, Caller caller)
            throws RemoteException, IOException, PermissionDeniedException {
        assertAccess("newsletterView", caller);

        return getMailingInternal(id);
    }

    /**
     * Checks the active map first and then the archive. An archived mailing is rebuilt from disk
     * on every call and never cached here.
     */
    synchronized MailingInternal getMailingInternal(String id)
            throws IOException {
        MailingInternal mailing = (MailingInternal) activeMailings.get(id);

        if (mailing == null) {
            mailing = getArchivedMailing(id);
        }

        return mailing;
    }

    /**
     * Not synchronized, and it builds a new MailingInternal from the inactive directory each time.
     * It returns null when the directory is missing or the object reports an
     * IllegalStateException; an IOException is logged and rethrown.
     */
    public MailingInternal getArchivedMailing(String id) throws IOException {
        MailingInternal mailing = null;

        try {
            File mailingDir = new File(inactiveMailingRootDir, id);
            if (mailingDir.exists()) {
                mailing = new MailingInternal(this, id, mailingDir);
            }
        } catch (IllegalStateException e) {
            logger.log(Level.WARNING, "Mailing is in illegal state", new Object[] {
                id, e });
            // don't add it to the mailing list
        } catch (IOException e) {
            logger.logp(Level.SEVERE, CLASS, "getArchivedMailing", 
                "Couldn't restore mail from disk", new Object[] { id, e });
            throw e;
        }

        return mailing;
    }

    /**
     * Served through mailingCache. The newsletter view is attached afterwards and is null if the
     * newsletter cannot be found. A RuntimeException is converted with its text in the message but
     * without a chained cause.
     */
    synchronized public Mailing getMailing(String id, Caller caller)
            throws RemoteException, IOException, PermissionDeniedException {
        try {
            assertAccess("newsletterView", caller);

            MailingExternal mailing = mailingCache.getMailing(id);
            if (mailing != null) {
                mailing.setNewsLetter(getNewsLetterExternal(mailing.getNewsLetterId()));
            }
            return mailing;
        } catch (RuntimeException e) {
            e.printStackTrace();
            logger.throwing(CLASS, "getMailing", e);
            throw new RemoteException("Unexpected exception: " + e);
        }
    }

    /**
     * Like getMailing but with no access check; the caller supplies the newsletter view to attach.
     */
    synchronized MailingExternal getMailingExternal(String id,
            NewsLetterExternal newsletter) throws IOException {
        MailingExternal mailing = mailingCache.getMailing(id);
        if (mailing != null) {
            mailing.setNewsLetter(newsletter);
        }
        return mailing;
    }

    MailingCache mailingCache = new MailingCache();

    /**
     * Memoizes external views of archived mailings behind SoftReferences, so the garbage collector
     * may drop them under memory pressure. Active mailings are converted from the live object on
     * every call and never stored. An entry whose referent has been cleared stays in the map and
     * is simply reloaded. The map itself is unsynchronized, and both callers hold the server lock.
     */
    class MailingCache {
        private HashMap cache = new HashMap();

        public MailingExternal getMailing(String id) throws IOException {
            SoftReference mailingRef = (SoftReference) cache.get(id);
            MailingExternal mailing = null;
            if (mailingRef != null) {
                mailing = (MailingExternal) mailingRef.get();
            }

            if (mailing == null) {
                MailingInternal internal = (MailingInternal) activeMailings.get(id);
                if (internal != null) {
                    mailing = internal.toExternal();
                } else {
                    internal = NewsLetterServerImpl.this.getArchivedMailing(id);
                    if (internal != null) {
                        mailing = internal.toExternal();
                        // Only archived mailings reach this put, so a cached view never belongs to
                        // a mailing that is still being sent.
                        cache.put(id, new SoftReference(mailing));
                    }
                }
            }

            return mailing;
        }
    }

    /**
     * Looks in the active map and then in the inactive mail directory, without caching. It returns
     * null when the id is unknown or the stored mail reports an IllegalStateException.
     */
    synchronized public Mail getMail(String id, Caller caller)
            throws RemoteException, IOException, PermissionDeniedException {
        assertAccess("newsletterView", caller);

        try {
            MailInternal mail = (MailInternal) activeMails.get(id);

            if (mail == null) {
                try {
                    File mailDir = new File(inactiveMailRootDir, id);
                    if (mailDir.exists()) {
                        mail = new MailInternal(this, id, mailDir);
                    }
                } catch (IllegalStateException e) {
                    logger.log(Level.WARNING, "Mail is in illegal state", new Object[] {
                        id, e });
                    // don't add it to the mailing list
                }
            }

            if (mail == null) {
                return null;
            }
            else {
                return mail.toExternal();
            }
        } catch (RuntimeException e) {
            logger.throwing(CLASS, "getMail", e);
            throw new RemoteException("Unexpected exception", e);
        }
    }

    /**
     * Lists only newsletters held in the map; removed ones are not included even though
     * getNewsLetter can still return them.
     */
    synchronized public Collection getAllNewsLetters(Caller caller)
            throws RemoteException, PermissionDeniedException {
        assertAccess("newsletterView", caller);

        try {
            Iterator iterator = newsLetters.values().iterator();
            LinkedList allNewsLetters = new LinkedList();
            while (iterator.hasNext()) {
                NewsLetterInternal newsLetter = (NewsLetterInternal) iterator.next();
                allNewsLetters.add(newsLetter.toExternal());
            }
            return allNewsLetters;
        } catch (RuntimeException e) {
            logger.throwing(CLASS, "getAllNewsLetters", e);
            throw new RemoteException("Unexpected exception", e);
        }
    }

    /**
     * May return a removed newsletter, because the lookup falls back to the removed-newsletters
     * directory; it returns null for an unknown id.
     */
    synchronized public NewsLetter getNewsLetter(String id, Caller caller)
            throws RemoteException, PermissionDeniedException {
        assertAccess("newsletterView", caller);

        try {
            return getNewsLetterExternal(id);
        } catch (RuntimeException e) {
            logger.throwing(CLASS, "getNewsLetter", e);
            throw new RemoteException("Unexpected exception", e);
        }
    }

    synchronized public NewsLetterExternal getNewsLetterExternal(String id) {
        NewsLetterInternal newsLetter = getRealNewsLetter(id);
        if (newsLetter != null) {
            return newsLetter.toExternal();
        } else {
            return null;
        }
    }

    /**
     * Returns the active newsletter, otherwise one loaded from the removed-newsletters directory;
     * an IOException while loading yields null. A loaded removed newsletter is not put back into
     * the map.
     */
    NewsLetterInternal getRealNewsLetter(String id) {
        NewsLetterInternal realNewsLetter = (NewsLetterInternal) newsLetters.get(id);

        if (realNewsLetter == null) {
            File newsLetterDir = new File(inactiveNewsLetterRootDir, id);
            if (newsLetterDir.exists()) {
                try {
                    realNewsLetter = new NewsLetterInternal(this, id,
                            newsLetterDir);
                } catch (IOException e) {
                    realNewsLetter = null;
                }
            }
        }

        return realNewsLetter;
    }

    /**
     * Repeats the removed-directory fallback after getRealNewsLetter has already tried it, so the
     * result is null in the same cases unless the second load succeeds.
     */
    NewsLetterInternal getPossiblyRemovedNewsLetter(String id) {
        NewsLetterInternal realNewsLetter = getRealNewsLetter(id);

        if (realNewsLetter == null) {
            File newsLetterDir = new File(inactiveNewsLetterRootDir, id);
            if (newsLetterDir.exists()) {
                try {
                    realNewsLetter = new NewsLetterInternal(this, id,
                            newsLetterDir);
                } catch (IOException e) {
                    realNewsLetter = null;
                }
            }
        }

        return realNewsLetter;
    }

    /**
     * Needs "newsletterCreate", and the name must be unique among active newsletters; removed ones
     * are not compared. A duplicate name throws IllegalArgumentException, which the
     * RuntimeException handler below turns into a RemoteException. A null name skips the
     * uniqueness check.
     */
    synchronized public NewsLetter createNewsLetter(NewsLetterSettings settings,
            Caller caller) throws RemoteException, IOException,
            IllegalArgumentException, PermissionDeniedException {
        NewsLetterExternal result = null;

        try {
            assertAccess("newsletterCreate", caller);

            if (findNewsLetterByName(settings.getName()) != null) {
                logger.info("Attempt to create newsletter with existing name: "
                        + settings.getName());
                throw new IllegalArgumentException("A newsletter named "
                        + settings.getName() + " exists already");
            }

            String newsLetterId = getNewId();
            logger.info("Creating new newsletter \"" + settings.getName() + " (" 
            + newsLetterId + ")");
            
            NewsLetterInternal newsLetter;
            File workingDir = new File(newsLetterRootDir, newsLetterId);
            try {
                newsLetter = new NewsLetterInternal(this, newsLetterId,
                        workingDir, settings);
            } catch (IOException e) {
                logger.throwing(CLASS, "createNewsLetter", e);
                throw e;
            }

            // The newsletter is visible in the map only after its constructor has finished with
            // the new working directory.
            newsLetters.put(newsLetterId, newsLetter);
            result = newsLetter.toExternal();

            return result;
        } catch (RuntimeException e) {
            logger.throwing(CLASS, "createNewsLetter", e);
            throw new RemoteException("Unexpected exception", e);
        }
    }

    /**
     * Linear scan with a case-sensitive equals that returns the first match; null for a null name
     * or no match.
     */
    protected NewsLetterInternal findNewsLetterByName(String name) {
        if (name == null) {
            return null;
        }

        Iterator newsLetterIterator = newsLetters.values().iterator();
        while (newsLetterIterator.hasNext()) {
            NewsLetterInternal newsLetter = (NewsLetterInternal) newsLetterIterator.next();

            if (name.equals(newsLetter.getName())) {
                return newsLetter;
            }
        }

        return null;
    }

    /**
     * Needs "newsletterChange". Because the lookup goes through getRealNewsLetter, removed
     * newsletters can be reconfigured too. An unknown id yields null, and the NullPointerException
     * at getName reaches the caller as a RemoteException.
     */
    synchronized public void configureNewsLetter(NewsLetter newsLetter,
            NewsLetterSettings settings, Caller caller) throws RemoteException,
            IOException, InvalidIdException, PermissionDeniedException {
        assertAccess("newsletterChange", caller);

        try {
            NewsLetterInternal realNewsLetter = getRealNewsLetter(newsLetter.getId());
            logger.info("Changing settings for newsletter \"" 
                + realNewsLetter.getName() + " (" 
                + realNewsLetter.getId() + ")");
            realNewsLetter.setFrom(settings);
        } catch (RuntimeException e) {
            logger.throwing(CLASS, "configureNewsLetter", e);
            throw new RemoteException("Unexpected exception", e);
        }
    }

    synchronized public int getDefaultBatchSize(Caller caller)
            throws RemoteException, PermissionDeniedException {
        assertAccess("newsletterView", caller);

        return getDefaultBatchSize();
    }

    private int defaultBatchSize;

    synchronized public int getDefaultBatchSize() {
        return defaultBatchSize;
    }

    private AclId aclId;

    public AclId getAclId() {
        return aclId;
    }

    /**
     * Requires that the caller's user exists and that isLoggedIn accepts the caller; a failed user
     * lookup is reported as a permission failure.
     */
    private void checkLogin(Caller caller) throws PermissionDeniedException,
            RemoteException {
        UserServer userServer = getUserServer();

        User user;
        try {
            user = userServer.getUserByUserId(caller.getUserId());
        } catch (CreateException e) {
            throw new PermissionDeniedException("Could not find user in caller.");
        }
        if (!user.isLoggedIn(caller, 1L)) {
            throw new PermissionDeniedException("User is not logged in.");
        }
    }

    /**
     * Each failure path logs a warning and returns false instead of throwing: no ACL for the id, a
     * null caller, an unknown user, or an invalid session when validateSessionKey is set. The ACL
     * is fetched before the caller is checked for null. RemoteException from the user server
     * propagates. If all checks pass, the ACL decides for the caller's user id.
     */
    private boolean hasPermission(AclId aclId, String perm, Caller caller,
            boolean validateSessionKey) throws RemoteException {
        UserServer userServer = getUserServer();

        Acl acl;
        try {
            acl = userServer.findAcl(aclId);
        } catch (FinderException e) {
            logger.warning("Permission denied for user " + caller + " (" 
                + perm + "). Could not find global acl.");
            return false;
        }

        if (caller == null) {
            logger.warning("Permission denied  for user "+ caller + " (" 
                + perm + "). caller == null.");
            return false;
        }

        User user;
        try {
            user = userServer.getUserByUserId(caller.getUserId());
        } catch (CreateException e) {
            logger.warning("Permission denied  for user "+ caller + " (" 
                + perm + "). Could not find user in caller: " + e.getMessage());
            return false;
        }

        if (validateSessionKey && !user.isLoggedIn(caller, 1L)) {
            logger.warning("Permission denied  for user "+ caller + " (" 
                + perm + ").  User is not logged in.");
            return false;
        }

        return acl.checkPermission(caller.getUserId(), perm);
    }

    /**
     * Checks without validating the session. A RuntimeException is rethrown as a new
     * RuntimeException that carries only the message, without the original cause.
     */
    public boolean checkPermission(String perm, Caller caller)
            throws RemoteException {
        try {
            return hasPermission(aclId, perm, caller, false);
        } catch (RuntimeException e) {
            logger.logp(Level.WARNING, CLASS, "checkPermission", 
                "Unexpected exception", new Object[] { e });
            logger.throwing(CLASS, "checkPermission", e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Grants access for either "newsletterView" or "newsletterAdmin", both with session
     * validation. The admin check runs only when the view check fails, and each check does its own
     * ACL and user lookup.
     */
    public boolean checkAccess(Caller caller) throws RemoteException {
        return checkAccess("newsletterView", caller) || 
               checkAccess("newsletterAdmin", caller);
    }
    
    public boolean checkAccess(String perm, Caller caller)
            throws RemoteException {
        return hasPermission(aclId, perm, caller, true);
    }

    /**
     * Same check as assertAccess except that the session is not validated.
     */
    public void assertPermission(String perm, Caller caller)
            throws PermissionDeniedException, RemoteException {
        if (!hasPermission(aclId, perm, caller, false)) {
            throw new PermissionDeniedException(
                    "Needed global permission (" + perm
                            + ") is missing for caller.");
        }
    }

    /**
     * Validates the session as well as the permission; every remote entry point in this class uses
     * this form.
     */
    public void assertAccess(String perm, Caller caller)
            throws PermissionDeniedException, RemoteException {
        if (!hasPermission(aclId, perm, caller, true)) {
            throw new PermissionDeniedException(
                    "Needed global permission (" + perm
                            + ") is missing for caller.");
        }
    }

    /**
     * The "newsletterView" check happens inside getMailingInternal. The result comes from an
     * active or archived mailing, and is null for an unknown id.
     */
    public Collection getFailedRecipients(String mailingId, Caller caller)
            throws PermissionDeniedException, IOException {
        MailingInternal mailing = getMailingInternal(mailingId, caller);

        Collection result = null;
        if (mailing != null) {
            result = mailing.getFailed();
        }

        return result;
    }

    /**
     * Same lookup and null rule as getFailedRecipients, returning the mailing's sent recipients.
     */
    public Collection getSentRecipients(String mailingId, Caller caller)
            throws PermissionDeniedException, IOException {
        MailingInternal mailing = getMailingInternal(mailingId, caller);

        Collection result = null;
        if (mailing != null) {
            result = mailing.getSent();
        }

        return result;
    }

    /**
     * Same lookup and null rule as getFailedRecipients, returning the mailing's uncertain
     * recipients.
     */
    public Collection getUncertainRecipients(String mailingId, Caller caller)
            throws PermissionDeniedException, IOException {
        MailingInternal mailing = getMailingInternal(mailingId, caller);

        Collection result = null;
        if (mailing != null) {
            result = mailing.getUncertain();
        }

        return result;
    }

    /**
     * Returns the array built in the constructor itself, not a copy.
     */
    public AddressProviderConfig[] getAddressProviderConfigs() {
        return _addressProviderConfigs;
    }

}
