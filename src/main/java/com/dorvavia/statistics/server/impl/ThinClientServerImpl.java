/*
 * Answers one thin client request per service call: it reads the parameter table, lets op pick a
 * branch, then writes and flushes one reply. ping, listanalyzers and enqueuemessage need only the
 * manager. The other operations first look up the named analyzer's context and parse resolutions
 * and selections with the manager's calendar. Each reply written starts with the protocol number,
 * put there by the branch itself, by writeError or by the write helpers.
 */
package com.dorvavia.statistics.server.impl;

import com.dorvavia.statistics.AnalyzerContext;
import com.dorvavia.statistics.KeyedTimeBin;
import com.dorvavia.statistics.Manager;
import com.dorvavia.statistics.Presenter;
import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.TimeBinGroup;
import com.dorvavia.statistics.message.MessageServer;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.message.logging.LogMsgConsumer;
import com.dorvavia.statistics.server.ThinClientServer;
import com.dorvavia.statistics.server.ThinTimeBinGenerator;
import com.dorvavia.statistics.thinclient.ThinTimeBin;
import com.dorvavia.statistics.thinclient.impl.ThinRemoteSupportSocketImpl;
import com.dorvavia.statistics.time.TimeMultiSelection;
import com.dorvavia.statistics.time.TimeResolution;
import com.dorvavia.statistics.time.TimeSelection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server side of the thin client protocol (see ThinRemoteSupportSocketImpl): the request is
 * a parameter table (op, analyzer, timeres, timesel, k0.., closedonly); each reply starts with
 * int protocol 1 and an int result: 1 and the data, 0 for no data, or -1 and an error text.
 */
public class ThinClientServerImpl implements ThinClientServer {
    protected static final String CLASS = ThinClientServerImpl.class.getName();
    protected static final Logger logger = Logger.getLogger(CLASS);

    public static final int PROTOCOL = 1;

    /**
     * One instance serves every caller. It keeps only static fields, so concurrent requests share
     * no state through it.
     */
    protected static final ThinClientServerImpl instance = new ThinClientServerImpl();

    public static ThinClientServer getThinClientServer() {
        return instance;
    }

    /**
     * Reads one request from dis and writes its reply to dos. messageServer, if given, takes
     * enqueued messages; otherwise a manager that consumes messages does.
     */
    public void service(DataInputStream dis, DataOutputStream dos, Manager manager,
                        MessageServer messageServer) throws IOException {
        // Only the table is read here; for enqueuemessage the message itself follows on dis and is
        // read by enqueueMessage.
        Hashtable params = ThinRemoteSupportSocketImpl.readParams(dis);
        String op = (String) params.get("op");
        logger.logp(Level.FINE, CLASS, "service", "Request", new Object[] { params });
        // Checked first, so without a manager even ping gets an error reply.
        if (manager == null) {
            writeError(dos, "Manager not found");
        } else if ("ping".equals(op)) {
            dos.writeInt(PROTOCOL);
            dos.writeInt(1);
        } else if ("listanalyzers".equals(op)) {
            writeAnalyzerNameList(manager, dos);
        } else if ("enqueuemessage".equals(op)) {
            enqueueMessage(dis, dos, manager, messageServer);
        } else {
            String analyzerName = (String) params.get("analyzer");
            // A missing analyzer parameter also ends in the not-found error, whose text then reads
            // null.
            AnalyzerContext context = analyzerName == null ? null : manager.getAnalyzerContext(analyzerName);
            if (context == null) {
                writeError(dos, "analyzer not found: " + analyzerName);
            } else if ("available".equals(op)) {
                TimeResolution res = createResolution((String) params.get("timeres"), manager);
                if (res == null) {
                    writeError(dos, "no resolution");
                } else {
                    writeThinAvailableTimeBinGroups(context, res, dos);
                }
            } else if ("getlatestselection".equals(op)) {
                TimeResolution res = createResolution((String) params.get("timeres"), manager);
                // closedonly defaults to true, and only the exact text false turns it off. So
                // FALSE or an absent value keeps it on.
                boolean closedOnly = !"false".equals(params.get("closedonly"));
                TimeSelection sel = res == null ? null
                    : manager.getLatestNonEmptyTimeSelection(analyzerName, res, closedOnly);
                if (sel == null) {
                    writeError(dos, "no selection");
                } else {
                    dos.writeInt(PROTOCOL);
                    dos.writeInt(1);
                    sel.write(dos);
                }
            } else if ("gettimebingroup".equals(op)) {
                String selStr = (String) params.get("timesel");
                TimeSelection sel = selStr == null ? null
                    : TimeSelection.createTimeSelection(selStr, manager.getCalendar());
                if (sel == null) {
                    writeError(dos, "no timeselection");
                } else {
                    List<String> keys = new ArrayList<String>();
                    // Keys are read as k0, k1 and so on up to the first missing index, so k0 and
                    // k2 without k1 yield only k0. No keys at all become null, meaning all bins.
                    for (int i = 0; params.get("k" + i) != null; i++) {
                        keys.add((String) params.get("k" + i));
                    }
                    writeThinTimeBinGroup(context, keys.isEmpty() ? null : keys.toArray(new String[keys.size()]),
                                          sel, dos);
                }
            } else {
                writeError(dos, "unknown operation: " + op);
            }
        }
        dos.flush();
    }

