package com.dorvavia.orchid.util.impl;

/**
 * Gives access to configuration settings stored in the
 * web.xml file. 
 * <p>
 * Settings will be read from the &lt;param-value&gt; lines of the web.xml
 * file. For example, the line:
 * <pre>
 * &lt;param-value&gt;&lt;param-name&gt;email.host&lt;/param-name&gt;
 * &lt;param-value&gt;&lt;param-value&gt;mail.example&lt;/param-value&gt;&lt;/param-value&gt;
 * </pre>
 * will make getString("email.host") return "mail.example".
 * <p>
 * The scope of the settings can be set by placing the &lt;param-value&gt;
 * in &lt;servlet&gt; lines instead of in the &lt;web-app&gt; root element.
 * <pre>
 * &lt;servlet&gt;
 *   &lt;init-param&gt;
 *     &lt;param-name&gt;widgetfactoryClass&lt;/param-name&gt;
 *     &lt;param-value&gt;com.dorvavia.orchid.xde.XdeWidgetFactory&lt;/param-value&gt;
 *   &lt;init-param&gt;
 * &lt;servlet&gt;
 * </pre>
 * The rules for where parameters should be put:
 * <ul><li>Parameters that relate only to a single Orchid application (=servlet)
 * when several orchid applications runs in the same WAR (Web Archive), 
 * should be added to the &lt;servlet&gt; context. For example, setting the 
 * start page for a particular applet.</li>
 * <li>Parameters that are trying to setting defaults for unspecified parameters
 * should be added to the &lt;web-app&gt; root element. Example, reporting
 * mail bcc address if it is the same for all JSP applications deployed 
 * in a given application server instance.</li>
 * </ul>
 */
public interface ApplicationConfigHandler {

    /**
     * Returns a configuration setting.
     * 
     * @param name the symbolic name for the setting. Checks first
     * for a setting in the &lt;servlet&gt; element with the specified
     * name, if there is none, continues to search for one in the
     * &lt;web-app&gt; element.
     * @return returns the &lt;param-value&gt; as a String if name can be found
     * in the &lt;param-name&gt; or otherwise null.
     */
    public String getString(String name);

    /**
     * Returns a configuration setting.
     * 
     * @param name the symbolic name for the setting. Checks first
     * for a setting in the &lt;servlet&gt; element with the specified
     * name, if there is none, continues to search for one in the
     * &lt;web-app&gt; element.
     * @return returns the &lt;param-value&gt; as an int if name can be found
     * in the &lt;param-name&gt; and that value can be parsed as an int.
     * or otherwise throws a RuntimeException.
     */
    public int getInt(String name);

    /**
     * Returns a configuration setting.
     * 
     * @param name the symbolic name for the setting. Checks first
     * for a setting in the &lt;servlet&gt; element with the specified
     * name, if there is none, continues to search for one in the
     * &lt;web-app&gt; element.
     * @return returns the &lt;param-value&gt; as a double if name can be found
     * in the &lt;param-name&gt; and that value can be parsed as a double.
     * or otherwise throws a RuntimeException.
     */
    public double getDouble(String name);

    /**
     * Returns a configuration setting.
     * 
     * @param name the symbolic name for the setting. Checks first
     * for a setting in the &lt;servlet&gt; element with the specified
     * name, if there is none, continues to search for one in the
     * &lt;web-app&gt; element.
     * @return returns the &lt;param-value&gt; as a boolean if name 
     * can be found, reads true if the value is "true" (ignoring case)
     * and false if it is something else.
     */
    public boolean getBoolean(String name);
}
