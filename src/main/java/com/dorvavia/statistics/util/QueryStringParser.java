/*
 * Computes query-string values for a log message. The message's "query" field is split into a
 * name-to-value map by UrlUtil, and the map is cached on the message under MAP_FIELD_NAME so that
 * later calls on the same message reuse it. A dotted field name selects one parameter, while a
 * plain name returns the whole map.
 */
package com.dorvavia.statistics.util;

import com.dorvavia.common.net.UrlUtil;
import com.dorvavia.statistics.GenericConfiguration;
import com.dorvavia.statistics.message.LogMsgComputerGeneric;
import com.dorvavia.statistics.message.logging.LogMsg;

import java.net.URLDecoder;
import java.util.HashMap;

public class QueryStringParser
extends LogMsgComputerGeneric
{
	public final static String MAP_FIELD_NAME = "___QueryStringParser.map";

	/**
	 * Constructs without configuration.
	 */
	public QueryStringParser()
	{}

	public QueryStringParser( GenericConfiguration config)
	{
		super( config);
	}

	public Object compute(String fieldName, LogMsg msg)
			throws NoSuchFieldException {
		String queryString = msg.getFieldAsString("query");

		// A name such as "querystringparsed.id" splits at its first dot into "querystringparsed"
		// and "id", and compute then returns map.get("id").
		int pos = fieldName.indexOf(".");
		String field = null;
		String fieldToUse = null;
		
		if (pos >= 0)
		{
			field = fieldName.substring(0, pos);
			fieldToUse = fieldName.substring(pos+1);
		}
		else
		{
			field = fieldName;
		}
		
		// Only the "querystringdecodedparsed" prefix URL-decodes the raw string before it is
		// parsed.
		if (field.equals("querystringdecodedparsed"))
		    queryString = URLDecoder.decode(queryString);
		
		HashMap map = (HashMap) msg.getFieldCache(MAP_FIELD_NAME);		
		if (map == null)
		{
			map = new HashMap();
			parse(queryString, map);
			msg.setFieldCache(MAP_FIELD_NAME, map);
		}

		if (pos >= 0)
		{
		    return map.get(fieldToUse);
		}
		else
		{
		    return map;
		}		
	}
	
	public static void parse(String queryString, HashMap map)
	{
	    new UrlUtil().parseQueryString(queryString, map);
	}
}
