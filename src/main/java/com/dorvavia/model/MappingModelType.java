package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This provides mapping between name:value pairs in one source Model to
 * another.
 * 
 * Each mapping is of the sort:<br>
 * "some.source.path" => "some.dest.path"
 */
@PublicApi
public class MappingModelType extends ModelTypeCompound {
	private static final String TAG_UNDERLYINGMODELTYPENAME = "underlyingModelTypeName";

	private static final String TAG_MAPPINGS = "mappings";

	/**
	 * Shared by all instances; each new nested sub-type takes the next number for its name.
	 */
	protected static long _counter = 0;

	/* String (from dest) => underlying name (String|Map)=> MappingTypeModel */
	protected HashMap _pathMappings;

	/* String[] of [dest] => [underlying] */
	protected ArrayList _pathMappingsInOrder;

	/* this is the prefix for this run of mappings */
	protected String _path;

	/* this is the split paths after path */
	protected String[] _pathParts;

	protected String _sepChar = "/";

	protected ModelType _underlyingModelType;

	public MappingModelType(ModelDomain domain, String name) {
		this(domain, name, null, "", "/");
	}

	public MappingModelType(ModelDomain domain, String name,
			ModelType underlyingModelType) {
		this(domain, name, underlyingModelType, "", "/");
	}

	/**
	 * The underlyingModelType represents the Type of the Model that is wrapped
	 * and mapped. A null value is unknown, and no typing information will be
	 * available.
	 */
	public MappingModelType(ModelDomain domain, String name,
			ModelType underlyingModelType, String path, String separatorChar) {
		super(domain, name);
		_underlyingModelType = underlyingModelType;
		_sepChar = separatorChar;
		_pathMappings = new HashMap();
		_pathMappingsInOrder = new ArrayList();
		if (path == null)
			_path = "";
		else
			_path = path;

		_pathParts = ModelPathUtil.split(path, _sepChar);
	}

	/**
	 * The ModelStoreInMap of the returned Model contains one attribute with
	 * the underlyingModel, keyed by the String "0". The ModelStore may
	 * contain other things too. But this is for internal use only.
	 */
	public ModelWrite createModel(Model underlyingModel) {
		ModelStore ms = new ModelStoreInMap();
		// Slot "0" holds the wrapped model, and getAttribute and setAttribute read it from there.
		// Sub-models are cached in the same store under their paths.
		ms.setAttribute(null, "0", underlyingModel, null);
		ModelBase access = new ModelBase(getModelDomain(), this, ms);
		return access;
	}

	/**
	 * Set up a simple one-to-one mapping between "exposed paths" and
	 * "underlying paths".<br>
	 * Not typesafe for now. Any changes to underlying model will not be
	 * reflected back in types.<br>
	 * Also no partial updates to underlying model are possible.<br>
	 * Full path does not need to exist at setup time. May not do Arrays (yet).
	 * 
	 * @param exposedPath
	 *            the suggested type/path propagated to the base model
	 * @param underlyingPath
	 *            the complete path, starting at root model ""
	 */
	public void setMapping(String exposedPath, String underlyingPath) {
		// Kept in call order so getModelTypeAsModel can write the mappings out and
		// createModelTypeFromModel can replay them.
		_pathMappingsInOrder.add(new String[] { exposedPath, underlyingPath });
		String[] fromParts = ModelPathUtil.split(exposedPath, _sepChar);
		// A single-segment exposed path maps straight to the underlying path. For example, with
		// "/" "title" -> "content/title" stores the String, while "meta/title" recurses into a
		// sub-type for "meta".
		if (fromParts.length <= 1) {
			// end condition
			_pathMappings.put(fromParts[0], underlyingPath);
			// Walks the underlying type along the target path. mt ends as null when the underlying
			// type is unknown or a segment has no type, and the attribute is then added untyped.
			String[] toParts = ModelPathUtil.split(underlyingPath, _sepChar);
			ModelType mt = _underlyingModelType;
			for (int i = 0; mt != null && i < toParts.length; i++) {
				mt = mt.getAttributeType(toParts[i]);
				if (mt == null)
					break;
			}
			addAttribute(exposedPath, mt);
			return;
		}
		// An existing entry for the first segment must be a sub-type. A segment already mapped
		// directly to a String path fails this cast.
		Object sub = _pathMappings.get(fromParts[0]);
		MappingModelType subType = (MappingModelType) sub;
		if (subType == null) {
			// main entry
			String subName = getName();
			// Names nested types after this one plus the global counter, e.g. "news-0". The
			// sub-type's path is this path plus the first segment.
			subName = subName + "-" + (_counter++);
			subType = new MappingModelType(getModelDomain(), subName,
					_underlyingModelType, makePath(_path, fromParts[0]),
					_sepChar);
			_pathMappings.put(fromParts[0], subType);
			addAttribute(fromParts[0], subType);

		}
		// Rebuilds the exposed path without its first segment, e.g. "a/b/c" gives "b/c", and hands
		// it to the sub-type.
		StringBuffer buf = new StringBuffer();
		for (int i = 1; i < fromParts.length; i++) {
			buf.append(fromParts[i]);
			if (i + 1 < fromParts.length)
				buf.append(_sepChar);
		}
		String fromPathRest = buf.toString();
		subType.setMapping(fromPathRest, underlyingPath);
	}

