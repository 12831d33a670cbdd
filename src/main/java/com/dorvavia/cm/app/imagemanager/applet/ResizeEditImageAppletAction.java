/*
 * Lets the user choose a new width and height for the applet's image, then builds the resize
 * command from them. internalAction saves the applet's current affine op, records the image size
 * as both the original and the active size, and installs a toolbar of pixel and percent fields.
 * Edits pass from the field listeners through updateAbsX/updateRelX (or the Y versions) into
 * setAbsX/setAbsY, which keep resizeX/resizeY and all four fields in step. View and Ok read
 * getCommand from this object, and both Ok and Cancel end in finish, which restores the bars and
 * the saved op.
 */
package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.cm.app.imagemanager.util.Util;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.image.AffineTransformOp;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Resize operation.
 *
 */
@PublicApi
public class ResizeEditImageAppletAction extends ImageAppletAction
      implements DynamicCommand {
   /**
    * Command prefix, taken from the "command" param or "npresize" when it is absent or empty;
    * getCommand appends the dimensions to it.
    */
   protected String command;
   
   /**
    * Original width in pixels.
    */
   protected int origX;
   
   /**
    * Original height in pixels.
    */
   protected int origY;
   
   /**
    * Active resize width.
    */
   protected int resizeX;
   
   /**
    * Active resize height.
    */
   protected int resizeY;
   
   /**
    * When true, a change to one dimension scales the other by the same factor. The checkbox
    * toggles it, and the new setting applies to later edits.
    */
   protected boolean lockProportion;
   
   protected JTextField absXField;
   protected JTextField absYField;

   /**
    * Percent fields, written with one decimal by setRelXFieldValue/setRelYFieldValue.
    */
   protected JTextField relXField;
   protected JTextField relYField;
   
   protected JCheckBox lockCheckBox;
   /**
    * Recreated on each getMainBar call.
    */
   protected ImageAppletAction viewAction;
   protected ImageAppletAction okAction;
   protected ImageAppletAction cancelAction;
   
   /**
    * Stored during operation.
    */
   protected AffineTransformOp oldOp;
   
   
   public ResizeEditImageAppletAction() {
      
   }
       
   @Override
   public void init(String name, String iconFileName, ImageApplet applet,
         Map params) throws Exception {
      super.init(name, iconFileName, applet, params);
      command = initCommand(params);
      lockProportion = initLockProportion(params);
   }
   
   protected String initCommand(Map params) throws Exception {
      // The cast fails with ClassCastException if the param is present but not a String.
      String command = (String) params.get("command");
      if (command != null && command.length() > 0) {
         return command;
      }
      return "npresize";
   }
   
   protected boolean initLockProportion(Map params) throws Exception {
      // Any value other than the exact string "false" gives true, including a missing param.
      return !"false".equals(params.get("lockProportion"));
   }
   
   // -- DynamicCommand methods --
   
   public String getCommand() {
      // For example, resizeX 200 and resizeY 150 with the default prefix give "npresizew200h150".
      // A non-positive dimension is left out, and null is returned when both are, as before
      // internalAction has run.
      String wParam = (resizeX > 0 ? "w"+resizeX : "");
      String hParam = (resizeY > 0 ? "h"+resizeY : "");
      if (wParam.length() < 1 && hParam.length() < 1) {
         return null;
      }
      return command+wParam+hParam;
   }
   
   protected void internalAction(ActionEvent e) throws Exception {
      // Clear the current AffineTransformOp while resizing; restored in finish().
      oldOp = applet.getAffineOp();
      applet.setAffineOp(null);
      
      // Original and active size start equal, so both percent fields read 100.0.
      resizeX = origX = applet.getImageWidth();
      resizeY = origY = applet.getImageHeight();
      
      applet.setStatusBarLabel(getName());
      applet.hideDerivativeSelect();
      // Must run before setAbsX/setAbsY, because getMainBar creates the fields they write to.
      applet.setMainBar(getMainBar());
      // A value equal to resizeX gives a ratio of 1.0, so these calls only rewrite all four fields
      // from the current sizes.
      setAbsX(resizeX);
      setAbsY(resizeY);
   }
   
   protected void finish() throws Exception {
      applet.showDerivativeSelect();
      applet.restoreDefaultBars();
      // Reverses internalAction: restores the derivative select and default bars, clears the image
      // transform and puts back the op saved in oldOp.
      applet.setImageTransform(null);
      applet.setAffineOp(oldOp);
   }
   
   protected JToolBar getMainBar() throws Exception {
      
      JToolBar toolBar = applet.createToolBar();
      
      // Components.
      
      absXField = new JTextField(String.valueOf(origX), 3);
      absXField.setHorizontalAlignment(SwingConstants.RIGHT);
      // Enter applies the value and previews it; losing focus only applies it. A rejected value
      // leaves the typed text in the field.
      absXField.addActionListener(new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            try {
               updateAbsX(getAbsXFieldValue());
               viewChange();
            }
            catch (Exception ex) {
               // Errors are printed and not passed on, so a failing listener leaves the toolbar
               // usable.
               ex.printStackTrace(System.out);
            }
         }
      });
      absXField.addFocusListener(new FocusAdapter() {
         public void focusLost(FocusEvent e) {
            try {
               updateAbsX(getAbsXFieldValue());
            }
            catch (Exception ex) {
               ex.printStackTrace(System.out);
            }
         }
      });
      
      absYField = new JTextField(String.valueOf(origY), 3);
      absYField.setHorizontalAlignment(SwingConstants.RIGHT);
      absYField.addActionListener(new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            try {
               updateAbsY(getAbsYFieldValue());
               viewChange();
            }
            catch (Exception ex) {
               ex.printStackTrace(System.out);
            }            
         }
      });
      absYField.addFocusListener(new FocusAdapter() {
         public void focusLost(FocusEvent e) {
            try {
               updateAbsY(getAbsYFieldValue());
            }
            catch (Exception ex) {
               ex.printStackTrace(System.out);
            }
         }
      });
      
      relXField = new JTextField("100.0", 3);
      relXField.setHorizontalAlignment(SwingConstants.RIGHT);
      relXField.addActionListener(new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            try {
               updateRelX(getRelXFieldValue());
               viewChange();
            }
            catch (Exception ex) {
               ex.printStackTrace(System.out);
            }
         }
      });
      relXField.addFocusListener(new FocusAdapter() {
         public void focusLost(FocusEvent e) {
            try {
               updateRelX(getRelXFieldValue());
            }
            catch (Exception ex) {
               ex.printStackTrace(System.out);
            }
         }
      });
      
      relYField = new JTextField("100.0", 3);
      relYField.setHorizontalAlignment(SwingConstants.RIGHT);
      relYField.addActionListener(new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            try {
               updateRelY(getRelYFieldValue());
               viewChange();
            }
            catch (Exception ex) {
               ex.printStackTrace(System.out);
            }            
         }
      });
      relYField.addFocusListener(new FocusAdapter() {
         public void focusLost(FocusEvent e) {
            try {
               updateRelY(getRelYFieldValue());
            }
            catch (Exception ex) {
               ex.printStackTrace(System.out);
            }
         }
      });
      
      toolBar.add(new JLabel(applet.langUtil.get("width")));
      toolBar.add(absXField);
      toolBar.add(new JLabel(applet.langUtil.get("pixels")));
      toolBar.add(relXField);
      toolBar.add(new JLabel("%"));
      
      toolBar.add(new JLabel(applet.langUtil.get("height")));
      toolBar.add(absYField);
      toolBar.add(new JLabel(applet.langUtil.get("pixels")));
      toolBar.add(relYField);
      toolBar.add(new JLabel("%"));
      
      // Starts from the lockProportion value set at init or by an earlier toggle.
      lockCheckBox = new JCheckBox(applet.langUtil.get("LockProportion"), lockProportion);
      lockCheckBox.setOpaque(false);
      toolBar.add(lockCheckBox);
      lockCheckBox.addActionListener(new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            lockProportion = lockCheckBox.isSelected();
         }
      });
      
      // View and Ok both use this object as their dynamic command and differ only in callServer;
      // Ok also overrides afterCommand so that finish runs after the command.
      Map viewParams = new HashMap();
      viewParams.put("dynamicCommand", this);
      viewParams.put("callServer", "false");
      viewAction = new CommandImageAppletAction();
      viewAction.init(applet.langUtil.get("View"), "refresh.png", applet, viewParams);
      toolBar.add(viewAction);
      
      Map okParams = new HashMap();
      okParams.put("dynamicCommand", this);
      okParams.put("callServer", "true");
      okAction = new CommandImageAppletAction() {
         protected void afterCommand(ActionEvent e) throws Exception {
            ResizeEditImageAppletAction.this.finish();
         }
      };
      okAction.init(applet.langUtil.get("Ok"), null, applet, okParams);
      toolBar.add(okAction);
      
      // Cancel sends no command and only runs finish.
      cancelAction = new ImageAppletAction() {
         public void actionPerformed(ActionEvent e) {
            try {
               ResizeEditImageAppletAction.this.finish();
            }
            catch (Exception ex) {
               ex.printStackTrace(System.out);
            }
         }
      };
      cancelAction.init(applet.langUtil.get("Cancel"), null, applet, null);
      toolBar.add(cancelAction);
      
      return toolBar;
   }
   
   protected void viewChange() {
      // Runs the view action with a null event.
      viewAction.actionPerformed(null);
   }
   
   protected int getAbsXFieldValue() throws Exception {
      // Unparsable text gives -1, which updateAbsX rejects.
      return Util.strToInt(absXField.getText(), -1);
   }
   
   protected void setAbsXFieldValue(int value) throws Exception {
      absXField.setText(String.valueOf(value));
   }
   
   protected double getRelXFieldValue() throws Exception {
      // The percent is turned into a ratio, so "50" gives 0.5. Unparsable text gives -0.01, which
      // updateRelX rejects.
      return Util.strToDbl(relXField.getText(), -1)/100d;
   }
   
   protected void setRelXFieldValue(double value) throws Exception {
      // Ratio to percent, rounded to one decimal: 0.66666 gives floor(666.66 + 0.5) / 10 = 66.7.
      double fixed = Math.floor((value * 1000) + 0.5) / 10;
      relXField.setText(String.valueOf(fixed));
   }
   
   protected int getAbsYFieldValue() throws Exception {
      return Util.strToInt(absYField.getText(), -1);
   }
   
   protected void setAbsYFieldValue(int value) throws Exception {
      absYField.setText(String.valueOf(value));
   }
   
   protected double getRelYFieldValue() throws Exception {
      return Util.strToDbl(relYField.getText(), -1)/100d;
   }
   
   protected void setRelYFieldValue(double value) throws Exception {
      double fixed = Math.floor((value * 1000) + 0.5) / 10;
      relYField.setText(String.valueOf(fixed));
   }
   
   protected void setAbsX(int newValue) throws Exception {
      // Worked case: original 400x300 with lock on, new width 200 gives a ratio of 0.5, so height
      // becomes 150 and the fields read 200/50.0 and 150/50.0.
      double change = newValue / (double) resizeX;
      if (lockProportion) {
         int newResizeY = (int) Math.round(change * resizeY);
         // If the locked height would pass 1000, the whole change is dropped and both sizes stay
         // as they were.
         if (newResizeY > 1000) return;
         resizeY = newResizeY;
         // Keeps the scaled dimension at least 1 pixel. For example, 400x1 halved gives a rounded
         // height of 1.
         if (resizeY < 1) resizeY = 1;
         setAbsYFieldValue(resizeY);
         setRelYFieldValue(resizeY / (double) origY);
      }
      resizeX = newValue;
      setAbsXFieldValue(resizeX);
      setRelXFieldValue(resizeX / (double) origX);
   }
   
   protected void updateAbsX(int newValue) throws Exception {
      // Typed widths are accepted only from 1 to 1000 pixels.
      if (newValue < 1) return;
      if (newValue > 1000) return;
      setAbsX(newValue);
   }
   
   protected void updateRelX(double newValue) throws Exception {
      // Rejects zero, negative and unparsable percentages.
      if (newValue < 0.00001) return;
      // For example, 0.5 of an original width of 400 gives 200. Very small ratios are raised to 1
      // pixel, and results over 1000 are ignored.
      int newResizeX = (int) Math.round(newValue * origX);
      if (newResizeX < 1) newResizeX = 1;
      if (newResizeX > 1000) return;
      setAbsX(newResizeX);
   }
   
   protected void setAbsY(int newValue) throws Exception {
      // Mirror of setAbsX with the axes swapped: the width is scaled, clamped to at least 1 and
      // capped at 1000.
      double change = newValue / (double) resizeY;
      if (lockProportion) {
         int newResizeX = (int) Math.round(change * resizeX);
         if (newResizeX > 1000) return;
         resizeX = newResizeX;
         if (resizeX < 1) resizeX = 1;
         setAbsXFieldValue(resizeX);
         setRelXFieldValue(resizeX / (double) origX);
      }
      resizeY = newValue;
      setAbsYFieldValue(resizeY);
      setRelYFieldValue(resizeY / (double) origY);
   }
   
   protected void updateAbsY(int newValue) throws Exception {
      // Typed heights are accepted only from 1 to 1000 pixels.
      if (newValue < 1) return;
      if (newValue > 1000) return;
      setAbsY(newValue);
   }
   
   protected void updateRelY(double newValue) throws Exception {
      if (newValue < 0.00001) return;
      // For example, 1.5 of an original height of 300 gives 450.
      int newResizeY = (int) Math.round(newValue * origY);
      if (newResizeY < 1) newResizeY = 1;
      if (newResizeY > 1000) return;
      setAbsY(newResizeY);
   }
}
