package com.dorvavia.indexer.config;

import com.dorvavia.cm.ContentId;
import com.dorvavia.model.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Converts dorvavia values to values for Solr.
 * ContentId is converted to its content ID string; other values are kept as they are.
 */
public class DorvaviaToSolrTypeConverter {
	/**
	 * Arrays and collections become a new list with each element converted recursively, so
	 * [ContentId, "x"] becomes [id string, "x"]. Primitive arrays are not Object[] and pass
	 * through unchanged.
	 */
	public Object convert(Object value) {
        // Convert all elements in arrays and collections.
        if (value instanceof Object[] || value instanceof Collection<?>) {
            Collection<?> collection;

            if (value instanceof Object[]) {
                collection = Arrays.asList((Object[]) value);
            } else {
                collection = (Collection<?>) value;
            }

            List<Object> resultList = new ArrayList<Object>();

            for (Object element : collection) {
                resultList.add(convert(element));
            }

            value = resultList;
        } 

        if (value instanceof ContentId) {
            return ((ContentId) value).getContentIdString();
        } else if (value instanceof Model) {
            return value;
        } else {
        	return value;
        }
	}
}
