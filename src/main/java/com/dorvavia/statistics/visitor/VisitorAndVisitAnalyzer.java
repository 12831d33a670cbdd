/*
 * Turns request log messages into visitor, visit, hit and move statistics, running in one of four
 * passes chosen by configuration. The user pass keeps a VisitorTimeBin per user id, detects visit
 * starts and ends from inactivity gaps, and sends VISIT_OPEN, VISIT_CLOSE and USER_MOVE messages
 * through the server manager stamped with its own name. The stat, visit-extra and move passes
 * consume those messages, filtered by the configured user analyzer name, and count them into
 * VisitorStatsTimeBin, VisitExtraTimeBin and TimeBinHashMap bins. When a time selection closes or
 * is summarized, these passes also read the user pass's bins directly to count visitors, close
 * timed-out visits or record moves to a "void" node. Per-user access times are stored by small
 * integer path indexes, and the map from path string to index lives in the scratchpad of the user
 * pass's time bin group. configureInternal must run before init, because init parses the
 * resolution string that configuration stored.
 */
package com.dorvavia.statistics.visitor;

import com.dorvavia.statistics.AnalyzerConfiguration;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.TimeBinHashMap;
import com.dorvavia.statistics.analyzer.CommonAnalyzer;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgBase;
import com.dorvavia.statistics.server.ServerAnalyzerContext;
import com.dorvavia.statistics.server.ServerManager;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;
import com.dorvavia.statistics.util.UserIdPacked;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles statistics logging for the following types of information: -
 * Visitors at levels - Visits at levels, - Hits at levels, - Moves between
 * levels.
 */

public class VisitorAndVisitAnalyzer extends CommonAnalyzer
{
    static final long serialVersionUID = 7522674453783661195L;
    private static final String CLASS = VisitorAndVisitAnalyzer.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Message types produced by the user pass; the other passes switch on them via
     * LogMsg.getType().
     */
    protected static final String NEW_USER = "NEW_USER";
    protected static final String VISIT_OPEN = "VISIT_OPEN";
    protected static final String VISIT_CLOSE = "VISIT_CLOSE";
    protected static final String USER_MOVE = "USER_MOVE";

    /**
     * Qualified by the class name so it cannot clash with log fields; sendMsg fills it with the
     * analyzer name, and the stat and visit-extra passes compare it with userAnalyzerName to
     * accept only their own user pass's messages.
     */
    public static final String FIELD_SENDER = (CLASS + ".sender");
    /**
     * Short keys for fields of the messages this analyzer generates; the user pass writes them and
     * the other passes read them back under the same keys.
     */
    public static final String FIELD_FROMPATH = "froPat";
    public static final String FIELD_TOPATH = "toPat";
    public static final String FIELD_MOVEINFO = "movInf";
    public static final String FIELD_REQUESTPATH = "reqPat";
    public static final String FIELD_VISITREQUESTCNT = "visReqs";
    public static final String FIELD_VISITSTARTTIME = "visStTim";
    public static final String FIELD_VISITDURATION = "visDur";

    /**
     * Pass selectors held in visitorPass; message, lastCallBeforeClose, summarize and
     * setupNewTimeBinGroup all branch on the chosen pass.
     */
    protected static final int PASS_USER = 0;
    protected static final int PASS_STAT = 1;
    protected static final int PASS_MOVE = 2;
    protected static final int PASS_VISITEXTRA = 3;

    /**
     * Values of the properties report0, report1, … in order, read up to the first missing index.
     */
    protected String[] reports;

    /**
     * Seconds without a request after which the next request opens a new visit. Configuration sets
     * it only in the user pass (default 600); in the other passes hasVisitEnded uses whatever
     * setMaxInactivityS gave, 0 otherwise.
     */
    int maxInactivityS;
    /**
     * Starts as the user pass, but configureInternal overwrites it and its property default is
     * "stat".
     */
    protected int visitorPass = PASS_USER;
    protected boolean shouldLogMove = false;

    /**
     * Names of fields in incoming log messages; when flagField is null no flag is read and the
     * flag stays 1.
     */
    String flagField;
    String accessPathField;
    String userIdField;

    String moveInfoField;

    int toMoveLevels = 2;
    int fromMoveLevels = 2;

    /**
     * Number of leading path segments whose access time is kept per user, and the number for which
     * VISIT_OPEN is sent; a negative visitMaxLevels turns visit detection off. hitMaxLevels bounds
     * path depth for hit counting in the stat pass.
     */
    int visitorMaxLevels = 2;
    int visitMaxLevels = 2;
    int hitMaxLevels = 9;

    /**
     * Used as a set (key equals value) of extra paths, from visitorpath0, visitorpath1, …, that
     * are tracked and get visit-open messages at any depth.
     */
    HashMap visitorPathList;

    /**
     * Coarsest resolution over which the user pass lets its bin groups continue; built in init
     * from maximumVisitorResStr.
     */
    TimeResolution maximumVisitorRes;

    /**
     * Name of the user-pass analyzer whose messages and context the stat, visit-extra and move
     * passes use; null means messages from any sender are accepted.
     */
    String userAnalyzerName;

    boolean visitorTimeBinMemoryModelIsCompact = false;


    /**
     * Root path "/", under which each user's overall last request time and each visit's totals are
     * kept.
     */
    String topPathStr;
    RequestPath topPath;
    /**
     * Refreshed on each user-pass message from the current group's index map, since indexes are
     * per time bin group.
     */
    int topPathIndex;
    private String maximumVisitorResStr;

    public VisitorAndVisitAnalyzer()
    {
        setUp();
    }

    /**
     * Only creates the path set and the root path; all configurable values are set in
     * configureInternal.
     */
    private void setUp()
    {
        visitorPathList = new HashMap();

        topPathStr = "/";
        topPath = new RequestPath(topPathStr);

    }
    
    /**
     * Lets the user-pass inactivity limit be given directly, which the visit-extra and move passes
     * need because configuration does not set it for them.
     */
    public void setMaxInactivityS(int maxInactivityS){
    	this.maxInactivityS = maxInactivityS;
    }
    
    public void setVisitorPass(int visitorPass) {
    	this.visitorPass = visitorPass;
    }

