package com.dorvavia.util;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a timepan (in ms) into a long value.
 * Time specifications can take the following forms
 *   longValue (implies milliseconds)
 *   n[s|m|h|d] (whitespace) which is summed, where n is
 *       a long value, s is seconds, m is minutes, h is hours, d is days. 
 * 
 * ie "45s 10m" is 45000+600000 (ms)
 *    3600000 is 1 hour (in ms)
 */
@PublicApi
public abstract class TimeStringParser {
	/**
	 * These are computed in int and then widened. DAY is 86400000, which fits in an int.
	 */
	public static final long DAY=1000*60*60*24;
	public static final long HOUR=1000*60*60;
	public static final long MINUTE=1000*60;
	public static final long SECOND=1000;
	
	/**
	 * The brackets form a character class, so '|' also matches here. getTypeMultiple then rejects
	 * it with IllegalArgumentException.
	 */
	static Pattern pattern = Pattern.compile("(\\d+)([s|m|h|d])");
	
	
	public static long parse(String timeStr) throws IllegalArgumentException {
		long totalTime=0;
		try {
			// A plain number is taken as milliseconds. Otherwise space-separated parts are summed,
			// e.g. "1h 30m" = 3600000 + 1800000 = 5400000. Only spaces separate parts.
			totalTime=Long.parseLong(timeStr);
		} catch (NumberFormatException e) {
			StringTokenizer toker= new StringTokenizer(timeStr," ");
			while (toker.hasMoreElements()) {
				String part=toker.nextToken();
				totalTime+=getLongValue(part);
			}
		}
		return totalTime;
	}

	protected static long getLongValue(String part) throws IllegalArgumentException {
		Matcher matcher = pattern.matcher(part);
		if (matcher.matches()) {
			String howmany=matcher.group(1);
			String type = matcher.group(2);
			long multiple = getTypeMultiple(type);
			try {
				// The pattern guarantees digits, so parsing fails only for values beyond the long
				// range.
				long howLong = Long.parseLong(howmany);
				// A large count times the multiplier wraps around in long arithmetic.
				return howLong*multiple;
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(howmany + " in " + part + " is not a  long");
			}
		} else {
			throw new IllegalArgumentException(part +" is not an allowed expression");
		}
	}
	
	protected static long getTypeMultiple(String type) 	throws IllegalArgumentException {
		if ("d".equals(type)) return DAY;
		if ("h".equals(type)) return HOUR;
		if ("m".equals(type)) return MINUTE;
		if ("s".equals(type)) return SECOND;
		throw new IllegalArgumentException(type + " is not a known quantifier, use s|m|h|d");
	}
	
	public static void main(String[] args) {
		try {
			System.out.println("1d="+parse("1d")+"("+DAY+")");
			if (args.length>0) {
				System.out.println(args[0]+"="+parse(args[0]));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
