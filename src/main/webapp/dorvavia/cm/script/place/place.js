/*
 * The script of a place (OPlaceWidget, PlaceUtil.getScriptSrcs): a place's renderer writes its HTML on the
 * server, so its page needs nothing more than the onload function that PlaceUtil registers (onLoadPlace).
 */
