package com.dorvavia.indexer.config;

import com.dorvavia.cm.ContentId;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.logging.LogUtil;
import com.dorvavia.model.Model;
import com.dorvavia.model.ModelPathUtil;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.apache.solr.common.SolrInputDocument;

/**
 * Mapper that maps dorvavia model paths to solr index fields in a SolrInputDocument.
 * <p>
 * The mapping is defined by a map from model path to one or more
 * whitespace-separated solr field names. Each value found at a model path is
 * converted and added to every listed field.
 */
public class ModelPathMapper implements Mapper {
    private static final Logger LOG = LogUtil.getLog();

    /**
     * The map is kept as passed in and is validated only at construction.
     */
    private final Map<String, String> mappings;
    private final DorvaviaToSolrTypeConverter converter = new DorvaviaToSolrTypeConverter();

    /**
     * @param mappings
     *            a map from model path to solr field name
     * @throws IllegalArgumentException
     *             any of the model path or solr field name is empty
     * @see {@link ModelPathUtil} for model path definition and syntax.
     */
    public ModelPathMapper(Map<String, String> mappings) {
        validateMapping(mappings);

        this.mappings = mappings;
    }

    /**
     * If fetching a path fails, the error is logged with the content id and rethrown, aborting the
     * document. Fields already added from earlier paths stay in it.
     */
    public void map(Model model, SolrInputDocument solrInputDocument) {
        for (Map.Entry<String, String> mapping : mappings.entrySet()) {
            String path = mapping.getKey();
            String typeName = model.getModelType().getName();
            Object value;
            
            try {
                value = ModelPathUtil.get(model, path, ".");
            } catch (RuntimeException e) {
                String contentIdString = getContentIdString(model);
                String message = e.getMessage();
                
                LOG.warning(String.format(
                        "Failed to fetch value of model path '%s' while indexing %s (%s): %s",
                        path,
                        typeName, contentIdString, message));
                throw e;
            }

            // A null value adds no field.
            if (value != null) {
                // Field names are split on whitespace; "title text" adds the value to both fields.
                StringTokenizer tokenizer = new StringTokenizer(mapping.getValue());
    
                // The value is converted once and the same object is added to every listed field.
                Object fieldValue = converter.convert(value);
                
                // A Model is still added, not rejected; it only triggers this warning.
                if (fieldValue instanceof Model) {
                    LOG.warning("While mapping type " + typeName + ": the model path '" + 
                            path + "' returns a model, not a scalar value (e.g." +
                            " string, date etc). Indexed string may include unwanted/unnecessary data.");
                }
                
    
                while (tokenizer.hasMoreTokens()) {
                    solrInputDocument.addField(
                            tokenizer.nextToken(),
                            fieldValue);
                }
            }
        }
    }

    private String getContentIdString(Model model) {
        Object contentId = model.getAttribute("contentId");

        // Used when the model has no ContentId attribute, so the warning can still be built.
        String contentIdString = "(no ID in model)";

        if (contentId instanceof ContentId) {
            contentIdString = ((ContentId) contentId).getContentIdString();
        }

        return contentIdString;
    }

    /**
     * Throws on the first entry with an empty path or field list.
     */
    private void validateMapping(Map<String, String> mappings) {
        for (Map.Entry<String, String> mapping : mappings.entrySet()) {
            if (StringUtil.isEmpty(mapping.getKey())
                    || StringUtil.isEmpty(mapping.getValue())) {
                throw new IllegalArgumentException("Invalid mapping: "
                        + mapping);
            }
        }
    }

    public boolean isEmpty() {
        return mappings.isEmpty();
    }

    @Override
    public String toString() {
        return mappings.toString();
    }
}
