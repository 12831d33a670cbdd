/*
 * Declares an empty query type that a search model's search call accepts.
 */
package com.dorvavia.gui.orchid.model.impl;

public interface SearchQuery
{
}
