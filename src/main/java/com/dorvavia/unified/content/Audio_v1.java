/*
 * Extends the media base with an audio URI and a pair of stream accessors; the stream pair is
 * tagged @ExcludeFromModel while the URI pair is not, so only the URI is part of the described
 * model.
 */
package com.dorvavia.unified.content;

import com.dorvavia.model.DescribesModelType;
import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.impl.Name;
import com.dorvavia.unified.content.impl.Version;

/**
 * A unified representation of an audio.
 */
@Name("audio")
@Version(1)
@DescribesModelType
@PublicApi
public interface Audio_v1 extends Media_v1 {
	public String getAudioUri();

	public void setAudioUri(String audioUri);

	@ExcludeFromModel
	public InputStreamWithMimeType getAudioAsStream();

	@ExcludeFromModel
	public void setAudioFromStream(InputStreamWithMimeType audioStream);
}
