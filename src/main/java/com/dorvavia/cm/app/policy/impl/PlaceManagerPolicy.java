package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.ContentRead;
import com.dorvavia.cm.place.PlaceManager;
import com.dorvavia.cm.place.PlaceRenderer;
import com.dorvavia.cm.place.impl.StringToQuote;
import com.dorvavia.cm.policy.ContentPolicy;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Assembles a PlaceManager from the layout and renderer definitions stored
 * in the component groups dorvavia.layoutDefinition and
 * dorvavia.rendererDefinition of its content.
 *
 * Each definition is passed to the PlaceManager config as "key,value".
 */
public class PlaceManagerPolicy extends ContentPolicy
{

    private final static String CLASS = PlaceManagerPolicy.class.getName();

    private final static Logger logger = Logger.getLogger(CLASS);

    public static final ContentId CONTENT_ID =
    	new ExternalContentId("p.PlaceManagerContent");

    final String LAYOUT_DEF_GROUP_NAME = "dorvavia.layoutDefinition";

    final String RENDERER_DEF_GROUP_NAME = "dorvavia.rendererDefinition";

    PlaceManager placeManager;

    @Override
    protected void initSelf()
    {
        // A new PlaceManager is built on every init from the content, where the setters keep the
        // layouts and renderers they add.
        initializePlaceManager();
    }

    void initializePlaceManager()
    {
        final String methodName = "initializePlaceManager";
        // Created before loading, so getPlaceManager returns a manager even if loading below
        // fails.
        placeManager= new PlaceManager();

        ContentRead content = getContent();

        // Each list is built in full before it is applied. A failure while reading layouts
        // therefore loads no layouts and no renderers. A renderer failure keeps every layout but
        // adds no renderers. Failures are only logged.
        try {
            Collection layoutConfigs = getLayoutConfigs(content);
            for (Iterator iterator = layoutConfigs.iterator(); iterator.hasNext();) {
                PlaceManager.PlaceLayoutConfig config = (PlaceManager.PlaceLayoutConfig) iterator.next();
                placeManager.setPlaceLayout(config);
            }

            Collection rendererConfigs = getRendererConfigs(content);
            for (Iterator iterator = rendererConfigs.iterator(); iterator.hasNext();) {
                PlaceManager.PlaceRendererConfig config = (PlaceManager.PlaceRendererConfig) iterator.next();
                placeManager.setPlaceRenderer(config);
            }

        }
        catch (CMException e) {
            logger.logp(Level.SEVERE,CLASS, methodName, "Failed", e);
        } catch (ParseException e) {
            logger.logp(Level.SEVERE,CLASS, methodName, "Failed", e);
        } catch (ClassNotFoundException e) {
            logger.logp(Level.SEVERE,CLASS, methodName, "Failed", e);
        } catch (InstantiationException e) {
            logger.logp(Level.SEVERE,CLASS, methodName, "Failed", e);
        } catch (IllegalAccessException e) {
            logger.logp(Level.SEVERE,CLASS, methodName, "Failed", e);
        }
    }

    public PlaceManager getPlaceManager()
    {
        return placeManager;
    }

    public PlaceManager.PlaceLayoutConfig[] getPlaceLayoutConfigs() {
        // toArray returns a new array, so changing it does not change the manager.
        return (PlaceManager.PlaceLayoutConfig[]) placeManager.getPlaceLayoutConfigs().toArray(new PlaceManager.PlaceLayoutConfig[0]);
    }

    /**
     * Also kept in the content, as the component that getLayoutConfigs reads: its name the quoted domain
     * and layout path, its value the quoted width and height.
     */
    public void setPlaceLayout(String domain, String layoutPath, int width, int height) {
        PlaceManager.PlaceLayoutConfig config = new PlaceManager.PlaceLayoutConfig(domain, layoutPath, width, height);
        placeManager.setPlaceLayout(config);
        StringToQuote key = new StringToQuote();
        key.quote(domain);
        key.quote(layoutPath);
        StringToQuote size = new StringToQuote();
        size.quote(width);
        size.quote(height);
        setDefinition(LAYOUT_DEF_GROUP_NAME, key.toString(), size.toString());
    }

    public PlaceManager.PlaceRendererConfig[] getPlaceRendererConfigs() {
        return (PlaceManager.PlaceRendererConfig[]) placeManager.getPlaceRendererConfigs().toArray(new PlaceManager.PlaceRendererConfig[0]);
    }


    /**
     * Also kept in the content, as the component that getRendererConfigs reads: its name the quoted domain,
     * layout path, content path, mode and user id, its value the quoted 'classname(arglist)' of the renderer.
     * A null renderer removes the entry and its component.
     */
    public void setPlaceRenderer(String domain, String layoutPath, String contentPath, String mode, String userId, PlaceRenderer renderer) {
        placeManager.setPlaceRenderer(domain, layoutPath, contentPath, mode, userId, renderer);
        StringToQuote key = new StringToQuote();
        key.quote(domain);
        key.quote(layoutPath);
        key.quote(contentPath);
        key.quote(mode);
        key.quote(userId);
        String spec = null;
        if (renderer != null) {
            String args = renderer.getConstructorArgs();
            StringToQuote quoted = new StringToQuote();
            quoted.quote(renderer.getClass().getName() + "(" + (args == null ? "" : args) + ")");
            spec = quoted.toString();
        }
        setDefinition(RENDERER_DEF_GROUP_NAME, key.toString(), spec);
    }

    /**
     * Sets (a null value removes) the definition component; the content must be open for writing.
     */
    private void setDefinition(String groupName, String key, String value) {
        try {
            setComponent(groupName, key, value);
        } catch (CMException e) {
            logger.logp(Level.SEVERE, CLASS, "setDefinition", "Could not store " + groupName + "," + key, e);
        }
    }

    Collection getLayoutConfigs(ContentRead content)
        throws CMException, ParseException
    {
        String groupName = LAYOUT_DEF_GROUP_NAME;
        ArrayList retVal = new ArrayList();

        String[] componentNames = content.getComponentNames(LAYOUT_DEF_GROUP_NAME);
        int count = componentNames.length;
        for (int i = 0; i < count; i++) {
            String key = componentNames[i];
            String value = content.getComponent(LAYOUT_DEF_GROUP_NAME, key);
            logger.info("Loading "+LAYOUT_DEF_GROUP_NAME+"," + key + "," + value);
            // The component name and value are joined with a comma; name "a" with value "b,c"
            // becomes "a,b,c". Commas in the value pass through unchanged.
            retVal.add(new PlaceManager.PlaceLayoutConfig(key + ","+ value));
        }
        return retVal;
    }

    Collection getRendererConfigs(ContentRead content)
        throws CMException, ParseException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        String groupName = RENDERER_DEF_GROUP_NAME;
        ArrayList retVal = new ArrayList();

        String[] componentNames = content.getComponentNames(RENDERER_DEF_GROUP_NAME);
        int count = componentNames.length;
        for (int i = 0; i < count; i++) {
            String key = componentNames[i];
            String value = content.getComponent(RENDERER_DEF_GROUP_NAME, key);
            logger.info("Loading "+RENDERER_DEF_GROUP_NAME+"," + key + "," + value);
            // Same joining as for layouts: component name, a comma, then the stored value.
            retVal.add(new PlaceManager.PlaceRendererConfig(key + "," + value));
        }
        return retVal;
    }
}
