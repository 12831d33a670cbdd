package com.dorvavia.service.cm.api;

import java.io.Serializable;

/**
 * The caller of a content service: principal, public credentials (session key) and client id.
 */
public interface CMSubject extends Serializable
{
    String getPrincipal();

    String getPublicCredentials();

    String getClientId();
}
