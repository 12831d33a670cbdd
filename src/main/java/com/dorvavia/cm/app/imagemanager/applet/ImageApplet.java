package com.dorvavia.cm.app.imagemanager.applet;

import com.dorvavia.cm.app.imagemanager.util.AppletState;
import com.dorvavia.cm.app.imagemanager.util.AppletState.AppletMode;
import com.dorvavia.cm.app.imagemanager.util.ImageTransform;
import com.dorvavia.cm.app.imagemanager.util.ImageTransformFactory;
import com.dorvavia.cm.app.imagemanager.util.Util;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An image-display, image-manipulation applet that implements an arbitrary,
 * determined-elsewhere pane structure with menu bars for manipulation features.
 */
@PublicApi
public class ImageApplet extends JApplet {
	public static final String APPLET_PARAM_ORIG_IMAGE_URL =
		"origImageUrl";
	public static final String APPLET_PARAM_LANG_STRING_URL =
		"langStringUrl";
	@Deprecated
	public static final String APPLET_PARAM_CUSTOM_LANG_STRING_URL =
		"customLangStringUrl";
	public static final String APPLET_PARAM_ICON_DIR_URL =
		"iconDirUrl";
	public static final String APPLET_PARAM_AUTO_ZOOM =
		"autoZoom";
	public static final String APPLET_PARAM_APPLET_STATE =
		"appletState";

    /**
     * The maximum number of pixels allowed to display in the viewport area.
     */
    public static final double MAX_NOF_PIX = 1.0e6;
	
	/** Margin for bottom line */
	protected static final int TOOLBAR_MARGIN = 4;
	
	// Applet parameter values
	protected boolean autoZoom;
	/**
	 * Url for the image being displayed.
	 */
	protected URL origImageUrl;
	/**
	 * Path for the directory where icons are kept.
	 */
	protected String iconDirUrl;
	/**
	 * Utility for handling translation
	 */
	protected LangUtil langUtil;
	/**
	 * Factory for managing image-transform-related data and operations
	 */
	protected ImageTransformFactory imageTransformFactory;

	/** The top level tabbed pane **/
	protected JTabbedPane topTabbedPane;
	/** Setting to true prevents overhead occurring on setSelectedIndex call */
	protected boolean disableChangeTab;
	/** Maps tab panes to applet modes */
	protected Map paneAppletModeMap;
	/** The first/outer pane */
	protected Container firstPane;
	/** The second/middle pane */
	protected JPanel secondPane;
	/** The third/inner pane */
	protected JPanel thirdPane;
	/** The image display area */
	protected JScrollPane imagePane;
	/** Status bar text output */
	protected JLabel statusBarLabel;
	/** Size label */
	protected JLabel sizeLabel;
	/** Zoom label */
	protected JLabel zoomLabel;
	/** The status bar toolbar **/
	protected JToolBar statusBar;
	/** The main bar toolbar **/
	protected JToolBar mainBar;
	/** The default status bar */
	protected JToolBar defaultStatusBar;
	/** The current status bar */
	protected JToolBar currentStatusBar;
	/** The current main bar */
	protected JToolBar currentMainBar;
	/** Map of applet modes to affine operators, used when switching tabs */
	protected HashMap appletModeAffineOpMap;
	/** Affine operator, used for translating image to icon */
	protected AffineTransformOp currentAffineOp;
	/** The image transform that applies to the whole displayed image */
	protected ImageTransform currentImageTransform;
    /**
     * Area rectangle currently activated.
     */
	protected Rectangle currentAreaRect;
    /**
     * The image before any click actions.
     */
	protected BufferedImage origImage;
    /**
     * The image with actions taken on it, but before affine transforms.
     */
	protected BufferedImage currentImage;
    /**
     * The current viewable image, that is currentImage with transforms applied.
     */
	protected BufferedImage viewImage;
	/** The image icon displayed by the current icon label. Only one exists. */
	protected ImageIcon currentImageIcon;
	/** The icon label displayed by the image pane. Only one exists. */
	protected JLabel currentIconLabel;
	/** The width of the current image icon, based on affine transform */
	protected int iconWidth;
	/** The height of the current image icon, based on affine transform */
	protected int iconHeight;
	/** The width of the current icon label */
	protected int labelWidth;
	/** The height of the current icon label */
	protected int labelHeight;
	/** The width of the current image (before affine transform */
	protected int imageWidth;
	/** The height of the current image (before affine transform */
	protected int imageHeight;
	/** The manager for active preview states */
	protected AppletState currentState;
	/** The currently active applet mode */
		protected AppletMode currentAppletMode;
	/** The cached default editing menu bars */
	protected HashMap defaultMainBars;
	/** The map of all undo buttons */
	protected Map undoButtonMap;
	/** The map of all redo buttons */
	protected Map redoButtonMap;

    /**
     * Utility method for creating proper URLs
     */
    public URL makeURL(String url) throws Exception {
        // HACK should be encoded before
        url = url.replace(' ', '+');
        
		// Only the protocol, host and port of the code base are kept. The argument is used as the
		// path and query, so it should be an absolute path on that host.
		URL baseURL = getCodeBase();
		return
		new URL(baseURL.getProtocol(),
				baseURL.getHost(),
				baseURL.getPort(),
				url);
	}

    /**
     * Utility method for creating proper icon URLs
     */
    public URL makeIconURL(String iconfilename) throws Exception {
		// The directory string is joined directly to the file name, so it must end with a
		// separator. For example, "/icons/" + "undo.png".
		return makeURL(iconDirUrl + iconfilename);
	}
	
