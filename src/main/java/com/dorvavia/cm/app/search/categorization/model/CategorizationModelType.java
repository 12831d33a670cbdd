/*
 * Maps a Categorization to and from the model framework and XML. Models created here wrap a
 * ModelWithReplacableModelStore, because setting "dimensions" builds a new Categorization and
 * swaps the model's store instead of mutating it. toXML writes nested dimension and category
 * elements, and fromXML reads them back, checking element names, ids and duplicates. Both
 * directions rely on the same element and attribute name constants.
 */
package com.dorvavia.cm.app.search.categorization.model;

import com.dorvavia.cm.app.search.categorization.Categorization;
import com.dorvavia.cm.app.search.categorization.CategorizationBuilder;
import com.dorvavia.cm.app.search.categorization.Category;
import com.dorvavia.cm.app.search.categorization.CategoryBuilder;
import com.dorvavia.cm.app.search.categorization.Dimension;
import com.dorvavia.cm.app.search.categorization.DimensionBuilder;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelStoreFactory;
import com.dorvavia.model.ModelStoreInBean;
import com.dorvavia.model.ModelToXmlSettings;
import com.dorvavia.model.ModelTypeBean;
import com.dorvavia.model.ModelTypeFieldData;
import com.dorvavia.model.ModelWrite;
import com.dorvavia.model.PojoAsModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@PublicApi
public class CategorizationModelType extends ModelTypeBean {
    /**
     * These names form the XML shape that both toXML and fromXML use; changing one changes what
     * each side writes and accepts.
     */
    private static final String CATEGORY_ELEMENT_NAME = "category";

    private static final String ATTRIBUTE_ELEMENT_NAME = "attribute";

    private static final String DIMENSION_ID_ATTRIBUTE = "id";

    private static final String DIMENSION_NAME_ATTRIBUTE = "name";

    private static final String DIMENSION_ELEMENT_NAME = "dimension";

    public CategorizationModelType(ModelDomain modelDomain) {
        this(modelDomain, Categorization.class);
    }

    public CategorizationModelType(ModelDomain modelDomain,
            Class<Categorization> categorizationClass) {
        super(modelDomain, categorizationClass);

        {
            // ORs an extra modifier bit into the "dimensions" field, keeping the bits already set;
            // the lookup assumes the bean class has such a field.
            ModelTypeFieldData dimensions = _fieldsByName.get("dimensions");
            dimensions.setModifiers(dimensions.getModifiers()
                    | 2L);
        }

        {
            // Same treatment for "dimensionMap", with a different bit.
            ModelTypeFieldData dimensionMap = _fieldsByName.get("dimensionMap");
            dimensionMap.setModifiers(dimensionMap.getModifiers()
                    | 0x100L);
        }
    }

    @Override
    public Object newInstance() throws InstantiationException,
            IllegalAccessException {
        // Returns an empty categorization built by the builder rather than by reflection.
        return Categorization.categorization().build();
    }

    @Override
    public ModelWrite newInstance(ModelStoreFactory modelStoreFactory) {
        // A replaceable store is needed so setAttribute can later swap in a rebuilt
        // Categorization.
        return new ModelWithReplacableModelStore(_domain, this,
                modelStoreFactory);
    }

    @Override
    public ModelWrite newModelWrite(Object instance) {
        return new ModelWithReplacableModelStore(getModelDomain(), this,
                new ModelStoreInBean(instance));
    }

    /**
     * Only "dimensions" is handled here: the whole Categorization is rebuilt from the given
     * collection, and every other attribute goes to the superclass.
     */
    @Override
    public void setAttribute(Model model, String path, String name, Object value)
            throws RuntimeException {
        if ("dimensions".equals(name)) {
            Categorization categorization = null;

            if (value != null) {
                CategorizationBuilder cat = Categorization.categorization();

                List<Dimension> dims = new ArrayList<Dimension>();

                // Elements may arrive either wrapped as models or as plain Dimension objects;
                // wrapped ones are unwrapped first.
                for (Object o : (Collection<?>) value) {
                    if (o instanceof Model) {
                        dims.add((Dimension) PojoAsModel.unwrapModel((Model) o));
                    } else {
                        dims.add((Dimension) o);
                    }
                }

                cat.withDimensions(dims);

                categorization = cat.build();
            }

            // A null value gives a store holding null. The new value only takes effect when the
            // model's store can be swapped.
            if (model instanceof ModelWithReplacableModelStore) {
                ModelWithReplacableModelStore categorizationModel = (ModelWithReplacableModelStore) model;

                categorizationModel
                        .setModelStore(new ModelStoreInBean(categorization));
            }
        } else {
            super.setAttribute(model, path, name, value);
        }
    }

    @Override
    public Element toXML(Object data, String name, Document doc,
            ModelToXmlSettings settings) {
        // Nothing is written for null data, and nothing for a categorization with no dimensions,
        // so an empty categorization produces no element at all.
        if (data == null) {
            return null;
        }

        if (data instanceof Model) {
            data = PojoAsModel.unwrapModel((Model) data);
        }

        Categorization cat = (Categorization) data;

        if (cat.getDimensions().isEmpty()) {
            return null;
        }

        Element categorization = doc.createElement(name);

        // Dimensions are written in the order getDimensions returns them, each through the private
        // overload below.
        for (Dimension dim : cat.getDimensions()) {
            categorization.appendChild(toXML(dim, doc, settings));
        }

        return categorization;
    }

