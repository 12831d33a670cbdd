// Stand-in for the product's EJB workflow back end (the workflow service of its content server, not in this
// project), written from its callers (ClientCMServerServiceWrapperBase, ContentImpl, the workflow widgets):
// the states and actions of a workflow read from its content, and the workflow and state of each content kept
// in a file in the hub's storage.
package com.dorvavia.ejb.cm.workflow.stub;

import com.dorvavia.cm.workflow.WorkflowAction;
import com.dorvavia.cm.workflow.WorkflowState;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.ejb.cm.workflow.WorkflowTransition;
import com.dorvavia.service.cm.api.CMSConflictException;
import com.dorvavia.service.cm.api.CMSNotFoundException;
import com.dorvavia.service.cm.api.CMSSecurityException;
import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.content.ContentService;
import com.dorvavia.service.cm.api.RealContentId;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.service.cm.legacy.ContentWorkflowInfo;
import com.dorvavia.service.cm.legacy.VersionWorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowInfo;
import com.dorvavia.service.cm.legacy.WorkflowService;
import com.dorvavia.service.cm.standard.StdRealContentId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A workflow is content with the components workflow/states (its state names, comma separated, the first one
 * the state that content starts in) and workflow/actions (name:fromState>toState, comma separated); the
 * component workflow.label/NAME gives a state or action its label (else the name). Content follows one
 * workflow at a time and is in one of its states, whatever its version.
 */
