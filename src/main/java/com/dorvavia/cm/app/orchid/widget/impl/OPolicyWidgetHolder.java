package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.ContentSession;
import com.dorvavia.cm.app.widget.OPolicyWidget;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OWidget;

/**
 * Interface that every OPolicyWidget holder must implement.
 */
public interface OPolicyWidgetHolder extends OWidget {
  
  /**
   * Sets the {@link OPolicyWidget} held by the OPolicyWidgetHolder.
   * The OPolicyWidget must be initialized before this method is called.
   *  
   * @pre w != null
   * @pre w.isInitialized()
   * @post getPolicyWidget() == w
   */
  public void setPolicyWidget(OPolicyWidget w, OrchidContext oc) 
    throws OrchidException;

  /**
   * Provides the OPolicyWidget held by the OPolicyWidgetHolder.
   */
  public OPolicyWidget getPolicyWidget();
  
  
  /**
   * Sets the content session.
   */
  public void setContentSession(final ContentSession contentSession);
}
