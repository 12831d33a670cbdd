/*
 * Keeps a per-host status record up to date in a content repository on a timed schedule. Settings
 * are fixed before init; doInit builds a fixed-rate run lock from the interval and builds the
 * external id from the host and application name. After that, heartbeat reports only when the lock
 * lets it through. Each report looks the record up by external id, builds either a create command
 * or an update command, and commits it, throwing on any status other than 20000. Report failures
 * are logged inside heartbeat and never reach its caller.
 */
package com.dorvavia.application;

import com.dorvavia.cm.client.ContentRepositoryClient;
import com.dorvavia.common.concurrent.TimedSingleThreadedRunLock;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.config.ConfigUtil;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentData;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.api.content.ContentTransferCommand;
import com.dorvavia.service.cm.api.content.MajorInfo;
import com.dorvavia.service.cm.api.content.MajorService;
import com.dorvavia.service.cm.standard.StdCMSubject;
import com.dorvavia.service.cm.standard.StdContentId;
import com.dorvavia.service.cm.standard.content.StdContentData;
import com.dorvavia.service.cm.standard.content.StdContentTransferFilter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class updates the status in the repository
 */
public class ApplicationStatusReporterInternal extends ApplicationComponentImpl {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * Repository client used for every lookup and commit; it is set once in the constructor.
     */
    private final ContentRepositoryClient _repositoryClient;

    /**
     * Null until doInit runs, so heartbeat must not be called before init.
     */
    private TimedSingleThreadedRunLock _runLock;

    /**
     * Built in doInit as hostname, a colon and the application name; for example host web1 and
     * application news give web1:news. It is the key used to find or create the status content.
     */
    private String _externalId;

    /**
     * Starts with the default interval and is replaced only by a copy, and only while the
     * component is still new.
     */
    private ApplicationStatusReporterSettings _settings = new ApplicationStatusReporterSettings();

    /**
     * Constructs the ApplicationStatusReporterInternal. Sets the internal properties to
     * the parameters given to the constructor.
     */
    protected ApplicationStatusReporterInternal(ContentRepositoryClient repositoryClient,
                                                String moduleName, String componentName, String controlDescription)
            throws IllegalArgumentException {
        super(moduleName, componentName, controlDescription);
        this._repositoryClient = repositoryClient;
    }

    /**
     * Sets the application status reporter settings. This is where you set things like
     * the time interval between status updates.
     * @throws IllegalArgumentException thrown if the parameter is null
     */
    public void setApplicationStatusReporterSettings(
            ApplicationStatusReporterSettings settings)
            throws IllegalArgumentException,
            IllegalApplicationStateException {
        ConfigUtil.checkNotNullParam(settings, "applicationStatusReporterSettings");
        synchronized (getStateChangeMutex()) {
            // Settings may only change while the component is in its new state, because doInit
            // reads the interval once to build the run lock.
            ensureStateNew("applicationStatusReporterSettings");
            // Stores a copy, so later changes to the caller's object do not reach this component.
            this._settings = new ApplicationStatusReporterSettings(settings);
            LOG.config("applicationStatusReporterSettings" + " = '"
                    + settings + "'");
        }
        if (settings == null) {
            throw new IllegalArgumentException(
                    "ApplicationStatusReporterSettings cannot be null");
        }
    }

    /**
     * Gets the current application status reporter settings.
     */
    public ApplicationStatusReporterSettings getApplicationStatusReporterSettings() {
        // Returns a copy, so editing the result has no effect until it is passed back through the
        // setter.
        return new ApplicationStatusReporterSettings(_settings);
    }

    /**
     * Initializes the application status reporter.
     */
    @Override
    protected void doInit() throws InitFailedException {
        // The interval is read only here; changing settings after init does not alter the lock's
        // timing.
        _runLock = new TimedSingleThreadedRunLock(
                TimedSingleThreadedRunLock.TimerType.FIXED_RATE,
                _settings.getInterval());
        _externalId = _application.getHostname().getHostname() + ":" +
                _application.getName();
    }

    /**
     * Destroys the application status reporter.
     */
    @Override
    protected void doDestroy() {
    }

    /**
     * Start the application status reporter.
     */
    @Override
    protected void doStartServing() {
        setServing();
    }

    /**
     * Stop the application status report.
     */
    @Override
    protected void doStopServing() {
        setNotServing();
    }

    /**
     * Connect the application status reporter.
     */
    @Override
    protected void doConnect() throws Exception {
        setConnected();
    }

    /**
     * Disconnect the application status reporter.
     */
    @Override
    protected void doDisconnect() {
        setDisconnected();
    }

    /**
     * Reports that serving needs no prior connection; doConnect only changes the state, and the
     * repository client is used directly at report time.
     */
    @Override
    protected boolean needConnectToServe() {
        return false;
    }

    /**
     * Returns the control for the application status reporter.
     */
    public ApplicationComponentControl getServiceControl() {
        // The component acts as its own control, so callers get this same object.
        return this;
    }