	/**
	 * Applet init(). Reads parameters, creates GUI
	 */
	@Override
	public void init() {
		try {
			// A missing required parameter makes decode throw. The catch below then reports the
			// failure and no GUI is built.
			origImageUrl =
					makeURL(URLDecoder.decode(getParameter(APPLET_PARAM_ORIG_IMAGE_URL), "UTF-8"));
			URL langStringURL =
					makeURL(URLDecoder.decode(getParameter(APPLET_PARAM_LANG_STRING_URL), "UTF-8"));
			langUtil = new LangUtil();
			langUtil.load(langStringURL);
			iconDirUrl =
					URLDecoder.decode(getParameter(APPLET_PARAM_ICON_DIR_URL), "UTF-8");
			// note that default value is 'true', thus separate logic
			autoZoom = !"false".equals(getParameter(APPLET_PARAM_AUTO_ZOOM));
			String appletState =
					getParameter(APPLET_PARAM_APPLET_STATE);

			// Read applet state from string
			currentState = new AppletState();
			currentState.urlDecode(appletState);
			imageTransformFactory = ImageTransformFactory.getImageTransformFactory(currentState);

			appletModeAffineOpMap = new HashMap();

			// Create GUI on event-dispatching thread
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						createGUI();
					} catch (Exception e) {
						e.printStackTrace(System.out);
						throw new Error(e);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace(System.out);
			System.err.println("createGUI didn't successfully complete");
		}
	}

    /**
     * Exports the modified applet state for it to be transmitted to the server.
     */
    public String getImageAppletState() {
        try {
            if (currentState == null) {
                return "";
            }

            String resultString = currentState.urlEncode();
            // Exporting marks the state as not modified, so each call counts as handing the state
            // over. Both a missing state and an encoding failure return "", and the caller cannot
            // tell them apart.
            currentState.setModified(false);

            return resultString;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            return "";
        }
    }

    /**
     * Gets the width (prior to any affine transformations) of the bottommost image.
     */
    public int getImageWidth() {
        // -1 means no image has been loaded yet.
        if (currentImage == null) return -1;
        return currentImage.getWidth();
    }

    /**
     * Gets the height (prior to any affine transformations) of the bottommost image.
     */
    public int getImageHeight() {
        if (currentImage == null) return -1;
        return currentImage.getHeight();
    }

    /**
     * Sets the mouse listener for the image area.
     */
    public void setImageMouseListener(MouseListener mouseListener) {
        // A null listener removes every mouse listener on the image pane, including ones not added
        // through this method.
        if (mouseListener == null) {
            // HACK: Only support turning off all mouse listeners
            MouseListener[] mouseListeners = imagePane.getMouseListeners();
            for (int ix = 0; ix < mouseListeners.length; ++ix) {
		imagePane.removeMouseListener(mouseListeners[ix]);
            }
        } else {
            imagePane.addMouseListener(mouseListener);
        }
    }

    /**
     * Sets the mouse motion listener for the image area.
     */
    public void setImageMouseMotionListener(MouseMotionListener mouseMotionListener) {
        if (mouseMotionListener == null) {
            // HACK: Only support turning off all mouse motion listeners
            MouseMotionListener[] mouseMotionListeners = imagePane.getMouseMotionListeners();
            for (int ix = 0; ix < mouseMotionListeners.length; ++ix) {
		imagePane.removeMouseMotionListener(mouseMotionListeners[ix]);
            }
        } else {
            imagePane.addMouseMotionListener(mouseMotionListener);
        }
    }

    /**
     * Changes the contents of the main bar
     */
    public void setMainBar(JToolBar newMainBar) throws Exception {
		if (currentMainBar != null) {
			// BorderLayout.NORTH holds a single component, so the old bar is removed before the
			// new one is added.
			secondPane.remove(currentMainBar);
		}
		currentMainBar = newMainBar;
		if (currentMainBar != null) {
			secondPane.add(currentMainBar, BorderLayout.NORTH);
		}
		// Layout must run before makeRoomFor, because that method reads component positions and
		// heights produced by this layout.
		validate();
		repaint();
		if (currentMainBar != null) {
			makeRoomFor(currentMainBar);
		}
	}

    /**
     * Changes the contents of the status bar
     */
    protected void setStatusBar(JToolBar newStatusBar) throws Exception {
		if (currentStatusBar != null) {
			firstPane.remove(currentStatusBar);
		}
		currentStatusBar = newStatusBar;
		if (currentStatusBar != null) {
			firstPane.add(currentStatusBar, BorderLayout.SOUTH);
		}
		validate();
		repaint();
		if (currentStatusBar != null) {
			makeRoomFor(currentStatusBar);
		}
	}

    /**
     * Make sure bar has room for all its components
     */
    protected void makeRoomFor(JToolBar bar) throws Exception {
		int barBottom = 0;
		Component[] components = bar.getComponents();
		for (int ix = 0; ix < components.length; ++ix) {
			// On the assumption that component x offset is small,
			// we only check y offset
			Component component = components[ix];
			int bottomy = component.getHeight(); // hoping for zero offset
				bottomy = bottomy + component.getY();
			if (bottomy > barBottom) {
				barBottom = bottomy;
			}
		}
		Dimension barSize = bar.getSize(null);
		// The bar height is the lowest component bottom plus TOOLBAR_MARGIN. This covers toolbars
		// whose FlowLayout has wrapped into several rows. For example, a second row at y=26 with
		// height 24 gives 50 + 4 = 54. The width keeps the bar's current size.
		barSize.height = barBottom + TOOLBAR_MARGIN;
		bar.setPreferredSize(barSize);
		validate();
		repaint();
	}
	
