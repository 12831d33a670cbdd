/*
 * Holds the per-render state that is filled in through setters and read back through
 * ControllerContext: mode, content model and id, view, path, model domain, factory, provider,
 * application, render controller, output template and render id. Each value is stored as given and
 * returned unchanged, and any value never set is null. A free-form key/value map sits beside the
 * typed fields for extra data.
 */
package com.dorvavia.siteengine.dispatcher;

import com.dorvavia.application.Application;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelFactory;
import com.dorvavia.model.manager.ModelProvider;
import com.dorvavia.render.RenderController;

import java.util.HashMap;
import java.util.Map;

public class ControllerContextImpl implements ControllerContextInternal
{
    /**
     * Backing store for set/get. It is assigned only in the constructor, so it is never null after
     * construction.
     */
    private Map params = null;

    private String mode = null;

    private Model content = null;

    private ContentId contentId = null;

    private String view = null;

    private ModelDomain modelDomain;

    /**
     * Public, and getPath returns this same array reference. A change made through either route is
     * therefore seen by every later reader.
     */
    public ContentId[] path;

    private ModelFactory modelFactory;

    private RenderController controller = null;

    private Application application;

    private ModelProvider modelProvider;

    private OutputTemplate outputTemplate;
    private String renderId;

    public ControllerContextImpl()
    {
        params = new HashMap();
    }

    public void set(Object key, Object value)
    {
        // A second put with an equal key replaces the earlier value. HashMap also accepts a null
        // key or a null value.
        params.put(key, value);
    }

    public Object get(Object key)
    {
        // Returns null both for a missing key and for a key stored with null, so the two cases
        // cannot be told apart here.
        return params.get(key);
    }

    public String getMode()
    {
        return mode;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    public Model getContentModel()
    {
        return this.content;
    }

    public void setContentModel(Model content)
    {
        this.content = content;
    }

    public ContentId getContentId()
    {
        return this.contentId;
    }

    public void setContentId(ContentId contentId)
    {
        this.contentId = contentId;
    }

    public String getView()
    {
        return view;
    }

    public void setView(String view)
    {
        this.view = view;
    }

    public ModelDomain getModelDomain()
    {
        return modelDomain;
    }

    public void setModelDomain(ModelDomain modelDomain)
    {
        this.modelDomain = modelDomain;
    }

    public ContentId[] getPath()
    {
        return path;
    }

    public void setPath(ContentId[] path)
    {
        this.path = path;
    }

    public ModelFactory getModelFactory()
    {
        return modelFactory;
    }

    public void setModelFactory(ModelFactory modelFactory)
    {
        this.modelFactory = modelFactory;
    }

    public ModelProvider getModelProvider()
    {
        return modelProvider;
    }

    public RenderController getController()
    {
        return controller;
    }

    public void setController(RenderController controller)
    {
        this.controller = controller;
    }

    public Application getApplication()
    {
        return application;
    }

    public void setModelProvider(ModelProvider modelProvider)
    {
        this.modelProvider = modelProvider;
    }

    public void setApplication(Application application)
    {
        this.application = application;
    }

    public void setRenderId(String renderId)
    {
        this.renderId = renderId;
    }

    public String getRenderId()
    {
        return renderId;
    }

    public OutputTemplate getOutputTemplate()
    {
        return outputTemplate;
    }

    public void setOutputTemplate(OutputTemplate outputTemplate)
    {
        this.outputTemplate = outputTemplate;
    }
}
