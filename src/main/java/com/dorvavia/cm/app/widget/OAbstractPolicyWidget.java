/*
 * Base for widgets that edit a content policy. init runs its setup steps once, in a fixed order,
 * and passes failures to handleError, except OrchidException, which it rethrows. The policy,
 * content session and parent are set from outside, and releaseSelf clears them after unregistering
 * from the session. validate resets the validation state and delegates to validateSelf, which
 * prepares the policy and records a failing result. hasError combines that flag with the one set
 * by handleError. For ComplexPolicyWidget subclasses, init and notifyListeners also walk the child
 * policy widgets.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.SessionListenerRegistry;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.SessionListenerRegistryImpl;
import com.dorvavia.cm.app.widget.impl.ErrorMessageFactory;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.Policy;
import com.dorvavia.cm.policy.PolicyImplBase;
import com.dorvavia.cm.policy.PolicyUtil;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.orchid.ErrorMessageException;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.context.impl.OrchidContextImpl;
import com.dorvavia.orchid.util.impl.ExceptionUtil;
import com.dorvavia.orchid.widget.InternalApiBridge;
import com.dorvavia.orchid.widget.OWidgetBase;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.LocaleUtil;
import com.dorvavia.util.LocalizedException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Abstract base class for the Orchid/Dorvavia integration for a Dorvavia input template.
 */
