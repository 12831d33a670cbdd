package com.dorvavia.model;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.List;

/**
 * A Model that also extends java.util.List.
 */
@PublicApi
public interface ModelList extends List, Model {

}
