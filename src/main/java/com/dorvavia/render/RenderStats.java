package com.dorvavia.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics of one render level (dispatch): id, key, cache hit, times, info and the nested levels.
 */
public class RenderStats
{
    /** Request attribute holding the stats of the current render level. */
    public static final String ATTR_RENDERSTATS = "com.dorvavia.render.RenderStats";

    /** Info key for the response holder text. */
    public static final String INFO_HOLDER = "holder";

    /** Info key for the cache-keep text a cache hit reports. */
    public static final String INFO_CACHEKEEP = "cacheKeep";

    protected Object _id;
    protected Object _key;
    protected RenderStats _parent;
    protected List<RenderStats> _children = new ArrayList<RenderStats>();
    protected Map<String, Object> _info = new LinkedHashMap<String, Object>();
    protected String _summary;
    protected String _errorMsg;
    protected boolean _cacheHit;
    protected long _cacheMaxAge = -1;

    // Times in milliseconds; -1 until the step is reached.
    protected long _startTime = System.currentTimeMillis();
    protected long _cacheGetTime = -1;
    protected long _renderTime = -1;
    protected long _endTime = -1;

    public Object getId() { return _id; }
    public void setId(Object id) { _id = id; }
    public void setKey(Object key) { _key = key; }
    public RenderStats getParent() { return _parent; }
    public String getSummary() { return _summary; }
    public void setSummary(String summary) { _summary = summary; }
    public void setErrorMsg(String errorMsg) { _errorMsg = errorMsg; }
    public void setCacheHit(boolean cacheHit) { _cacheHit = cacheHit; }
    public void setCacheMaxAge(long cacheMaxAge) { _cacheMaxAge = cacheMaxAge; }

    /**
     * Adds the stats of a nested render level and makes this its parent.
     */
    public synchronized void addChild(RenderStats child)
    {
        child._parent = this;
        _children.add(child);
    }

    public synchronized Object getInfo(String name)
    {
        return _info.get(name);
    }

    public synchronized void setInfo(String name, Object value)
    {
        _info.put(name, value);
    }

    public void beforeCacheGet() { _cacheGetTime = System.currentTimeMillis(); }
    public void beforeRender() { _renderTime = System.currentTimeMillis(); }
    public void afterRender() { _endTime = System.currentTimeMillis(); }

    private long end()
    {
        return _endTime >= 0 ? _endTime : System.currentTimeMillis();
    }

    /** Time from creation until after render (or until now while rendering). */
    public long getTotalTime()
    {
        return end() - _startTime;
    }

    /** Time spent before the cache lookup: controller data and cache key. */
    public long getPreRenderControllerTime()
    {
        return (_cacheGetTime >= 0 ? _cacheGetTime : end()) - _startTime;
    }

    private synchronized long getChildrenTotalTime()
    {
        long t = 0;
        for (RenderStats child : _children)
            t += child.getTotalTime();
        return t;
    }

    /** Total time less the time of the nested levels. */
    public long getOwnTotalTime()
    {
        return Math.max(0, getTotalTime() - getChildrenTotalTime());
    }

    /** Render (or cache hit replay) time less the time of the nested levels. */
    public long getOwnRenderTime()
    {
        if (_renderTime < 0)
            return 0;
        return Math.max(0, end() - _renderTime - getChildrenTotalTime());
    }

    /** Id and total time, for client side machinery. */
    public String toShortString()
    {
        return "id=" + _id + ", total=" + getTotalTime() + "ms";
    }

