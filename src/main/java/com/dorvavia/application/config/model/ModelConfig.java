/*
 * Binds an XML configuration document onto a JavaBean by reflection. configurationType derives a
 * model type from a bean class's setters and caches it in the shared model domain, recursing into
 * enums, arrays and generic lists. The private apply parses the XML into a Model against that type
 * through ModelXMLUtil. apply(Model, bean) then walks the setters again: it converts basic values,
 * builds element beans for lists, arrays and nested compounds from their type names, and invokes
 * each setter. Compound and array types are registered before their attributes are resolved, so a
 * class that refers back to itself finds its own type already in the domain.
 */
package com.dorvavia.application.config.model;

import com.dorvavia.application.config.ConfigurationRuntimeException;
import com.dorvavia.common.bean.BeanUtil;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelStoreFactoryGeneric;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeArray;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelXMLUtil;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ModelConfig
{
	// Holds every model type used for reading configuration. The constructor seeds the basic
	// types, and configurationType, configurationArray and configurationList add bean, array and
	// list types on demand. Lookups are by name.
	ModelDomain domain = new ModelDomainBase("configModelDomain", true);

	// Shared by all parses. A new DocumentBuilder is created from it for each call to the private
	// apply.
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	public ModelConfig()
	{
		// Do not resolve external entities or DTDs when parsing configuration
		try {
			// One try covers all three calls, so if one feature is rejected, the calls after it
			// are not attempted.
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features, keep its defaults
		}

		// The keys match Class.getName() of the primitive classes, so a setter taking int resolves
		// through configurationType(int.class) to this entry. It yields an Integer, which
		// reflection unboxes when the setter is invoked.
		domain.addModelType(new ModelTypeBasic(domain, "int", Integer.class,
				new IntConverter()));

		domain.addModelType(new ModelTypeBasic(domain, "long", Long.class,
				new LongConverter()));

		domain.addModelType(new ModelTypeBasic(domain, "double", Double.class,
				new DoubleConverter()));

		domain.addModelType(new ModelTypeBasic(domain, "boolean", Boolean.class,
				new BooleanConverter()));

		domain.addModelType(new ModelTypeBasic(domain, "java.lang.String",
				String.class));

		domain.addModelType(new ModelTypeBasic(domain, "java.lang.Class",
				Class.class, new ClassConverter()));

		domain.addModelType(new ModelTypeBasic(domain, "java.io.File",
				File.class, new FileConverter()));
	}

	// Wraps the stream in an InputSource and follows the same parse, read and apply path as the
	// Reader overload.
	public void apply(InputStream configStream, Object bean)
			throws ConfigurationRuntimeException
	{
		apply(new InputSource(configStream), bean);
	}

	public void apply(Reader configReader, Object bean)
	{
		apply(new InputSource(configReader), bean);
	}

	// Runs in three stages: parse the XML, read it into a Model typed by the bean's class, then
	// copy the Model onto the bean. A failure in either of the first two stages surfaces as a
	// ConfigurationRuntimeException.
	private void apply(InputSource configSource, Object bean)
	{
		Document doc;

		try {
			DocumentBuilder builder = factory.newDocumentBuilder();

			doc = builder.parse(configSource);
		} catch (Exception e) {
			throw new ConfigurationRuntimeException(
					"Could parse xml from resource, apply on bean "
							+ bean.getClass() + " is not possible", e);
		}

		// The document's root element is read against the model type of the bean's own class.
		ModelType typModelType = configurationType(bean.getClass());

		Model data;

		try {
			// These string flags are passed to ModelXMLUtil as they stand, and a new store factory
			// is made for each read.
			Map<String, String> xmlSettings = new HashMap<String, String>();

			xmlSettings.put("noExtraAttributes", "true");
			xmlSettings.put("typeMustMatchTypeName", "false");
			xmlSettings.put("createModelsOnDemand", "true");

			ModelStoreFactory modelStoreFactory = new ModelStoreFactoryGeneric();
			
			data = (Model) ModelXMLUtil.fromXMLDispatcher(doc
					.getDocumentElement(), typModelType, null, domain,
					modelStoreFactory, xmlSettings);
		} catch (Exception e) {
			// An exception that is already a ConfigurationRuntimeException is rethrown unchanged,
			// so it is not wrapped a second time.
			if (e instanceof ConfigurationRuntimeException) {
				throw (ConfigurationRuntimeException) e;
			} else {
				throw new ConfigurationRuntimeException(
						"Failed to read config beans in xml from resource", e);
			}
		}

		apply(data, bean);
	}

	// For each setter, the attribute name derived from it selects the attribute type in the model.
	// Basic values are taken directly, list or array attributes become a collection or array of
	// converted elements, and compound attributes become a new bean that is configured recursively
	// by this same method.
	public void apply(Model configurationModel, Object bean)
			throws ConfigurationRuntimeException
	{
		for (Method setter : BeanUtil.getSetMethods(bean.getClass())) {
			Class<?> beanClass = setter.getParameterTypes()[0];

			String name = BeanUtil.getAttributeNameBySet(setter);

			ModelType type = configurationModel.getModelType().getAttributeType(
					name);

			// This stays null when the model holds nothing usable for the setter. The setter is
			// then skipped and the bean keeps its own value.
			Object beanAttribute = null;

			if (type.isBasic()) {
				beanAttribute = type.getAttribute(configurationModel, name);
			} else if (type.isArray()) {
				Object listModel = configurationModel.getAttribute(name);

				// An attribute that is absent, or an empty list, leaves the setter uncalled rather
				// than setting an empty collection.
				if (listModel == null) {
					continue;
				}

				if (!(listModel instanceof List)) {
					throw new ConfigurationRuntimeException(
							"Unable to configure attribute " + name + " on "
									+ beanClass.getName()
									+ ", expected list but got "
									+ listModel.getClass());
				}

				List<Object> list = (List<Object>) listModel;

				if (list.isEmpty()) {
					continue;
				}

				// The container follows the declared parameter class where it can. Array
				// parameters are filled into a temporary list first and copied into an array
				// below.
				List<Object> result = createArrayType(beanClass);

				for (int i = 0; i < list.size(); i++) {
					Object element = list.get(i);

					// Elements of a basic array type are already converted values and are added as
					// stored.
					if (type.getArrayType().isBasic()) {
						result.add(element);
					} else if (element instanceof Model) {
						Model elementModel = (Model) element;
						ModelType elementModelType = elementModel.getModelType();

						// A missing type or the name "?" means the element's type could not be
						// determined, so no bean class can be chosen for it.
						if (elementModelType == null
								|| "?".equals(elementModelType.getName())) {
							throw new ConfigurationRuntimeException(
									"Unable to configure attribute " + name
											+ " on " + beanClass.getName()
											+ ", list element " + (i + 1)
											+ " is of unknown type");
						}

						// When the compound type reports a non-null "p.abstract" string, that
						// string is used as the reason for refusing to instantiate the element.
						if (elementModelType instanceof ConfigModelTypeCompound) {
							String reason = (String) elementModelType
									.getAttribute(null, "p.abstract");

							if (reason != null) {
								throw new ConfigurationRuntimeException(
										"Missing typeName parameter, refusing to configure model of type "
												+ elementModelType.getName()
												+ " " + reason);
							}
						}

						// The element model's type name is passed to createBean and loaded as a
						// class name, so each element may be a different class.
						Object elementBean = createBean(beanClass, name,
								elementModelType.getName());

						apply(elementModel, elementBean);

						result.add(elementBean);
					} else if ("?".equals(type.getArrayType().getName())) {
						result.add(element);
					} else {
						throw new ConfigurationRuntimeException(
								"Unable to configure attribute " + name
										+ " on " + beanClass.getName()
										+ ", list elmenet " + (i + 1)
										+ " is of non simple type but is stored as "
										+ element.getClass()
										+ " (expected a Model)");
					}
				}

				// Array.set unboxes values for primitive component types. For example, a setter
				// taking int[] receives an int[] filled from the collected Integer values.
				if (beanClass.isArray()) {
					beanAttribute = Array.newInstance(
							beanClass.getComponentType(), result.size());

					for (int i = 0; i < result.size(); i++) {
						Array.set(beanAttribute, i, result.get(i));
					}
				} else {
					beanAttribute = result;
				}
			} else if (type.isCompound()) {
				Object elementModelObject = configurationModel
						.getAttribute(name);

				// Only a value stored as a Model is turned into a bean. Any other value leaves
				// beanAttribute null, and the setter is skipped.
				if (elementModelObject instanceof Model) {
					Model elementModel = (Model) elementModelObject;

					ModelType elementModelType = elementModel.getModelType();
					String elementType = elementModelType.getName();

					if ("?".equals(elementType)) {
						throw new ConfigurationRuntimeException(
								"Unable to configure attribute " + name
										+ " on " + beanClass.getName()
										+ ", child element is of unknown type");
					}

					String reason = (String) elementModelType.getAttribute(
							null, "p.abstract");

					if (reason != null) {
						throw new ConfigurationRuntimeException(
								"Missing typeName parameter, refusing to configure model of type "
										+ elementModelType.getName() + " "
										+ reason);
					}

					beanAttribute = createBean(beanClass, name, elementType);

					apply((Model) elementModelObject, beanAttribute);
				}
			}

			// All three reflection failures are reported with the same message and keep the
			// original exception as the cause.
			if (beanAttribute != null) {
				try {
					setter.invoke(bean, beanAttribute);
				} catch (IllegalArgumentException e) {
					throw new ConfigurationRuntimeException(
							"Unable to set " + name + " on "
									+ beanClass.getName() + " to "
									+ beanAttribute.getClass().getName(), e);
				} catch (IllegalAccessException e) {
					throw new ConfigurationRuntimeException(
							"Unable to set " + name + " on "
									+ beanClass.getName() + " to "
									+ beanAttribute.getClass().getName(), e);
				} catch (InvocationTargetException e) {
					throw new ConfigurationRuntimeException(
							"Unable to set " + name + " on "
									+ beanClass.getName() + " to "
									+ beanAttribute.getClass().getName(), e);
				}
			}
		}
	}

	// Interfaces and abstract classes fall back to ArrayList. A concrete class is instantiated
	// through its public no-argument constructor, and a class without one also gets an ArrayList.
	// Array classes have no public constructors, so they always end up with an ArrayList.
	private List<Object> createArrayType(Class<?> beanClass)
	{
		if (beanClass.isInterface()) {
			return new ArrayList<Object>();
		} else if (Modifier.isAbstract(beanClass.getModifiers())) {
			return new ArrayList<Object>();
		} else {
			for (Constructor<?> t : beanClass.getConstructors()) {
				if (t.getParameterTypes().length == 0) {
					try {
						return (List<Object>) t.newInstance();
					} catch (Exception e) {
						throw new ConfigurationRuntimeException(
								"Unable to instantiate " + beanClass);
					}
				}
			}
		}

		return new ArrayList<Object>();
	}

	// The class is loaded by its type name and created through its no-argument constructor.
	// beanClass and name are used only in the error messages.
	private Object createBean(Class<?> beanClass, String name, String typeName)
	{
		try {
			Class<?> beanKlass = Class.forName(typeName);

			return beanKlass.newInstance();
		} catch (ClassNotFoundException e) {
			throw new ConfigurationRuntimeException("Unable to instantiate "
					+ typeName + " for attribute " + name + " on "
					+ beanClass.getName(), e);
		} catch (InstantiationException e) {
			throw new ConfigurationRuntimeException("Unable to instantiate "
					+ typeName + " for attribute " + name + " on "
					+ beanClass.getName(), e);
		} catch (IllegalAccessException e) {
			throw new ConfigurationRuntimeException("Unable to instantiate "
					+ typeName + " for attribute " + name + " on "
					+ beanClass.getName(), e);
		}
	}

	public ModelType configurationType(Class<? extends Object> klass)
			throws ConfigurationRuntimeException
	{
		// The first lookup runs without the lock to serve types that are already cached. The
		// second lookup inside the lock keeps two threads from registering the same class twice.
		ModelType existingType = domain.getModelType(klass.getName(), false,
				false);

		if (existingType != null) {
			return existingType;
		}

		synchronized (domain) {
			existingType = domain.getModelType(klass.getName(), false, false);

			if (existingType != null) {
				return existingType;
			}

			// Enums become basic types whose values are converted from strings by
			// EnumStringConverter.
			if (klass.isEnum()) {
				ModelTypeBasic newType = new ModelTypeBasic(domain,
						klass.getName(), klass, new EnumStringConverter(klass));

				domain.addModelType(newType);

				return newType;
			}

			ModelTypeCompound newType = new ConfigModelTypeCompound(this,
					domain, klass);

			// The compound type is registered before its setters are resolved. A setter that leads
			// back to this class then finds this type instead of recursing without end.
			domain.addModelType(newType);

			for (Method setter : BeanUtil.getSetMethods(klass)) {
				Class<?> beanClass = setter.getParameterTypes()[0];

				ModelType beanType;

				// Lists are checked before arrays and plain types, and they use the generic
				// parameter type so the element class can be recovered.
				if (List.class.isAssignableFrom(beanClass)) {
					beanType = configurationList(setter
							.getGenericParameterTypes()[0]);
				} else if (beanClass.isArray()) {
					beanType = configurationArray(beanClass.getComponentType());
				} else {
					beanType = configurationType(beanClass);
				}

				newType.addAttribute(BeanUtil.getAttributeNameBySet(setter),
						beanType);
			}

			return newType;
		}
	}

	// Derives an array type named after its component, for example "java.lang.String[]" or
	// "int[]". The array type is registered before the component is resolved, and it is shared by
	// every array of that component.
	ModelType configurationArray(Class<?> componentType)
	{
		String arrayTypeName = componentType.getName() + "[]";
		ModelType existingType = domain.getModelType(arrayTypeName, false,
				false);

		if (existingType != null) {
			return existingType;
		}

		ConfigModelTypeArray newType = new ConfigModelTypeArray(this, domain,
				arrayTypeName);

		domain.addModelType(newType);

		ModelType arrayType = configurationType(componentType);

		newType.setArrayType(arrayType);

		return newType;
	}

	// Derives the list type keyed by listName, for example "java.util.List<java.lang.String>".
	// When no element class can be found, the list becomes a plain ModelTypeArray over the
	// domain's "?" type, and its elements are kept as stored.
	ModelType configurationList(Type listType)
	{
		ListElementType elementType = configurationListElement(listType);

		ModelType existingType = domain.getModelType(elementType.name, false,
				false);

		if (existingType != null) {
			return existingType;
		}

		if (elementType.elementType == null) {
			ModelTypeArray newType = new ModelTypeArray(domain,
					elementType.name, domain.getModelType("?"));

			domain.addModelType(newType);

			return newType;
		}

		ConfigModelTypeArray newType = new ConfigModelTypeArray(this, domain,
				elementType.name);

		domain.addModelType(newType);

		ModelType nestedType = configurationType(elementType.elementType);

		newType.setArrayType(nestedType);

		return newType;
	}

	// Accepts a Class or a ParameterizedType and takes its raw class as the base for the name. Any
	// other kind of Type, such as a type variable, is rejected.
	ListElementType configurationListElement(Type listType)
	{
		Class<?> baseType = null;

		if (listType instanceof Class) {
			baseType = (Class<?>) listType;
		} else if (listType instanceof ParameterizedType) {
			baseType = (Class<?>) ((ParameterizedType) listType).getRawType();
		} else {
			throw new ConfigurationRuntimeException(
					"Can not determine base list type of " + listType);
		}

		return configurationListElement(baseType, listType);
	}

	// Searches for a List parameterization. For example, for a class MyList extends
	// ArrayList<Foo>, the search climbs to the generic superclass ArrayList<Foo>. It then finds
	// ArrayList's declared List<E>, maps E to Foo and returns the name "MyList<Foo>".
	ListElementType configurationListElement(Class<?> baseType, Type listType)
	{
		if (listType instanceof ParameterizedType) {
			ParameterizedType ptype = (ParameterizedType) listType;

			ParameterizedType ltype = getParameterizedList(ptype);

			if (ltype != null) {
				Class<?> elementType = getListParameter(ptype, ltype);

				if (elementType != null) {
					return new ListElementType(elementType, listName(baseType,
							elementType));
				}
			}
		}

		// Climbing stops at Object. An interface such as raw List has a null generic superclass,
		// which falls through to the untyped result, "java.util.List<?>".
		if (listType instanceof Class
				&& (listType != (Object.class))) {
			return configurationListElement(baseType,
					((Class) listType).getGenericSuperclass());
		}

		if (listType instanceof ParameterizedType) {
			return configurationListElement(baseType,
					((ParameterizedType) listType).getRawType());
		}

		return new ListElementType((Class<?>) null, listName(baseType,
				(Class) null));
	}

	// Resolves List's first type argument in one of three ways. A concrete class is returned
	// directly. A wildcard such as "? extends Foo" yields its upper bound Foo, while a bare "?"
	// has the bound Object and yields nothing. A type variable is matched by name against the raw
	// type's parameters and replaced by the actual argument at the same index.
	@SuppressWarnings("unchecked")
	private Class<?> getListParameter(ParameterizedType ptype,
			ParameterizedType ltype)
	{
		Type listParameter = ltype.getActualTypeArguments()[0];

		if (listParameter instanceof Class) {
			return (Class<?>) listParameter;
		}

		if (listParameter instanceof WildcardType) {
			WildcardType wType = (WildcardType) listParameter;

			if (wType.getUpperBounds().length > 0
					&& wType.getUpperBounds()[0] instanceof Class
					&& (wType.getUpperBounds()[0] != (Object.class)))
				return (Class<?>) wType.getUpperBounds()[0];
		}

		if (listParameter instanceof TypeVariable) {
			TypeVariable<?> listVariable = (TypeVariable<?>) listParameter;

			if (ptype.getRawType() instanceof Class) {
				TypeVariable<?>[] typeParameters =
					((Class<?>) ptype.getRawType()).getTypeParameters();

				for (int index = 0; index != typeParameters.length; index++) {
					if (typeParameters[index].getName()
							.equals(listVariable.getName())) {
						Type parameter = ptype.getActualTypeArguments()[index];

						if (parameter instanceof Class) {
							return (Class<?>) parameter;
						}
					}
				}
			}
		}

		return null;
	}

	// Checks only a direct List parameterization or the generic interfaces declared directly on
	// the raw class. ArrayList<Foo>, for example, matches through its declared List<E>.
	private ParameterizedType getParameterizedList(Type class1)
	{
		if (class1 instanceof ParameterizedType) {
			Type rawType = ((ParameterizedType) class1).getRawType();

			if (rawType == List.class) {
				return (ParameterizedType) class1;
			}

			if (rawType instanceof Class) {
				for (Type ptype : ((Class) rawType)
						.getGenericInterfaces()) {
					if (ptype instanceof ParameterizedType
							&& (((ParameterizedType) ptype).getRawType()) == (List.class)) {
						return (ParameterizedType) ptype;
					}
				}
			}
		}

		return null;
	}

	// The result is the domain key for a list type: the base class name, followed by the element
	// class name in angle brackets, or "<?>" when the element is unknown.
	private String listName(Class<?> baseType, Class elementType)
	{
		if (elementType == null) {
			return baseType.getName() + "<?>";
		} else {
			return baseType.getName() + "<" + elementType.getName() + ">";
		}
	}

	// Pairs the resolved element class with the list type's domain name. A null elementType marks
	// an untyped list.
	private static class ListElementType
	{
		public Class<?> elementType;
		public String name;

		public ListElementType(Class<?> elementType, String name)
		{
			this.elementType = elementType;
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
}
