/*
 * Render controller with no members of its own, behaving as RenderControllerSystem.
 */
package com.dorvavia.siteengine.layout;

import com.dorvavia.siteengine.mvc.controller.RenderControllerSystem;

public class PageLayoutController extends RenderControllerSystem {
}