@PublicApi
public abstract class OAbstractPolicyWidget extends OWidgetBase implements
                                                               OPolicyWidget,
                                                               ErrorHandler
{
    /**
     * Used as the logger name and as the source class in the entering and exiting log records.
     */
    protected static final String CLASS = OAbstractPolicyWidget.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * When set before init, init registers this widget with it and releaseSelf unregisters it.
     * validateSelf and getLocalizedLabel cast it to ContentSessionImpl to reach the message
     * bundle.
     */
    private ContentSession contentSession;

    private Policy policy;

    private String name;

    /**
     * Filled in by init from the policy's input template name, so it stays null before init and
     * when no policy is set.
     */
    private String relativeName;

    private PolicyWidget parent;

    /**
     * Created lazily by getSessionListenerRegistry; notifyListeners and releaseSelf skip it while
     * it is null.
     */
    private SessionListenerRegistryImpl sessionListenerRegistry;

    /**
     * Set through handleError(OrchidContext, String) and setError, independently of
     * validationError.
     */
    private boolean error = false; // error was reported to the user

    /**
     * Set by validateSelf when preparation reports an error; cleared by validate and
     * resetValidationError.
     */
    protected boolean validationError = false;

    /**
     * Starts empty, but validate sets it to null, so getErrorMessage returns null after a
     * validation that finds no error.
     */
    protected String errorMessage = "";

    /**
     * Fully qualified because the interface this class implements has the same simple name in this
     * package; this one displays messages to the user.
     */
    private com.dorvavia.cm.app.widget.impl.ErrorHandler errorHandler = new com.dorvavia.cm.app.widget.impl.ErrorHandler();

    private ErrorMessageFactory errorMessageFactory = new ErrorMessageFactory();

    /**
     * Standard initialization method for dorvavia widgets.
     */
    public void init(OrchidContext oc) throws OrchidException
    {
        logger.entering(CLASS, "init");
        
        // beforeInit feeds the duration logged in finally, which runs on every exit, including a
        // rethrown OrchidException.
        InternalApiBridge.createMetricsReporterOnlyIfNotCreated(oc, this);
        long beforeInit = System.nanoTime();
        
        try {
            // Once setInitialized(true) runs, later calls only log and time. If any step throws
            // first, the flag stays false and the next call repeats every step.
            if (!isInitialized()) {
                if (getTree() == null) {
                    // Only when no tree is set yet; assumes the context is an OrchidContextImpl.
                    setTree(((OrchidContextImpl) oc).getOrchidTree());
                }
    
                if(contentSession != null) {
                    contentSession.registerPolicyWidget(this);
                }
                
                // Order matters: own setup, then Orchid children, then child policy widgets for a
                // ComplexPolicyWidget. Values are read from the policy only after that, so this
                // widget and its children already exist when the values arrive.
                initSelf(oc);
                initChildren(oc);
                if (this instanceof ComplexPolicyWidget) {
                    ((ComplexPolicyWidget)this).initChildPolicyWidgets(oc);
                }
                initValueFromPolicy(oc);
                
                postInit(oc);
    
                // Skipped without a policy, leaving relativeName null.
                if (policy != null) {
                    relativeName = policy.getInputTemplate().getName();
                }
                setInitialized(true);
            }
        } catch (CMException cme) {
            // Reported errors make init return normally but leave the widget uninitialized.
            handleError(cme, oc);
        } catch (ErrorMessageException eme) {
            handleError(eme, oc);
        } catch (OrchidException oe) {
            throw oe;
        } catch (Exception e) {
            // Any other exception shows the localized cm.field.InitError text from the bundle; the
            // exception itself only reaches the log.
            handleError(LocaleUtil
                    .format("cm.field.InitError", oc.getMessageBundle()), e,
                    oc);
        } finally {
            logger.exiting(CLASS, "init");
            InternalApiBridge.logOperationDurationOnPolicyWidgetIfEnabled(this, "Init", beforeInit);
        }
    }

	/**
	 * By default the context is ignored and the no-argument hook is called, so a subclass may
	 * override either one.
	 */
	protected void initValueFromPolicy(OrchidContext oc) throws CMException, OrchidException {
		initValueFromPolicy();
	}

	/**
     * By overriding this method you can get values from the Policy into the
     * Widget.
     */
    public void initValueFromPolicy() throws CMException
    {
    }

    /**
     * Write values from the Widget to the Policy.
     */
    public void store() throws CMException
    {
        // Subclasses put their write-back in storeSelf; store adds nothing around it.
        storeSelf();
    }

    public PrepareResult validate() throws CMException {
        // Earlier results are cleared first, so a pass that ends without error leaves no stale
        // flag behind.
        validationError = false;
        errorMessage = null;
        
        PrepareResult prepareResult = validateSelf();

        return prepareResult;
    }
    
    /**
     * Writes the value to the widget
     */
    public void setPolicy(Policy policy)
    {
        this.policy = policy;
    }

    /**
     * Returns the policy which contains the currently edited data.
     */
    public Policy getPolicy()
    {
        return policy;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Returns the name of the field.
     */
    public String getName()
    {
        // Never returns null; an unset name reads as the empty string.
        if (name == null) {
            return "";
        }
        return name;
    }

    /**
     * Returns the relative name of the field. e.g. last part of the name.
     */
    public String getRelativeName()
    {
        return relativeName;
    }

    public void setParentPolicyWidget(PolicyWidget parent)
    {
        this.parent = parent;
    }

    public PolicyWidget getParentPolicyWidget()
    {
        return parent;
    }

    public String getLabel()
    {
        return PolicyUtil.getLabel(policy);
    }

    /**
     * This method can be overridden to store the value back to the policy.
     */
    public void storeSelf() throws CMException
    {
    }

    public PrepareResult validateSelf() throws CMException {
        // Returns null when no policy is set. A PolicyImplBase gets prepareSelf and any other
        // policy gets prepare(). A result whose isError is true sets validationError and becomes
        // text through the session's message bundle.
        PrepareResult valRes = null;
        
        if (getPolicy() == null) {
            return valRes;
        }
        if (policy instanceof PolicyImplBase) {
            PolicyImplBase policyImplBase = (PolicyImplBase) policy;
            valRes = policyImplBase.prepareSelf();
        } else {
            valRes = policy.prepare();
        }

        if (valRes != null && valRes.isError()) {
            validationError = true;
            errorMessage = valRes
                    .getValidationMessage(((ContentSessionImpl) contentSession).getMessageBundle());
        }
        
        return valRes;
    }

    public void releaseSelf()
    {
        // Runs before contentSession is nulled below, because it needs that reference. The
        // listener registry is cleared after super.releaseSelf.
        if(contentSession != null) {
            contentSession.unregisterPolicyWidget(this);
        }
        
        super.releaseSelf();
        
        if(sessionListenerRegistry != null) {
            sessionListenerRegistry.clear();
        }
        
        // After release, getPolicy, getContentSession and getParentPolicyWidget return null, and
        // getLocalizedLabel returns "".
        policy = null;
        contentSession = null;
        parent = null;
    }

    public ContentSession getContentSession()
    {
        return contentSession;
    }

    public void setContentSession(ContentSession typeInfo)
    {
        this.contentSession = typeInfo;
    }

    public String getLocalizedLabel()
    {
        // Returns "" when the policy, the session or the label is missing. Otherwise the label
        // goes to LocaleUtil.format with the session's bundle, the same way init formats its
        // message key.
        if (getPolicy() != null) {
            String label = getLabel();
            if (contentSession != null && label != null) {
                return LocaleUtil.format(label,
                        ((ContentSessionImpl) contentSession)
                                .getMessageBundle());
            }
        }
        return "";
    }

    /**
     * Returns true if any errors have been set on this or any child widgets.
     */
    public final boolean hasError()
    {
        // A failed prepare with no handleError call still makes this true, because validationError
        // alone suffices.
        return error || validationError;
    }

    /**
     * Returns true if this PolicyWidget itself reported an error.
     */
    public final boolean hasReportedError()
    {
        return error;
    }
    
    /**
     * Returns true if this PolicyWidget itself or a child PolicyWidget reported
     * a validation error through the PrepareCallback
     */
    public final boolean hasValidationError(){
        return validationError;
    }
    
    /**
     * Resets this PolicyWidgets validation of errors reported through the
     * PrepareCall back.
     */
    protected final void resetValidationError() {
        validationError = false;
    }
    
    /**
     * Lets the overriding subclass set the error flag, see
     * {@link #hasError()}
     */
    protected final void setError(boolean error)
    {
        this.error = error;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public final void handleError(OrchidContext oc, String msg)
    {
        // Only records the flag and text. The String-with-exception and LocalizedException
        // overloads call this after displaying the message.
        this.error = true;
        this.errorMessage = msg;
    }

    public final void handleError(String msg, Exception e, OrchidContext oc)
    {
        // Shows msg to the user, records it, then logs it at WARNING with the exception as cause.
        errorHandler.displayError(oc, msg);
        handleError(oc, msg);
        logger.logp(Level.WARNING, getClass().getName(), "handleError", "Error: " +msg, e);
    }

    public final void handleError(ErrorMessageException eme, OrchidContext oc)
    {
        // Delegates entirely to ExceptionUtil; this overload does not set error or errorMessage
        // itself.
        ExceptionUtil.reportError(eme, oc);
    }

    public final void handleError(LocalizedException le, OrchidContext oc)
    {
        // The factory builds the user text from le. The text is displayed, the exception is logged
        // at WARNING, and the text is recorded as errorMessage.
        String localizedErrorMessage = 
            errorMessageFactory.createErrorMessage(oc, le);
        
        errorHandler.displayError(oc, localizedErrorMessage);
        logger.logp(Level.WARNING, getClass().getName(), "handleError", "Error",
            le);

        handleError(oc, localizedErrorMessage);
    }

    public SessionListenerRegistry getSessionListenerRegistry() {
        // Created on first request, so widgets that never register listeners keep the field null.
        if(sessionListenerRegistry == null){
            sessionListenerRegistry = new SessionListenerRegistryImpl();
        }
        return sessionListenerRegistry;
    }
    
    /**
     * Notifies this widget's own registry if it exists, then recurses depth-first into a
     * ComplexPolicyWidget's children. Children that do not extend this class are skipped.
     */
    public void notifyListeners(ContentId contentId, String action) {
        if (sessionListenerRegistry != null) {
            sessionListenerRegistry.notifyListeners(contentId, action);
        }
        
        if (this instanceof ComplexPolicyWidget) {
            Iterator<?> iter = ((ComplexPolicyWidget)this).getChildPolicyWidgets();
            
            while(iter.hasNext()) {
                Object child = iter.next();
                
                if (child instanceof OAbstractPolicyWidget) {
                    ((OAbstractPolicyWidget) child).notifyListeners(contentId, action);
                }    
            }
        }
    }

}