    /**
     * Reads only the properties relevant to the selected pass, so settings for other passes keep
     * their field defaults.
     */
    protected void configureInternal(AnalyzerConfiguration config)
            throws IllegalArgumentException
    {
        // Any value other than "stat", "user" or "visitextra" selects the move pass, e.g. "move"
        // or a misspelt value.
        String pass = config.getProperty("visitorpass", "stat");

        if (pass.equals("stat")) {
            visitorPass = PASS_STAT;
        } else if (pass.equals("user")) {
            visitorPass = PASS_USER;
        } else if (pass.equals("visitextra")) {
            visitorPass = PASS_VISITEXTRA;
        } else {
            visitorPass = PASS_MOVE;
        }

        // Settings needed only while tracking individual users.
        if (visitorPass == PASS_USER) {
            maxInactivityS = config.getPropertyAsInt("maxinactivitys", 600);
            shouldLogMove = config.getPropertyAsBoolean("shouldlogmove", false);
            visitorMaxLevels = config.getPropertyAsInt("visitormaxlevels", 2);
            visitMaxLevels = config.getPropertyAsInt("visitmaxlevels", 2);

            int i=0;
            String path=null;
            // Stops at the first missing index, so with visitorpath0, visitorpath1 and
            // visitorpath3 the last one is not read.
            while ((path=config.getProperty("visitorpath"+i)) != null) {
                visitorPathList.put(path, path);
                i++;
            }

            // Kept as a string because parsing needs the manager's calendar, which is only
            // available in init.
            maximumVisitorResStr = config.getProperty("maximumvisitorresolution", "MONTH");

            userIdField = config.getProperty("userid", "userid");
            String memModel = config.getProperty("memorymodel", "full");
            // Any value other than "compact" selects the full model.
            if (memModel.equals("compact")) {
                visitorTimeBinMemoryModelIsCompact=true;
            } else {
                visitorTimeBinMemoryModelIsCompact=false;
            }
        }

        // These passes consume user-pass output and need to know which analyzer produced it.
        if (visitorPass == PASS_STAT || visitorPass == PASS_VISITEXTRA ||
            visitorPass == PASS_MOVE) {
            userAnalyzerName = config.getProperty("useranalyzer");
            if (userAnalyzerName == null) {
                logger.logp(Level.CONFIG, CLASS, "configureInternal", "Warnbing: analyzer " +
                        name + " is listening to ALL USER pass analyzers" +
                        " (like 'visitors'). Probably NOT what you want."+
                        " Add useranalyzer property to configuration.");
            }
        }

        // Only the stat pass counts hits; its default depth of 3 replaces the field default of 9.
        if (visitorPass == PASS_STAT) {
            hitMaxLevels = config.getPropertyAsInt("hitmaxlevels", 3);
        }

        // These passes read the access path and flag straight from log messages.
        if (visitorPass == PASS_STAT || visitorPass == PASS_USER) {
            flagField = config.getProperty("flag", null);
            accessPathField = config.getProperty("accesspath", "accesspath");
        }

        // Move-related settings are read both where moves are produced and where they are counted.
        if (visitorPass == PASS_MOVE || visitorPass == PASS_USER) {
            moveInfoField = config.getProperty("moveinfo", "templatepath");
            toMoveLevels = config.getPropertyAsInt("tomovelevels", 2);
            fromMoveLevels = config.getPropertyAsInt("frommovelevels", 2);
        }

        // report0 is read before the loop, so the counter starts at 1 and the next property read
        // is report1; the list ends at the first gap.
        String reportProperty = "report0";
        List reportList = new LinkedList();

        int i = 1;
        String report = config.getProperty(reportProperty);
        while (report != null) {
            reportList.add(report);

            // increment report property
            report = config.getProperty("report" + i);
            i++;
        }

        reports = (String[]) reportList.toArray(new String[0]);
    }

    public void init(ServerAnalyzerContext context)
    {
        // Lets the base class set up first; the user pass then needs the manager's calendar to
        // build its maximum resolution.
        super.init(context);

        if (visitorPass == PASS_USER) {

            // createTimeResolution yields null for an unrecognised string, in which case a
            // resolution is built from the constant 12 with the same calendar.
            maximumVisitorRes = TimeResolution.createTimeResolution(maximumVisitorResStr, context.getManager().getCalendar());
            if (maximumVisitorRes == null) {
                maximumVisitorRes = new TimeResolution(12,
                                                       context.getManager().getCalendar());
            }
        }
    }


