package com.dorvavia.orchid.session.impl;

public class Globals
{
	/**
	 * The window id, frame id and frame name parameters together address one frame. They are
	 * combined in the same order in FrameSetDefinition and SessionUtil.
	 */
	public static final String ORCHID_WINDOW_ID = "owid";
	public static final String ORCHID_FRAME_ID = "ofid";
	public static final String ORCHID_FRAME_NAME = "ofn";
	public static final String ORCHID_NEW_WINDOW = "onw";
	// Request parameter name that specifies the name of a hidden input field
	// that Orchid creates when user want to submit a form. 
	// This tells Orchid to omit setting up the
	// <code>"name=value"</code>-pair in the setup request.
	public static final String ORCHID_IS_FORM_SUBMIT = "ofs";
	// Request parameter name for the name of an hidden input field that Orchid
	// creates when one page is complete and all request info should be
	// passed on to it and processed/evaluated by Orchid before being rendered.
	public static final String ORCHID_IS_FORM_COMPLETE = "ofc";
	// Parameter name for telling Orchid to reset the Orchid session.
	public static final String ORCHID_LOGOUT = "ologout";
	// Parameter name for telling Orchid that we are logging in.
	public static final String ORCHID_LOGIN = "ologin";
}
