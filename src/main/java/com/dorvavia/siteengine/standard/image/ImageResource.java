/*
 * Gives access to an image's name, its description and its image set.
 */
package com.dorvavia.siteengine.standard.image;

import com.dorvavia.cm.app.imagemanager.ImageSet;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface ImageResource {
  public String getImageName();
  public String getImageDescription();
  public ImageSet getImageSet();
}