    /**
     * Connection properties are ignored; all repository access goes through the client given to
     * the constructor.
     */
    public void readConnectionProperties(ConnectionProperties connectionProperties)
            throws IllegalApplicationStateException, ConnectionPropertiesConfigurationException {
    }

    /**
     * Updates the reported status. The status is updated when it is time for
     * an update (which depends on the time interval set).
     */
    public void heartbeat(long time) {
        // The report runs only when the run lock grants the given time; otherwise the call returns
        // without doing anything.
        if (_runLock.tryLock(time))  {
            try {
                this.reportStatus();
            } catch (Exception e) {
                // Any failure, including the CMS exceptions from reportStatus, is logged here and
                // does not propagate to the caller.
                LOG.log(Level.WARNING, "Could not report status for application '" +
                        _application.getName() + "'", e);

            } finally {
                // Released in finally so the lock is freed whether the report succeeded or threw.
                _runLock.release(true);
            }
        }
    }

    /**
     * Reports the status.
     */
    private void reportStatus() throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        ContentService contentService =
                _repositoryClient.getContentRepository().getContentService();

        // getCommitableCommand decides whether this commit creates the status record or updates
        // the existing one.
        ContentTransfer commit = contentService.commit(getCommitableCommand(),
                StdContentTransferFilter.NOTHING_FILTER, StdCMSubject.NOBODY_CALLER);
        // Only status code 20000 counts as success; a null result or any other code falls through
        // to the error below.
        if (commit != null && commit.getStatusCode() == 20000) {
            return;
        }
        String message = "Could not update application status";
        // The message names the content id when the result carries one; otherwise it says a null
        // commit was returned.
        if (commit != null && commit.getRealContentId() != null) {
            message += " '" + new StdContentId(commit.getRealContentId().getContentId()) + "'";
        } else {
            message += " 'null commit returned'";
        }
        // A null result is reported with status code 50000; otherwise the result's own code is
        // passed on.
        throw new CMSServerException(commit != null ? commit.getStatusCode() : 50000, message);
    }

    /**
     * Returns a command which we can commit a status update with. Creates a new status
     * content if none exists, otherwise returns an update command for the existing one.
     */
    private ContentTransferCommand getCommitableCommand() throws CMSServerException,
            CMSSecurityException, CMSNotFoundException, CMSConflictException {
        ContentService contentService =
            _repositoryClient.getContentRepository().getContentService();

        // Looks up content already tied to this host and application; null means no status content
        // exists yet.
        ContentId contentId = contentService.translateExternalId(_externalId,
                StdCMSubject.NOBODY_CALLER);

        if (contentId == null) {
            // The template id may be missing, in which case the content is created without an
            // input template reference.
            ContentId inputTemplateId =
                contentService.translateExternalId("p.ApplicationStatus", StdCMSubject.NOBODY_CALLER);

            MajorService majorService =
                _repositoryClient.getContentRepository().getMajorService();

            MajorInfo contentMajor = majorService.getMajorByName("Content");
            // Without a major named Content the method returns null instead of a command.
            if (contentMajor == null) {
                return null;
            }
            // The major's id selects where the new content is created. The new command is then
            // tied to _externalId, the same key looked up at the top of this method, and placed in
            // view 0.
            int major = contentMajor.getId();

            // create a new content
            ContentTransferCommand contentTransfer = contentService.createNewContent(major,
                    true, 0, StdCMSubject.NOBODY_CALLER);

            // assign an external id to the content
            contentTransfer.setExternalId(_externalId);

            // add to view 0
            contentTransfer.addToView(0);

            // create content data
            ContentData content = new StdContentData();

            // set input template
            if (inputTemplateId != null) {
                content.setContentReference("dorvavia.Content",
                        "inputTemplateId", inputTemplateId);
            }

            // set component
            content.setComponent("dorvavia.Content", "name", _externalId);

            // set content data
            contentTransfer.setContentData(content);

            // The command is not yet committed here; reportStatus commits it.
            return contentTransfer;
        } else {
            // Fetches the existing content's data so the update command starts from its current
            // state.
            ContentTransfer content =
                contentService.getContent(contentId, 0, -1L,
                        StdContentTransferFilter.DATA_FILTER, StdCMSubject.NOBODY_CALLER);

            // As in reportStatus, only status 20000 counts as a successful fetch.
            if (content !=null && content.getStatusCode() == 20000) {
                ContentTransferCommand command =
                    contentService.createContentTransferUpdateCommand(content.getRealContentId(),
                            content.getContentData(), false, StdCMSubject.NOBODY_CALLER);
                // The updated content is placed in view 0, matching newly created content.
                command.addToView(0);

                return command;
            }

            String message = "Could not fetch application status";

            if (content != null && content.getRealContentId() != null) {
                message += " '" + new StdContentId(content.getRealContentId().getContentId()) + "'";
            } else {
                message += " 'null transfer returned'";
            }

            // A fetch failure is thrown with the transfer's status code, or 50000 when the
            // transfer is null, and reaches heartbeat through reportStatus.
            throw new CMSServerException(content != null ?
                    content.getStatusCode() :
                        50000, message);
        }
    }


}
