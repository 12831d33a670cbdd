package com.dorvavia.siteengine.mvc.controller;

import com.dorvavia.siteengine.mvc.RenderController;
import com.dorvavia.siteengine.mvc.RenderControllerBase;

/**
 * <p>
 * The "void" controller.
 * </p>
 * This is the controller used as default if no controller is set or the
 * configured one cannot be loaded. It adds no behaviour to
 * {@link RenderControllerBase}.
 */
public class RenderControllerVoid extends RenderControllerBase implements RenderController {
}
