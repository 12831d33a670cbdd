/*
 * Builds a path string from levels of one or more message fields. configure reads fieldname,
 * fieldseparator and part0, part1, ... into an ordered list of FieldInfo entries. compute walks
 * that list, takes levels minLevels through maxLevels of each field through RequestPath.getPart,
 * and joins them with the separator. configure must run before compute, because parts is created
 * there.
 */
package com.dorvavia.statistics.util;

import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.LogMsgComputerGeneric;
import com.dorvavia.statistics.message.logging.LogMsg;
import com.dorvavia.statistics.visitor.RequestPath;

import java.io.Serializable;
import java.util.Vector;

/**
 Computes a name from a specified path. e.g. "request" field in PerformanceRequest.

 This class is configured with a GenericConfiguration object containing the following properties:

    fieldname=request
    fieldseparator=/
    part0=request;0;100
    part1=documentPath;1;1
    part2=elementName;0;2

 Each partN is "fieldName;minLevel;maxLevel"; the separator defaults to "/".*/

 public class PathComputer extends LogMsgComputerGeneric {

     protected String computedFieldName,fieldSeparator;
     protected Vector parts;

     public PathComputer()
     {
     }

     public PathComputer(GenericConfiguration config)
     {
     	super(config);
     }

     public void configure(GenericConfiguration config) {
         super.configure(config);
         computedFieldName=config.getProperty("fieldname");
         fieldSeparator=config.getProperty("fieldseparator");
         if (fieldSeparator==null) fieldSeparator="/";
         parts=new Vector();
         // Numbering must be contiguous from part0. With part0 and part2 but no part1, only part0
         // is read.
         int i=0;
         String partName = "part"+i;
         String desc=config.getProperty(partName);
         while (desc!=null) {
             addPathField(desc);
             i++;
             partName = "part"+i;
             desc=config.getProperty(partName);
         }
     }

     private class FieldInfo implements Serializable {
         static final long serialVersionUID = 2879348901239012L;
         String name;
         int minLevels;
         int maxLevels;

         FieldInfo(String name,int minLevels,int maxLevels) {
             this.name=name;
             this.minLevels = minLevels;
             this.maxLevels = maxLevels;
         }
     }

     /**
      * For "documentPath;1;1", the name is documentPath, min is 1 and max is 1. A missing second
      * ';' or a non-number becomes IllegalArgumentException.
      */
     public void addPathField(String desc) {
         int ind = desc.indexOf(";");
         if (ind < 0) {
             throw new IllegalArgumentException("missing ';' in "+desc);
         }
         String name = desc.substring(0,ind);
         try {
             int ind2 = desc.indexOf(";",ind+1);
             int minLevels = Integer.parseInt(desc.substring(ind+1, ind2));
             int maxLevels = Integer.parseInt(desc.substring(ind2+1));
             addPathField(name,minLevels,maxLevels);
         } catch (Exception e) {
             throw new IllegalArgumentException("syntax error ';' in "+desc);
         }
     }

     public void addPathField(String name,int minLevels,int maxLevels)
     {
         parts.addElement(new FieldInfo(name, minLevels,maxLevels));
     }

     public Object compute(String fieldName, LogMsg logMsg) 
     throws NoSuchFieldException {
         // With no parts configured, the result is the separator alone.
         if (parts.size()==0)
             return fieldSeparator;

         StringBuffer res = new StringBuffer();
         // This tracks whether the output already ends with a separator, so that none is doubled.
         // It starts false, so the first part gets a leading separator.
         boolean lastIsSeparator=false;

         for (int i=0; i<parts.size(); i++) {
             FieldInfo info = (FieldInfo)parts.elementAt(i);
             String field = logMsg.getFieldAsString(info.name);
             RequestPath rp = new RequestPath(field);
             // maxLevels is capped at rp.path.length inclusive. A null part ends that field early.
             for (int p=info.minLevels; p<=info.maxLevels && p<=rp.path.length; p++) {
                 String part = rp.getPart(p, fieldSeparator);
                 if (part==null)
                     break;
                 // With "/" and parts "a", "b/", "c", the output is "/a", then "/a/b/", then
                 // "/a/b/c".
                 if (!lastIsSeparator && !part.startsWith(fieldSeparator)) {
                     res.append(fieldSeparator);
                 }
                 res.append(part);
                 lastIsSeparator=part.endsWith(fieldSeparator);
             }
         }
         return res.toString();
     }
 }
