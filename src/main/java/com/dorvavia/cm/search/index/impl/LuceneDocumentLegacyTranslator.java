/*
 * Deprecated, empty subclass that makes the com.dorvavia.util.impl translator available under this
 * package.
 */
package com.dorvavia.cm.search.index.impl;

@Deprecated
public class LuceneDocumentLegacyTranslator extends
        com.dorvavia.util.impl.LuceneDocumentLegacyTranslator
{
}