    /** All figures of this level on one line. */
    public synchronized String toFineString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(toShortString());
        sb.append(", own=").append(getOwnTotalTime()).append("ms");
        sb.append(", controller=").append(getPreRenderControllerTime()).append("ms");
        sb.append(", ownRender=").append(getOwnRenderTime()).append("ms");
        sb.append(", key=").append(_key);
        sb.append(", cacheHit=").append(_cacheHit);
        if (_cacheMaxAge >= 0)
            sb.append(", cacheMaxAge=").append(_cacheMaxAge);
        sb.append(", children=").append(_children.size());
        if (_summary != null)
            sb.append(", summary=").append(_summary);
        if (_errorMsg != null)
            sb.append(", error=").append(_errorMsg);
        sb.append(", info=").append(_info);
        return sb.toString();
    }

    /** This level and every nested level, one indented line each. */
    public String toLongString()
    {
        StringBuffer sb = new StringBuffer();
        appendLong(sb, "");
        return sb.toString();
    }

    private synchronized void appendLong(StringBuffer sb, String indent)
    {
        sb.append(indent).append(toFineString()).append('\n');
        for (RenderStats child : _children)
            child.appendLong(sb, indent + "  ");
    }

    @Override
    public String toString()
    {
        return toLongString();
    }

    /** HTML tables of this level and, nested, its children; the holder text is left out. */
    public synchronized String toHtml()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<table class='table table-bordered'>\n");
        htmlRow(sb, "Id", _id);
        htmlRow(sb, "Summary", _summary);
        htmlRow(sb, "Key", _key);
        htmlRow(sb, "Cache hit", Boolean.valueOf(_cacheHit));
        htmlRow(sb, "Cache max age (ms)", _cacheMaxAge >= 0 ? Long.valueOf(_cacheMaxAge) : null);
        htmlRow(sb, "Total time (ms)", Long.valueOf(getTotalTime()));
        htmlRow(sb, "Own total time (ms)", Long.valueOf(getOwnTotalTime()));
        htmlRow(sb, "Controller time (ms)", Long.valueOf(getPreRenderControllerTime()));
        htmlRow(sb, "Own render time (ms)", Long.valueOf(getOwnRenderTime()));
        htmlRow(sb, "Error", _errorMsg);
        for (Map.Entry<String, Object> e : _info.entrySet()) {
            if (!INFO_HOLDER.equals(e.getKey()))
                htmlRow(sb, e.getKey(), e.getValue());
        }
        sb.append("</table>\n");
        if (!_children.isEmpty()) {
            sb.append("<ul>\n");
            for (RenderStats child : _children)
                sb.append("<li>").append(child.toHtml()).append("</li>\n");
            sb.append("</ul>\n");
        }
        return sb.toString();
    }

    private static void htmlRow(StringBuffer sb, String name, Object value)
    {
        if (value == null)
            return;
        sb.append("<tr><th>").append(escape(name, true)).append("</th><td>")
          .append(escape(value.toString(), true)).append("</td></tr>\n");
    }

    /** A JSON object of this level with its children; the holder text is left out. */
    public synchronized String toJSON()
    {
        StringBuffer sb = new StringBuffer("{");
        jsonField(sb, "id", _id == null ? null : _id.toString()).append(',');
        jsonField(sb, "key", _key == null ? null : _key.toString()).append(',');
        jsonField(sb, "summary", _summary).append(',');
        jsonField(sb, "error", _errorMsg).append(',');
        sb.append("\"cacheHit\":").append(_cacheHit);
        sb.append(",\"cacheMaxAge\":").append(_cacheMaxAge);
        sb.append(",\"totalTime\":").append(getTotalTime());
        sb.append(",\"ownTotalTime\":").append(getOwnTotalTime());
        sb.append(",\"preRenderControllerTime\":").append(getPreRenderControllerTime());
        sb.append(",\"ownRenderTime\":").append(getOwnRenderTime());
        sb.append(",\"info\":{");
        boolean first = true;
        for (Map.Entry<String, Object> e : _info.entrySet()) {
            if (INFO_HOLDER.equals(e.getKey()))
                continue;
            if (!first)
                sb.append(',');
            first = false;
            jsonField(sb, e.getKey(), e.getValue() == null ? null : e.getValue().toString());
        }
        sb.append("},\"children\":[");
        for (Iterator<RenderStats> i = _children.iterator(); i.hasNext(); ) {
            sb.append(i.next().toJSON());
            if (i.hasNext())
                sb.append(',');
        }
        return sb.append("]}").toString();
    }

    private static StringBuffer jsonField(StringBuffer sb, String name, String value)
    {
        sb.append('"').append(escape(name, false)).append("\":");
        if (value == null)
            return sb.append("null");
        return sb.append('"').append(escape(value, false)).append('"');
    }

    /**
     * Escapes text for HTML (html true) or for a JSON string.
     */
    private static String escape(String s, boolean html)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (html) {
                switch (c) {
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '&': sb.append("&amp;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&#39;"); break;
                    default: sb.append(c);
                }
            } else if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", Integer.valueOf(c)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
