/*
 * Implements SearchConfig by reading child policies of this content policy by name. The boolean
 * and delay getters fall back to false or 400 when a child cannot be read, while getTimeOfSave
 * passes CMException on to the caller.
 */
package com.dorvavia.cm.app.search;

import com.dorvavia.cm.app.policy.CheckboxPolicy;
import com.dorvavia.cm.app.policy.SelectPolicy;
import com.dorvavia.cm.app.policy.SingleValued;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.ContentPolicy;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.logging.Level;
import java.util.logging.Logger;

@PublicApi
public class SearchConfigPolicy extends ContentPolicy implements SearchConfig {
   private static final Logger logger = LogUtil.getLog(SearchConfigPolicy.class);
   
   @Override
   public boolean isAutoSearchActive() {
      try {
         // Only CMException is caught here; the child is cast directly to CheckboxPolicy.
         CheckboxPolicy checkBoxPolicy = (CheckboxPolicy) getChildPolicy("autoSearch");
         return checkBoxPolicy.getChecked();

      } catch (CMException e1) {
         // Logs the failure and reports auto search as off rather than failing the caller.
         logger.log(Level.WARNING,
               "Unable to check if auto search is active.", e1);
         return false;
      }
   }

   @Override
   public int getAutoSearchDelay() {
      try {
         try {
            SingleValued autoSearchDelay = (SingleValued) getChildPolicy("autoSearchDelay");
            // The stored value is a string and is parsed to an int here.
            return new Integer(autoSearchDelay.getValue());
         } catch (CMException e1) {
            // normal search delay
            logger.log(Level.WARNING,
               "Unable to get auto search delay, defaulting to 400ms.", e1);
            // A child policy that cannot be read is logged, and the delay falls back to 400.
            return 400;
         }
      } catch (Exception e2) { // NumberFormatException
         // normal search delay when the configured value is not a number
         return 400;
      }
   }

   @Override
   public boolean isWildCardSearch() {
      try {
         CheckboxPolicy checkBoxPolicy = (CheckboxPolicy) getChildPolicy("wildCardSearch");
         // Unread wildcard settings are logged and treated as off, in the same way as auto search.
         return checkBoxPolicy.getChecked();
         
      } catch (CMException e1) {
         logger.log(Level.WARNING,
               "Unable to check if wild card search is active.", e1);
         return false;
      }
   }

   @Override
   public SelectPolicy getTimeOfSave() throws CMException {
      // Unlike the other getters, this one has no fallback and lets the caller handle CMException.
      return (SelectPolicy) getChildPolicy("timeOfSave");
   }

}