    /**
     * Sets the contents of the status bar
     */
    public void setStatusBarLabel(String label) throws Exception {
        statusBarLabel.setText(label);
    }
	
    /**
     * Sets the contents of the main bar to the default for the current tab
     */
    public void restoreDefaultBars() throws Exception {
        handleButtonStates();
        setStatusBarLabel("");
        setMainBar((JToolBar) defaultMainBars.get(currentAppletMode));
    }
	
    /**
     * Applies all transforms of the current editMode to the
	 * applet image (only)
     */
    public void applyAllTransformsApplet() throws Exception {
        Iterator iter = currentAppletMode.getAllTransforms().iterator();
        while (iter.hasNext()) {
            AppletState.Transform transform = (AppletState.Transform) iter.next();
            applyTransformApplet(transform.code);
        }
    }

    /**
     * Applies a transform to the applet image, and logs as a transform on the server
     */
    public void applyTransform(String transformCode) throws Exception {
        // The state records the transform first and the buttons are updated, then the displayed
        // image is transformed.
        applyTransformServer(transformCode);
        applyTransformApplet(transformCode);
    }

    protected void applyTransformServer(String transformCode) throws Exception {
        currentState.doTrans((AppletState.EditMode) currentAppletMode, transformCode);
        handleButtonStates();
    }

    protected void applyTransformApplet(String transformCode) throws Exception {
        ImageTransform transform =
				imageTransformFactory.getImageTransform(transformCode);
        setCurrentImage(transform.transform(currentImage));
    }

    public void undoTransform() throws Exception {
        String transformCode = undoTransformServer();
		if (transformCode != null) {
			undoTransformApplet(transformCode);
		}
    }

    /**
     * Undo the current transform in the current edit mode of the applet state.
     * Returns the undone transform code, or null if there was none.
     */
    protected String undoTransformServer() throws Exception {
        String transformCode = currentState.undoTrans((AppletState.EditMode) currentAppletMode);
        handleButtonStates();
		return transformCode;
    }

    protected void undoTransformApplet(String transformCode) throws Exception {
        // For now, just recalculate everything
        setCurrentImage(origImage);
        applyAllTransformsApplet();
    }
	
    public void redoTransform() throws Exception {
        String transformCode = redoTransformServer();
		if (transformCode != null) {
			redoTransformApplet(transformCode);
		}
    }

    /**
     * Redo the current transform in the current edit mode of the applet state.
     * Returns the redone transform code, or null if there was none.
     */
    protected String redoTransformServer() throws Exception {
        String transformCode = currentState.redoTrans((AppletState.EditMode) currentAppletMode);
        handleButtonStates();
		return transformCode;
	}

    protected void redoTransformApplet(String transformCode) throws Exception {
        applyTransformApplet(transformCode);
    }

    /**
     * Method for translating image coordinates to icon label coordinates.
     * Assumes icon label coordinates are translated to be relative label top-left.
     */
    protected Point imageToLabel(Point point) throws Exception {
        // Label size is read again here because the values stored by showCurrentImage may be from
        // before the label was laid out.
        labelWidth = currentIconLabel.getWidth();
        labelHeight = currentIconLabel.getHeight();

        // Transform point according to current affine transform
        Point newPoint = new Point(point.x, point.y);
        if (currentAffineOp != null) {
            AffineTransform transformOp = currentAffineOp.getTransform();

			Point2D destPoint = transformOp.transform(point,null);
			if (!(destPoint instanceof Point)) {
				newPoint = new Point((int) Math.round(destPoint.getX()),
									 (int) Math.round(destPoint.getY()));
			} else {
				newPoint = (Point) destPoint;
			}
        }

		// Always need to deal with smaller image
        newPoint.translate((labelWidth - iconWidth) / 2,
						   (labelHeight - iconHeight) / 2);

		return newPoint;
	}
	
    /**
     * Method for translating image coordinates to display coordinates,
     * which are the image coordinates translated into a position
     * based on the current scroll position
     */
	protected Point imageToScreen(Point point) throws Exception {
		Point newPoint = imageToLabel(point);

		// Get scroll rectangle information
        Point position = getScrollPosition();
		
        newPoint.translate(-position.x,
						   -position.y);
		return newPoint;
	}

    /**
     * Method for translating icon coordinates to image coordinates,
     * first taking into account scroll offset. Inverse of imageToScreen.
     */
    protected Point screenToImage(Point screenPoint) throws Exception {
        // Current image label size should match icon image size
        // except in the case where the image label is smaller
        labelWidth = currentIconLabel.getWidth();
        labelHeight = currentIconLabel.getHeight();

        Point position = getScrollPosition();

        // Always need to deal with smaller image
        Point newPoint = new Point(screenPoint.x + position.x + (iconWidth - labelWidth) / 2,
								   screenPoint.y + position.y + (iconHeight - labelHeight) / 2);
        
        // Transform point according to current affine transform
        if (currentAffineOp != null) {
            AffineTransform transformOp = currentAffineOp.getTransform();

			// The result is rounded to the nearest image pixel when it is not already an integer
			// Point.
			Point2D destPoint = transformOp.inverseTransform(newPoint,null);
			if (!(destPoint instanceof Point)) {
				newPoint = new Point((int) Math.round(destPoint.getX()),
									 (int) Math.round(destPoint.getY()));
			} else {
				newPoint = (Point) destPoint;
			}
        }

		return newPoint;
    }

