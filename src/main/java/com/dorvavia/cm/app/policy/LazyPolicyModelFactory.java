package com.dorvavia.cm.app.policy;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.policymvc.PolicyModelDomain;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.LazyEval;
import com.dorvavia.model.LazyEvalInvoke;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * You can use LazyPolicyModelFactory in your policyMVC to convert a ContentId
 * into a LazyEval. This is useful in models/templates where you need a list,
 * but only want the actual content list retrieved when it is accessed in the
 * GUI.
 * 
 * Note that it is not advisable to use LazyPolicyModelFactory if the content
 * list is never used. If LazyEval is constructed for every content list in FTE
 * it might cause serious performance regressions since it is not known if the
 * result is accessed.
 */
@PublicApi
public class LazyPolicyModelFactory {

    private static Logger logger = LogUtil.getLog(ContentListLazyModel.class);

    public LazyPolicyModelFactory() {
    }

    /**
     * Returns null, after logging a warning, when the domain's class has no public
     * getModel(ContentId). The referred id is passed as the only argument.
     */
    public LazyEval createLazyEval(ContentId referredContentId, PolicyModelDomain domain) {

        try {
            Method getModelMethod = createGetModelMethod(domain);
            LazyEval lazyContent = createLazyEvalInvoke(getModelMethod,
                    referredContentId, domain);
            // Switched off so a value is not kept between evaluations.
            lazyContent.setRememberEvalValue (false);
            return lazyContent;
        } catch (NoSuchMethodException e) {

            logger
                    .log(Level.WARNING,
                            "Could not retrieve getter methid on target provider",
                            e);
            return null;
        }
    }

    LazyEval createLazyEvalInvoke(Method method, ContentId referredContentId,
            PolicyModelDomain domain) {
        LazyEval lazyContent = new LazyEvalInvoke(method, domain,
                new Object[] { referredContentId });
        return lazyContent;
    }

    Method createGetModelMethod(PolicyModelDomain domain)
            throws NoSuchMethodException {
        // Class.getMethod finds public methods only, looked up on the domain's runtime class.
        Method method = domain.getClass().getMethod("getModel",
                new Class[] { ContentId.class });
        return method;

    }
}
