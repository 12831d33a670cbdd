package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.cm.app.imagemanager.util.Util;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JToolBar;

/**
 * Lets the user select an area of the image with the mouse and builds
 * a command string describing that area.
 */
@PublicApi
@SuppressWarnings("serial")
public class AreaEditImageAppletAction extends ImageAppletAction implements DynamicCommand {
    /** Mouse clicks within this pixel distance from an area edge are interpreted
     * as an edge edit (as opposed to starting a new area).
     */
    protected final static int MARGIN = 4;
    /** This is the command to be generated. */
    protected String command; 
    /** Extra key/value pairs that are appended to the generated command.
     */
    protected Map commandExtraParams;
    /** Used to indicate whether the mouse is up or down.*/
    protected boolean isMouseDown; 
    /** Used to indicate whether a selection has been made.
     */
    protected boolean selectionDone; 
    /** This is a helper data structure to hold where the mouse was when 
     * it was originally pressed.
     */
    protected Point pressPoint;
    /** Helper data structure to hold the presently selected top-left point. Measured
     * in image coordinates.
     */
    protected Point tlPoint;
    /** Helper data structure to hold the presently selected bottom-right point. */
    protected Point brPoint;
    /** 
     * Helper data structure to hold the prior top-left point.
     * May be null
     */
    protected Point oldTlPoint;
    /** 
     * Helper data structure to hold the prior bottom-right point.
     * May be null
     */
    protected Point oldBrPoint;
    /** Helper data structure to hold the width of the image in pixels.*/
    protected int imageWidth;
    /** Helper data structure to hold the height of the image in pixels.*/
    protected int imageHeight;
    /** Contains the OK button.*/
    protected ImageAppletAction okAction; 
    /** Contains the cancel button.*/
    protected ImageAppletAction cancelAction; 
    /** A proportional area has a preferred width and height, both greater than zero. */ 
    protected double preferredAreaWidth;
    /**
     * Preferred height, read from the "height" parameter with -1.0 as the default. See
     * preferredAreaWidth.
     */
    protected double preferredAreaHeight;
    /**
     * True only when both preferred sizes are above zero. Edge drags then keep width:height at
     * preferredAreaWidth:preferredAreaHeight.
     */
    protected boolean isPropArea;
    
    /**
     * Helper data structure that describes what kind of operation that is being
     * performed on the image.
     */
    protected class OpSpec {
        /**
         * Denotes the specification of a new area.
         */
        public final static int OP_TYPE_NEW = 1;
        
        /**
         * Denotes the change of a previously existing area.
         */
        public final static int OP_TYPE_CHANGE = 2;

        /**
         * One of {@link #OP_TYPE_NEW} and {@link #OP_TYPE_CHANGE}
         */
        public int opType;
        
        /**
         * If <code>true,</code> then the left edge of the area should change.
         * Only valid when <code>opType == OP_TYPE_CHANGE</code>
         */
        public boolean changeTLX;

        /**
         * If <code>true,</code> then the top edge of the area should change.
         * Only valid when <code>opType == OP_TYPE_CHANGE</code>
         */
        public boolean changeTLY;

        /**
         * If <code>true,</code> then the right edge of the area should change.
         * Only valid when <code>opType == OP_TYPE_CHANGE</code>
         */
        public boolean changeBRX;

        /**
         * If <code>true,</code> then the bottom edge of the area should change.
         * Only valid when <code>opType == OP_TYPE_CHANGE</code>
         */
        public boolean changeBRY;
        
        public OpSpec() {
            clear();
        }

        /**
         * Clears this data structure and sets the operation type to
         * {@link #OP_TYPE_NEW}. 
         */
        public void clear() {
            opType = OP_TYPE_NEW;
            changeTLX = false;
            changeTLY = false; 
            changeBRX = false; 
            changeBRY = false; 
        }
    }

    /**
     * Current operation.
     */
    protected OpSpec opSpec;
    /**
     * Temporary operation (for determining cursor during non-drag mouse moves)
     */
    protected OpSpec tmpOpSpec;
    
    //-------------------------------------------------------------------------
    //---- protected: init ----------------------------------------------------
    
    /**
     * Called by the framework to initialize.<p>
     */
    @Override
    public void init(String name, String iconFileName,
                     ImageApplet applet, Map params) throws Exception
    {
        // First, let superclass initialize itself.
        super.init(name, iconFileName, applet, params);
        
        // Then initialize the fields of this class.
        
        command = initCommand(params);
        preferredAreaWidth = initPreferredAreaWidth(params);
        preferredAreaHeight = initPreferredAreaHeight(params);
        // A missing or non-positive width or height turns proportional mode off.
        isPropArea = ((preferredAreaWidth > 0) && (preferredAreaHeight > 0));
    }
    
