/*
 * Abstract base that joins CMModel with the ContentSequenceModel interface and adds no members.
 */
package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.app.model.ContentSequenceModel;

public abstract class ContentSequenceModelBase extends CMModel implements ContentSequenceModel
{
}
