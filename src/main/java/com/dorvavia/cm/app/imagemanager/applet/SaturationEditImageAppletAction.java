/*
 * Saturation slider edit that always sends the fixed command "saturation".
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * Saturation edit operation.
 *
 */
@PublicApi
public class SaturationEditImageAppletAction extends SliderEditImageAppletAction {
   
   @Override
   protected String initCommand(Map params) throws Exception {
      return "saturation";
   }

}