    /**
     * Gets the current scroll rectangle of the image pane scroll pane.
     */
    public Rectangle getScrollRect() throws Exception {
        JViewport viewport = imagePane.getViewport();
        Rectangle rect = viewport.getViewRect();
        return rect;
    }

    /**
     * Gets the current scroll position of the image pane scroll pane.
     */
    public Point getScrollPosition() throws Exception {
        JViewport viewport = imagePane.getViewport();
        Point position = viewport.getViewPosition();
        return position;
    }

    /**
     * Sets the current scroll position of the image pane scroll pane.
     */
    public void setScrollPosition(Point newPosition) throws Exception {
        JViewport viewport = imagePane.getViewport();
        viewport.setViewPosition(newPosition);
    }

    /**
     * Gets the scroll pane displaying the image.
     */
    public JScrollPane getImagePane() throws Exception {
        return imagePane;
    }

    /**
     * Gets the current image, that is, the image prior to any position
     * actions or affine transforms
     */
    public BufferedImage getCurrentImage() throws Exception {
        return currentImage;
    }

	/**
	 * Sets the current image, re-paint if necessary.
	 */
	public void setCurrentImage(BufferedImage newImage) throws Exception {
		// A null image leaves imageWidth and imageHeight at their previous values.
		currentImage = newImage;
		if (currentImage != null) {
			imageWidth = currentImage.getWidth();
			imageHeight = currentImage.getHeight();
		}
		showCurrentImage();
		updateSizeLabel();  // Uses image values
		updateZoomLabel();
	}

    protected void updateSizeLabel() throws Exception {
		// While an area is active, its size is shown instead of the whole image size.
		if (currentAreaRect != null) {
			sizeLabel.setText("(x="+ currentAreaRect.width + ", y=" + currentAreaRect.height + ")");
		} else {
			sizeLabel.setText("(x="+ imageWidth + ", y=" + imageHeight + ")");
		}
    }

    /**
     * Retrieves the current affine operation.
     */
    public AffineTransformOp getAffineOp() throws Exception {
        return currentAffineOp;
    }

	/**
	 * Sets the current affine transform operations.
	 */
	public void setAffineOp(AffineTransformOp newAffineOp) throws Exception {
		// Abort if no effective change
		if (currentAffineOp == newAffineOp) {
			return;
		}

		// Save this value as new default affine transform
		appletModeAffineOpMap.put(currentAppletMode,newAffineOp);

		// Set current value and show
   		currentAffineOp = newAffineOp;
		showCurrentImage();
		updateZoomLabel();
	}

	/**
	 * Updates zoom label
	 */
    protected void updateZoomLabel() throws Exception {
        double zoomFactor = 1.0;
		if (currentAffineOp != null) {
			AffineTransform transform = currentAffineOp.getTransform();
			if (transform != null) {
				// Only the x scale is shown. For example, a scale of 0.25 shows as 25%.
				zoomFactor = transform.getScaleX();
			}
		}
		zoomLabel.setText("("+ langUtil.get("Zoom") + ":" +
						  " " + Math.round(zoomFactor * 100) + "%)");
	}

	/**
	 * Gets the current image transform
	 */
	public ImageTransform getImageTransform() throws Exception {
        return currentImageTransform;
	}
	
	/**
	 * Sets the current image transform
	 */
	public void setImageTransform(ImageTransform newTransform) throws Exception {
		// Abort if no effective change
		if (currentImageTransform == newTransform) {
			return;
		}

		currentImageTransform = newTransform;
		showCurrentImage();
		updateZoomLabel();
	}

	/**
	 * Sets the current area rectangle
	 */
	public void setAreaRect(Rectangle rect) throws Exception {
		currentAreaRect = rect;
		updateSizeLabel();
		repaint();
	}

	/**
	 * Sets the current image label cursor
	 */
	public void setImageCursor(Cursor cursor) throws Exception {
		currentIconLabel.setCursor(cursor);
	}
	
	/**
	 * Sets the current image transform from a transform description
	 */
    public void setImageTransformDesc(String transformDesc) throws Exception {
        ImageTransform newTransform =
				imageTransformFactory.getImageTransform(transformDesc);
		setImageTransform(newTransform);
	}

    /**
     * Limits the zoom factor so that the image stays within bounds.
     */
    protected void zoomToFit() throws Exception {
        // Determine calculated size
        if (currentImage == null) return;
        if (currentAffineOp == null) return;
        AffineTransform trans = currentAffineOp.getTransform();
        double nofPix = trans.getScaleX() * currentImage.getWidth() *
        trans.getScaleY() * currentImage.getHeight();

        // If result is too large, shrink the scale until it isn't.
        if (nofPix > MAX_NOF_PIX) {
            // Halving both scales quarters the pixel count, so nofPix is updated without
            // recomputing. For example, a 2000x2000 image at scale 1.0 gives 4.0e6 pixels; one
            // pass gives scale 0.5 and 1.0e6 pixels, which stops the loop because the test is
            // strict.
            while (nofPix > MAX_NOF_PIX) {
                trans.setToScale(0.5 * trans.getScaleX(), 0.5 * trans.getScaleY());
                nofPix *= 0.25;
            }
            // A new op is built from the reduced transform and cached for the current mode, so
            // switching back to this tab keeps the limited zoom instead of the oversized one.
            currentAffineOp = new AffineTransformOp(trans,AffineTransformOp.TYPE_BILINEAR);
            appletModeAffineOpMap.put(currentAppletMode,currentAffineOp);
        }
    }