    /**
     * Subclasses override this to fix the command prefix. A null or empty prefix makes getCommand
     * return null.
     */
    protected String initCommand(Map params) throws Exception {
        return (String) params.get("command");
    }
    
    protected double initPreferredAreaWidth(Map params) throws Exception {
        return Util.strToDbl((String) params.get("width"), -1.0);
    }
    
    protected double initPreferredAreaHeight(Map params) throws Exception {
        return Util.strToDbl((String) params.get("height"), -1.0);
    }
    //-------------------------------------------------------------------------
    //---- public: code -------------------------------------------------------

    /**
     * Returns the command being used.<p>
     */
    public String getCommand() {
            
        // With no prefix there is nothing to send. A null result leaves the OK action's stored
        // command as it was.
        if (command == null || command.length() < 1) {
            return null;
        }
        
        // There is nothing to describe until a release has produced an area with non-zero width
        // and height.
        if (!selectionDone) {
            return null;
        }
        
        // Right and bottom are sent as distances from the image's right and bottom edges, not as
        // coordinates. For example, width 800 and brPoint.x 600 give r200.
        int areaRight = imageWidth - brPoint.x;
        int areaBottom = imageHeight - brPoint.y;
        
        // For example, prefix "crop", tl (10,20), an 800x600 image and br (600,500) give
        // "cropl10r200t20b100".
        String fullCommand = command + "l" + tlPoint.x + "r" + areaRight +
            "t" + tlPoint.y + "b" + areaBottom;
        
        if (commandExtraParams == null) {
            return fullCommand;
        }
            
        // Each extra pair is appended as key then value, with no separator, in the map's iteration
        // order.
        Iterator iter = commandExtraParams.keySet().iterator();
            
        while (iter.hasNext()) {
            Object key = iter.next();
            Object value = commandExtraParams.get(key);
                
            fullCommand = fullCommand + key.toString() +
                    value.toString();
        }
            
        return fullCommand;
    }
                
    //-------------------------------------------------------------------------
    //---- protected: code ----------------------------------------------------

    /**
     * Starts the area selection.<p>
     */
    @Override
    protected void internalAction(ActionEvent event) throws Exception {
        // Initialize all sorts of stuff.
        isMouseDown = false;
        // Any earlier selection is discarded, so getCommand returns null until a new area is
        // drawn.
        selectionDone = false;
        pressPoint = null;
        // Fresh specs start as OP_TYPE_NEW.
        opSpec = new OpSpec();
        tmpOpSpec = new OpSpec();
        // These are cached once. Clamping and getCommand rely on them, so they must match the
        // image edited until finish.
        imageWidth = applet.getImageWidth();
        imageHeight = applet.getImageHeight();

        // Build toolbar.
        applet.setMainBar(getMainBar());

        // Init statusbar select.
        applet.setStatusBarLabel(getName());

        // Only operate in image.
        applet.hideDerivativeSelect();
        
        // Start listening.
        applet.setImageMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only the primary button starts or ends a selection. Other buttons leave
                // isMouseDown untouched.
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }

                // This is set before the action so drags are accepted and hover moves ignored even
                // if the action throws.
                isMouseDown = true;

                        try {
                    mousePressedAction(e);
                } catch (Exception ex) {
                    // Exceptions are printed and swallowed so the listener stays registered and
                    // keeps working.
                    ex.printStackTrace(System.out);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) {
                    return;
                }

                isMouseDown = false;

                        try {
                    mouseReleasedAction(e);
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // This keeps the resize or move cursor while a drag continues outside the image.
                if (isMouseDown) {
                    return;
                }

                try {
                    mouseExitedAction(e);
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        });

        applet.setImageMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                        // Drags without a primary-button press are ignored.
                        if (!isMouseDown) {
                    return;
                }

