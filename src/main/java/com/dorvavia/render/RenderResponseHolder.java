/*
 * Keeps an ordered list of a render's output pieces: captured data segments, and wrappers around
 * nested holders, each tagged with a key and a param. Collectors append segments through
 * addChild(RenderResponseData) and remove empty ones with removeChild. Nested holders are wrapped
 * in RenderResponseChildHolder together with a max age and a reference store. The transfer methods
 * later walk the list in order: they either write headers and text of data segments to a response,
 * optionally descending into nested holders, or merge the segments into a single data object.
 */
package com.dorvavia.render;

import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class RenderResponseHolder {
    private static final Logger LOG = LogUtil.getLog();

    private static Set<?> _emptySet = new HashSet(0);

    protected Object _key;

    protected Object _param;

    /**
     * Created on the first add; it mixes RenderResponseData and RenderResponseChildHolder entries
     * in insertion order.
     */
    protected List<Object> _children;
    
    /**
     * Set once a nested holder is accepted and never cleared, not even by removeChild.
     */
    protected boolean _hasNonDataChildren = false;

    protected long _startTime;

    /**
     * Stays zero until close is called.
     */
    protected long _endTime;

    /**
     * When true, nested holders are refused and only data segments are kept.
     */
    protected boolean _dataChildrenOnly = false;

    public RenderResponseHolder(Object key, Object param) {
        _startTime = System.currentTimeMillis();
        _key = key;
        _param = param;
    }

    /**
     * Prints each data segment in compact form and each nested holder only by its key, with a
     * comma after every entry.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Holder(key=" + _key + ",param=" + _param + ")");
        buf.append("{");
        Iterator<?> i = getChildren();
        while (i != null && i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof RenderResponseData) {
                RenderResponseData rrd = (RenderResponseData) obj;
                if (rrd instanceof RenderResponseDataImpl) {
                    buf.append(((RenderResponseDataImpl) rrd).toString(false));
                } else {
                    buf.append(rrd.toString());
                }
                buf.append(",");
            } else if (obj instanceof RenderResponseChildHolder) {
                RenderResponseChildHolder h = (RenderResponseChildHolder) obj;
                buf.append("{key=" + h.getKey() + "},");
            }
        }
        buf.append("})");
        return buf.toString();
    }

    /**
     * Unlike toString, prints nested holders through their own toString and puts a separator only
     * between entries.
     */
    public String toDeepString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Holder(key=" + _key);
        buf.append("{");
        Iterator<?> i = getChildren();
        while (i != null && i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof RenderResponseData) {
                RenderResponseData rrd = (RenderResponseData) obj;
                if (rrd instanceof RenderResponseDataImpl) {
                    buf.append(((RenderResponseDataImpl) rrd).toString(false));
                } else {
                    buf.append(rrd.toString());
                }
            } else if (obj instanceof RenderResponseChildHolder) {
                RenderResponseChildHolder h = (RenderResponseChildHolder) obj;
                buf.append(h.toString());
            }
            if (i.hasNext()) {
                buf.append(", ");
            }
        }
        buf.append("})");
        return buf.toString();
    }

    public Object getKey() {
        return _key;
    }

    public void setKey(Object key) {
        _key = key;
    }

    public Object getParam() {
        return _param;
    }

    public void setParam(Object param) {
        _param = param;
    }

    /**
     * Never returns null: with no children it returns an iterator over a shared empty set,
     * otherwise a live iterator over the list.
     */
    public Iterator<?> getChildren() {
        if (_children == null) {
            return _emptySet.iterator();
        } else {
            return _children.iterator();
        }
    }

    public void setDataChildsOnly(boolean f) {
        _dataChildrenOnly = f;
    }

    /**
     * In data-only mode the child is dropped silently. A child with the same key as this holder is
     * still added after the severe log.
     */
    public void addChild(RenderResponseHolder child, long maxAge, TimeoutReferenceStore refStore) {
        if (_dataChildrenOnly) {
            return;
        }
        
        _hasNonDataChildren = true;
        
        LOG.finer("key=" + getKey() + ": addChild holder " + child.getKey());
        
        if (child.getKey() != null && child.getKey().equals(getKey())) {
            LOG.severe("In response holder key=" + getKey() + ", a child " + 
                       "was added with same key - will cause endless " +
                       "loop in dispatcher");
        }
        
        if (_children == null) {
            _children = new ArrayList<Object>();
        }

        _children.add(new RenderResponseChildHolder(child.getKey(),
                                                    child.getParam(),
                                                    child, maxAge, refStore));
    }

    public void addChild(RenderResponseData data) {
        LOG.finer("key=" + getKey() + ": addChild data " + data);
        if (_children == null) {
            _children = new ArrayList<Object>();
        }
        _children.add(data);
    }

    /**
     * Checks the last entry first by identity, since the segment being closed is normally the one
     * added last. indexOf then removes the first entry equal to the data, so after a tail removal
     * an earlier equal entry is removed as well.
     */
    public void removeChild(RenderResponseData data) {
        if (_children.size() == 0) {
            return;
        }

        if (_children.get(_children.size() - 1) == data) {
            _children.remove(_children.size() - 1);
        }

        int i = _children.indexOf(data);
        if (i >= 0) {
            _children.remove(i);
        }
    }

    public void close() {
        _endTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return _startTime;
    }

    public long getEndTime() {
        return _endTime;
    }

    /**
     * Merges the direct data segments into target through RenderResponseOutImpl.append, collecting
     * their text in one buffer and setting it on target at the end; nested holders are skipped.
     */
    public void transferResult(RenderResponseData target) {
        StringBuffer responseText = new StringBuffer();

        transferResult(this, target, responseText);

        target.setResponseText(responseText.toString());
    }

    protected static void transferResult(RenderResponseHolder holder,
            RenderResponseData target, StringBuffer responseText) {
        Iterator<?> i = holder.getChildren();
        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof RenderResponseData) {
                RenderResponseData rrd = (RenderResponseData) obj;
                RenderResponseOutImpl.append(rrd, target, responseText, true,
                        true);
            }
        }
    }

    /**
     * Writes the headers of all direct data segments before any of their text, so a header from a
     * later segment still comes before the first segment's text; nested holders are not visited.
     */
    public void transferResult(RenderResponse target) throws IOException {
        transferResultHeaders(this, target, false);
        transferResultWriter(this, target, false);
    }

    /**
     * Each call creates its own RenderResponseOutImpl on the target. With recursive set, a nested
     * holder's segments are handled depth first, at the point where its wrapper sits in the list.
     */
    public static void transferResultHeaders(RenderResponseHolder holder,
            RenderResponse target, boolean recursive) throws IOException {
        RenderResponseOutImpl rrOut = new RenderResponseOutImpl(target);

        Iterator<?> i = holder.getChildren();
        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof RenderResponseData) {
                RenderResponseData rrd = (RenderResponseData) obj;
                rrOut.writeResponseHeaders(rrd);
            } else if (obj instanceof RenderResponseChildHolder && recursive) {
                RenderResponseChildHolder ch = (RenderResponseChildHolder) obj;
                if (ch != null) {
                    RenderResponseHolder childHolder = ch.getChild();
                    if (childHolder != null) {
                        transferResultHeaders(childHolder, target, recursive);
                    }
                }
            }
        }
    }

    /**
     * Does the same walk as transferResultHeaders but writes each segment's text, so the text
     * comes out in list order with nested output inlined where its wrapper sits.
     */
    public static void transferResultWriter(RenderResponseHolder holder,
            RenderResponse target, boolean recursive) throws IOException {
        RenderResponseOutImpl rrOut = new RenderResponseOutImpl(target);

        Iterator<?> i = holder.getChildren();
        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof RenderResponseData) {
                RenderResponseData rrd = (RenderResponseData) obj;
                rrOut.writeResponseText(rrd);
            } else if (obj instanceof RenderResponseChildHolder && recursive) {
                RenderResponseChildHolder ch = (RenderResponseChildHolder) obj;
                if (ch != null) {
                    RenderResponseHolder childHolder = ch.getChild();
                    if (childHolder != null) {
                        transferResultWriter(childHolder, target, recursive);
                    }
                }
            }
        }
    }

    /**
     * Only prints a notice to standard output; the holder is left unchanged.
     */
    public void informNotAddChild(RenderResponseHolder child) {
        System.out.println("NOT ADD in " + _key + ", not-add " + child.getKey());

    }

    /**
     * Return true if there is any child that is not "pure data", that is not of
     * the class RenderResponseDataImpl, or RenderResponseData.
     */
    public boolean hasNonPureDataChildren() {
        // The flag reflects accepted addChild calls for holders, not the current contents of the
        // list.
        return _hasNonDataChildren;
    }
}