    /**
	 * Sets the icon image to the current image, after applying
     * all transformations and clickActions that are desired to be shown on the screen.
     */
	protected void showCurrentImage() throws Exception {
        // zoomToFit must run first so the affine op used below is already limited to MAX_NOF_PIX.
        zoomToFit();

		viewImage = currentImage;
		
		// Calculate view image using image transform, if applicable
		if (currentImageTransform != null) {
			// The image transform is applied before the affine op, so viewImage is currentImage
			// transformed and then scaled.
			viewImage = currentImageTransform.transform(currentImage);
		}

		// Calculate view image using affine transform, if applicable
		if (currentAffineOp != null) {
			viewImage = currentAffineOp.filter(viewImage,null);
		}

		currentImageIcon.setImage(viewImage);
		currentIconLabel.setIcon(currentImageIcon);
		imagePane.getViewport().setView(currentIconLabel);
		repaint();

		// The icon size now reflects the scaled viewImage. Coordinate conversions depend on it
		// matching what is on screen.
		iconWidth = currentImageIcon.getIconWidth();
		iconHeight = currentImageIcon.getIconHeight();
        labelWidth = currentIconLabel.getWidth();
        labelHeight = currentIconLabel.getHeight();
    }

    /**
     * Utility method for getting the selected component in a tabbed pane,
     * selecting the first tab if nothing is selected yet.
     */
    protected Component getSelectedComponent(JTabbedPane pane) throws Exception {
        Component component = pane.getSelectedComponent();
        if (component != null) {
            return component;
        }

        if (pane.getTabCount() < 1) {
            return null;
        }

        // The flag stops changeTab from reacting to this programmatic selection. Otherwise
        // selecting a tab while resolving a tab would switch modes recursively.
        disableChangeTab = true;
		pane.setSelectedIndex(0);
        disableChangeTab = false;

        component = pane.getSelectedComponent();
        return component;
    }

    /**
     * Handler for tab switching of applet mode.
     */
    protected void changeTab(ChangeEvent e) throws Exception {
        if (disableChangeTab) return;
		changeTabOnObjectAndSetAppletMode(e.getSource());
    }

	/**
	 * Utility method for changeing to a new tab and then setting the
	 * applet mode to the new tab
	 */
	protected void changeTabOnObjectAndSetAppletMode(Object source) throws Exception {
		AppletMode appletMode = changeTabOnObject(source);
		// Null comes back when tab changes are suppressed or no leaf panel was found.
		if (appletMode == null) {
			throw new Exception ("Unexpected state appletMode is null");
		}
		setCurrentAppletMode(appletMode);
	}
	
    /**
     * Handler for tab switch of applet mode.
     * The source paramter should be a tabbed pane, and the first
     * tab will be selected if there is no selected component.
     */
    protected AppletMode changeTabOnObject(Object source) throws Exception {
        if (disableChangeTab) return null;

        // Note that in spite of the name of the argument, it mainly expects
        // a (possibly nested) tabbed pane
        Object object = source;
        // Nested tabbed panes are walked down along their selected tabs until a leaf is reached.
        // Leaves are the JPanels made by setupTab, which is why the cast below holds.
        while (object != null && object instanceof JTabbedPane) {
            object = getSelectedComponent((JTabbedPane) object);
        }
        if (object == null) {
            System.out.println("ERROR: Unexpected state, object is null");
            return null;
        }
        JPanel newPane = (JPanel) object;

        AppletMode newAppletMode = (AppletMode) paneAppletModeMap.get(newPane);

        // A Swing component has only one parent, so adding the shared firstPane here takes it out
        // of the previously selected leaf panel. The image area always follows the selected tab.
        newPane.add(firstPane, BorderLayout.CENTER);

		return newAppletMode;
    }

    /**
     * Creates the tabs for entire subtree
     */
    protected JTabbedPane setupTabTree() throws Exception {
        // With no edit modes an empty tabbed pane is returned. With exactly one, that mode's
        // subtree becomes the top level without an extra wrapping tab.
        int nofEditModes = currentState.editModes.size();

        // Just two special cases we need to deal with,
        // in cases where the res doc is empty or has just one derivative
        if (nofEditModes < 1) {
            return createNewTabbedPane();
        } else if (nofEditModes == 1) {
            AppletState.EditMode editMode =
				currentState.editModes.get(0);
            return setupTabTree(editMode);
        }
        
        JTabbedPane tabbedPane = createNewTabbedPane();
        Iterator iter = currentState.editModes.iterator();
        while (iter.hasNext()) {
            AppletState.EditMode editMode = (AppletState.EditMode) iter.next();
            JTabbedPane menuPane = setupTabTree(editMode);
            tabbedPane.addTab(langUtil.get(editMode.label), null,
							  menuPane, langUtil.get(editMode.description));
        }
        return tabbedPane;
    }