                        try {
                    mouseDraggedAction(e);
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                        // Cursor hints are shown only while no button is held. During a drag the
                        // cursor stays as it was at press time.
                        if (isMouseDown) {
                    return;
                }

                        try {
                    mouseMovedAction(e);
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        });
    }

    //--------------------------------------------------------------------------

    /**
     * Updates the op spec per the current point and the current selected area.
     * 
     * @param screenPressPoint A point in screen coordinates.
     * @param screenOldTlPoint The current top-left cooordinate in screen coordinates.
     * @param screenOldBrPoint The current bottom-right cooordinate in screen coordinates.
     */
    protected void updateOpSpec(OpSpec opSpec, Point screenPressPoint, Point screenOldTlPoint, Point screenOldBrPoint) throws Exception {
        // A null spec is ignored. Otherwise the spec is always reset first, so a point far from
        // the area yields OP_TYPE_NEW.
        if (opSpec == null) {
            return;
        }
        opSpec.clear();
        
        // The diffs are signed: a positive value means the point lies outside that edge. For
        // example, with MARGIN 4, area x 100..200 and point x 102, leftDiff is -2 and rightDiff is
        // -98.
        int leftDiff = screenOldTlPoint.x - screenPressPoint.x;
        int rightDiff = screenPressPoint.x - screenOldBrPoint.x;

        int topDiff = screenOldTlPoint.y - screenPressPoint.y;
        int bottomDiff = screenPressPoint.y - screenOldBrPoint.y;

        // "Inside" means within the area or at most MARGIN-1 pixels outside it.
        boolean insideX = (((leftDiff < MARGIN) && (rightDiff < MARGIN)));
        boolean insideY = (((topDiff < MARGIN) && (bottomDiff < MARGIN)));
        
        // An edge is picked only when the point is near it and within the span of the other axis,
        // so a corner picks two edges.
        opSpec.changeTLX = insideY && (Math.abs(leftDiff) < MARGIN);
        opSpec.changeTLY = insideX && (Math.abs(topDiff) < MARGIN);
        opSpec.changeBRX = insideY && (Math.abs(rightDiff) < MARGIN);
        opSpec.changeBRY = insideX && (Math.abs(bottomDiff) < MARGIN);

        // We may have decided to change more than one side per the above logic.
        int nofChange = (opSpec.changeTLX ? 1 : 0) + (opSpec.changeTLY ? 1 : 0) +
            (opSpec.changeBRX ? 1 : 0) + (opSpec.changeBRY ? 1 : 0);
        
        // In proportional mode a single edge cannot be dragged alone. The press then moves the
        // whole area if it lies inside, or otherwise starts a new area.
        if ((nofChange == 1) && isPropArea) {
            opSpec.changeTLX = false;
            opSpec.changeTLY = false;
            opSpec.changeBRX = false;
            opSpec.changeBRY = false;
        } else if (nofChange > 0) {
            opSpec.opType = OpSpec.OP_TYPE_CHANGE;
            return;
        }
        
        // Inside the square
        
        if (insideX && insideY) {
            // A point inside the area but away from the edges moves the whole area.
            opSpec.changeTLX = true;
            opSpec.changeTLY = true;
            opSpec.changeBRX = true;
            opSpec.changeBRY = true;
            opSpec.opType = OpSpec.OP_TYPE_CHANGE;
        }
    }
    
    /** 
     * Determine opSpec per user operation.
     *
     * @param pressPoint  Point in imageCoords
     */
    protected void processOperation(Point pressPoint) throws Exception {

        
        // Without a finished selection every press starts a new area.
        opSpec.clear();

        if (!selectionDone) {
            return;
        }
        // Edge proximity is tested in screen coordinates so MARGIN stays in screen pixels at any
        // zoom.
        updateOpSpec(opSpec, applet.imageToScreen(pressPoint), applet.imageToScreen(oldTlPoint), applet.imageToScreen(oldBrPoint));
    }
    
    //--------------------------------------------------------------------------

    /**
     * Displays current area (in image coords) based on current pressPoint and current
     * mouse x/y (in image coords). Also updates tlPoint and brPoint.
     * 
     * @param movingPoint Point  Most recent mouse position (in screen coordinates)
     */
    protected void updateAreaRect(Point movingPoint) throws Exception {
        
        // Convert movingPoint to image coordinates.
        movingPoint = applet.screenToImage(movingPoint);

        // For a new area, the press point and the mouse are opposite corners, in either order.
        if (opSpec.opType == OpSpec.OP_TYPE_NEW) {
            tlPoint.x = Math.min(pressPoint.x, movingPoint.x);
            tlPoint.y = Math.min(pressPoint.y, movingPoint.y);
            brPoint.x = Math.max(pressPoint.x, movingPoint.x);
            brPoint.y = Math.max(pressPoint.y, movingPoint.y);
        }
        
        else if (opSpec.opType == OpSpec.OP_TYPE_CHANGE) {
            // Compute deltas
            int moveX = movingPoint.x - pressPoint.x;
            int moveY = movingPoint.y - pressPoint.y;
            // Each flagged edge moves by the total delta from the area as it was at press time, so
            // deltas never accumulate across events.
            tlPoint.x = oldTlPoint.x + (opSpec.changeTLX ? moveX : 0);
            tlPoint.y = oldTlPoint.y + (opSpec.changeTLY ? moveY : 0);
            brPoint.x = oldBrPoint.x + (opSpec.changeBRX ? moveX : 0);
            brPoint.y = oldBrPoint.y + (opSpec.changeBRY ? moveY : 0);
            // Reverse as required
            if (tlPoint.x > brPoint.x) {
                // Dragging an edge past the opposite one flips the area, so tl stays top-left.
                int tmp = tlPoint.x;
                tlPoint.x = brPoint.x;
                brPoint.x = tmp;
            }
            if (tlPoint.y > brPoint.y) {
                int tmp = tlPoint.y;
                tlPoint.y = brPoint.y;
                brPoint.y = tmp;
            }
        }

        // A whole-area move is shifted back inside the image, keeping its size. Edge edits clamp
        // each corner instead, which may shrink the area, and then restore the proportions.
        if ((opSpec.opType == OpSpec.OP_TYPE_CHANGE) && opSpec.changeTLX &&
            opSpec.changeTLY && opSpec.changeBRX && opSpec.changeBRY)
        {
            moveInsideImage(tlPoint, brPoint);
        } else {
            moveInsideImage(tlPoint);
            moveInsideImage(brPoint);
            if (isPropArea) {
                // This runs after clamping. It only shortens one side toward the fixed corner, so
                // the result stays inside the image.
                moveToProportional(tlPoint, brPoint);
            }
        }

        // Rectangle(Point) starts at zero size, and add then stretches it to brPoint.
        Rectangle areaRect = new Rectangle(tlPoint);
        areaRect.add(brPoint);
        
        applet.setAreaRect(areaRect);
    }        

    //--------------------------------------------------------------------------
    
    /**
     * Moves the whole area inside the image, keeping its size.
     * 
     * @param tlPoint Top-Left point
     * @param brPoint Bottom-Right point
     */
    protected void moveInsideImage(Point tlPoint, Point brPoint) throws Exception {
        // Each axis is shifted rather than clamped, so width and height are kept.
        if (tlPoint.x < 0) {
            brPoint.x -= tlPoint.x;
            tlPoint.x = 0;
        } 
        if (brPoint.x > imageWidth) {
            tlPoint.x -= (brPoint.x - imageWidth);
            brPoint.x = imageWidth;
        }
        if (tlPoint.y < 0) {
            brPoint.y -= tlPoint.y;
            tlPoint.y = 0;
        } 
        if (brPoint.y > imageHeight) {
            tlPoint.y -= (brPoint.y - imageHeight);               
            brPoint.y = imageHeight;
        }
    }
    
    /**
     * Clamps the point to the image bounds.
     * 
     * @param point Point
     */
    protected void moveInsideImage(Point point) throws Exception {
        // Bounds are inclusive up to imageWidth and imageHeight, so a corner may sit on the far
        // edge. Such a brPoint gives r0 or b0 in getCommand.
        if (point.x < 0) {
            point.x = 0;
        } 
        if (point.x > imageWidth) {
            point.x = imageWidth;
        }
        if (point.y < 0) {
            point.y = 0;
        } 
        if (point.y > imageHeight) {
            point.y = imageHeight;
        } 
    }
    
    //--------------------------------------------------------------------------

    /**
     * Called when the mouse button is pressed.<p>
     */
    protected void mousePressedAction(MouseEvent event) throws Exception {
        // Save old, create new.
        oldTlPoint = tlPoint;
        // The previous corners are kept for change operations. New objects are created so that
        // updates during the drag leave the old corners intact.
        oldBrPoint = brPoint;
        tlPoint = new Point();
        brPoint = new Point();
        
        // Start actual selection.
        pressPoint = applet.screenToImage(event.getPoint());     
        // The press is clamped before the operation is chosen, so a press just outside the image
        // is judged at its border.
        moveInsideImage(pressPoint);
        processOperation(pressPoint);

        // If this is a new region, clear current rect.
        if (opSpec.opType == OpSpec.OP_TYPE_NEW) {
            // A new area hides the old rectangle at once, though oldTlPoint and oldBrPoint still
            // hold it.
            applet.setAreaRect(null);
        }
    }

    /**
     * Called when the mouse button is released.
     * Make sure that the area has width and height.
     */
    protected void mouseReleasedAction(MouseEvent event) throws Exception {
        // A release with no active press is ignored.
        if (pressPoint == null) {
            return;
        }
        
        updateAreaRect(event.getPoint());

        // Does area have x or y size?
        if (tlPoint.x == brPoint.x || tlPoint.y == brPoint.y) {
            // A zero width or height, such as a plain click, clears the selection. getCommand then
            // returns null and the next press starts a new area.
            selectionDone = false;
            pressPoint = null;
        } else {
            selectionDone = true;
        }
    }

    /**
     * Called when the mouse is dragged.<p>
     */
    protected void mouseDraggedAction(MouseEvent event) throws Exception {
        if (pressPoint == null) {
            return;
        }
        
        updateAreaRect(event.getPoint());
    } 

    /**
     * Called when the mouse is moved, without the mouse being pressed.<p>
     */
    protected void mouseMovedAction(MouseEvent event) throws Exception {
        Point currentPoint = applet.screenToImage(event.getPoint());
        moveInsideImage(currentPoint);
        tmpOpSpec.clear();
        // Without a selection the spec stays OP_TYPE_NEW and the crosshair is shown.
        if (selectionDone) {
            // The current corners are used because no drag is in progress.
            updateOpSpec(tmpOpSpec, applet.imageToScreen(currentPoint), applet.imageToScreen(tlPoint), applet.imageToScreen(brPoint));
        }

        if (tmpOpSpec.opType ==  OpSpec.OP_TYPE_NEW) {
            applet.setImageCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        } else {
            // All four edges mean a whole-area move. Corners are checked before single edges.
            if (tmpOpSpec.changeTLX && tmpOpSpec.changeTLY && tmpOpSpec.changeBRX && tmpOpSpec.changeBRY) {
                applet.setImageCursor(new Cursor(Cursor.MOVE_CURSOR));
            } else
            if (tmpOpSpec.changeTLX && tmpOpSpec.changeTLY) {
            applet.setImageCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
            } else if (tmpOpSpec.changeTLX && tmpOpSpec.changeBRY) {
            applet.setImageCursor(new Cursor(Cursor.SW_RESIZE_CURSOR)); 
            } else if (tmpOpSpec.changeBRX && tmpOpSpec.changeTLY) {
            applet.setImageCursor(new Cursor(Cursor.NE_RESIZE_CURSOR)); 
            } else if (tmpOpSpec.changeBRX && tmpOpSpec.changeBRY) {
            applet.setImageCursor(new Cursor(Cursor.SE_RESIZE_CURSOR)); 
            } else if (tmpOpSpec.changeTLX) {
            applet.setImageCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
            } else if (tmpOpSpec.changeTLY) {
            applet.setImageCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
            } else if (tmpOpSpec.changeBRX) {
            applet.setImageCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
            } else if (tmpOpSpec.changeBRY) {
            applet.setImageCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
            } 
        }
        
    } 
    
    /**
     * Called when the mouse exits.<p>
     */
    protected void mouseExitedAction(MouseEvent event) throws Exception { 
        applet.setImageCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    
    //--------------------------------------------------------------------------
    
    /**
     * Adjusts selected area so that it is proportional.
     *
     * @param tlPoint  Top-left Point
     * @param brPoint  Bottom-right Point
     */ 
    protected void moveToProportional(Point tlPoint, Point brPoint) throws Exception {
        // For a new area, the press point is the fixed corner.
        if (opSpec.opType == OpSpec.OP_TYPE_NEW) {
            moveToProportional(tlPoint, brPoint, pressPoint);
        } else if (opSpec.opType == OpSpec.OP_TYPE_CHANGE) {
            Point fixPoint = new Point();
            // For an edge edit, the fixed corner is the old corner opposite each dragged edge. An
            // axis with no dragged edge takes the old top-left value.
            fixPoint.x = opSpec.changeTLX ? oldBrPoint.x : oldTlPoint.x;
            fixPoint.y = opSpec.changeTLY ? oldBrPoint.y : oldTlPoint.y;
            moveToProportional(tlPoint, brPoint, fixPoint);
        }
    }
    
    protected void moveToProportional(Point tlPoint, Point brPoint, Point fixPoint)
        throws Exception
    {
        // Find out which point is fixed, and which one follows the mouse.
        // Construct two new points (may be the same as the old).
        Point moveXPoint = tlPoint;
        // On each axis, the corner that shares the fixed coordinate stays put, and the other
        // follows the mouse.
        if (tlPoint.x == fixPoint.x ) {
            moveXPoint = brPoint;
        }
        Point moveYPoint = tlPoint;
        if (tlPoint.y == fixPoint.y ) {
            moveYPoint = brPoint;
        }
        
        double deltaX = moveXPoint.x - fixPoint.x;
        double deltaY = moveYPoint.y - fixPoint.y;
        // A moveFactor of 1 means the area is already proportional. For example, preferred 4x3
        // with deltas 200 by 100 gives 200*3/(100*4)=1.5.
        double moveFactor = Math.abs(deltaX * preferredAreaHeight / (deltaY * preferredAreaWidth));
        
        if (moveFactor > 1) {
            // With the example above, x is cut to round(200/1.5)=133, and 133:100 is about 4:3.
            moveXPoint.x = fixPoint.x + (int) Math.round(deltaX / moveFactor);
        } else if (moveFactor < 1) {
            // For example, preferred 4x3 with deltas 100 by 150 gives a factor of 0.5, so y
            // becomes round(150*0.5)=75.
            moveYPoint.y = fixPoint.y + (int) Math.round(deltaY * moveFactor);
        }
    }

    
    /** 
     * Moves movePoint so that the area spanned with fixPoint is proportional.
     */
    protected void moveToProportionalNew(Point fixPoint, Point movePoint) throws Exception {
        // This applies the same rule as the three-argument moveToProportional, with the moving
        // corner given directly.
        double deltaX = movePoint.x - fixPoint.x;
        double deltaY = movePoint.y - fixPoint.y;
        double moveFactor = Math.abs(deltaX * preferredAreaHeight / (deltaY * preferredAreaWidth));
        if (moveFactor > 1) {
            movePoint.x = fixPoint.x + (int) Math.round(deltaX / moveFactor);
        } else if (moveFactor < 1) {
            movePoint.y = fixPoint.y + (int) Math.round(deltaY * moveFactor);
        }
    }
    
    
    /**
     * Called by the Ok and Cancel actions to end the area editing.<p>
     */
    protected void finish() throws Exception {
        // Clean up image panel.
        applet.setImageCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        // Null listeners detach the mouse handling set up in internalAction.
        applet.setImageMouseListener(null);
        applet.setImageMouseMotionListener(null);
        applet.setAreaRect(null);
         
        // Enable select of derivative.
        applet.showDerivativeSelect();
     
        // Reset ui.
        applet.restoreDefaultBars();
    }

    /**
     * Creates a toolbar. Override to change its content. The default
     * implementation adds Zoom in, Zoom out, Ok and Cancel buttons.
     */
    protected JToolBar getMainBar() throws Exception {
        JToolBar toolBar = applet.createToolBar();

        ImageAppletAction zoomInAction = new ZoomInImageAppletAction();
        zoomInAction.init(applet.langUtil.get("Zoom2"), "zoom_in.png", applet, new HashMap());
        toolBar.add(zoomInAction);
        ImageAppletAction zoomOutAction = new ZoomOutImageAppletAction();
        zoomOutAction.init(applet.langUtil.get("Zoom1/2"), "zoom_out.png", applet, new HashMap());
        toolBar.add(zoomOutAction);

        HashMap params = new HashMap();
        // The OK action asks this object for its command when clicked, so it sends the selection
        // current at that moment.
        params.put("dynamicCommand", this);
        // This is the string "true". Any value other than "false" makes the OK action call the
        // server.
        params.put("callServer", "true");

        okAction = new CommandImageAppletAction() {
                @Override
                protected void afterCommand(ActionEvent event) throws Exception {
                    // This runs after doCommand has already read getCommand, so tearing down here
                    // loses nothing.
                    AreaEditImageAppletAction.this.finish();
                }
            };
        // There is no "command" entry, so the OK action has nothing to send until getCommand
        // returns a value.
        okAction.init(applet.langUtil.get("Ok"), null, applet, params);
        toolBar.add(okAction);

        cancelAction = new ImageAppletAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        AreaEditImageAppletAction.this.finish();
                    } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                    }
                }
            };
        // Cancel only calls finish, so no command reaches the applet.
        cancelAction.init(applet.langUtil.get("Cancel"), null, applet, null);
        toolBar.add(cancelAction);

        return toolBar;
    }
}