public class WorkflowServiceStub
    implements WorkflowService
{
    private static final Logger LOG = LogUtil.getLog();

    public static final String STATE_FILE = "workflowStates.properties";

    private final ContentService _contentService;
    private final File _file;
    /** major.minor of the content: "major.minor.commitId of the workflow|state name". */
    private final Properties _states = new Properties();

    public WorkflowServiceStub(File storageDir, ContentService contentService)
        throws IOException
    {
        _contentService = contentService;
        _file = new File(storageDir, STATE_FILE);
        if (_file.exists()) {
            InputStream in = new FileInputStream(_file);
            try {
                _states.load(in);
            } finally {
                in.close();
            }
        }
    }

    public WorkflowInfo getWorkflowInfo(RealContentId workflowId, CMSubject subject)
        throws CMSServerException, CMSSecurityException
    {
        ContentTransfer workflow = _contentService.getContent(workflowId, null, subject);
        if (workflow == null) {
            return null;
        }
        ContentDataRead data = workflow.getContentData();
        List<WorkflowState> states = new ArrayList<WorkflowState>();
        for (String name : split(data.getComponent("workflow", "states"))) {
            states.add(new WorkflowState(name, label(data, name), null));
        }
        List<WorkflowAction> actions = new ArrayList<WorkflowAction>();
        for (String action : split(data.getComponent("workflow", "actions"))) {
            int colon = action.indexOf(':');
            int arrow = action.indexOf('>');
            String name = action.substring(0, colon).trim();
            actions.add(new WorkflowTransition(name, label(data, name), null, action.substring(colon + 1, arrow).trim(),
                action.substring(arrow + 1).trim(), null, null, false));
        }
        return new WorkflowInfo(actions.toArray(new WorkflowAction[actions.size()]),
            states.toArray(new WorkflowState[states.size()]));
    }

    public ContentWorkflowInfo getContentWorkflowInfo(ContentId contentId, CMSubject subject)
        throws CMSServerException, CMSSecurityException
    {
        ContentWorkflowInfo info = new ContentWorkflowInfo();
        ContentTransfer current = _contentService.getContent(contentId, -1, -1L, null, subject);
        VersionWorkflowInfo version = current == null ? null : getVersionWorkflowInfo(current.getRealContentId(), subject);
        if (version != null) {
            info.addVersionWorkflowInfo(version);
        }
        return info;
    }

    /**
     * Null when the content follows no workflow; the possible actions are those that leave its state.
     */
    public synchronized VersionWorkflowInfo getVersionWorkflowInfo(RealContentId contentId, CMSubject subject)
        throws CMSServerException, CMSSecurityException
    {
        String entry = _states.getProperty(key(contentId));
        if (entry == null) {
            return null;
        }
        RealContentId workflowId = workflowId(entry);
        String stateName = entry.substring(entry.indexOf('|') + 1);
        WorkflowInfo workflow = getWorkflowInfo(workflowId, subject);
        WorkflowState state = null;
        for (WorkflowState s : workflow.getStates()) {
            if (s.getName().equals(stateName)) {
                state = s;
            }
        }
        List<WorkflowAction> possible = new ArrayList<WorkflowAction>();
        for (WorkflowAction action : workflow.getActions()) {
            if (((WorkflowTransition) action).getFromStateName().equals(stateName)) {
                possible.add(action);
            }
        }
        return new VersionWorkflowInfo(contentId, workflowId, state,
            possible.toArray(new WorkflowAction[possible.size()]), null, -1);
    }

    /**
     * Content given a workflow starts in its first state; giving it the workflow it follows keeps its state,
     * and null takes it out of workflow.
     */
    public synchronized void setContentWorkflowId(RealContentId contentId, RealContentId workflowId, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException
    {
        String key = key(contentId);
        if (workflowId == null) {
            _states.remove(key);
        } else {
            String entry = _states.getProperty(key);
            String id = workflowId.getMajor() + "." + workflowId.getMinor() + "." + workflowId.getCommitId();
            if (entry == null || !entry.startsWith(id + "|")) {
                WorkflowInfo workflow = getWorkflowInfo(workflowId, subject);
                if (workflow == null || workflow.getStates().length == 0) {
                    throw new CMSNotFoundException(404, "No workflow with states in " + workflowId);
                }
                _states.setProperty(key, id + "|" + workflow.getStates()[0].getName());
            }
        }
        store();
    }

    /**
     * Moves the content to the action's target state; an action that doesn't leave its state is refused.
     */
    public synchronized void doContentWorkflowAction(RealContentId contentId, WorkflowAction action, CMSubject subject)
        throws CMSServerException, CMSSecurityException, CMSConflictException, CMSNotFoundException
    {
        VersionWorkflowInfo info = getVersionWorkflowInfo(contentId, subject);
        if (info == null) {
            throw new CMSNotFoundException(404, contentId + " follows no workflow");
        }
        for (WorkflowAction possible : info.getPossibleWorkflowActions()) {
            if (possible.getName().equals(action.getName())) {
                String entry = _states.getProperty(key(contentId));
                String next = ((WorkflowTransition) possible).getToStateName();
                _states.setProperty(key(contentId), entry.substring(0, entry.indexOf('|') + 1) + next);
                store();
                LOG.fine(contentId + ": " + action.getName() + " to " + next);
                return;
            }
        }
        throw new CMSConflictException(409, "The action " + action.getName() + " is not possible in the state "
            + info.getCurrentWorkflowState().getName() + " of " + contentId);
    }

    private static String key(ContentId contentId)
    {
        return contentId.getMajor() + "." + contentId.getMinor();
    }

    private static RealContentId workflowId(String entry)
    {
        String[] id = entry.substring(0, entry.indexOf('|')).split("\\.");
        return new StdRealContentId(Integer.parseInt(id[0]), Integer.parseInt(id[1]), Long.parseLong(id[2]));
    }

    private static String label(ContentDataRead data, String name)
    {
        String label = data.getComponent("workflow.label", name);
        return label != null ? label : name;
    }

    private static String[] split(String list)
    {
        return list == null || list.trim().length() == 0 ? new String[0] : list.trim().split("\\s*,\\s*");
    }

    private void store()
        throws CMSServerException
    {
        try {
            OutputStream out = new FileOutputStream(_file);
            try {
                _states.store(out, "workflow and state of content");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new CMSServerException(500, "Could not write " + _file, e);
        }
    }
}