    /**
     * Creates the tabs for multiple derivatives for a particular main derivative
     */
    protected JTabbedPane setupTabTree(AppletState.EditMode editMode) throws Exception {
        JTabbedPane tabbedPane = createNewTabbedPane();
        // The first tab is always the edit mode itself. It is followed by its derivative and
        // nested edit mode children in list order.
        tabbedPane.addTab(langUtil.get("Edit"), null,
						  setupTab(editMode),
						  langUtil.get("Edit") + " " + langUtil.get(editMode.label));

        // Visit deriviative children to map them to pane name
        Iterator iter = editMode.children.iterator();
        while (iter.hasNext()) {
            Object child = iter.next();
            if (child instanceof AppletState.Derivative) {
                AppletState.Derivative deriv = (AppletState.Derivative) child;
                tabbedPane.addTab(langUtil.get(deriv.label), null,
								  setupTab(deriv),
								  langUtil.get(deriv.description));
            } else if (child instanceof AppletState.EditMode) {
				AppletState.EditMode childEditMode = (AppletState.EditMode) child;
				tabbedPane.addTab(langUtil.get(childEditMode.label), null,
								  setupTabTree(childEditMode),
								  langUtil.get(childEditMode.description));
			}
        }
        return tabbedPane;
    }

    protected JPanel setupTab(AppletMode appletMode) throws Exception {
		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		// Each leaf panel maps to exactly one applet mode. changeTabOnObject looks the mode up by
		// this panel.
		paneAppletModeMap.put(pane,appletMode);
        return pane;
    }

