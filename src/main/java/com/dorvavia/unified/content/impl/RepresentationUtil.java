/*
 * Dispatches between content policies and representation beans by testing, in a fixed order, which
 * versioned Aware interface the policy implements and which representation interface the bean
 * implements. applyRepresentation pushes a bean's data into a policy, getRepresentation fills an
 * empty bean from a policy, and getSpecification names the representation interface a policy
 * supports. Each method stops at its first match and the three use different orders, so a policy
 * implementing several Aware interfaces may be handled as a different kind in each.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.cm.policy.Policy;
import com.dorvavia.content.representation.Context;
import com.dorvavia.content.representation.RepresentationConsumer;
import com.dorvavia.unified.content.ArticleAware_v1;
import com.dorvavia.unified.content.Article_v1;
import com.dorvavia.unified.content.AudioAware_v1;
import com.dorvavia.unified.content.Audio_v1;
import com.dorvavia.unified.content.ImageAware_v1;
import com.dorvavia.unified.content.Image_v1;
import com.dorvavia.unified.content.MediaGalleryAware_v1;
import com.dorvavia.unified.content.MediaGallery_v1;
import com.dorvavia.unified.content.RepresentationApplicationFailedException;
import com.dorvavia.unified.content.RepresentationAware;
import com.dorvavia.unified.content.RepresentationFactory;
import com.dorvavia.unified.content.RepresentationNotCompatibleException;
import com.dorvavia.unified.content.UnifiedContent;
import com.dorvavia.unified.content.VideoAware_v1;
import com.dorvavia.unified.content.Video_v1;

/**
 * Util methods for apply a presentation over a policy and getting a policy into a given
 * presentation.
 */
public class RepresentationUtil {

    /**
     * The policy and the data must match the same content kind; a mismatched pair falls through to
     * the next kind. Example: a policy that is both AudioAware_v1 and VideoAware_v1, given a
     * Video_v1, skips the audio branch and reaches the video one.
     */
    public static void applyRepresentation(Policy contentToUpdate, Object newData, Context context)
            throws RepresentationApplicationFailedException {
        if (contentToUpdate instanceof ArticleAware_v1 && newData instanceof Article_v1) {
            ArticleAware_v1 articleAware = (ArticleAware_v1) contentToUpdate;
            articleAware.applyRepresentation((Article_v1) newData);
        } else if (contentToUpdate instanceof AudioAware_v1 && newData instanceof Audio_v1) {
            AudioAware_v1 audioAware = (AudioAware_v1) contentToUpdate;
            audioAware.applyRepresentation((Audio_v1) newData);
        } else if (contentToUpdate instanceof VideoAware_v1 && newData instanceof Video_v1) {
            VideoAware_v1 videoAware = (VideoAware_v1) contentToUpdate;
            videoAware.applyRepresentation((Video_v1) newData);
        } else if (contentToUpdate instanceof MediaGalleryAware_v1
                && newData instanceof MediaGallery_v1) {
            MediaGalleryAware_v1 mediaGalleryAware = (MediaGalleryAware_v1) contentToUpdate;
            mediaGalleryAware.applyRepresentation((MediaGallery_v1) newData);
        } else if (contentToUpdate instanceof ImageAware_v1 && newData instanceof Image_v1) {
            ImageAware_v1 imageAware = (ImageAware_v1) contentToUpdate;
            imageAware.applyRepresentation((Image_v1) newData);
        } else if (contentToUpdate instanceof RepresentationConsumer) {
            ((RepresentationConsumer) contentToUpdate).consumeRepresentation(newData, context);
        } else {
            // Reached only when no typed pair matched and the policy is not a
            // RepresentationConsumer, the one branch that receives the context.
            String errorMessage = "RepresentationAware " + contentToUpdate.getClass().getName()
                    + " does not support "
                    + newData.getClass().getName();
            throw new RepresentationNotCompatibleException(errorMessage);
        }

    }

    /**
     * Unlike applyRepresentation there is no RepresentationConsumer fallback, and the check order
     * is article, video, audio, gallery, image. Any combination that matches none ends in
     * RepresentationNotCompatibleException naming both classes.
     */
    @SuppressWarnings("unchecked")
    public static <T extends UnifiedContent> T getRepresentation(RepresentationAware content,
            T emptyRepresentation, RepresentationFactory factory) {
        if (content instanceof ArticleAware_v1 && emptyRepresentation instanceof Article_v1) {
            ArticleAware_v1 articleAware = (ArticleAware_v1) content;
            return (T) articleAware.getRepresentation((Article_v1) emptyRepresentation, factory);
        } else if (content instanceof VideoAware_v1 && emptyRepresentation instanceof Video_v1) {
            VideoAware_v1 videoAware = (VideoAware_v1) content;
            return (T) videoAware.getRepresentation((Video_v1) emptyRepresentation, factory);
        } else if (content instanceof AudioAware_v1 && emptyRepresentation instanceof Audio_v1) {
            AudioAware_v1 audioAware = (AudioAware_v1) content;
            return (T) audioAware.getRepresentation((Audio_v1) emptyRepresentation, factory);
        } else if (content instanceof MediaGalleryAware_v1
                && emptyRepresentation instanceof MediaGallery_v1) {
            MediaGalleryAware_v1 mediaGalleryAware = (MediaGalleryAware_v1) content;
            return (T) mediaGalleryAware.getRepresentation((MediaGallery_v1) emptyRepresentation,
                    factory);
        } else if (content instanceof ImageAware_v1 && emptyRepresentation instanceof Image_v1) {
            ImageAware_v1 imageAware = (ImageAware_v1) content;
            return (T) imageAware.getRepresentation((Image_v1) emptyRepresentation, factory);
        }

        String errorMessage = "RepresentationAware "
                + content.getClass().getName()
                + " does not support " + emptyRepresentation.getClass().getName();
        throw new RepresentationNotCompatibleException(errorMessage);
    }

    /**
     * Checks audio first, then video, article, gallery and image, so a policy that is both
     * AudioAware_v1 and VideoAware_v1 reports Audio_v1.class; null means the policy implements
     * none of the five.
     */
    public static Class<? extends UnifiedContent> getSpecification(RepresentationAware aware) {
        if (aware instanceof AudioAware_v1) {
            return Audio_v1.class;
        }

        if (aware instanceof VideoAware_v1) {
            return Video_v1.class;
        }

        if (aware instanceof ArticleAware_v1) {
            return Article_v1.class;
        }

        if (aware instanceof MediaGalleryAware_v1) {
            return MediaGallery_v1.class;
        }

        if (aware instanceof ImageAware_v1) {
            return Image_v1.class;
        }

        return null;
    }

}
