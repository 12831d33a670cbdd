/*
 * Registers content id types and the data API envelope types on a model domain. Five content id
 * classes are added under ContentId's class name, each with a type-string converter. Three
 * compound types follow, named as in ModelTypeNames. The meta type holds three long attributes,
 * and the JSON and XML envelopes share it. Both envelopes also hold an id and a long version, and
 * they differ only in contentData: JSON uses the domain's "?" type and XML a map type.
 */
package com.dorvavia.data.service;

import com.dorvavia.cm.AdapterExternalContentId;
import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.ExternalContentId;
import com.dorvavia.cm.VersionedContentId;
import com.dorvavia.content.integration.AdapterContentId;
import com.dorvavia.content.integration.StringConverterContentIdString;
import com.dorvavia.content.integration.StringConverterContentIdWithTypeString;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.model.ModelTypeCompound;
import com.dorvavia.model.ModelTypeMap;

/**
 * Adds model types for the data API, including content id types with
 * string converters.
 */
public class ModelTypeAdder implements com.dorvavia.siteengine.model.ModelTypeAdder {
    @Override
    public void addModelTypes(ModelDomain domain) {
        domain.addModelType(new ModelTypeBasic(
                domain, ContentId.class.getName(), ContentId.class, new StringConverterContentIdWithTypeString()));
        domain.addModelType(new ModelTypeBasic(
                domain, ContentId.class.getName(), VersionedContentId.class, new StringConverterContentIdWithTypeString()));
        domain.addModelType(new ModelTypeBasic(
                domain, ContentId.class.getName(), AdapterContentId.class, new StringConverterContentIdWithTypeString()));
        domain.addModelType(new ModelTypeBasic(
                domain, ContentId.class.getName(), AdapterExternalContentId.class, new StringConverterContentIdWithTypeString()));
        domain.addModelType(new ModelTypeBasic(
                domain, ContentId.class.getName(), ExternalContentId.class, new StringConverterContentIdWithTypeString()));

        // Both envelope types hold this same meta instance as their "meta" attribute.
        ModelTypeCompound metaType = new ModelTypeCompound(domain, "DataApiType.Meta");
        
        metaType.addAttribute("latestVersion", domain.getOrCreateModelTypeBean(long.class, false));
        metaType.addAttribute("modificationTime", domain.getOrCreateModelTypeBean(long.class, false));
        metaType.addAttribute("originalCreationTime", domain.getOrCreateModelTypeBean(long.class, false));

        ModelTypeCompound jsonType = new ModelTypeCompound(domain, "DataApiType.json");

        // The envelope id uses StringConverterContentIdString, unlike the type-string converter
        // registered for the classes above.
        jsonType.addAttribute("id", new ModelTypeBasic(domain, ContentId.class.getName(), ContentId.class, new StringConverterContentIdString()));
        jsonType.addAttribute("version", domain.getOrCreateModelTypeBean(long.class, false));
        jsonType.addAttribute("meta", metaType);
        jsonType.addAttribute("contentData", domain.getModelType("?"));

        ModelTypeCompound xmlType = new ModelTypeCompound(domain, "DataApiType.xml");

        xmlType.addAttribute("id", new ModelTypeBasic(domain, ContentId.class.getName(), ContentId.class, new StringConverterContentIdString()));
        xmlType.addAttribute("version", domain.getOrCreateModelTypeBean(long.class, false));
        xmlType.addAttribute("meta", metaType);
        // Here XML content data is typed as a map, where the JSON envelope uses the domain's "?"
        // type.
        xmlType.addAttribute("contentData", new ModelTypeMap(domain, "map"));

        // The compound types are added only after all their attributes are set.
        domain.addModelType(metaType);
        domain.addModelType(jsonType);
        domain.addModelType(xmlType);
    }
}
