package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.model.LazyEval;
import com.dorvavia.model.Model;
import com.dorvavia.model.manager.ModelProvider;

import java.util.concurrent.Callable;

/**
 * <p>A model that is set to eval and recalculate value whenever underlying version changes.</p>
 * 
 * <p>Assume there is a symbolic content id. We want the value of this field of the policy in the 
 * model when someone needs it. However, if the symbolic content id changes, we want to recalculate.</p>
 */
final public class LazyEvalRefreshingContent implements LazyEval {

    private final ModelProvider _provider;
    private final Callable<ContentId> _idProvider;
    private final ReadOnlyCMServer _cmServer;
    /**
     * The version the cached model was built from. Null means nothing is cached.
     */
    private VersionedContentId _lastVersion;
    private Model _model;

    LazyEvalRefreshingContent(Callable<ContentId> idProvider, ModelProvider provider, 
            ReadOnlyCMServer cmServer) {
        this._idProvider = idProvider;
        this._provider = provider;
        this._cmServer = cmServer;
    }

    private VersionedContentId lookupCurrentVersion() throws Exception {
        ContentId reference =_idProvider.call();
        
        if (reference == null) {
            return null;
        }
        
        VersionedContentId currentVersion = _cmServer.translateSymbolicContentId(reference);
        return currentVersion;
    }
    
    /**
     * The model is rebuilt only when the id translates to a version other than the cached one. An
     * unchanged version keeps the cached model. A null id clears the cache. Checked exceptions are
     * rethrown wrapped in a RuntimeException.
     */
    public void eval() {
        try {
            VersionedContentId currentVersion = lookupCurrentVersion();
            
            if (currentVersion == null && _lastVersion != null) {
                _lastVersion = null;
                _model = null;
            } else if (currentVersion != null && !currentVersion.equals(_lastVersion)) {
                Model model = _provider.getModel(currentVersion);
                _lastVersion = currentVersion;
                _model = model;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    };

    /**
     * Evaluates on every call, so each read costs one symbolic id translation.
     */
    public Object get() {
        eval();
        return _model;
    }

    /**
     * Remembering cannot be switched on. The version check in eval takes its place.
     */
    public void setRememberEvalValue(boolean rememberValue) {
        throw new UnsupportedOperationException("can't change");
    };

    public boolean isRememberEvalValue() {
        return false;
    };
}
