/*
 * Extends the read-only ControllerContext with the setters and extra accessors (path, render
 * controller, output template) needed to fill in a context. ControllerContextImpl implements it
 * field by field.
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

public interface ControllerContextInternal extends ControllerContext
{

    /**
     * Stores an extra value by key. This interface declares no matching getter, so reading the
     * value back needs ControllerContextImpl.get.
     */
    void set(Object key, Object value);

    void setMode(String mode);

    void setContentModel(Model content);

    void setContentId(ContentId id);

    void setView(String view);

    void setModelDomain(ModelDomain modelDomain);

    ContentId[] getPath();

    void setPath(ContentId[] path);

    void setModelFactory(ModelFactory modelFactory);

    void setModelProvider(ModelProvider modelProvider);

    RenderController getController();

    void setController(RenderController controller);

    void setOutputTemplate(OutputTemplate outputTemplate);

    OutputTemplate getOutputTemplate();

    void setApplication(Application application);

    void setRenderId(String renderId);

}
