package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.app.policy.SystemPolicy;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.UserDataPolicy;

/**
 * The user's GUI skin, stored as text in component "skinName" of group "dorvavia.Client", where the
 * session handler reads it at login. No default: null means none chosen.
 */
public class SkinSelectPolicy extends UserDataPolicy implements
	        SystemPolicy {

   public void setSkinName(String skinName) throws CMException {
      getContentUnwrapped().setComponent("dorvavia.Client", "skinName", skinName);
   }

   public String getSkinName() throws CMException {
      return getContentUnwrapped().getComponent("dorvavia.Client", "skinName");
   }
}