    protected JTabbedPane createNewTabbedPane() throws Exception {
        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    try {
                        changeTab(e);
                    } catch (Exception ee) {
                        ee.printStackTrace(System.out);
                    }
                }
            });
        return tabbedPane;
    }

    /**
     * Creates the pane structure
     */
    protected void createGUI() throws Exception {

        // Content pane of applet
        Container zeroPane = getContentPane();
		
        // leftmost pane
        paneAppletModeMap = new HashMap();
		// Building the tab tree adds tabs, which fires selection changes. The flag keeps changeTab
		// from acting before the panes and toolbars exist.
		disableChangeTab = true;
		topTabbedPane = setupTabTree();
		disableChangeTab = false;

        firstPane = new JPanel();
        firstPane.setLayout(new BorderLayout());

		// Actually select the top index in the tabbed pane tree
		disableChangeTab = true;
		topTabbedPane.setSelectedIndex(0);
		disableChangeTab = false;
		// This only places firstPane in the first leaf. The mode is not set yet, because
		// setCurrentAppletMode needs the toolbars, undo/redo maps and image created below.
		changeTabOnObject(topTabbedPane);
		zeroPane.add(topTabbedPane, BorderLayout.CENTER);

        // Second pane
        secondPane = new JPanel();
        secondPane.setLayout(new BorderLayout());
        firstPane.add(secondPane, BorderLayout.CENTER);

        // Third pane
        thirdPane = new JPanel();
        thirdPane.setLayout(new BorderLayout());
        secondPane.add(thirdPane, BorderLayout.CENTER);

        imagePane = new JScrollPane();
        imagePane.getViewport().setBackground(Color.DARK_GRAY);
        thirdPane.add(imagePane, BorderLayout.CENTER);

        // Make sure all toolbars are created and cached
		createToolBars();

        currentImageIcon = new ImageIcon();

		// Override label paint to get area rect drawn
        currentIconLabel = new JLabel() {
                // Paint area rect if applicable
                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    if (currentAreaRect != null) {
                        try {
                            // Transform imageRect offset to screen rect upper left
                            Point upperLeft = currentAreaRect.getLocation();
							
                            // Transform imageRect size to screen rect
                            // based on rule that screen is to image
                            // as image is to screen
                            Point lowerRight = new Point(upperLeft.x + currentAreaRect.width,
														 upperLeft.y + currentAreaRect.height);

                            // Do then conversion
                            Point screenUpperLeft = imageToLabel(upperLeft);
                            Point screenLowerRight = imageToLabel(lowerRight);
                            Rectangle screenAreaRect = new Rectangle(screenUpperLeft);
                            screenAreaRect.add(screenLowerRight);

                            g.setColor(Color.BLACK);
                            g.setXORMode(Color.WHITE);
							// Width and height are reduced by one so the outline stays inside the
							// area. For example, corners (10,10) and (110,60) draw from 10,10 with
							// size 99x49, covering pixels 10..109.
							g.drawRect(screenAreaRect.x, screenAreaRect.y,
									   screenAreaRect.width - 1, screenAreaRect.height - 1);
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    }
                }
            };
        currentIconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        currentIconLabel.setVerticalAlignment(SwingConstants.CENTER);

		// Default status bar - add standard labels
		defaultStatusBar = createToolBar();

		statusBarLabel = new JLabel();
		defaultStatusBar.add(statusBarLabel);

		sizeLabel = new JLabel();
		defaultStatusBar.add(sizeLabel);

		zoomLabel = new JLabel();
		defaultStatusBar.add(zoomLabel);

		// Set up standard initial info text
		setStatusBarLabel("dummy");
		setStatusBar(defaultStatusBar);

        // Read in the image and set as current
		origImage = readImage(origImageUrl);
		// No mode is active yet and currentAffineOp is null, so the image is shown unscaled until
		// the mode is set.
		setCurrentImage(origImage);

		// Make sure first tab is shown before proceeding
		disableChangeTab = true;
		topTabbedPane.setSelectedIndex(0);
		disableChangeTab = false;
		// With the image loaded and toolbars cached, the first leaf's mode can now be activated.
		// currentAppletMode is still null here, so the mode change always runs.
		changeTabOnObjectAndSetAppletMode(topTabbedPane);
		
		// Show that initial data is properly set up
		updateZoomLabel();
		updateSizeLabel();
        setStatusBar(defaultStatusBar);
		setStatusBarLabel("");
	}

	/**
	 * Restores an edit mode to its original state (before any edit changes)
	 */
	protected void restoreEditMode() throws Exception {
		AppletState.EditMode currentEditMode = (AppletState.EditMode) currentAppletMode;
		// Both lists are cleared before restoreDefaultBars, so the undo and redo buttons it
		// updates come out disabled.
		currentEditMode.clearAllManual();
		currentEditMode.clearAllUndone();
		currentState.suggestIfClean(currentEditMode, false);
    restoreDefaultBars();
		// The image is rebuilt from the original using the transforms the mode still holds after
		// clearing.
		setCurrentImage(origImage);
        applyAllTransformsApplet();
	}

    /**
     * Create all fixed toolbars.
     */
    protected void createToolBars() throws Exception {
		defaultMainBars = new HashMap();
		undoButtonMap = new HashMap();
		redoButtonMap = new HashMap();
		// Set up on editmode basis, using tree structure of editmode children

		// Start of tree, the invisible tree-level editmode wrapper
		Iterator iter = currentState.editModes.iterator();
		while (iter.hasNext()) {
			// Bars and undo/redo entries are created for each top-level edit mode, and
			// createToolBars recurses through childEditModes.
			createToolBars((AppletState.EditMode) iter.next());
		}
	}

	/**
	 * Create toolbars for a single editmode. The rest will automatically
	 * be handled recursively
	 */
    protected void createToolBars(AppletState.EditMode editMode) throws Exception {

        // Set up main bar with buttons
		JToolBar toolBar = createToolBar();
        Iterator actionIter = getMainBarActions(editMode);
        while (actionIter.hasNext()) {
            Object object = actionIter.next();
            if (object instanceof AppletState.Separator) {
                toolBar.addSeparator();
            } else {
                toolBar.add((Action) object);
            }
        }
		
        defaultMainBars.put(editMode, toolBar);

		// Recurse to lower level
        Iterator editModeIter = editMode.childEditModes.iterator();
        while (editModeIter.hasNext()) {
			createToolBars((AppletState.EditMode) editModeIter.next());
		}

	}
	
	/**
	 * Enable/show tabs for user multiple-derivative selection purposes.
	 */
	public void showDerivativeSelect() throws Exception {
		enableTabs(topTabbedPane);
	}
	
	/**
	 * Disable/hide all tabs that aren't last leaf tabs shown
	 */
	public void hideDerivativeSelect() throws Exception {
		disableTabs(topTabbedPane);
	}
	
	/**
	 * Recursively enable all tabs along the selected path
	 */
	protected void enableTabs(JTabbedPane tabbedPane) throws Exception {
		int tabCount = tabbedPane.getTabCount();
		for (int ix=0; ix < tabCount; ++ix) {
			tabbedPane.setEnabledAt(ix, true);
		}
		Component component = getSelectedComponent(tabbedPane);
		if (component instanceof JTabbedPane) {
			enableTabs((JTabbedPane) component);
		}
	}
	
	/**
	 * Recursively disable all tabs that aren't last leaf tab
	 */
	protected void disableTabs(JTabbedPane tabbedPane) throws Exception {
		int selectIndex = tabbedPane.getSelectedIndex();
		int tabCount = tabbedPane.getTabCount();
		for (int ix=0; ix < tabCount; ++ix) {
			// At each level only the selected tab stays enabled, following the selected path down
			// to the leaf.
			tabbedPane.setEnabledAt(ix, ix == selectIndex);
		}
		Component component = getSelectedComponent(tabbedPane);
		if (component instanceof JTabbedPane) {
			disableTabs((JTabbedPane) component);
		}
	}

    /**
     * Set the current applet mode, activating and showing results, if any.
     */
    protected void setCurrentAppletMode(AppletMode newAppletMode) throws Exception {
		// Only set on mode change
		if (currentAppletMode == newAppletMode) {
			return;
		}

		// Set new applet mode and get cached associated affine operator:
		currentAppletMode = newAppletMode;
        // This is null when the mode has never been zoomed, which leaves the image unscaled and
        // allows auto zoom below.
        currentAffineOp = (AffineTransformOp)
				appletModeAffineOpMap.get(currentAppletMode);

		// Always restore panes on mode change
		restoreDefaultBars();
        // Each mode starts from the original image and replays only its own transforms.
        setCurrentImage(origImage);
        applyAllTransformsApplet();
        handleButtonStates();
		
        // Auto zoom runs only when no affine op is cached for this mode. A zoom set earlier for
        // the same tab is therefore kept instead of being recomputed.
        if (autoZoom
            && (newAppletMode instanceof AppletState.EditMode)
            && (currentAffineOp == null))
        {
            applyAutoZoom((AppletState.EditMode) newAppletMode);
        }
    }
	
	/**
	 * Simulates a user pushing a zoomin/zoomout button once or several times
	 * for the given applet mode
	 */
    protected void applyAutoZoom(AppletState.EditMode editMode) throws Exception {
		// Calculate factor
		double zoomFactor = 1.0;
        Rectangle scrollRect = getScrollRect();
        // Integer division gives how many whole viewports the image overflows, and each halving of
        // zoomFactor clears one bit. For example, width 2500 in an 800 wide view gives 2499/800 =
        // 3, then two passes give zoom 0.25 and a 625 wide image. An image that already fits gives
        // 0 and zoom 1.0. The view must have nonzero width and height, or the division throws
        // ArithmeticException.
        int multiple = Math.max((imageWidth - 1) / scrollRect.width,
								(imageHeight - 1) / scrollRect.height);
		while (multiple > 0) {
			multiple = multiple / 2;
			zoomFactor = zoomFactor / 2;
		}
				
		// simulate one or more zoomout button clicks
		Map paramMap = new HashMap();
		// The factor is passed to the zoom action as a string parameter.
		paramMap.put("zoomFactor", String.valueOf(zoomFactor));
			
		ZoomImageAppletAction zoomAction =
				new ZoomImageAppletAction();
		zoomAction.init(null, null, this, paramMap);
		zoomAction.internalAction(null);
	}
	
	/**
	 * Enable/disable undo/redo buttons
	 */
	protected void handleButtonStates() throws Exception {
		// Modes that are not an EditMode, such as derivatives, have no undo/redo buttons to
		// update.
		if (!(currentAppletMode instanceof AppletState.EditMode)) {
			return;
		}
		AppletState.EditMode currentEditMode = (AppletState.EditMode)
				currentAppletMode;
		ImageAppletAction undoButton =
				(ImageAppletAction) undoButtonMap.get(currentEditMode);
		// Undo is enabled only while manual transforms exist, and redo only while undone ones
		// exist. Every EditMode that can become current needs entries in both maps from
		// getMainBarActions.
		undoButton.setEnabled(!currentEditMode.manual.isEmpty());
		ImageAppletAction redoButton =
				(ImageAppletAction) redoButtonMap.get(currentEditMode);
		redoButton.setEnabled(!currentEditMode.undone.isEmpty());
	}
	
    /**
     * Utility function for setting up a non-floatable, left-aligned toolbar.
     */
    public JToolBar createToolBar() {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
		bar.setLayout(new FlowLayout(FlowLayout.LEFT));
		return bar;
	}

	/**
	 * Read an image from a URL.
	 * It is here assumed that all incoming images are of types that
	 * ImageIO recognizes.
	 */
	protected BufferedImage readImage(URL imageURL) throws Exception {
		BufferedImage newImage = ImageIO.read(imageURL);
        newImage = Util.fixLoadedImage(newImage);
		return newImage;
	}

	/**
	 * Read an image from a file.
	 * It is here assumed that all incoming images are of types that
	 * ImageIO recognizes.
	 */
	protected BufferedImage readImage(File file) throws Exception {
		BufferedImage newImage = ImageIO.read(file);
        newImage = Util.fixLoadedImage(newImage);
		return newImage;
	}

	/** Create an actionlistener for all the given images buttons */
	protected ArrayList getConfigButtons(AppletState.EditMode editMode) throws Exception {
		ArrayList actionList = new ArrayList();
		Iterator buttonIter = editMode.buttons.iterator();
		while (buttonIter.hasNext()) {
			Object object = buttonIter.next();
			if (object instanceof AppletState.Separator) {
				actionList.add(object);
				continue;
			}
			AppletState.Button button = (AppletState.Button) object;

			// A name that cannot be resolved skips that button. Its stack trace is printed and the
			// rest of the bar is still built.
			Class buttonClass = getButtonClassForName(button.action);
			if (buttonClass == null) {
				continue;
			}

			// The class must be an ImageAppletAction with a public no-argument constructor. It
			// must also have a public init(String, String, ImageApplet, Map), which receives the
			// translated label, icon source, this applet and the button params.
			ImageAppletAction action = (ImageAppletAction)
					buttonClass.newInstance();
			Class[] paramTypes = {String.class,
								  String.class,
								  ImageApplet.class,
								  java.util.Map.class};
			Method method = buttonClass.getMethod("init",
												  paramTypes);
			Object[] params = {langUtil.get(button.label),
							   button.iconSource,
							   this,
							   button.params};
			method.invoke(action, params);

			actionList.add(action);
		}
		return actionList;
	}
	
    private Class getButtonClassForName(String clazz) {
        if (clazz == null) {
            return null;
        }
        
        // A name without a dot is taken to be in this package. For example,
        // "ZoomImageAppletAction" becomes
        // com.dorvavia.cm.app.imagemanager.applet.ZoomImageAppletAction.
        if (clazz.indexOf('.') < 0) {
            clazz = "com.dorvavia.cm.app.imagemanager.applet." + clazz;
        }
        
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            e.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Set up an iterator over all the action, based on the given transform,
     * for creating a main bar containing these buttons.
     */
    protected Iterator getMainBarActions(AppletState.EditMode editMode) throws Exception {
		ArrayList actionList = getConfigButtons(editMode);

		// If any normal buttons, add a separator after them
		if (actionList.size() > 0) {
			// The separator is added only after configured buttons, so a mode with none starts
			// directly with undo and redo.
			actionList.add(AppletState.separator);
		}

		// Add standard buttons
		ImageAppletAction undoButton =
			new ImageAppletAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
			try {
				undoTransform();
			} catch (Exception ee) {
				ee.printStackTrace(System.out);
			}
				}
			};
		undoButton.init(langUtil.get("Undo"), "undo.png", this, null);
		actionList.add(undoButton);
		// The buttons are stored per edit mode so handleButtonStates can enable and disable them
		// later.
		undoButtonMap.put(editMode,undoButton); // Make sure it's possible to update state
		
		ImageAppletAction redoButton =
			new ImageAppletAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
			try {
				redoTransform();
			} catch (Exception ee) {
				ee.printStackTrace(System.out);
			}
				}
			};
		redoButton.init(langUtil.get("Redo"), "redo.png", this, null);
		actionList.add(redoButton);
		redoButtonMap.put(editMode,redoButton); // Make sure it's possible to update state
		
        return actionList.iterator();
    }
}
