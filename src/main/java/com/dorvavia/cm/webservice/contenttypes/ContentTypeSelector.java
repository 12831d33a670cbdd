/*
 * Chooses a response content type by matching the ranges of an Accept header against the server's
 * available types. The header is split on commas into AcceptedType objects, sorted by descending q
 * and then by wildcard specificity. Callers either take the first range and available type that
 * match, or get every matching range in that order. When nothing matches, selection fails with
 * NotAcceptableException, whose message lists the header and all available types.
 */
package com.dorvavia.cm.webservice.contenttypes;

import com.dorvavia.cm.webservice.exception.NotAcceptableException;
import com.dorvavia.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ContentTypeSelector
{
    public SelectedType selectContentType(String acceptHeader,
            Iterable<String> available)
    {
        // With no header, the first available type is chosen and also wrapped as its own
        // AcceptedType; if the available list is also empty, the iterator throws
        // NoSuchElementException.
        if (StringUtil.isEmpty(acceptHeader)) {
            String firstType = available.iterator().next();
            return new SelectedType(new AcceptedType(firstType), firstType);
        }

        List<AcceptedType> types = parseAcceptHeader(acceptHeader);

        for (AcceptedType acceptedType : types) {
            for (String type : available) {
                if (acceptedType.matches(type)) {
                    return new SelectedType(acceptedType, type);
                }
            }
        }
        throw new NotAcceptableException(createErrorMessage(acceptHeader,
                available));
    }
    
    public List<AcceptedType> getPrioritizedContentTypes(String acceptHeader,
            Iterable<String> available)
    {
        List<AcceptedType> types = new ArrayList<AcceptedType>();
        
        if (!StringUtil.isEmpty(acceptHeader)) {
            List<AcceptedType> parseAcceptHeaders = parseAcceptHeader(acceptHeader);

            for (AcceptedType acceptedType : parseAcceptHeaders) {
                for (String type : available) {
                    if (acceptedType.matches(type)) {
                        types.add(acceptedType);
                    }
                }
            }
        }
        return types;
    }

    private List<AcceptedType> parseAcceptHeader(String acceptHeader)
    {
        String[] acceptedTypeSpecs = acceptHeader.split(",");

        List<AcceptedType> types = new ArrayList<AcceptedType>(acceptedTypeSpecs.length);

        for (String type : acceptedTypeSpecs) {
            AcceptedType acceptedType = new AcceptedType(type);
            types.add(acceptedType);
        }

        sortWithHighestPriorityFirst(types);
        
        return types;
    }

    private void sortWithHighestPriorityFirst(List<AcceptedType> types)
    {
        // Collections.sort is stable, so ranges that compare equal keep their header order.
        Collections.sort(types, new Comparator<AcceptedType>() {
            public int compare(AcceptedType o1, AcceptedType o2)
            {
                float prio1 = o1.priority;
                float prio2 = o2.priority;
                
                final float diff = prio1 - prio2;
                
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    if (o1.mainType.equals(o2.mainType)) {
                        return orderAccordingToTypeSpecificity(o1.subType, o2.subType);
                    }
                    return orderAccordingToTypeSpecificity(o1.mainType, o2.mainType);
                } else {
                    return 1;
                }
                
            }

            private int orderAccordingToTypeSpecificity(String t1, String t2)
            {
                if ("*".equals(t1)) {
                    if ("*".equals(t2)) {
                        return 0;
                    }
                    return 1;
                    
                }
                else if ("*".equals(t2)) {
                    return -1;
                }
                else {
                    return 0;
                }
                            
            }
        });
    }

    private String createErrorMessage(String acceptHeader,
            Iterable<String> available)
    {
        // Produces for example "No acceptable content type available (wanted text/html, available
        // are: a, b)", with no separator after the last type.
        StringBuilder message = new StringBuilder(
                "No acceptable content type available (wanted ");
        message.append(acceptHeader);
        message.append(", available are: ");
        Iterator<String> availableIterator = available.iterator();
        while (availableIterator.hasNext()) {
            message.append(availableIterator.next());
            if (availableIterator.hasNext()) {
                message.append(", ");
            }
        }
        message.append(")");
        String errorMessage = message.toString();
        return errorMessage;
    }
}