    /**
     * Produces <dimension id="..."> with one category child per category.
     */
    private Node toXML(Dimension dim, Document doc, ModelToXmlSettings settings) {
        Element dimension = doc.createElement(DIMENSION_ELEMENT_NAME);
        dimension.setAttribute(DIMENSION_ID_ATTRIBUTE, dim.getId());

        // Only the id is written out; the name and type of the dimension are not.

        for (Category cat : dim.getCategories()) {
            dimension.appendChild(toXML(cat, doc, settings));
        }

        return dimension;
    }

    /**
     * Produces <category>id</category>.
     */
    private Node toXML(Category cat, Document doc, ModelToXmlSettings settings) {
        Element category = doc.createElement(CATEGORY_ELEMENT_NAME);

        category.setTextContent(cat.getId());

        // Only the id is written out; the name of the category is not.

        return category;
    }

    /**
     * Example data:
     *
     * <pre>
     * {@code
     * <categorization>
     *  <dimension id='dim1'>
     *    <category>tag1</category>
     *    <category>tag2</category>
     *    <attribute>attr1</attribute>
     *  </dimension>
     *  <dimension id='dim2'>
     *    <category>tag3</category>
     *  </dimension>
     * </categorization>
     *
     * }
     * </pre>
     */
    @Override
    public Object fromXML(Element node, ModelWrite model,
            ModelDomain modelDomain, ModelStoreFactory msf,
            @SuppressWarnings("rawtypes") Map xmlSettings) {
        // Builds a new model from the element's children and returns it through newModelWrite; the
        // passed model, domain, store factory and settings are not used.
        NodeList childNodes = node.getChildNodes();

        CategorizationBuilder cat = Categorization.categorization();

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node item = childNodes.item(i);

            // Text, comments and other non-element children, such as indentation whitespace, are
            // skipped.
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                Element dimension = (Element) item;
                // Every child element must be a dimension; anything else ends the parse with an
                // exception.
                if (!dimension.getNodeName().equals(DIMENSION_ELEMENT_NAME)) {
                    throw new IllegalArgumentException(
                            "Expected dimension element but got "
                                    + dimension.getNodeName() + " instead");
                }

                // A missing id and an empty id are rejected alike. The number in the message is
                // the child-node index, counting text nodes too: with whitespace before the first
                // dimension, that dimension is reported as 1.
                if (!dimension.hasAttribute(DIMENSION_ID_ATTRIBUTE)
                        || StringUtil.isEmpty(dimension
                                .getAttribute(DIMENSION_ID_ATTRIBUTE))) {
                    throw new IllegalArgumentException("Dimension element " + i
                            + " has no id attribute!");
                }

                String dimensionId = dimension
                        .getAttribute(DIMENSION_ID_ATTRIBUTE);

                // Duplicates are found by building the categorization so far and checking its
                // dimension map. For example, a second <dimension id='dim1'> throws.
                if (cat.build().getDimensionMap().containsKey(dimensionId)) {
                    throw new IllegalArgumentException(
                            "Categorization contains duplicate of dimension '"
                                    + dimensionId + "'");
                }

                // Category and attribute elements are picked out of the same children by name; any
                // other child element of a dimension is ignored.
                List<Category> categories = extractCategories(dimension);
                List<String> attributes = extractAttributes(dimension);

                DimensionBuilder dimensionBuilder = Categorization.dimension()
                        .id(dimensionId).withCategories(categories)
                        .withAttributes(attributes);

                // The name attribute is optional, and the dimension keeps no name when it is
                // absent.
                if (dimension.hasAttribute(DIMENSION_NAME_ATTRIBUTE)) {
                    dimensionBuilder.withName(dimension
                            .getAttribute(DIMENSION_NAME_ATTRIBUTE));
                }

                cat.withDimensions(dimensionBuilder.build());
            }
        }

        return newModelWrite(cat.build());
    }

    /**
     * Collects trimmed attribute texts in document order; an attribute that is empty or only
     * whitespace throws.
     */
    private List<String> extractAttributes(Element dimension) {
        NodeList tagNodes = dimension.getChildNodes();

        List<String> result = new ArrayList<String>();

        for (int i = 0; i < tagNodes.getLength(); ++i) {
            Node item = tagNodes.item(i);

            if (item.getNodeType() == Node.ELEMENT_NODE) {
                Element tag = (Element) item;
                if (tag.getNodeName().equals(ATTRIBUTE_ELEMENT_NAME)) {
                    String tagTextContent = tag.getTextContent().trim();

                    if (tagTextContent.length() == 0) {
                        throw new IllegalArgumentException("Attribute element"
                                + " in dimension '"
                                + dimension.getAttribute(DIMENSION_ID_ATTRIBUTE)
                                + "' has no content, which is invalid!");
                    }

                    result.add(tagTextContent);
                }
            }
        }

        return result;
    }

    /**
     * Collects trimmed category texts in document order as id-only categories; an empty or
     * whitespace-only category throws. For example, "  tag1 " becomes id "tag1".
     */
    private List<Category> extractCategories(Element dimension) {
        NodeList tagNodes = dimension.getChildNodes();

        List<Category> result = new ArrayList<Category>();

        for (int i = 0; i < tagNodes.getLength(); ++i) {
            Node item = tagNodes.item(i);

            if (item.getNodeType() == Node.ELEMENT_NODE) {
                Element tag = (Element) item;
                if (tag.getNodeName().equals(CATEGORY_ELEMENT_NAME)) {
                    String tagTextContent = tag.getTextContent().trim();

                    if (tagTextContent.length() == 0) {
                        throw new IllegalArgumentException("Category element"
                                + " in dimension '"
                                + dimension.getAttribute(DIMENSION_ID_ATTRIBUTE)
                                + "' has no content, which is invalid!");
                    }

                    result.add(new CategoryBuilder().id(tagTextContent)
                            .build());
                }
            }
        }

        return result;
    }
}
