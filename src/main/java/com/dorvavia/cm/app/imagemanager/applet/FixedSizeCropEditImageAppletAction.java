/*
 * Lets the user place a crop rectangle of fixed size on the applet's image and turns its position
 * into a command string. When the action fires, internalAction resets the selection state, clamps
 * the crop size to the image, shows a toolbar with zoom, Ok and Cancel, and installs mouse
 * listeners that forward left-button presses, drags and releases to the *Action methods. A press
 * outside the current rectangle starts a new one, and a press inside moves it. Drags preview the
 * result in the temporary corner points, and the release commits it and sets selectionDone. Ok and
 * Cancel both call finish, which removes the listeners and restores the default bars.
 */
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
import java.util.Map;

import javax.swing.JToolBar;

@PublicApi
public class FixedSizeCropEditImageAppletAction extends ImageAppletAction
        implements DynamicCommand {
    /**
     * Values of opType: OP_TYPE_NEW places a new rectangle at the pointer, and OP_TYPE_MOVE shifts
     * the existing one by the distance the pointer travelled since the press.
     */
    public static final int OP_TYPE_NEW = 1;

    public static final int OP_TYPE_MOVE = 2;

    /**
     * Tolerance in screen pixels used by getOpType; with 1, a press counts as inside only when it
     * lies on or within the rectangle's edges.
     */
    protected static final int MARGIN = 1;

    /**
     * Set on each press and read by updateCropRect on the following release.
     */
    protected int opType;

    protected String command;

    /**
     * Set by the listeners before they forward an event, so drags are handled only while the
     * button is down, and moves and exits only while it is up.
     */
    protected boolean isMouseDown;

    /**
     * Becomes true only after a release, so getCommand returns null until a rectangle has been
     * committed.
     */
    protected boolean selectionDone;

    /**
     * Committed corners in image coordinates; updateCropRect keeps them cropWidth by cropHeight
     * apart and inside the image.
     */
    protected Point upperLeftPoint;

    protected Point lowerRightPoint;

    // used when moving.
    protected Point tmpUpperLeftPoint;

    /**
     * Copied from the committed corners on press, so a drag can move the preview without changing
     * the committed rectangle before the release.
     */
    protected Point tmpLowerRightPoint;

    protected Point pressPoint;

    /**
     * Non-null once a rectangle has been committed; presses and moves check it before testing
     * whether the pointer is over an existing rectangle.
     */
    protected Point releasePoint;

    protected int imageWidth;

    protected int imageHeight;

    /**
     * Crop size actually used, which is the preferred size clamped to the image in internalAction.
     */
    protected int cropWidth;

    protected int cropHeight;

    /**
     * Read from the "width" and "height" params and kept at least 1.
     */
    protected int preferredCropWidth;

    protected int preferredCropHeight;

    protected ImageAppletAction okAction;

    protected ImageAppletAction cancelAction;

    public void init(String name, String iconFileName, ImageApplet applet,
            Map params) throws Exception {
        super.init(name, iconFileName, applet, params);

        command = initCommand(params);
        preferredCropWidth = initPreferredCropWidth(params);
        preferredCropHeight = initPreferredCropHeight(params);
    }

    protected String initCommand(Map params) throws Exception {
        String command = (String) params.get("command");

        if (command != null && command.length() > 0) {
            return command;
        } else {
            return "crop";
        }
    }

    protected int initPreferredCropWidth(Map params) throws Exception {
        // Math.max turns any result below 1, including the -1 default handed to Util.strToInt,
        // into 1.
        return Math.max(1, Util.strToInt((String) params.get("width"), -1));
    }

    protected int initPreferredCropHeight(Map params) throws Exception {
        return Math.max(1, Util.strToInt((String) params.get("height"), -1));
    }

    /**
     * Right and bottom are distances from the image's right and bottom edges. Example: on an
     * 800x600 image, a 200x100 crop with upper left (50,40) has lower right (250,140), which gives
     * "cropl50r550t40b460".
     */
    public String getCommand() {
        if (!selectionDone) {
            return null;
        }

        int right = imageWidth - lowerRightPoint.x;
        int bottom = imageHeight - lowerRightPoint.y;

        return command + "l" + upperLeftPoint.x + "r" + right + "t"
                + upperLeftPoint.y + "b" + bottom;
    }

    /**
     * Clears every point from a previous run, so a stale rectangle is never reused, and reads the
     * image size fresh because it may have changed.
     */
    protected void internalAction(ActionEvent event) throws Exception {
        isMouseDown = false;
        selectionDone = false;
        pressPoint = null;
        releasePoint = null;
        upperLeftPoint = null;
        lowerRightPoint = null;
        tmpUpperLeftPoint = null;
        tmpLowerRightPoint = null;

        imageWidth = applet.getImageWidth();
        imageHeight = applet.getImageHeight();

        // if the preferred size is larger than the image size, the crop should
        // cover the image.
        cropWidth = Math.min(preferredCropWidth, imageWidth);
        cropHeight = Math.min(preferredCropHeight, imageHeight);

        applet.setMainBar(getMainBar());
        applet.setStatusBarLabel(getName());
        applet.hideDerivativeSelect();

        // Only button 1 counts. isMouseDown is set before forwarding, so the motion listener sees
        // the new state. Exceptions are printed instead of propagating into the event thread.
        applet.setImageMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON1) {
                    return;
                }

                isMouseDown = true;

                try {
                    mousePressedAction(event);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }

            public void mouseReleased(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON1) {
                    return;
                }

                isMouseDown = false;

                try {
                    mouseReleasedAction(event);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }

            // Ignored while the button is down, so the cursor is not reset when a drag leaves the
            // image.
            public void mouseExited(MouseEvent event) {
                if (isMouseDown) {
                    return;
                }

                try {
                    mouseExitedAction(event);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        });

        applet.setImageMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent event) {
                if (!isMouseDown) {
                    return;
                }

                try {
                    mouseDraggedAction(event);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }

            public void mouseMoved(MouseEvent event) {
                if (isMouseDown) {
                    return;
                }

                try {
                    mouseMovedAction(event);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        });
    }

    // if the mouse is outside of the crop rectangle a new crop is started,
    // otherwise the crop rectangle is moved.
    // do this in applet space.
    protected int getOpType(Point screenPressPoint, Point screenOldTlPoint,
            Point screenOldBrPoint) throws Exception {
        // Each diff is positive when the press lies beyond that edge. Example: for a rectangle
        // (10,10)-(110,60), a press at (110,30) gives rightDiff 0 and is inside, while (111,30)
        // gives 1 and starts a new crop.
        int leftDiff = screenOldTlPoint.x - screenPressPoint.x;
        int rightDiff = screenPressPoint.x - screenOldBrPoint.x;

        int topDiff = screenOldTlPoint.y - screenPressPoint.y;
        int bottomDiff = screenPressPoint.y - screenOldBrPoint.y;

        boolean insideX = leftDiff < MARGIN && rightDiff < MARGIN;
        boolean insideY = topDiff < MARGIN && bottomDiff < MARGIN;

        if (insideX && insideY) {
            return OP_TYPE_MOVE;
        } else {
            return OP_TYPE_NEW;
        }
    }

    /**
     * For NEW, the upper left jumps to the given point. For MOVE, it shifts by release minus
     * press; it must already exist, which holds because MOVE requires an earlier release. Example:
     * NEW at (750,20) with an 800 wide image and crop 200 gives lower right x 950, which is
     * clamped to upper left 600 and lower right 800.
     */
    protected void updateCropRect(Point releasePoint) {
        if (opType == OP_TYPE_NEW) {
            upperLeftPoint = new Point(releasePoint);
        } else {
            upperLeftPoint.translate(releasePoint.x - pressPoint.x,
                    releasePoint.y - pressPoint.y);
        }

        lowerRightPoint = new Point(upperLeftPoint.x + cropWidth,
                upperLeftPoint.y + cropHeight);

        moveInsideImage(upperLeftPoint, lowerRightPoint);
    }

    protected void mousePressedAction(MouseEvent event) throws Exception {
        applet.setAreaRect(null);

        pressPoint = applet.screenToImage(event.getPoint());
        moveInsideImage(pressPoint);

        opType = OP_TYPE_NEW;

        // Before any release there is no rectangle to hit-test, so the press always starts a new
        // crop.
        if (releasePoint != null) {
            opType = getOpType(applet.imageToScreen(pressPoint), applet
                    .imageToScreen(upperLeftPoint), applet
                    .imageToScreen(lowerRightPoint));
        }

        // Placing the rectangle immediately gives the drag preview and the temporary copies
        // committed corners to start from.
        if (opType == OP_TYPE_NEW) {
            updateCropRect(pressPoint);
        }

        tmpUpperLeftPoint = new Point(upperLeftPoint);
        tmpLowerRightPoint = new Point(lowerRightPoint);
    }

    /**
     * Slides the rectangle back inside the image without changing its size. Because the crop never
     * exceeds the image, fixing one edge cannot push the opposite edge out. Example:
     * (-30,10)-(170,110) with a 200x100 crop becomes (0,10)-(200,110).
     */
    protected void moveInsideImage(Point upperLeftPoint, Point lowerRightPoint) {
        if (upperLeftPoint.x < 0) {
            upperLeftPoint.x = 0;
            lowerRightPoint.x = cropWidth;
        }
        if (upperLeftPoint.y < 0) {
            upperLeftPoint.y = 0;
            lowerRightPoint.y = cropHeight;
        }
        if (lowerRightPoint.x > imageWidth) {
            upperLeftPoint.x = imageWidth - cropWidth;
            lowerRightPoint.x = imageWidth;
        }
        if (lowerRightPoint.y > imageHeight) {
            upperLeftPoint.y = imageHeight - cropHeight;
            lowerRightPoint.y = imageHeight;
        }
    }

    // keep the point inside the image.
    protected void moveInsideImage(Point point) throws Exception {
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

    protected void mouseReleasedAction(MouseEvent event) throws Exception {
        // Every release commits a rectangle, even without a drag, and then marks the selection
        // done.
        releasePoint = applet.screenToImage(event.getPoint());
        moveInsideImage(releasePoint);
        updateCropRect(releasePoint);
        showCropRect(upperLeftPoint, lowerRightPoint);
        selectionDone = true;
    }

    protected void mouseDraggedAction(MouseEvent event) throws Exception {
        // Ignores drags when no press has been recorded since internalAction cleared pressPoint.
        if (pressPoint == null) {
            return;
        }

        // keep the rect the same size as when the mouse button was
        // pressed down.
        Point currentPoint = applet.screenToImage(event.getPoint());
        moveInsideImage(currentPoint);

        // The preview is the committed rectangle offset by the pointer's travel. For a new crop
        // the committed upper left is the press point, so the preview's upper left follows the
        // pointer.
        tmpUpperLeftPoint.move(upperLeftPoint.x + currentPoint.x
                - pressPoint.x, upperLeftPoint.y + currentPoint.y
                - pressPoint.y);
        tmpLowerRightPoint.move(lowerRightPoint.x + currentPoint.x
                - pressPoint.x, lowerRightPoint.y + currentPoint.y
                - pressPoint.y);

        moveInsideImage(tmpUpperLeftPoint, tmpLowerRightPoint);
        int tmpOpType = OP_TYPE_NEW;

        // The hit test runs in screen space, as on press, so the cursor shows whether the pointer
        // is over the preview.
        tmpOpType = getOpType(applet.imageToScreen(currentPoint), applet
                .imageToScreen(tmpUpperLeftPoint), applet
                .imageToScreen(tmpLowerRightPoint));

        if (tmpOpType == OP_TYPE_NEW) {
            applet.setImageCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        } else if (tmpOpType == OP_TYPE_MOVE) {
            applet.setImageCursor(new Cursor(Cursor.MOVE_CURSOR));
        }

        showCropRect(tmpUpperLeftPoint, tmpLowerRightPoint);
    }

    protected void mouseMovedAction(MouseEvent event) throws Exception {
        int tmpOpType = OP_TYPE_NEW;

        // Without a committed rectangle, the cursor is always the crosshair.
        if (releasePoint != null) {
            Point currentPoint = applet.screenToImage(event.getPoint());
            moveInsideImage(currentPoint);

            tmpOpType = getOpType(applet.imageToScreen(currentPoint), applet
                    .imageToScreen(upperLeftPoint), applet
                    .imageToScreen(lowerRightPoint));
        }

        if (tmpOpType == OP_TYPE_NEW) {
            applet.setImageCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        } else if (tmpOpType == OP_TYPE_MOVE) {
            applet.setImageCursor(new Cursor(Cursor.MOVE_CURSOR));
        }
    }

    protected void mouseExitedAction(MouseEvent event) throws Exception {
        applet.setImageCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    protected void showCropRect(Point firstPoint, Point secondPoint)
            throws Exception {
        // Rectangle.add grows the box to enclose the second point, so the result is the bounding
        // box whatever the corner order.
        Rectangle cropRect = new Rectangle(firstPoint);
        cropRect.add(secondPoint);
        applet.setAreaRect(cropRect);
    }

    /**
     * Undoes the setup done by internalAction. Ok calls it after its command and Cancel calls it
     * directly.
     */
    protected void finish() throws Exception {
        applet.setImageCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        applet.setImageMouseListener(null);
        applet.setImageMouseMotionListener(null);
        applet.setAreaRect(null);
        applet.showDerivativeSelect();
        applet.restoreDefaultBars();
    }

    /**
     * Builds new zoom, Ok and Cancel actions on every run. Ok receives this object as
     * "dynamicCommand" with "callServer" set, and its afterCommand hook calls finish.
     */
    protected JToolBar getMainBar() throws Exception {
        JToolBar toolBar = applet.createToolBar();

        ImageAppletAction zoomInAction = new ZoomInImageAppletAction();
        zoomInAction.init(applet.langUtil.get("Zoom2"), "zoom_in.png", applet,
                new HashMap());
        toolBar.add(zoomInAction);

        ImageAppletAction zoomOutAction = new ZoomOutImageAppletAction();
        zoomOutAction
                .init(applet.langUtil.get("Zoom1/2"), "zoom_out.png", applet,
                        new HashMap());
        toolBar.add(zoomOutAction);

        HashMap params = new HashMap();
        params.put("dynamicCommand", this);
        params.put("callServer", "true");
        okAction = new CommandImageAppletAction() {
            protected void afterCommand(ActionEvent event) throws Exception {
                FixedSizeCropEditImageAppletAction.this.finish();
            }
        };
        okAction.init(applet.langUtil.get("Ok"), null, applet, params);
        toolBar.add(okAction);

        cancelAction = new ImageAppletAction() {
            public void actionPerformed(ActionEvent event) {
                try {
                    FixedSizeCropEditImageAppletAction.this.finish();
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        };
        // The base init never reads params, so passing null is accepted here.
        cancelAction.init(applet.langUtil.get("Cancel"), null, applet, null);
        toolBar.add(cancelAction);

        return toolBar;
    }
}