    protected TimeResolution createResolution(String spec, Manager manager) {
        if (spec == null) {
            return null;
        }
        try {
            // Only IllegalArgumentException is turned into null; other runtime exceptions reach
            // service's caller.
            return TimeResolution.createTimeResolution(spec, manager.getCalendar());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    protected void enqueueMessage(DataInputStream dis, DataOutputStream dos, Manager manager,
                                  MessageServer messageServer) throws IOException {
        LogMsg msg;
        try {
            String className = dis.readUTF();
            // The class named by the client is looked up through LogMsg's class loader, must be a
            // LogMsg subclass and needs an accessible no-argument constructor. read then fills the
            // instance from the same stream.
            msg = Class.forName(className, false, LogMsg.class.getClassLoader()).asSubclass(LogMsg.class).newInstance();
            msg.read(dis);
        } catch (IOException e) {
            // Stream failures propagate with no reply written. Any other failure, such as an
            // unknown class, a class that is not a LogMsg or an error while reading, becomes an
            // error reply.
            throw e;
        } catch (Exception e) {
            writeError(dos, "cannot read message: " + e);
            return;
        }
        boolean accepted;
        // A given messageServer takes precedence over the manager. With neither, the message is
        // dropped and accepted is false.
        if (messageServer != null) {
            accepted = messageServer.enqueueMessage(msg);
        } else if (manager instanceof LogMsgConsumer) {
            ((LogMsgConsumer) manager).message(msg);
            accepted = true;
        } else {
            accepted = false;
        }
        // The result code is 1 even when the message was not accepted; the boolean carries that
        // outcome.
        dos.writeInt(PROTOCOL);
        dos.writeInt(1);
        dos.writeBoolean(accepted);
    }

    protected void writeError(DataOutputStream dos, String msg) throws IOException {
        dos.writeInt(PROTOCOL);
        dos.writeInt(-1);
        dos.writeUTF(msg);
    }

    public void writeThinAvailableTimeBinGroups(AnalyzerContext context, TimeResolution res,
                                                DataOutputStream dos) throws IOException {
        TimeMultiSelection tms = context.getAvailableTimeBinGroups(res);
        dos.writeInt(PROTOCOL);
        // A null set, or one whose time span is zero or less, counts as empty and yields code 0
        // with no data.
        if (tms == null || tms.getTimeSpan() <= 0) {
            dos.writeInt(0);
        } else {
            dos.writeInt(1);
            tms.write(dos);
        }
    }

    public void writeThinTimeBinGroup(AnalyzerContext context, String[] keys, TimeSelection sel,
                                      DataOutputStream dos) throws IOException {
        TimeBinGroup group = context.getTimeBinGroup(sel);
        dos.writeInt(PROTOCOL);
        if (group == null) {
            dos.writeInt(0);
            return;
        }
        Presenter presenter = context.getPresenter();
        // Bins are turned into fields with the presenter's help only when the presenter implements
        // ThinTimeBinGenerator.
        ThinTimeBinGenerator generator =
            presenter instanceof ThinTimeBinGenerator ? (ThinTimeBinGenerator) presenter : null;
        // Keys and fields go into two parallel lists first. This lets the bin count be written
        // before the entries, and any failure in getFields happens before the success code is
        // written.
        List<Object> binKeys = new ArrayList<Object>();
        List<Map<String, String>> binFields = new ArrayList<Map<String, String>>();
        if (keys != null) {
            // Requested keys keep their request order. A key with no bin in the group is skipped
            // without notice.
            for (int i = 0; i < keys.length; i++) {
                TimeBin bin = group.getTimeBin(keys[i]);
                if (bin != null) {
                    binKeys.add(keys[i]);
                    binFields.add(getFields(group, bin, generator));
                }
            }
        } else {
            KeyedTimeBin[] bins = group.getKeyTimeBins();
            for (int i = 0; i < bins.length; i++) {
                // Without requested keys every keyed bin is sent, except entries whose bin is
                // null.
                if (bins[i].bin != null) {
                    binKeys.add(bins[i].key);
                    binFields.add(getFields(group, bins[i].bin, generator));
                }
            }
        }
        // The data follows in this order: the selection, the closed flag as int 1 or 0, the server
        // create time as long, and the bin count. Then, for each bin, come its key, its field
        // count and its name-value pairs.
        dos.writeInt(1);
        group.getTimeSelection().write(dos);
        dos.writeInt(group.isClosed() ? 1 : 0);
        dos.writeLong(group.getServerCreateTime());
        dos.writeInt(binKeys.size());
        for (int i = 0; i < binKeys.size(); i++) {
            // Keys from getKeyTimeBins need not be strings, so each key goes out as its
            // String.valueOf text.
            dos.writeUTF(String.valueOf(binKeys.get(i)));
            Map<String, String> fields = binFields.get(i);
            dos.writeInt(fields.size());
            for (Map.Entry<String, String> e : fields.entrySet()) {
                dos.writeUTF(e.getKey());
                // A null field value is sent as an empty string, so the client cannot tell null
                // from empty.
                dos.writeUTF(e.getValue() == null ? "" : e.getValue());
            }
        }
    }

    /** A bin's fields: its own as a ThinTimeBin, else the presenter's, else its text as "value". */
    protected Map<String, String> getFields(TimeBinGroup group, TimeBin bin, ThinTimeBinGenerator generator) {
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        if (bin instanceof ThinTimeBin) {
            ThinTimeBin tb = (ThinTimeBin) bin;
            String[] names = tb.getFieldNames();
            for (int i = 0; i < names.length; i++) {
                fields.put(names[i], tb.getField(names[i]));
            }
            return fields;
        }
        if (generator != null) {
            // The adapter reads and writes the same fields map, so whatever the generator sets
            // lands directly in the result.
            ThinTimeBin target = new ThinTimeBin() {
                public String[] getFieldNames() {
                    return fields.keySet().toArray(new String[fields.size()]);
                }
                public String getField(String fieldName) {
                    return fields.get(fieldName);
                }
                public void setField(String fieldName, String value) {
                    fields.put(fieldName, value);
                }
            };
            // A negative result means the generator gave up: the partial fields are cleared and
            // the fallback applies. For example, -1 after setting two fields leaves only the value
            // field.
            if (generator.populateThinTimeBin(group, bin, target) >= 0) {
                return fields;
            }
            fields.clear();
        }
        fields.put("value", String.valueOf(bin));
        return fields;
    }

    public void writeAnalyzerNameList(Manager manager, DataOutputStream dos) throws IOException {
        String[] names = manager.listAnalyzers();
        if (names == null) {
            // A null list is sent as count 0, the same as an empty one.
            names = new String[0];
        }
        dos.writeInt(PROTOCOL);
        dos.writeInt(1);
        dos.writeInt(names.length);
        for (int i = 0; i < names.length; i++) {
            dos.writeUTF(names[i]);
        }
    }
}
