/*
 * Rotate action whose command is "rotate" followed by the integer "angle" param. A missing or
 * unparsable angle gives "rotate0".
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.cm.app.imagemanager.util.Util;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.Map;

/**
 * Rotate operation.
 *
 */
@PublicApi
public class RotateImageAppletAction extends CommandImageAppletAction {
      
   @Override
   protected String initCommand(Map params) throws Exception {
      int angle = initAngle(params);
      return "rotate"+String.valueOf(angle);
   }
   
   protected int initAngle(Map params) throws Exception {
      return Util.strToInt((String) params.get("angle"), 0);
   }
}
