/*
 * Builds the model domain used to turn standard content beans into models and XML. Value types are
 * registered first, then content types. Dates are converted with an ISO 8601 string converter, and
 * content ids with a converter that keeps the type string. Each content kind gets a versioned type
 * that binds its bean class to its _v1 interface. Image, article, audio, video and media gallery
 * also get a dispatch type, registered under a short name, whose version list holds only that _v1
 * interface name. A fresh domain is built on every call.
 */
package com.dorvavia.content.integration.xml;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.search.categorization.model.CategorizationModelType;
import com.dorvavia.content.integration.StringConverterContentIdWithTypeString;
import com.dorvavia.content.integration.StringConverterDateISO8601;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.ModelDomainBase;
import com.dorvavia.model.ModelType;
import com.dorvavia.model.ModelTypeBasic;
import com.dorvavia.unified.content.Article_v1;
import com.dorvavia.unified.content.Audio_v1;
import com.dorvavia.unified.content.ImageReference_v1;
import com.dorvavia.unified.content.Image_v1;
import com.dorvavia.unified.content.MediaGallery_v1;
import com.dorvavia.unified.content.MediaReference_v1;
import com.dorvavia.unified.content.Video_v1;
import com.dorvavia.unified.content.impl.AudioBean;
import com.dorvavia.unified.content.impl.ImageBean;
import com.dorvavia.unified.content.impl.ImageReferenceBean;
import com.dorvavia.unified.content.impl.MediaGalleryBean;
import com.dorvavia.unified.content.impl.MediaReferenceBean;
import com.dorvavia.unified.content.impl.UnifiedArticleBean;
import com.dorvavia.unified.content.impl.VersionDispatchModelType;
import com.dorvavia.unified.content.impl.VersionedModelTypeBean;
import com.dorvavia.unified.content.impl.VideoBean;

import java.util.Date;

public class StandardObjectModelDomainFactory {

    /**
     * Creates a model domain with model types for the standard object content beans
     * and the value types they use.
     */
    public ModelDomain createModelDomain() {
        // Every type below receives this same domain in its constructor and is then added to it,
        // so the types and the domain are tied to one instance.
        ModelDomainBase modelDomain = new ModelDomainBase("standardObjectDomain", true);
        
        // Date gets its own basic type so Date values are converted to and from ISO 8601 strings;
        // the literal name used here equals Date.class.getName().
        ModelTypeBasic modelTypeDate = new ModelTypeBasic(modelDomain, "java.util.Date", Date.class, new StringConverterDateISO8601());
        modelDomain.addModelType(modelTypeDate);
        
        // Content ids are registered under their fully qualified class name and go through a
        // converter that keeps the id's type string.
        ModelType contentid = new ModelTypeBasic(modelDomain, ContentId.class.getName(), ContentId.class, new StringConverterContentIdWithTypeString());
        modelDomain.addModelType(contentid);
        
        ModelType categorization = new CategorizationModelType(modelDomain);
        modelDomain.addModelType(categorization);
        
        // A versioned type pairs a bean class with a _v1 interface; the same pairing repeats for
        // each content kind below.
        ModelType imagev1 = new VersionedModelTypeBean(modelDomain, ImageBean.class, Image_v1.class);
        modelDomain.addModelType(imagev1);
                
        // The dispatcher is keyed by the short name "image" rather than a class name, and its
        // version list contains the single Image_v1 interface name.
        ModelType imageDispatcher = new VersionDispatchModelType("image", new String[] {Image_v1.class.getName()}, modelDomain);
        modelDomain.addModelType(imageDispatcher);

        ModelType imageRefv1 = new VersionedModelTypeBean(modelDomain, ImageReferenceBean.class, ImageReference_v1.class);
        modelDomain.addModelType(imageRefv1);
        
        ModelType articlev1 = new VersionedModelTypeBean(modelDomain, UnifiedArticleBean.class, Article_v1.class);
        modelDomain.addModelType(articlev1);

        ModelType articleDispatcher = new VersionDispatchModelType("article", new String[] {Article_v1.class.getName()}, modelDomain);
        modelDomain.addModelType(articleDispatcher);
        
        ModelType audiov1 = new VersionedModelTypeBean(modelDomain, AudioBean.class, Audio_v1.class);
        modelDomain.addModelType(audiov1);
        
        ModelType audioDispatcher = new VersionDispatchModelType("audio", new String[] {Audio_v1.class.getName()}, modelDomain);
        modelDomain.addModelType(audioDispatcher);
        
        ModelType videov1 = new VersionedModelTypeBean(modelDomain, VideoBean.class, Video_v1.class);
        modelDomain.addModelType(videov1);
        
        ModelType videoDispatcher = new VersionDispatchModelType("video", new String[] {Video_v1.class.getName()}, modelDomain);
        modelDomain.addModelType(videoDispatcher);
        
        ModelType mediaGalleryv1 = new VersionedModelTypeBean(modelDomain, MediaGalleryBean.class, MediaGallery_v1.class);
        modelDomain.addModelType(mediaGalleryv1);        
        
        ModelType mediaDispatcher = new VersionDispatchModelType("mediaGallery", new String[] {MediaGallery_v1.class.getName()}, modelDomain);
        modelDomain.addModelType(mediaDispatcher);
        
        // Media references, like image references, get a versioned type but no dispatch type.
        ModelType mediaRefv1 = new VersionedModelTypeBean(modelDomain, MediaReferenceBean.class, MediaReference_v1.class);
        modelDomain.addModelType(mediaRefv1);
        
        return modelDomain;
    }
}
