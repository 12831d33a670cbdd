/*
 * Guice module that wires the representation layer: each versioned content interface is bound to
 * its bean class, the factory, repository and bean provider interfaces to their implementations,
 * and ModelDomain to one instance built while configuring.
 */
package com.dorvavia.unified.content.impl;

import com.google.inject.AbstractModule;
import com.dorvavia.content.integration.xml.StandardObjectModelDomainFactory;
import com.dorvavia.model.ModelDomain;
import com.dorvavia.model.impl.BeanInstanceProvider;
import com.dorvavia.unified.content.Article_v1;
import com.dorvavia.unified.content.Audio_v1;
import com.dorvavia.unified.content.ImageReference_v1;
import com.dorvavia.unified.content.Image_v1;
import com.dorvavia.unified.content.MediaGallery_v1;
import com.dorvavia.unified.content.MediaReference_v1;
import com.dorvavia.unified.content.RepresentationFactory;
import com.dorvavia.unified.content.Video_v1;

public class RepresentationModule extends AbstractModule {
    @Override
    protected void configure() {
        // These bindings let BeanInstanceProviderGuice turn a request for, say, Audio_v1 into a
        // new AudioBean.
        bind(Audio_v1.class).to(AudioBean.class);
        bind(Video_v1.class).to(VideoBean.class);
        bind(MediaGallery_v1.class).to(MediaGalleryBean.class);
        bind(MediaReference_v1.class).to(MediaReferenceBean.class);
        bind(ImageReference_v1.class).to(ImageReferenceBean.class);
        bind(Image_v1.class).to(ImageBean.class);
        bind(Article_v1.class).to(UnifiedArticleBean.class);

        bind(BeanInstanceProvider.class).to(BeanInstanceProviderGuice.class);

        bind(RepresentationFactory.class).to(RepresentationFactoryImpl.class);
        bind(RepresentationRepository.class).to(RepresentationRepositoryImpl.class);
        // toInstance binds the single domain created here, shared by every injection; a subclass
        // can override getModelDomain to supply another.
        bind(ModelDomain.class).toInstance(getModelDomain());
    }

    public ModelDomain getModelDomain() {
        return new StandardObjectModelDomainFactory().createModelDomain();
    }

}
