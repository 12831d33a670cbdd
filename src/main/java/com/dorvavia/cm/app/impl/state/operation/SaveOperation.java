/*
 * Stores the top widget's values and then validates them, stopping the state machine when
 * validation reports a tree error. Store runs before validate, so validation checks the values
 * just taken from the forms. On a tree error, a localized error is reported, the view receives the
 * result to show, and a StopStateMachineException ends the run.
 */
package com.dorvavia.cm.app.impl.state.operation;

import com.dorvavia.cm.app.PolicyWidget;
import com.dorvavia.cm.app.impl.ContentSessionImpl;
import com.dorvavia.cm.app.impl.ViewState;
import com.dorvavia.cm.app.impl.state.ContentSessionUtil;
import com.dorvavia.cm.app.impl.state.Operation;
import com.dorvavia.cm.app.impl.state.StateMachineException;
import com.dorvavia.cm.app.impl.state.StopStateMachineException;
import com.dorvavia.cm.app.orchid.widget.impl.OContentViewBase;
import com.dorvavia.cm.policy.PrepareResult;

import java.util.logging.Logger;

public class SaveOperation
    implements Operation
{
    private static final String CLASS = SaveOperation.class.getName();
    
    private static Logger logger = Logger.getLogger(CLASS);

    @Override
    public void execute(ViewState viewState) throws StateMachineException
    {
        logger.entering(CLASS, "execute");
        
        try
        {
            ContentSessionImpl session = ContentSessionUtil.getContentSession(viewState);
            
            PolicyWidget mainWidget = session.getTopWidget();
            // No top widget means nothing to save, so the step returns without error.
            if (mainWidget == null) {
                return;
            }
            
            mainWidget.store();
    
            PrepareResult prepareResult = mainWidget.validate();
    
            // A null result is treated as valid.
            if (prepareResult != null && prepareResult.isTreeError())
            {
                viewState.getErrorUtil().reportAndLocalizeError("cm.msg.ValidationError");

                ((OContentViewBase) viewState.getView()).handleValidationResult(prepareResult);
                
                throw new StopStateMachineException("Validation error");
            }
        } catch (StateMachineException sme) {
            // A StateMachineException, or any subclass of it, passes through unchanged instead of
            // being wrapped by the general handler below.
            throw sme;
        } catch (Exception e) {
            throw new StateMachineException("Error while saving content",
                    "cm.msg.ErrorWhileSaving", e);
        }
        finally
        {
            logger.exiting(CLASS, "execute");
        }
    }
}
