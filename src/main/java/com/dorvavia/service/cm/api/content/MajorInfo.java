package com.dorvavia.service.cm.api.content;

import java.io.Serializable;

/**
 * A major (content type group): its number and name.
 */
public interface MajorInfo extends Serializable
{
    int getId();

    String getName();
}