    /**
     * Dispatches on the configured pass. A missing field is logged at FINE and any other exception
     * is printed, so no exception reaches the caller and the message is simply dropped.
     */
    public void message(LogMsg msg, TimeSelection timeSelection,
            ServerAnalyzerContext context)
    {
        try {
            if (visitorPass == PASS_STAT) {
                messageStat(msg, timeSelection, context);
            } else if (visitorPass == PASS_USER) {
                messageUser(msg, timeSelection, context);
            } else if (visitorPass == PASS_MOVE) {
                messageMove(msg, timeSelection, context);
            } else if (visitorPass == PASS_VISITEXTRA) {
                messageVisitExtra(msg, timeSelection, context);
            }
        } catch (NoSuchFieldException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS, "message", "Field missing in message", e);
                logger.logp(Level.FINE, CLASS, "message", "Message", new Object[] {msg});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the map lazily on first use, so each time bin group gets its own path-to-index map
     * under the "pathindexmap" scratchpad key.
     */
    protected static HashMap getPathIndexMap(TimeBinGroup tbg) {
        String key = "pathindexmap";
        HashMap map = (HashMap) tbg.getScratchpad(key);
        if (map == null) {
            map = new HashMap();
            putPathIndexMap(tbg, map);
        }
        return map;
    }

    protected static void putPathIndexMap(TimeBinGroup tbg, HashMap map) {
        String key = "pathindexmap";
        tbg.putScratchpad(key, map);
    }

    /**
     * Makes a snapshot of the path index map of the given time bin group.
     */
    static HashMap getPathIndexMapCopy(TimeBinGroup tbg) {
        HashMap map = getPathIndexMap(tbg);
        synchronized(map) {
            return (HashMap) map.clone();
        }
    }

    /**
     * Synchronizes on the map itself, shared by every user's bin in the group.
     */
    protected Integer lookupIndex(String key, TimeBinGroup tbg) {
        HashMap map = getPathIndexMap(tbg);
        synchronized(map) {
            return (Integer) map.get(key);
        }
    }

    protected void storeIndex(String key, Integer index, TimeBinGroup tbg) {
        HashMap map = getPathIndexMap(tbg);
        synchronized(map) {
            map.put(key, index);
        }
    }


    /**
     * Builds "/seg0/seg1/…" from the first levels segments; levels 0 gives "/", and levels larger
     * than the path's segment count would run past the array. Example: segments [news, sport,
     * today] with levels 2 give "/news/sport".
     */
    protected int getPathIndex(RequestPath path, int levels, TimeBinGroup tbg) {
        StringBuffer keyB = new StringBuffer();

        keyB.append('/');
        for (int i=0; i<levels; i++) {
            keyB.append(path.path[i]);
            if (i+1 < levels) {
                keyB.append('/');
            }
        }
        String key = keyB.toString();

        return getPathIndex(key, tbg);
    }

    /**
     * Returns the known index for key, or assigns the next free one; indexes are dense from 0 per
     * group, e.g. the first new key gets 0 and the next gets 1, and they are not reused.
     */
    protected int getPathIndex(String key, TimeBinGroup tbg) {

        Integer index = lookupIndex(key, tbg);
        if (index != null) {
            return index.intValue();
        }

        // The counter lives in the same group scratchpad as the map, so it restarts at 0 for each
        // new group along with the map.
        Integer nextFree = (Integer) tbg.getScratchpad("___nextfree");
        if (nextFree == null) {
            nextFree = new Integer(0);
        }

        storeIndex(key, nextFree, tbg);
        int ret = nextFree.intValue();

        nextFree = new Integer(nextFree.intValue() + 1);
        tbg.putScratchpad("___nextfree", nextFree);

        return ret;
    }

    /**
     * Processes one request for one user: may close the previous visit and open a new one,
     * optionally sends a move message, then walks the path's prefixes to send visit-open messages
     * and record access times.
     */
    protected void messageUser(LogMsg msg, TimeSelection timeSelection,
            ServerAnalyzerContext context) throws NoSuchFieldException
    {
        // Requests whose flag is 1 are skipped, and without a configured or readable flag field
        // the flag stays 1; the stat pass counts flag 1 as a request without a user id.
        int flag = 1;
        if (flagField != null) {
            try {
                flag = msg.getFieldAsInt(flagField);
            } catch (Exception ignore) {
                logger.logp(Level.FINEST, CLASS, "messageUser", "Ignored Exception", ignore);
            }
        } else {
            logger.logp(Level.FINEST, CLASS, "messageUser", "No flag field");
        }


        if (flag == 1) {
            return;
        }

        RequestPath path = getRequestPath(msg);
        if (path == null) {
            return;
        }

        // Messages without a user id cannot be tied to a visitor bin and are ignored.
        String userIdStr = msg.getFieldAsString(userIdField);
        if (userIdStr == null) {
            return;
        }
        UserIdPacked userId = new UserIdPacked(userIdStr);

        // All users in this selection share this group's path index map, so an index means the
        // same path in every user's bin.
        TimeBinGroup userTbg = context.getTimeBinGroup(timeSelection);

        VisitorTimeBin vtb = findVisitorTimeBin(timeSelection, userId, context);
        // The compact request-time array is chosen only for a freshly created bin, before any
        // access time has been stored in it.
        if (visitorTimeBinMemoryModelIsCompact) {
            if (vtb.isNew()) {
                vtb.setCompactRequestTimeArray();
            }
        }


        // Read before setLastAccess at the end of this method replaces it, so it still holds the
        // previous request's path for the move message and the prefix comparison.
        RequestPath lastPath = vtb.getLastRequestPath();

        topPathIndex = getPathIndex(topPathStr, userTbg);
        // Times are kept in seconds; messages carry milliseconds.
        int time = (int)(msg.getTime()/1000);
        // The root's access time is updated on every tracked request, so this is the user's last
        // request on any path. Example with maxInactivityS 600: last 1000, now 1700 gives 1000 <
        // 1100, so a new visit starts; now 1500 continues the visit.
        int lastRequestTime =  vtb.getLastRequestTime(topPathIndex);

        // DETECTING VISIT OPEN
        if (lastRequestTime < time - maxInactivityS && visitMaxLevels >= 0) {
            // The user is new OR it has been inactive for maxInactivityS seconds
            // so this is a new visit.

            // perhaps generate visit close msg

            maybeSendVisitClose(lastRequestTime, vtb, msg.getTime(), context);

            // Remember when this visit of the user started
            vtb.setVisitRequestCount(0);
            // Closing happens before these resets so the close message still gets the old visit's
            // start time and request count.
            vtb.setVisitStartTime(time);

            // Generate "visit open" message for the top path
            sendVisitOpenMsg(msg.getTime(), topPathStr, topPath, context);
        }

        // Keeps the root's access time current, which the visit detection above relies on for the
        // next request.
        if (visitorMaxLevels  >= 0 || visitorPathList.size() > 0) {
            // Set time = now in the timebin for the top path

            vtb.setAccessTime(time, topPathIndex);
        }

        // Update request count and visit request count
        vtb.incrementRequestCount();
        // Counted after any reset, so the request that opens a visit is that visit's first
        // request.
        vtb.incrementVisitRequestCount();

        // Log move from last position in the tree to the new one
        if (visitMaxLevels >= 0 && shouldLogMove) {
            // The from-path is absent for a user's first request; messageMove returns without
            // counting a move whose from- or to-path cannot be read.
            LogMsgBase userMoveMsg = new LogMsgBase(msg.getTime(), USER_MOVE);
            if (lastPath != null) {
                userMoveMsg.setField(FIELD_FROMPATH, lastPath);
            }

            if (path != null) {
                userMoveMsg.setField(FIELD_TOPATH, path);
            }

            try {
                String moveInfo = msg.getFieldAsString(moveInfoField);
                if (moveInfo != null) {
                    userMoveMsg.setField(FIELD_MOVEINFO, moveInfo);
                }
            } catch (NoSuchFieldException ignore) {
                logger.logp(Level.FINEST, CLASS, "messageUser", "Ignored Exception", ignore);
                // Ignore
            }

            sendMsg(userMoveMsg, context);
        }

        // Once one segment differs from the last path, every deeper prefix counts as newly entered
        // too.
        boolean notEqual=false;

        // loop over all parts the new path
        for (int i=0; i < path.path.length; ++i) {

            // Prefix made of the first i+1 segments; its index is shared across users via the
            // group's map.
            String pathAsString = path.toString(i+1);

            int pathIndex = getPathIndex(pathAsString, userTbg);

            boolean newVisit=false;

            // Check if this subpath is the same as the user's last visit
            if (notEqual ||
                    lastPath == null ||
                    i+1 > lastPath.path.length ||
                    ! path.path[i].equals(lastPath.path[i]))
            {
                newVisit = true;
                notEqual = true;
            }

            if (! newVisit) {

                // Check if this subpath is new (due to inactivity)
                if (i < visitorMaxLevels) {
                    int lastThisPathReqTime = vtb.getLastRequestTime(pathIndex);
                    if (lastThisPathReqTime < time - maxInactivityS) {
                        newVisit = true;
                    }
                }
            }

            if (newVisit) {
                // Generate Visit open selected part of the visit path
                if (i < visitMaxLevels ||
                        visitorPathList.get(pathAsString) != null) {
                    sendVisitOpenMsg(msg.getTime(), pathAsString, path.sub(i+1), context);
                }
            }

            // The same selection of depths and listed paths gets its access time stored, which is
            // what the inactivity check and countVisitors read later.
            if (i < visitorMaxLevels ||
                    visitorPathList.get(pathAsString) != null) {

                // Set time = now in the timebin of selected part of the path

                // Add the subpath to this timebin:
                vtb.setAccessTime(time, pathIndex);
            }
        }


        // Remembers time and path for the next request; skipped when visit detection is disabled.
        if (visitMaxLevels >= 0) {
            vtb.setLastAccess(time, path);
        }
    }



    /**
     * Returns false when there is no previous request or no visit start (values of 0 or less);
     * otherwise the gap must exceed maxInactivityS. Example with 600: last 1000, now 1600 gives a
     * gap of 600, still open; now 1601 means the visit has ended.
     */
    protected boolean hasVisitEnded(int lastRequestTime,
            VisitorTimeBin vtb, int nowS) {

        if (lastRequestTime <= 0){
            return false;
        }

        int visitStartTime = vtb.getVisitStartTime();

        if (visitStartTime <= 0) {
            return false;
        }

        // Check if there may have been too
        // long time since last request for visit to be alive
        int inactivityTime = nowS - lastRequestTime;

        return inactivityTime > maxInactivityS;
    }

    protected void maybeSendVisitClose(int lastRequestTime,
            VisitorTimeBin vtb,
            long time,
            ServerAnalyzerContext context)
    {
        // Duration runs from visit start to the last request, not to now; e.g. start 1000 and last
        // request 1300 give 300 seconds. The message is timed at the request that reveals the end.
        if (hasVisitEnded(lastRequestTime, vtb, (int)(time/1000))) {
            int visitDuration = lastRequestTime-vtb.getVisitStartTime();
            int visitRequestCnt = vtb.getVisitRequestCount();

            // Generate msg that the visitor is gone
            LogMsgBase msg = createVisitCloseMsg(time,
                                                 visitRequestCnt,
                                                 vtb.getVisitStartTime(),
                                                 visitDuration);

            sendMsg(msg, context);
        }
    }

    /**
     * The bin class is passed by name so the context can create the bin when this user has none
     * yet in the selection.
     */
    protected VisitorTimeBin findVisitorTimeBin(
            TimeSelection timeSelection, UserIdPacked userId,
            ServerAnalyzerContext context)
    {
        return (VisitorTimeBin) context.findTimeBin(timeSelection,
                userId,
                "com.dorvavia.statistics.visitor.VisitorTimeBin");
    }

    /**
     * The path is sent both as a string under accessPathField and as a RequestPath under
     * FIELD_REQUESTPATH; messageStat accepts either form.
     */
    protected void sendVisitOpenMsg(long time, String path, RequestPath rPath,
            ServerAnalyzerContext context)
    {
        LogMsgBase visitMsg = new LogMsgBase(time, VISIT_OPEN);

        if (path != null) {
            visitMsg.setField(accessPathField, path);
        }

        if (rPath != null) {
            visitMsg.setField(FIELD_REQUESTPATH, rPath);
        }

        sendMsg(visitMsg, context);
    }


    /**
     * Numbers are stored as strings; messageVisitExtra reads them back with getFieldAsInt.
     */
    protected LogMsgBase createVisitCloseMsg(long time,
            int visitRequestCnt,
            long visitStartTime,
            long visitDuration) {
        LogMsgBase visitMsg = new LogMsgBase(time, VISIT_CLOSE);
        visitMsg.setField(FIELD_VISITREQUESTCNT, visitRequestCnt+"");
        visitMsg.setField(FIELD_VISITSTARTTIME, visitStartTime+"");
        visitMsg.setField(FIELD_VISITDURATION, visitDuration+"");
        return visitMsg;
    }

    protected void sendVisitCloseMsg(long time,
            int visitRequestCnt,
            long visitStartTime,
            long visitDuration,
            ServerAnalyzerContext context)
    {
        LogMsgBase visitMsg = createVisitCloseMsg(time, visitRequestCnt,
                                                  visitStartTime, visitDuration);
        sendMsg(visitMsg, context);
    }

    protected void sendMsg(LogMsgBase msg, ServerAnalyzerContext context) {
        // Stamps the sender so consuming passes can filter by userAnalyzerName before the manager
        // dispatches the message.
        msg.setField(FIELD_SENDER, name);

        ((ServerManager) context.getManager()).message(msg);
    }

    /**
     * Returns null both when the field is missing and when it holds null, so callers only need a
     * null check.
     */
    RequestPath getRequestPath(LogMsg msg) {
        try {
            String path = msg.getFieldAsString(accessPathField);
            if (path == null) {
                return null;
            }
            return new RequestPath(path);
        } catch (NoSuchFieldException e) {
            logger.logp(Level.FINEST, CLASS, "messageUser",
                        "No path field, will return null", e);
            return null;
        }
    }

    /**
     * Counts visit starts for VISIT_OPEN messages and hit counts for ordinary request messages,
     * into a VisitorStatsTimeBin keyed by path string.
     */
    protected void messageStat(LogMsg msg, TimeSelection timeSelection,
            ServerAnalyzerContext context) throws NoSuchFieldException
    {
        String path = null;
        RequestPath rPath = null;

        // Sort out msg with no "open to the public" path:
        // ----------------------------------------------
        // Handle both messages with a path and with a rpath:
        // **************************************************
        // - Original messages have the access path as a string in msg.getField(accessPathField)
        // - The VISIT_OPEN messages have the access path in msg.getField(FIELD_REQUESTPATH)

        try {
            path = msg.getFieldAsString(accessPathField);
        } catch (NoSuchFieldException e){
            logger.logp(Level.FINEST, CLASS, "messageStat",
                        "No access path field", e);
            // ignore
        }
        try {
            rPath = (RequestPath) msg.getField(FIELD_REQUESTPATH);
        } catch (NoSuchFieldException e){
            logger.logp(Level.FINEST, CLASS, "messageStat",
                        "No request path field", e);
            // ignore
        }

        // Messages with neither path form are not about a path at all.
        if (path == null && rPath == null) {
            return;
        }

        // Both forms are needed below: the string for nothing more than presence, the RequestPath
        // for segment access and prefix strings.
        if (path != null && rPath == null) {
            rPath = new RequestPath(path);
        } else if (path == null && rPath != null) {
            path = rPath.toString();
        }

        if (msg.getType().equals(VISIT_OPEN)) {
            // handle visit open
            // -----------------
            // Increment the "number of visits started" of the access path

            try {
                // The sender field is read before the filter, so a VISIT_OPEN without it is logged
                // and not counted.
                String sender = msg.getFieldAsString(FIELD_SENDER);
                if (userAnalyzerName == null ||
                        sender.equals(userAnalyzerName)) {

                    VisitorStatsTimeBin vst;
                    vst = (VisitorStatsTimeBin) context.findTimeBin(timeSelection,
                            rPath.toString(),
                            "com.dorvavia.statistics.visitor.VisitorStatsTimeBin");
                    vst.nofVisitsStarted++;
                }
            } catch (NoSuchFieldException e) {
                logger.logp(Level.FINEST, CLASS, "messageStat",
                            "No sender field", e);
                // ignore
            }
        } else {
            // handle ordinary message
            // -----------------------

            int flag = 1;
            if (flagField != null) {
                try {
                    flag = msg.getFieldAsInt(flagField);
                } catch (Exception ignore) {
                    logger.logp(Level.FINEST, CLASS, "messageStat",
                                "No flag field", ignore);
                    // Ignore
                }
            }

            // Handle propper (long) path:
            // ---------------------------

            if (rPath.path.length <= hitMaxLevels) {

                VisitorStatsTimeBin vst;

                vst = (VisitorStatsTimeBin) context.findTimeBin(timeSelection,
                        rPath.toString(),
                        "com.dorvavia.statistics.visitor.VisitorStatsTimeBin");

                if (flag == 1) {
                    vst.nofRequestWithoutUserId++;
                } else {
                    vst.nofRequestWithUserId++;
                }

            }
            // Handle the prefixes of the path:
            // --------------------------------

            for (int i=0; i<= rPath.path.length && i <= hitMaxLevels; i++) {
                String p = rPath.toString(i);
                VisitorStatsTimeBin vst;

                vst = (VisitorStatsTimeBin) context.findTimeBin(timeSelection,
                        p,
                        "com.dorvavia.statistics.visitor.VisitorStatsTimeBin");

                if (flag == 1) {
                    vst.nofAccRequestWithoutUserId++;
                } else {
                    vst.nofAccRequestWithUserId++;
                }
            }
        }
    }

    /**
     * Only VISIT_CLOSE messages matter; their totals go into one VisitExtraTimeBin per selection,
     * keyed by the root path.
     */
    protected void messageVisitExtra(LogMsg msg, TimeSelection timeSelection,
            ServerAnalyzerContext context) throws NoSuchFieldException
    {
        if (msg.getType().equals(VISIT_CLOSE)) {
            String sender = null;
            try {
                sender = msg.getFieldAsString(FIELD_SENDER);
            } catch (NoSuchFieldException e) {
                logger.logp(Level.FINEST, CLASS, "messageVisitExtra",
                            "No sender field", e);
                // ignore
            }
            // A message without a sender is still counted when no user analyzer is configured.
            if (userAnalyzerName == null ||
                (sender != null && sender.equals(userAnalyzerName)))
            {
                // the number of requests in the closed visit:
                // the duration of the closed visit:
                VisitExtraTimeBin vetb = (VisitExtraTimeBin) context.findTimeBin(timeSelection,
                        topPathStr,
                        "com.dorvavia.statistics.visitor.VisitExtraTimeBin");

                try {
                    int visitRequestCnt = msg.getFieldAsInt(FIELD_VISITREQUESTCNT);
                    int visitDuration = msg.getFieldAsInt(FIELD_VISITDURATION);

                    vetb.nofRequests += visitRequestCnt;
                    vetb.nofVisitsClosed++;
                    // One-request visits are also counted separately from all closed visits.
                    if (visitRequestCnt == 1) {
                        vetb.nof1RequestVisitsClosed++;
                    }
                    // Accumulated seconds; dividing by nofVisitsClosed gives the mean visit
                    // duration.
                    vetb.accTimeOfClosedVisits += visitDuration;
                } catch (NoSuchFieldException e) {
                    logger.logp(Level.WARNING, CLASS, "messageVisitExtra",
                                "Broken Message", e);
                }
            }
        }
    }

    /**
     * Records both ends of a move; a message missing either path field is dropped without
     * counting.
     */
    protected void messageMove(LogMsg msg, TimeSelection timeSelection,
            ServerAnalyzerContext context) throws NoSuchFieldException
    {
        RequestPath fromPath = null;
        RequestPath toPath = null;

        try {
            fromPath = (RequestPath) msg.getField(FIELD_FROMPATH);
        } catch (NoSuchFieldException e) {
            return;
        }
        try {
            toPath = (RequestPath) msg.getField(FIELD_TOPATH);
        } catch (NoSuchFieldException e) {
            return;
        }

        // Both calls pass true: outMove then adds one current visitor at the destination and
        // inMove removes one at the origin.
        outMove(timeSelection, fromPath, toPath, context, true);
        inMove(timeSelection, fromPath, toPath, context, true);
    }



    /**
     * Counts arrivals into toPath per origin in the map keyed "<to>-in"; the first arrival from an
     * origin stores a one-element array that later calls increment in place.
     */
    protected void inMove(TimeSelection timeSelection,
            RequestPath fromPath, RequestPath toPath,
            ServerAnalyzerContext context,
            boolean decVisitorsAtFrom)
    {

        TimeBinHashMap tbhm = (TimeBinHashMap) context.findTimeBin(timeSelection,
                toPath.toString() + "-in",
                "com.dorvavia.statistics.TimeBinHashMap");
        String fromStr = fromPath.toString();
        int[] cnt = (int[]) tbhm.get(fromStr);
        if (cnt == null) {
            cnt = new int[] { 1 };
            tbhm.set(fromStr, cnt);
        } else {
            cnt[0]++;
        }


        /// One down at the other end...
        if (decVisitorsAtFrom) {
            tbhm = (TimeBinHashMap) context.findTimeBin(timeSelection,
                    fromPath.toString() + "-out",
                    "com.dorvavia.statistics.TimeBinHashMap");
            String countKey = "visitorCnt";
            cnt = (int[]) tbhm.get(countKey);
            if (cnt == null) {
                cnt = new int[] { 0 };
                tbhm.set(countKey, cnt);
            } else {
                if (cnt[0] > 0) {
                    cnt[0]--;
                }
            }
        }
    }

    /**
     * Counts departures from fromPath per destination in the map keyed "<from>-out", with the same
     * in-place array counting as inMove.
     */
    protected void outMove(TimeSelection timeSelection,
            RequestPath fromPath, RequestPath toPath,
            ServerAnalyzerContext context,
            boolean incVisitorsAtTo)
    {

        TimeBinHashMap tbhm = (TimeBinHashMap) context.findTimeBin(timeSelection,
                fromPath.toString() + "-out",
                "com.dorvavia.statistics.TimeBinHashMap");
        String toStr = toPath.toString();
        int[] cnt = (int[]) tbhm.get(toStr);
        if (cnt == null) {
            cnt = new int[] { 1 };
            tbhm.set(toStr, cnt);
        } else {
            cnt[0]++;
        }



        if (incVisitorsAtTo) {
            incVisitorsAt(timeSelection, toPath, context);
        }
    }

    /**
     * Adds one current visitor at toPath, kept under "visitorCnt" in that path's "-out" map next
     * to its departure counts.
     */
    protected void incVisitorsAt(TimeSelection timeSelection,
            RequestPath toPath,
            ServerAnalyzerContext context) {

        TimeBinHashMap tbhm = (TimeBinHashMap) context.findTimeBin(timeSelection,
                toPath.toString() + "-out",
                "com.dorvavia.statistics.TimeBinHashMap");
        String countKey = "visitorCnt";
        int[] cnt = (int[]) tbhm.get(countKey);
        if (cnt == null) {
            cnt = new int[] { 1 };
            tbhm.set(countKey, cnt);
        } else {
            cnt[0]++;
        }

    }


    /**
     * Inverts path-to-index into index-to-path; relies on indexes being 0..size-1 without gaps, as
     * getPathIndex assigns them. Example: {"/":0, "/a":1} gives ["/", "/a"].
     */
    static String[] getPathIndexToPath( HashMap pathIndexMap) {

        String[] pathIndexToPath = new String[pathIndexMap.size()];

        Iterator paths = pathIndexMap.keySet().iterator();
        while (paths.hasNext()) {
            String path = (String) paths.next();
            Integer pathIndex = (Integer) pathIndexMap.get(path);
            pathIndexToPath[pathIndex.intValue()] = path;
        }
        return pathIndexToPath;
    }


    /**
     * Counts visitors per path: for each user bin in the source group, each path index whose last
     * request time is positive and not before the target's start adds one to that path's
     * nofVisitors in the target group.
     */
    protected void countVisitors(ServerAnalyzerContext statContext, TimeSelection targetSel,
                                 ServerAnalyzerContext userContext, TimeSelection sourceSel) {

        logger.entering(CLASS, "countVisitors", new Object[] { statContext, targetSel, userContext, sourceSel });
        try {

            // the user pass analyzer user context
            TimeBinGroup sourceTbg = userContext.getTimeBinGroup(sourceSel);

            // the statistics timeBinGroup where the counts are stored:
            TimeBinGroup targetTbg = statContext.getTimeBinGroup(targetSel);

            if (logger.isLoggable(Level.FINEST)) {
                logger.logp(Level.FINEST, CLASS, "countVisitors", "Target and source", new Object[] {  targetTbg, sourceTbg });
            }

            // no source data (no timebingroup)
            if (sourceTbg==null) {
                return;
            }
            // not enough data (no timebingroup)
            if (targetTbg==null){
                return;
            }

            // A snapshot is used because the user pass may still add paths to the live map while
            // this loop runs.
            HashMap pathIndexMap = VisitorAndVisitAnalyzer.getPathIndexMapCopy(sourceTbg);
            String[] pathIndexToPath = VisitorAndVisitAnalyzer.getPathIndexToPath(pathIndexMap);

            // Statistics count:
            int sumOfRequestTimesLength=0; // all nodes
            int totalNofPathsForUser=0; // only paths with a recorded request time

            // loop over all VisitorTimeBins
            Iterator iter = sourceTbg.getKeySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();

                VisitorTimeBin vtb = (VisitorTimeBin) sourceTbg.getTimeBin(key);

                // statistics count:
                int n=vtb.getNofRequestTimes();
                sumOfRequestTimesLength+=n;

                // loop over access time for different request path at last visit (index = FIXED "path id"):
                for(int i=0; i<n; i++) {
                    String path = pathIndexToPath[i]; // the access path (string) associated with the index i
                    int requestTime = vtb.getLastRequestTime(i);
                    if (!(requestTime <= 0)) {
                        // Stored times are seconds; the selection's start time is in milliseconds.
                        long time = 1000L*requestTime;

                        totalNofPathsForUser++;
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.logp(Level.FINEST, CLASS, "countVisitors", "Checking visit time", new Object[] {key, path, new Date(time), targetSel });
                        }

                        if (time >= targetSel.getStartTime()) {
                            addVisitor(statContext, targetTbg, path);
                        }
                    }
                }
            }
            // Summary logging only for resolutions whose number is at least 6; the averages divide
            // as doubles, so an empty source group gives NaN instead of an exception.
            if (targetSel.getTimeResolution().getResolution() >= 6) {
                logger.logp(Level.INFO, CLASS, "countVisitors",
                            "### visitorstat at " + targetSel + ": keys=" + 
                            targetTbg.getKeyCount() +
                            " avg.nofPathsPerUser=" + 
                            ( (double)(sumOfRequestTimesLength) / (double)(sourceTbg.getKeyCount()) ) + 
                            " visitors.keycount="+sourceTbg.getKeyCount()+
                            ", nextFree="+pathIndexMap.size() +
                            " avg.nofVisitedPathsPerUser="+
                            ((double)totalNofPathsForUser/(double)sourceTbg.getKeyCount()) );
            }

        } finally {
            logger.exiting(CLASS, "countVisitors");
        }
    }

    /**
     * The bin is looked up by the target group directly, not by a time selection, and created on
     * first use.
     */
    protected void addVisitor(ServerAnalyzerContext context, TimeBinGroup targetTbg, String path) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.entering(CLASS, "addVisitor", new Object[] { targetTbg, path });
        }

        try {

            // the statistics timebin with the prepared counts:
            // - note that path is a string representing the page:
            VisitorStatsTimeBin vst = (VisitorStatsTimeBin) context.findTimeBin(targetTbg,
                    path,
                    "com.dorvavia.statistics.visitor.VisitorStatsTimeBin");
            vst.nofVisitors++;

        } finally {
            if (logger.isLoggable(Level.FINEST)) {
                logger.exiting(CLASS, "addVisitor");
            }
        }
    }

    /**
     * Takes the first resolution listed as sourced from null as the user analyzer's finest one;
     * null when the list is empty.
     */
    protected TimeResolution getUserAnalyzerFinestResolution(ServerAnalyzerContext userContext) {
        List resList = userContext.getResolutionsSourcedFrom(null);
        if (resList.size() > 0) {
            return (TimeResolution) resList.get(0);
        }
        return null;
    }

    /**
     * Among the user analyzer's selections at its finest resolution, picks the last one whose end
     * does not pass the target's end. An end is upToTime when positive, otherwise the next
     * selection's start minus 1 ms. Example: a day target with hourly user selections gives that
     * day's last hour. With no selections, the target itself is returned.
     */
    protected TimeSelection getLastUserFinestSelection(ServerAnalyzerContext userContext, TimeSelection target) {
        logger.entering(CLASS, "getLastUserFinestSelection", new Object[] { userContext.getName(), target });

        TimeSelection last = target;

        try {
            // the finest resolution of the user pass analyzer is used for calculating the visitors
            TimeResolution rawUserRes = getUserAnalyzerFinestResolution(userContext);

            List selections = userContext.getSelectionsWithGroups(target, rawUserRes);
            if (selections.size() > 0) {
                Iterator selIter = selections.iterator();
                last = (TimeSelection) selections.get(0); // never empty
                // The iterator starts again at the first element, so the first selection is
                // compared with the target as well; if even it ends later, it is still returned.
                while (selIter.hasNext()) {
                    TimeSelection nextCandidate = (TimeSelection) selIter.next();

                    long candEndTime = nextCandidate.next().getStartTime() - 1;
                    if (nextCandidate.getUpToTime() > 0) {
                        candEndTime = nextCandidate.getUpToTime();
                    }
                    long targetEndTime = target.next().getStartTime() - 1;
                    if (target.getUpToTime() > 0) {
                        targetEndTime = target.getUpToTime();
                    }
                    if (candEndTime > targetEndTime) {
                        return last;
                    } else {
                        last = nextCandidate;
                    }
                }
            } else {
                last = target;
            }
            return last;
        } finally {
            logger.exiting(CLASS, "getLastUserFinestSelection", last);
        }
    }

    /**
     * Before a selection closes, handles visits still open in the user pass, but only when the
     * closing selection covers the end of the user pass's last finest selection inside it.
     */
    public void lastCallBeforeClose(TimeSelection aboutToBeClosed, ServerAnalyzerContext context) {
        logger.entering(CLASS, "lastCallBeforeClose", new Object[] { aboutToBeClosed, context.getName() });

        if (visitorPass == PASS_VISITEXTRA) {
            // count all open visitors as closed

            try {
                if (userAnalyzerName == null) {
                    logger.logp(Level.CONFIG, CLASS, "lastCallBeforeClose",
                                "Warning: analyzer " + name + 
                                " has no configured useranalyzer." +
                                " Add useranalysername to configure." +
                                " Check for visit close NOT performed.");
                    return;
                }

                ServerAnalyzerContext userContext =
                        (ServerAnalyzerContext) context.getManager().getAnalyzerContext(userAnalyzerName);

                if (userContext == null) {
                    return;
                }

                // if tbg about to be closed is not last for the user pass analyzer end now
                // if tbg about to be closed is last for the user pass analyzer end close user visits

                TimeSelection lastUserSelection = getLastUserFinestSelection(userContext, aboutToBeClosed);

                if (aboutToBeClosed.covers(lastUserSelection.getLastTime())) {

                    TimeBinGroup sourceTbg = userContext.getTimeBinGroup(lastUserSelection);
                    if (sourceTbg == null) {
                        logger.logp(Level.FINER, CLASS, "lastCallBeforeClose",
                                    "VISITEXTRA PASS: lastCallBeforeClose of nonexisting tbg! " + aboutToBeClosed);
                        return;
                    }

                    // Open visits are judged against the start of the closing selection, in
                    // seconds.
                    int timeS = (int)(aboutToBeClosed.getStartTime()/1000);

                    // loop over all VisitorTimeBins
                    Iterator iter = sourceTbg.getKeySet().iterator();
                    while (iter.hasNext()) {
                        Object key = iter.next();

                        VisitorTimeBin vtb = (VisitorTimeBin) sourceTbg.getTimeBin(key);
                        if (vtb == null) {
                            continue;
                        }
                        // Uses the user's overall last request time; visits ended by the cutoff
                        // are counted as closed in the closing selection.
                        if (hasVisitEnded(vtb.getLastRequestTime(), vtb, timeS)) {
                            int visitDuration = vtb.getLastRequestTime() -
                            vtb.getVisitStartTime();

                            int visitRequestCnt = vtb.getVisitRequestCount();

                            // Build closed message and count it in the closing period
                            LogMsgBase closeMsg = createVisitCloseMsg(timeS*1000L,
                                    visitRequestCnt,
                                    vtb.getVisitStartTime(), visitDuration);
                            // Stamped with the user analyzer's name so messageVisitExtra's sender
                            // filter accepts it; it is passed in directly rather than through the
                            // manager.
                            closeMsg.setField(FIELD_SENDER, userAnalyzerName);
                            messageVisitExtra(closeMsg, aboutToBeClosed, context);

                        }

                    }
                }

            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "lastCallBeforeClose", "Exception while PASS VISITEXTRA", e);
            }




        } else if (visitorPass == PASS_MOVE) {

            // count all open visitors as void -> void moves

            try {
                if (userAnalyzerName == null) {
                    logger.logp(Level.CONFIG, CLASS, "lastCallBeforeClose",
                                "Warning: analyzer " + name + " has no configured useranalyzer." +
                                " Add useranalysername to configure.");
                    return;
                }

                ServerAnalyzerContext userContext = (ServerAnalyzerContext) context.getManager().getAnalyzerContext(
                        userAnalyzerName);
                if (userContext == null) {
                    System.err.println("No user pass analyzer, can't find timed-out visits (" + userAnalyzerName +
                                       " has no context)");
                    return;
                }

                TimeSelection lastUserSelection = getLastUserFinestSelection(userContext, aboutToBeClosed);

                if (aboutToBeClosed.covers(lastUserSelection.getLastTime())) {

                    TimeBinGroup sourceTbg = userContext.getTimeBinGroup(lastUserSelection);
                    if (sourceTbg == null) {
                        logger.logp(Level.FINER, CLASS, "lastCallBeforeClose", "USERMOVE PASS: lastCallBeforeClose of nonexisting tbg!");
                        return;
                    }

                    int timeS = (int)(aboutToBeClosed.getStartTime()/1000);

                    // loop over all VisitorTimeBins
                    Iterator iter = sourceTbg.getKeySet().iterator();
                    while (iter.hasNext()) {
                        Object key = iter.next();

                        VisitorTimeBin vtb = (VisitorTimeBin) sourceTbg.getTimeBin(key);
                        if (vtb == null) {
                            continue;
                        }

                        // Ended visits are recorded as a move from the last path to "void" without
                        // changing visitor counts; visits still running add one current visitor at
                        // their last path.
                        if (hasVisitEnded(vtb.getLastRequestTime(), vtb, timeS)) {
                            // ended visits move to the void node

                            RequestPath voidPath = new RequestPath("void");
                            RequestPath p = vtb.getLastRequestPath();
                            outMove(aboutToBeClosed, p, voidPath, context, false);
                            inMove(aboutToBeClosed, p, voidPath, context, false);

                        } else {
                            // - this is for the "visitors" count
                            RequestPath p = vtb.getLastRequestPath();
                            incVisitorsAt(aboutToBeClosed, p, context);
                        }

                    }
                }

            } catch (Exception e) {
                logger.logp(Level.WARNING, CLASS, "lastCallBeforeClose", "Exception while PASS MOVE", e);
            }





        } else if (visitorPass == PASS_STAT) {

            // count all open visitors

            if (userAnalyzerName == null) {
                logger.logp(Level.CONFIG, CLASS, "lastCallBeforeClose", "Warning: analyzer " + name +
                            " has no configured useranalyzer." +
                            " Add useranalysername to configure");
                return;
            }

            ServerAnalyzerContext userContext = (ServerAnalyzerContext) context.getManager().getAnalyzerContext(userAnalyzerName);
            if (userContext == null) {
                return;
            }

            TimeSelection lastUserSelection = getLastUserFinestSelection(userContext, aboutToBeClosed);

            // Visitors are counted only once the closing selection covers the user pass's last
            // finest selection.
            if (aboutToBeClosed.covers(lastUserSelection.getLastTime())) {
                this.countVisitors(context, aboutToBeClosed, userContext, lastUserSelection);
            }

        }
        logger.exiting(CLASS, "lastCallBeforeClose");
    }

    /**
     * Counts visitors into the next target group from the user pass's last finest selection within
     * that target's time span.
     */
    protected void summarizeStatPass(Iterator sourceTimeSelections,
                                     TimeBinGroup previousTarget,
                                     TimeBinGroup nextTarget,
                                     ServerAnalyzerContext context) {

        logger.entering(CLASS, "summarize", new Object[] { sourceTimeSelections, previousTarget, nextTarget, context });
        try {
            if (userAnalyzerName == null) {
                logger.logp(Level.CONFIG, CLASS, "summarizeStatPass",
                            "Warning: analyzer " + name + " has no configured useranalyzer."+
                            " Add useranalysername to configure."+
                            " Summarize NOT performed.");
                return;
            }

            ServerAnalyzerContext userContext = (ServerAnalyzerContext) context.getManager().getAnalyzerContext(
                    userAnalyzerName);
            if (userContext == null) {
                return;
            }

            TimeSelection lastUserSelection = getLastUserFinestSelection(userContext, nextTarget.getTimeSelection());

            this.countVisitors(context, nextTarget.getTimeSelection(), userContext, lastUserSelection);

        } finally {
            logger.exiting(CLASS, "summarizeStatPass");
        }

    }

    public void summarize(Iterator sourceTimeSelections,
                          TimeBinGroup previousTarget,
                          TimeBinGroup nextTarget,
                          ServerAnalyzerContext context) {

        logger.entering(CLASS, "summarize", new Object[] { sourceTimeSelections, previousTarget, nextTarget, context });

        try {
            // The base summary runs first; the stat pass then adds its visitor counts, which need
            // user-pass data.
            super.summarize(sourceTimeSelections, previousTarget, nextTarget, context);

            if (visitorPass == PASS_STAT) {
                summarizeStatPass(sourceTimeSelections, previousTarget, nextTarget, context);
            }

        } finally {
            logger.exiting(CLASS, "summarize");
        }

    }


    public void setupNewTimeBinGroup(TimeBinGroup current, TimeBinGroup next,
            ServerAnalyzerContext context)
    {
        // In the user pass the base setup is done only when current and next start in the same
        // maximumVisitorRes selection, e.g. the same month for MONTH; at a boundary it is skipped.
        // It needs init to have set maximumVisitorRes.
        if (visitorPass == PASS_USER) {
            if (current != null && next != null) {
                TimeSelection currentInVisitorRes;
                currentInVisitorRes = maximumVisitorRes.createSelection(current.getStartTime());
                TimeSelection nextInVisitorRes;
                nextInVisitorRes = maximumVisitorRes.createSelection(next.getStartTime());

                if (currentInVisitorRes.getStartTime() == nextInVisitorRes.getStartTime()) {
                    super.setupNewTimeBinGroup(current, next, context);
                }
            }
        } else {
            super.setupNewTimeBinGroup(current, next, context);
        }
    }



    /**
     * Returns whatever the base class creates, including null; no bin type of its own is made
     * here.
     */
    public TimeBin createTimeBin(TimeSelection timeSelection, Object data, Object key)
    {
        TimeBin bin = super.createTimeBin(timeSelection, data, key);

        if (bin != null) return bin;


        return null;
    }


    /**
     * Presenter class used when none is configured.
     */
    protected String getDefaultPresenterClassName()
    {
        return VisitorAndVisitPresenter.class.getName();
    }
}
