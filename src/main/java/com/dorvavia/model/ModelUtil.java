package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@PublicApi
public class ModelUtil
{
	public static LazyEval createLazyInvoke(Object bean, String methodName)
	{
		try
		{
			Class cl = bean.getClass();
			// A null parameter-type array looks up a public no-argument method. Any failure,
			// including a null bean, returns null instead of throwing.
			Method beanMethod = cl.getMethod(methodName, null);
			return new LazyEvalInvoke(beanMethod, bean);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static LazyEval createLazyInvoke(Object bean, String methodName, Object[] args)
	{
		try
		{
			Class cl = bean.getClass();
			Class[] argClasses = new Class[args.length];
			for (int i = 0; i < args.length; i++)
			{
				// Parameter types come from the runtime classes of args, so only a public method
				// declared with exactly those classes is found. A null element or no match returns
				// null.
				argClasses[i] = args[i].getClass();
			}
			
			Method beanMethod = cl.getMethod(methodName, argClasses);
			return new LazyEvalInvoke(beanMethod, bean, args);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Resolves lazy and dynamic values, using at most 100 passes.
	 */
	public static Object evalIfNeeded(Object attr)
	{
		// The loop always runs all 100 passes. A value that is neither LazyEval nor DynamicEval
		// passes through unchanged, so up to 100 nested wrappers are resolved and anything deeper
		// comes back still wrapped.
		for (int i = 0; 
			i++ < 100; )
		{
			if (attr instanceof LazyEval)
			{
				attr = ((LazyEval)attr).get();
			}
			else if (attr instanceof DynamicEval)
			{
				attr = ((DynamicEval)attr).get();
			}
		}
		
		return attr;
	}
	
	public static void copy(Model source, ModelWrite target)
	{
		copy(source, target, true, true, true, true);
	}
	
	/**
	 * @param sourceDefinesAttributes If true the names of the attributes will come
	 * from the model of the source. 
	 * @param isReqursive If we will copy to ModelWrite's and Model's that already are
	 * inside the target.
	 * @param skipTransients If we will skip properties transient in source.
	 */
	public static void copy(Model source, ModelWrite target, boolean sourceDefinesAttributes, boolean isReqursive, boolean skipTransients, boolean ignoreErrors)
	{
		copy(source, target, sourceDefinesAttributes, isReqursive, skipTransients, ignoreErrors, false, false);
	}
	/**
	 * @param sourceDefinesAttributes If true the names of the attributes will come
	 * from the model of the source. 
	 * @param isReqursive If we will copy to ModelWrite's and Model's that already are
	 * inside the target.
	 * @param skipTransients If we will skip properties transient in source.
	 */
	public static void copy(Model source, ModelWrite target, boolean sourceDefinesAttributes, boolean isReqursive, boolean skipTransients, boolean ignoreErrors, boolean skipNullSource, boolean skipEmptySource)
	{
		String[] names;
		if (sourceDefinesAttributes)
		{
			names = source.getAttributeNames();
		}
		else
		{
			names = target.getAttributeNames();
		}
		
		ModelType sourceModelType = source.getModelType();
		ModelType targetModelType = target.getModelType();
		
		// After the elements are copied by index, control falls through to the named-attribute
		// loop below. Array attributes are then copied by name as well.
		if (sourceModelType != null && sourceModelType.isArray())
		{
			ModelType mtTarget = target.getModelType();
			if (! mtTarget.isArray())
			{
				// TODO: create target type if null
				return;
			}

			if (targetModelType != null && targetModelType instanceof ModelTypeArray)
			{
				try
				{
					ModelTypeArray ta = (ModelTypeArray)targetModelType;
					ta.clear(target.getModelStore());
				}
				catch (Exception e)
				{
					if (!ignoreErrors)
					{
						if (e instanceof RuntimeException)
							throw (RuntimeException)e;
						
						throw new RuntimeException(e);
					}
				}
			}
				
			try
			{
				// The "size" attribute must be an Integer. Any failure in this block stops copying
				// the remaining elements, and is rethrown unless ignoreErrors is set.
				int size = ((Integer)source.getAttribute("size")).intValue();
				for (int i = 0; i < size; i++)
				{
					String name = String.valueOf(i);
					Object value = source.getAttribute(name);
					if (value instanceof Model)
					{
						Object targetModel = target.getAttribute(name);
						copy((Model)value, (ModelWrite)targetModel, sourceDefinesAttributes, isReqursive, skipTransients, ignoreErrors, skipNullSource, skipEmptySource);
					}
					else
					{
						target.setAttribute(name, value);
					}
				}
			}
			catch (Exception e)
			{
				if (!ignoreErrors)
				{
					if (e instanceof RuntimeException)
						throw (RuntimeException)e;
					
					throw new RuntimeException(e);
				}
				
			}
			
			// continue copy all attributes
			// TODO: fix this? don't want to copy the array attributes by name, 
			// only the array data it self
		}
		
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i];
			ModelType mt = null;
			ModelTypeFieldData f = null;

			// Field metadata comes from whichever side supplies the names, so filtering follows
			// that side's type.
			if (sourceDefinesAttributes)
			{
				if (sourceModelType != null)
				{
					mt = sourceModelType.getAttributeType(name);
				}
				
				if (sourceModelType != null && sourceModelType instanceof ModelTypeFieldDataProvider)
				{
					ModelTypeFieldDataProvider fp = (ModelTypeFieldDataProvider)sourceModelType;
					f = fp.getModelTypeFieldData(name);
				}
			}
			else
			{
				if (targetModelType != null)
				{
					mt = targetModelType.getAttributeType(name);
				}
				
				if (targetModelType != null && targetModelType instanceof ModelTypeFieldDataProvider)
				{
					ModelTypeFieldDataProvider fp = (ModelTypeFieldDataProvider)targetModelType;
					f = fp.getModelTypeFieldData(name);
				}
			}
			
			// don't copy static fields, nor transient ones when skipping transients
			if (f != null && f != null)
			{
				// Static fields are always skipped; transient ones only when skipTransients is
				// set.
				if (f.isStatic() || (f.isTransient() && skipTransients))
				{
					continue;
				}
			}
			
			Object value;
			// When the source supports it, values are read without evaluation. The target then
			// receives the lazy wrapper itself, not its result.
			if (source instanceof ModelLazyAccess)
			{
				value = ((ModelLazyAccess)source).getAttributeNoEval(name);
			}
			else
			{
				value = source.getAttribute(name);
			}
			
			// The nested copy goes through copyData, which always uses the default flags. The
			// caller's ignoreErrors, skipNullSource and skipEmptySource do not reach this level.
			if (isReqursive && value != null && value instanceof Model)
			{					
				Object targetModel = target.getAttribute(name);
				if (targetModel != null && targetModel instanceof ModelWrite)
				{
					copyData((ModelWrite)targetModel, (Model)value);		
					// go to next, no need to set the attribute again.
					continue;
				}
			}
			
			try
			{
				// Only null and the empty String are skippable; other empty values are still
				// written.
				if (! (skipNullSource && value == null))
				{
					if (! (skipEmptySource && value != null && value instanceof String && ((String)value).length() == 0) )
					{
						target.setAttribute(name, value);
					}
				}
			}
			catch (Exception e)
			{
				if (!ignoreErrors)
				{
					// Runtime exceptions are rethrown as they are; checked ones are wrapped.
					if (e instanceof RuntimeException)
						throw (RuntimeException)e;
					
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Copies all values possible from source model to target model.
	 */	
	public static void copyData(ModelWrite target, Model source)
	{
		copy(source, target, true, true, true, true);
	}

	/**
	 * Copies values from source model into target model 
	 * keeping the target values not present in the source.
	 * Ignores exceptions thrown when setting values.
	 * 
	 * Should be used with care !
	 * 
	 */
	public static void merge(ModelWrite target, Model source)
	{
		// There is no type lookup, no static or transient filtering and no recursion, so a nested
		// source model replaces the target value. Each attribute's error is swallowed and the rest
		// are still copied.
		String[] names = source.getAttributeNames();
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i];
			Object value;
			if (source instanceof ModelLazyAccess)
			{
				value = ((ModelLazyAccess)source).getAttributeNoEval(name);
			}
			else
			{
				value = source.getAttribute(name);
			}
			try
			{
				target.setAttribute(name, value);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public static String toString(Model model, boolean oneLine)
	{
		// With verbose 1, each value is cropped to 40 characters, and up to 999 levels are
		// printed.
		return toString(model, true, 1, oneLine, 999);
	}
	
	/**
	 * @param oneLine Prints out the model on one line.
	 */
	public static String toString(Model model, boolean evalLazy, int verbose, boolean oneLine, int maxLevels)
	{
		StringBuffer buf = new StringBuffer();		
		toString(model, evalLazy, 0, buf, verbose, oneLine, maxLevels, null);
		return buf.toString();
	}
	
	public static void toString(Model model, boolean evalLazy, int indent, StringBuffer buf, int verbose, boolean oneLine, int maxLevels, HashMap seen)
	{
		// maxLevels drops by one per nested model; at 0 nothing is appended, not even indentation.
		if (maxLevels <= 0)
			return;
		
		if (seen == null)
		{
			seen = new HashMap();
		}
		
		if (! oneLine)
		{
			indent(buf, indent);
		}
		
		// The seen map is shared by the whole recursion and entries are never removed. Any model
		// reached a second time, even through a shared reference that is not a cycle, prints as
		// CIRCULAR.
		if (seen.get(model) != null)
		{
			buf.append("CIRCULAR: "+model.getClass().getName()+"-"+model.hashCode());
			return;
		}
		
		seen.put(model, model);
		
		buf.append("T:" + model.getClass().getName() + " " + (model.getModelType() != null ? "type=" + model.getModelType().getName()+"{"+model.getModelType().getClass().getName()+"}" : "NOTYPE" ) + " ("+model.hashCode()+")");
		if (! oneLine)
		{
			buf.append('\n');
		}
		else
		{
			buf.append(':');
		}
		
		String[] names = model.getAttributeNames();
		for (int i = 0; names != null && i < names.length; i++)
		{
			String name = names[i];

			if (! oneLine)
			{
				indent(buf, indent);
			}

			buf.append("A:");
			buf.append(name);
			
			buf.append('=');

			Object value = model.getAttribute(name);
			if (evalLazy)
			{
				value = evalIfNeeded(value);
			}
			
			if (value instanceof com.dorvavia.model.Model)
			{
				toString((com.dorvavia.model.Model)value, evalLazy, indent+2, buf, verbose, oneLine, maxLevels-1, seen);
			}
			else
			{
				String s;
				if (value != null)
					s = value.toString();
				else
					s = "null";
				
				// Below 10, text is cropped to verbose*40 characters, so verbose 2 keeps 80. At 0
				// or below, only the class and length are shown, for example
				// "java.lang.String(len=12)".
				if (verbose < 10)
				{
					// Crop off long strings
					int len = verbose * 40;
					if (len < 0)
						len = 0;
					
					String d = "(len="+s.length()+")";
					if (len == 0 && value != null)
						s = value.getClass().getName()+d;
					else
					if (s.length() > len)
						s = "{" + removeStrange(s.substring(0, len)) + "}... " + d;
				}
				
				buf.append("'" + s + "'");
				
				if (verbose >= 10 && value != null)
				{
					buf.append(" " + value.getClass().getName());
				}
			}
		
			if (! oneLine)
			{
				buf.append('\n');
			}
			else
			{
				buf.append(',');
			}
		}
	}
	
	protected static void indent(StringBuffer buf, int indent)
	{
		for (int i = 0; i < indent; i++)
		{
			buf.append(' ');
		}
	}

	protected static String removeStrange(String s)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (Character.isISOControl(c))
			{
				buf.append('.');
			}
			else
			{
				buf.append(c);
			}
		}
			
		return buf.toString();
	}
	
	public static String toString(ModelType modelType, boolean oneLine)
	{
		StringBuffer buf = new StringBuffer();		
		toString(modelType, buf, 0, oneLine);
		return buf.toString();
	}
	
	public static void toString(ModelType modelType, StringBuffer buf, int indent, boolean oneLine)
	{
		if (! oneLine)
		{
			indent(buf, indent);
		}
		
		// Basic, array and reference types print only their name, without attributes.
		if (modelType.isBasic())
		{
			buf.append(modelType.getName());
			
			return;
		}
		
		if (modelType.isArray())
		{
			buf.append(modelType.getName());
			
			return;
		}

		if (modelType.isReference())
		{
			buf.append(modelType.getName());
			
			return;
		}
		
		buf.append(modelType.getClass().getName() + "-");
		buf.append(modelType.getName());
		buf.append("{");
		if (! oneLine)
		{
			buf.append('\n');
		}

		String[] names = modelType.getAttributeNames();
		for (int i = 0; i < names.length; i++)
		{
			String name = names[i];
			
			ModelType t = modelType.getAttributeType(name);

			if (! oneLine)
			{
				indent(buf, indent+2);
			}
			buf.append("A:");

			if (t != null)
			{
				buf.append(t.getName());
			}
			else
			{
				buf.append("?");
			}

			buf.append(' ');
			buf.append(name);
			if (! oneLine)
			{
				buf.append('\n');
			}
			else
			{
				buf.append(',');
			}
		}
		
		buf.append('}');
		if (! oneLine)
		{
			buf.append('\n');
		}
	}
	
	/**
	 * Writes a flattened rendering of model into headers and table.
	 * Expanded paths can be given as a mapping from (String) names in the model to Boolean values.
	 * If a name maps to false, the flattening will not go below it.
	 * 
	 * Example: ModelUtil.toTable(model, mt, md, 9, true, true, null, list, new ArrayList(), pathMap, 1);
	 * 
	 * @param arg - A model, object or collection
	 * @param mt - A (optional) model type
	 * @param md - A (optional) model domain
	 * @param maxLevels - The maximum number of levels to evaluate
	 * @param keepPath - If complete path for the field should be given, or only the field name and a leading path depending on level
	 * @param removeStdPrefix - If standard package prefixes should be removed from type names
	 * @param path - The (optional) starting path
	 * @param headers - The list of headers
	 * @param table - The list of rows
	 * @param expandedPaths - A map with paths to expand or not (boolean). Can also be global setting with name: _skipInternals
	 * @param level - The starting level when printing
	 */
	public static void toTable(Object arg, ModelType mt, ModelDomain md, int maxLevels, boolean keepPath, boolean removeStdPrefix, String path, List headers, List table, Map expandedPaths, int level)
	{
		// Names starting with "p." or "_" are hidden unless the map's "_skipInternals" entry is
		// false.
		boolean skipInternals = true;
		if (expandedPaths != null)
		{
			// use global settings
			Boolean f = (Boolean)expandedPaths.get("_skipInternals");
			if (f != null)
			{
				skipInternals = f;
			}
		}
		Model m = null;
		if (arg instanceof Model)
		{
			m = (Model)arg;
		}
		if (mt == null && m != null)
		{
			mt = m.getModelType();
		}
		
		// Headers are added only to an empty list, and recursive calls pass null. The seven
		// columns match the row arrays of length 7 filled by fillRow.
		if (headers != null && headers.size() == 0)
		{
			headers.add("name");
			headers.add("value"); // can be too long
			headers.add("type"); // can be too long
			headers.add("description"); // can be too long
			headers.add("tags"); // can be too long
			headers.add("modifiers"); // (S)tatic (R)ead (W)rite (T)ransient
			headers.add("_level"); // internal used
		}

		if (mt != null && mt.isArray())
		{
			if (m != null) 
			{
				ModelType arrayType = mt.getArrayType();
				// An unknown element type is treated as no type. Recursion then falls back to each
				// item's own model type.
				if (arrayType instanceof ModelTypeUnknown)
				{
					arrayType = null;
				}

				List list = null;
				if (m instanceof ModelListBase)
				{
					list = ((ModelListBase)m).getListStorage();
				}
				else
				{
					ModelStore ms = m.getModelStore();
					if (ms instanceof ModelStoreInVector)
					{
						ModelStoreInVector msa = (ModelStoreInVector)m.getModelStore();
						list = msa.getList();
					}
				}
				int index = 0;
				for (int i = 0; i < ((Integer)m.getAttribute("size")).intValue(); i++)
				{
					Object item = m.getAttribute(String.valueOf(i));
					String row[] = new String[7];
					// With keepPath, path "a.b" and index 0 give "a.b[0]"; without it the result
					// is "[0]".
					String p = keepPath && path != null ? path+"["+index+"]" : "["+index+"]";

					fillRow(row, null, keepPath, removeStdPrefix, p, null, item, arrayType, null, level);
					
					table.add(row);

					// maxLevels 1 lists only this level; each nested call receives maxLevels-1.
					if (maxLevels > 1)
					{
						toTable(item, arrayType, md, maxLevels-1, keepPath, removeStdPrefix, p, null, table, expandedPaths, level+1);
					}
					
					index++;
				}					
				
				return;
			}
		}
			
		String names[] = null;
		// For map types the names come from the model instance rather than the type.
		if (mt != null && !(mt instanceof ModelTypeMap))
		{
			names = mt.getAttributeNames();
		}
		else if (m != null)
		{
			names = m.getAttributeNames();
		}
		
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i];
				
				if (skipInternals && (name.startsWith("p.") || name.startsWith("_")))
				{
					continue;
				}
				
				String row[] = new String[7];
				ModelType fieldType = null;
				ModelTypeFieldData f = null;
				if (mt != null)
				{
					fieldType = mt.getAttributeType(name);
					if (mt instanceof ModelTypeFieldDataProvider)
					{
						ModelTypeFieldDataProvider d = (ModelTypeFieldDataProvider)mt;
						f = d.getModelTypeFieldData(name);
					}
				}
	
				Object value = null;
				if (m != null)
				{
					try
					{
						value = m.getAttribute(name);
					}
					catch (Exception e)
					{
						// A failing getter becomes an "ERROR:" value, so one bad attribute does
						// not abort the table.
						value = "ERROR: "+e.toString();
					}
				}
				
				fillRow(row, m, keepPath, removeStdPrefix, path, name, value, fieldType, f, level);
					
				table.add(row);
	
				if (expandedPaths != null)
				{
					 // Keys are bare attribute names, not paths, so false stops descent below
					 // every attribute with that name at any level. The attribute's own row is
					 // still added.
					 Boolean isExpanded = ((Boolean)expandedPaths.get(name));
					 if (isExpanded != null && !isExpanded.booleanValue())
					 {
					 	// don't go deeper 
					 	continue;
					 }
				}
				if (maxLevels > 1)
				{
					toTable(value, fieldType, md, maxLevels-1, keepPath, removeStdPrefix, path == null ? name : path+"."+name, null, table, expandedPaths, level+1);
				}
			}
		}
	}
	
	protected static void fillRow(String row[], Model m, boolean keepPath, boolean removeStdPrefix, String path, String name, Object value, 
			ModelType fieldType, ModelTypeFieldData f, int level)
	{
		if (path != null)
		{
			if (keepPath)
			{
				if (name != null)
				{
					row[0] = path+"."+name;
				}
				else
				{
					row[0] = path;
				}
			}
			else
			{
				// Without keepPath, names are indented with one dot per level, so level 2 and "x"
				// give "..x". Array items use the part after the last dot, so level 1 and "[3]"
				// give ".[3]".
				row[0] = "";
				for (int i = 0; i < level; i++)
				{
					row[0] += ".";
				}
				
				if (name != null)
				{
					row[0] += name;
				}
				else
				{
					int a = path.lastIndexOf(".");
					// A dot at index 0 does not count, and the whole path is used.
					if (a > 0)
					{
						row[0] += path.substring(a+1);					
					}
					else
					{
						row[0] += path;
					}
				}
				
			}
		}
		else
		if (name != null)
		{
			row[0] = name;
		}
		else
		{
			row[0] = "";
		}
		
		if (value != null)
		{
			if (value instanceof Model)
			row[1] = "Model";
			else
			if (value instanceof List)
			row[1] = "List (size: " + ((List)value).size() + ")";
			else
			{
				try
				{
					row[1] = adjustText(value.toString());
				}
				catch (Exception e)
				{
					row[1] = "ERROR: "+e.toString();
				}
			}
		}
		
		if (fieldType != null)
		{
			row[2] = fieldType.getName();
			if (removeStdPrefix)
			{
				// Only the first matching prefix is removed. Longer prefixes are tested first, so
				// "com.dorvavia.model.X" becomes "X".
				if (row[2].startsWith("com.dorvavia.model."))
				{
					row[2] = row[2].substring("com.dorvavia.model.".length());
				}
				else if (row[2].startsWith("com.dorvavia."))
				{
					row[2] = row[2].substring("com.dorvavia.".length());
				}
				else if (row[2].startsWith("java.lang."))
				{
					row[2] = row[2].substring("java.lang.".length());
				}
				else if (row[2].startsWith("java."))
				{
					row[2] = row[2].substring("java.".length());
				}
				else if (row[2].startsWith("javax."))
				{
					row[2] = row[2].substring("javax.".length());
				}
			}			
		}
		
		if (f != null)
		{
			row[3] = f.getDescription();
			String[] tags = f.getTagNames();
			StringBuffer buf = new StringBuffer();
			for (int t = 0; t < tags.length; t++)
			{
				buf.append(tags[t]);
				buf.append("=");
				buf.append(f.getTag(tags[t]));
				
				if (t+1 < tags.length)
				{
					buf.append(",");
				}
			}
			// The tags column stays null when there are no tags.
			if (buf.length() > 0)
			{
				row[4] = buf.toString();
			}
			
			row[5] = "";
			// Letters are appended in the fixed order S, R, W, T, so a static readable field gives
			// "SR".
			if (f.isStatic())
			{
				row[5] += "S";
			}
			if (f.isRead())
			{
				row[5] += "R";
			}
			if (f.isWrite())
			{
				row[5] += "W";
			}
			if (f.isTransient())
			{
				row[5] += "T";
			}
		}
		
		row[6] = String.valueOf(level);
	}
	
	protected static String adjustText(String s)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Characters below 32 are escaped: newline as "\n", carriage return as "\r", and
			// others as a backslash plus the decimal code, so a tab becomes "\9".
			if (c < 32)
			{
				if (c == '\n')
				{
					buf.append("\\n");
				}
				else if (c == '\r')
				{
					buf.append("\\r");
				}
				else
				{
					buf.append("\\"+((int)c));
				}
			}
			else
			{
				buf.append(c);
			}
		}
		
		return buf.toString();
	}
	
}
