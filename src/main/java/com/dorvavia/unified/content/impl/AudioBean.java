/*
 * Represents audio as a URI plus an optional stream carrying its MIME type, layered on the media
 * fields of AbstractMediaBean. Equality, hashing and the string form combine both fields with the
 * inherited state.
 */
package com.dorvavia.unified.content.impl;

import com.dorvavia.model.ExcludeFromModel;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.unified.content.Audio_v1;
import com.dorvavia.unified.content.InputStreamWithMimeType;

@PublicApi
public class AudioBean extends AbstractMediaBean implements Audio_v1 {
	private String audioUri;
	private InputStreamWithMimeType audio;
	
	public AudioBean() {
	}
	
	/**
	 * Copies the inherited fields through super, then the URI and the very stream object the
	 * source returns, not a copy of it.
	 */
	public AudioBean(Audio_v1 other) {
		super(other);
		
		setAudioUri(other.getAudioUri());
		setAudioFromStream(other.getAudioAsStream());
	}

	/**
	 * The MIME type is not stored here but read from the current stream, so it is null whenever no
	 * stream is set.
	 */
	public String getMimeType() {
		return audio!=null ? audio.getMimeType() : null ;
	}

	public void setMimeType(String mime) {
	}

	public String getAudioUri() {
		return audioUri;
	}

	public void setAudioUri(String uri) {
		this.audioUri = uri;
	}

	@ExcludeFromModel
	public InputStreamWithMimeType getAudioAsStream() {
		return audio;
	}

	@ExcludeFromModel
	public void setAudioFromStream(InputStreamWithMimeType audio) {
		this.audio = audio;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Starts from the inherited hash and folds in the stream, then the URI, with factor 31, a
		// null counting as 0; keep this in step with equals.
		result = prime * result + ((audio == null) ? 0 : audio.hashCode());
		result = prime * result
				+ ((audioUri == null) ? 0 : audioUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AudioBean other = (AudioBean) obj;
		if (audio == null) {
			if (other.audio != null)
				return false;
		} else if (!audio.equals(other.audio))
			return false;
		if (audioUri == null) {
			if (other.audioUri != null)
				return false;
		} else if (!audioUri.equals(other.audioUri))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AudioBean [audio=" + audio + ", audioUri=" + audioUri
				+ ", getByline()=" + getByline() + ", getCaption()="
				+ getCaption() + ", getCustomAttributes()="
				+ getCustomAttributes() + ", getDescription()="
				+ getDescription() + ", getName()=" + getName()
				+ ", getCategorization()=" + getCategorization() + "]";
	}
}
