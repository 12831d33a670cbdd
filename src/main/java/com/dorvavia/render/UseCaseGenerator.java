/*
 * Records calls between objects as a time line and renders them as an HTML table. Named generators
 * live in a HashMap held by a static DisposableThreadLocal, and a generator is created on its
 * first lookup. Each add gives each unseen from and target object the next column index in
 * first-seen order, then appends an Entry. getTimeLineTable builds a header row of the objects'
 * names, then one row per entry. clear resets objects, column order and time line together,
 * because the stored column indexes point into the ordered list.
 */
package com.dorvavia.render;

import com.dorvavia.common.lang.DisposableThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks calls between objects and renders them as an HTML table, one column
 * per object and one row per call. Generators are kept per thread and name.
 * 
 * You can use it as follows:
 * 
 * <pre>
 *  Object id = this;
 *  String requestId = request.getParameter("id");
 *  UseCaseGenerator.add(requestId, id, anotherObject, "doThis", "doThis()", "something todo with id");
 *  ... process request ...
 * </pre>
 * 
 * This records all calls added through {@link UseCaseGenerator#add(Object, Object, String, String, String)}.
 */
public class UseCaseGenerator
{
	/**
	 * Maps each recorded object to a two-element array: its toString name at the time it was first
	 * seen, and its column index as an Integer.
	 */
	protected Map 			_objects;
	/**
	 * Objects in column order; each object's position here equals the index stored for it in
	 * _objects.
	 */
	protected ArrayList 	_objectsInOrder;
	protected ArrayList 	_timeLine;
	/**
	 * When false, add records nothing, neither columns nor entries.
	 */
	protected boolean		_listen = true;
	
	protected static DisposableThreadLocal _useCaseGeneratorMapRef = null;
	
	public UseCaseGenerator ()
	{
		clear ();
	}
	
	public static UseCaseGenerator getUseCaseGenerator (String name)
	{
		// The holder is made on the first call. After that, a null map from get is replaced by a
		// fresh map, so every lookup finds a map to use.
		if (_useCaseGeneratorMapRef == null)
		{
			_useCaseGeneratorMapRef = new DisposableThreadLocal();
			_useCaseGeneratorMapRef.set(new HashMap ());
		}
		Map useCaseGeneratorMap = (Map) _useCaseGeneratorMapRef.get();
		if (useCaseGeneratorMap == null)
		{
			useCaseGeneratorMap = new HashMap ();
			_useCaseGeneratorMapRef.set(useCaseGeneratorMap);
		}
		
		// An unknown name creates and stores a new empty generator, so later calls with that name
		// reuse it.
		UseCaseGenerator ucg = (UseCaseGenerator) useCaseGeneratorMap.get(name);
		if (ucg != null)
		{
			return ucg;
		}
		else
		{
			ucg = new UseCaseGenerator ();
			useCaseGeneratorMap.put (name, ucg);
			return ucg;
		}
	}
	
	public static void add (String ucgName, Object from, Object target, String method, String fromComment, String targetComment)
	{
		UseCaseGenerator ucg = getUseCaseGenerator (ucgName);
		ucg.add (from, target, method, fromComment, targetComment);
	}
	
	public static void clear (String ucgName)
	{
		UseCaseGenerator ucg = getUseCaseGenerator (ucgName);
		ucg.clear ();		
	}
	
	/**
	 * Replaces all three collections rather than emptying them, so a list earlier returned by
	 * getTimeLine keeps its old entries; _listen is left as it was.
	 */
	public void clear ()
	{
		_timeLine = new ArrayList ();
		_objectsInOrder = new ArrayList ();
		_objects = new HashMap ();
	}
	
	public void listen (boolean listen)
	{
		_listen = listen;
	}
	
	public static void listen (String ucgName, boolean listen)
	{
		UseCaseGenerator ucg = getUseCaseGenerator (ucgName);
		ucg.listen (listen);
	}
	
	public List getTimeLine ()
	{
		return _timeLine;
	}
	
	public static String getTimeLineTable (String ucgName)
	{
		UseCaseGenerator ucg = getUseCaseGenerator (ucgName);
		
		return ucg.getTimeLineTable ();
	}
	
	public String getTimeLineTable ()
	{
		StringBuffer buf = new StringBuffer ();
		buf.append("<table border=\"1\"><tr>");
		
		for (int i =0; i < _objectsInOrder.size(); i++)
		{
			Object obj = _objectsInOrder.get(i);
			Object arr [] = (Object []) _objects.get(obj);
			String name = (String) arr[0];
			buf.append("<td>");
			buf.append(name);
			buf.append("</td>");				
		}
		
		buf.append("</tr>");
		
		for (int i =0; i < _timeLine.size(); i++)
		{
			buf.append("<tr>");
			Entry e = (Entry) _timeLine.get(i);
			
			// -1 matches no column, so a null from or target leaves only the other side's cell
			// filled in this row.
			int fromCol = -1;
			int targetCol = -1;
			
			if (e._from != null)
			{
				Object[] fromInfo = (Object[]) _objects.get(e._from);
				fromCol = ((Integer) fromInfo[1]).intValue ();	
			}
			if (e._target != null)
			{
				Object targetInfo[] = (Object[]) _objects.get (e._target);
				targetCol = ((Integer) targetInfo[1]).intValue ();			
			}			
			
			for (int c= 0; c< _objectsInOrder.size(); c++)
			{
				buf.append("<td>");
				
				// When from and target are the same object, both texts land in one cell. Example:
				// add(a, b, "m", null, "x") with a and b both new gives a column 0 and b column 1,
				// and the row cells "CALL&nbsp;" and "m&nbsp;x&nbsp;".
				if (c == fromCol)
				{
					if (e._fromComment != null)
					{
						buf.append (e._fromComment);
					}
					else
					{
						buf.append ("CALL");
					}					
				}

				if (c == targetCol)
				{
					if (e._method!= null)
					{						
						buf.append (e._method);
						buf.append ("&nbsp;");
					}

					if (e._targetComment != null)
					{
						buf.append (e._targetComment);
					}                                        
				}
				buf.append("&nbsp;</td>");
			}
			
			buf.append("</tr>");
		}
		
		buf.append("</table>");
		
		return buf.toString ();
	}
	
	/**
	 * Records a call from one object to another in the time line.
	 */
	public void add (Object from, Object target, String method, String fromComment, String targetComment)
	{
		if (!_listen)
		{
			return;
		}
		
		// The column index is the list size before adding, so it equals the object's position in
		// _objectsInOrder. When from and target are equal, they share one column because the
		// second lookup finds the first entry.
		if (from != null && _objects.get (from) == null)
		{
			_objects.put (from, new Object[] {from.toString (), new Integer (_objectsInOrder.size())});
			_objectsInOrder.add (from);
		}

		if (target != null && _objects.get (target) == null)
		{
			_objects.put (target, new Object[] {target.toString (), new Integer (_objectsInOrder.size())});
			_objectsInOrder.add (target);
		}		
		
		// Passing -1 makes Entry stamp the current time.
		_timeLine.add (new Entry (-1, from, target, method, fromComment, targetComment));
	}
	
	class Entry
	{
		long	_time;
		Object 	_from;
		Object 	_target;
		String 	_method;
		String 	_fromComment;
		String 	_targetComment;
		
		public Entry (long time, Object from, Object target, String method, String fromComment, String targetComment)
		{
			// Any time of 0 or less is replaced by the current clock time in milliseconds.
			if (time > 0)
			{
				_time = time;
			}
			else
			{
				_time = System.currentTimeMillis ();
			}
			
			_from = from;
			_target = target;
			_method = method;
			_fromComment = fromComment;
			_targetComment = targetComment;
		}
	}
}
