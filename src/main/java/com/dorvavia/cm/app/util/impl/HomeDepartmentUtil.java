package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentRead;

import java.util.logging.Logger;

/**
 * Utility class for home departments.
 */
 public class HomeDepartmentUtil
{
     protected final static String CLASS = HomeDepartmentUtil.class.getName();
     protected static Logger logger = Logger.getLogger(CLASS);

     /**
      * Set if the Content should be a homeDepartment or not.
      * @param homeDepartment the content to mark
      * @param isHomeDepartment whether the content is a home department
      * @throws CMException
      */
     public static void setHomeDepartment(Content homeDepartment, boolean isHomeDepartment) throws CMException
     {
         if(isHomeDepartment)
         {
             // Clearing stores null rather than "false".
             homeDepartment.setComponent("dorvavia.Client", "homeDepartment", "true");
         }
         else
         {
             // isHomeDepartment reads null and any value other than "true" as false.
             homeDepartment.setComponent("dorvavia.Client", "homeDepartment", null);
         }
     }

     /**
      *
      * @param homeDepartment the content to check
      * @return a boolean indicating whether content is a home department or not
      * @throws CMException
      */
     public static boolean isHomeDepartment(ContentRead homeDepartment) throws CMException
     {
         // Only an exact, case-sensitive "true" counts.
         String componentValue = homeDepartment.getComponent("dorvavia.Client", "homeDepartment");

         if(componentValue == null)
         {
             return false;
         }
         else if(!componentValue.equals("true"))
         {
             return false;
         }

         return true;
     }
}