	// todo: Do I need groupName for anything?
	public Object getAttribute(Model m, String groupName, String name) {
		// todo?: do typecheck

		ModelStore ms = m.getModelStore();
		Model dataModel = (Model) ms.getAttribute(null, "0", null);

		String fromPath = name;
		// Only names registered with setMapping resolve; any other name yields null rather than an
		// error.
		Object mapping = _pathMappings.get(fromPath);
		if (mapping == null)
			return null; // backdoors allowed
		if (mapping instanceof String) {
            String toPath = (String) mapping;
            // Direct mappings read the underlying model on every call, so changes there show
            // through.
            return ModelPathUtil.get( dataModel, toPath, _sepChar );
		} else if (mapping instanceof MappingModelType) {
			// Sub-models share this model's store and are cached there under the sub-type's full
			// path. Repeated reads return the same ModelBase.
			ModelBase sub = (ModelBase) ms.getAttribute(null,
					((MappingModelType) mapping)._path, null);
			if (sub == null) {
				sub = new ModelBase(getModelDomain(),
						(MappingModelType) mapping, ms);
				ms.setAttribute(null, ((MappingModelType) mapping)._path, sub,
						null);
			}
			return sub;
		} else
			throw new RuntimeException("mapping is of unknown type "
					+ mapping.getClass().getName() + " for name=" + name);
	}

	/**
	 * Joins base and sub with the separator, skipping it when base is empty. For example, ("",
	 * "a") gives "a" and ("a", "b") gives "a/b".
	 */
	protected String makePath(String base, String sub) {
		if (base == null || "".equals(base)) {
			if (sub == null)
				return "";
			return sub;
		}
		return base + _sepChar + sub;
	}

	public void setAttribute(Model m, String name, Object value) {
		setAttribute(m, null, name, value);
	}

	public void setAttribute(Model m, String groupName, String name,
			Object value) {
		// todo?: do typecheck

		ModelStore ms = m.getModelStore();
		Model dataModel = (Model) ms.getAttribute(null, "0", null);
		if (dataModel == null)
			throw new RuntimeException("underlying model doesn't exist");

		String fromPath = name;
		// Only direct mappings can be written; a name mapped to a sub-type fails this String cast.
		String toPath = (String) _pathMappings.get(fromPath);
		if (toPath == null)
			throw new RuntimeException("no attribute mapped for '" + name + "' ("
					+ fromPath + ")");
        ModelPathUtil.set( dataModel, toPath, _sepChar, value );
	}

	/**
	 * Builds and registers the type that describes a MappingModelType itself: its standard
	 * attributes, the underlying type name and the mapping list.
	 */
	static ModelTypeCompound createOwnTypes(ModelDomain domain) {
		ModelType stringType = domain.getModelType(String.class.getName());
		ModelTypeCompound mappingModelType = new ModelTypeCompound(domain,
				MappingModelType.class.getName());
		addStandardAttributes(mappingModelType);
		long modifiers = 3L;
		mappingModelType
				.addAttribute(
						TAG_UNDERLYINGMODELTYPENAME,
						stringType,
						modifiers,
						"ModelType name of mapped type");
		mappingModelType.addAttribute(TAG_MAPPINGS, domain
				.getModelType(Map.class.getName() + "[]"), modifiers,
				"Path in source model");
		domain.addModelType(mappingModelType);
		return mappingModelType;
	}

	public Model getModelTypeAsModel() {
		ModelDomain domain = getModelDomain();
		ModelType my = domain.getModelType(this.getClass().getName());
		// The describing type is created and registered the first time it is needed in a domain.
		if (my == null) {
			my = createOwnTypes(domain);
		}
		ModelWrite m = new ModelBase(domain, my);
		ModelWrite maps = new ModelBase(domain, domain.getModelType(Map.class
				.getName()
				+ "[]"), new ModelStoreInVector());
		m.setAttribute(TAG_MAPPINGS, maps);

		setStandardAttributes(m, getName(),
				ModelXMLUtil.TYPECLASS_MAPPING,
				MappingModelType.class);
		if (_underlyingModelType != null) {
			m.setAttribute(TAG_UNDERLYINGMODELTYPENAME, _underlyingModelType
					.getName());
		}

		// Each mapping becomes a Map model with "from" and "to", stored under its index "0", "1",
		// and so on, in call order.
		for (int i = 0; i < _pathMappingsInOrder.size(); i++) {
			String[] mapping = (String[]) _pathMappingsInOrder.get(i);
			ModelWrite map = new ModelBase(domain, domain.getModelType(Map.class
					.getName()));
			map.setAttribute("from", mapping[0]);
			map.setAttribute("to", mapping[1]);
			maps.setAttribute(String.valueOf(i), map);
		}
		return m;
	}

	/**
	 * The @modelTypeModel allows typename and underlying ModelType comes from
	 */
	public static ModelType createModelTypeFromModel(ModelDomain domain,
			Model modelTypeModel) throws Exception {
		String underlyingTypeName = (String) modelTypeModel
				.getAttribute(TAG_UNDERLYINGMODELTYPENAME);
		ModelType underlyingModelType = domain
				.getModelType(underlyingTypeName);
		// no caching here but not needed.
		MappingModelType mt = new MappingModelType(domain,
				(String) modelTypeModel.getAttribute("typeName"),
				underlyingModelType);
		Model maps = (Model) modelTypeModel.getAttribute(TAG_MAPPINGS);
		// Reads consecutive indexes until the first missing one, so a gap ends the list.
		for (int i = 0;; i++) {
			Model map = (Model) maps.getAttribute(String.valueOf(i));
			if (map == null)
				break;
			// Replaying in stored order rebuilds the same nested sub-types.
			mt.setMapping((String) map.getAttribute("from"), (String) map
					.getAttribute("to"));
		}
		return mt;
	}

	public ModelType createModelTypeFromModel(Model modelTypeModel)
			throws Exception {
		return createModelTypeFromModel(getModelDomain(), modelTypeModel);
	}
}
