package com.dorvavia.service.cm.standard.file;

import com.dorvavia.common.lang.ArrayUtil;
import com.dorvavia.common.lang.StringUtil;
import com.dorvavia.common.lang.TimeUtil;
import com.dorvavia.service.cm.api.file.FileInfo;
import com.dorvavia.service.cm.standard.StdCMSObjectBroker;

import java.io.DataInput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A collection of information about a file.
 */
public class StdFileInfo implements FileInfo, Externalizable {
	static final long serialVersionUID = -2L;

	/**
	 * The length of an MD5 digest, matching getMessageDigest().
	 */
	public final static int CHECKSUM_SIZE = 16;

	protected String _uri;
	protected String _mimeType;
	protected byte[] _checksum;
	protected long _length;
	protected long _creationTime;
	protected long _modifiedTime;
	protected long _accessTime;

	/**
	 * Required by Externalizable interface.
	 */
	public StdFileInfo() {
	}

	public StdFileInfo(DataInput di) throws IOException {
		readExternal(di);
	}
	
	public StdFileInfo(FileInfo fi) {
		this(fi.getURI(), fi.getMimeType(), fi.getLength(),
				fi.getChecksum(), fi.getCreationTime(), fi.getModifiedTime(),
				fi.getAccessTime());
	}

	/**
	 * checksum must be null or exactly CHECKSUM_SIZE bytes. readExternal always reads that many
	 * bytes back.
	 */
	public StdFileInfo(String uri, String mimeType, long length,
			byte[] checksum, long creationTime, long modifiedTime,
			long accessTime) {
		_uri = uri;
		_mimeType = mimeType;
		_length = length;
		
		if (checksum != null && checksum.length != 16) {
			throw new IllegalArgumentException("Unexpected checksum format");
		}
		// The array is kept as passed, not copied, so later changes by the caller show through.
		_checksum = checksum;
		_creationTime = creationTime;
		_modifiedTime = modifiedTime;
		_accessTime = accessTime;
	}

	/**
	 * Get URI. This is a file or directory within a file container (repository)
	 * 
	 * @see com.dorvavia.service.cm.api.file.FileInfo#getURI()
	 * 
	 * @return URI of file
	 */
	public final String getURI() {
		return _uri;
	}

	/**
	 * Return the MD5 checksum as 16 byte array
	 * 
	 * @see com.dorvavia.service.cm.api.file.FileInfo#getChecksum()
	 * 
	 * @return checksum as byte array
	 */
	public final byte[] getChecksum() {
		// Returns the internal array itself. Changes to it alter this object and its equality.
		return _checksum;
	}

	/**
	 * Get creation time in milliseconds
	 * 
	 * @return Time in milliseconds
	 */
	public final long getCreationTime() {
		return _creationTime;
	}

	/**
	 * Get last modified time in milliseconds
	 * 
	 * @see com.dorvavia.service.cm.api.file.FileInfo#getModifiedTime()
	 * 
	 * @return Time in milliseconds
	 */
	public final long getModifiedTime() {
		return _modifiedTime;
	}

	/**
	 * Get last access time in milliseconds
	 * 
	 * @see com.dorvavia.service.cm.api.file.FileInfo#getAccessTime()
	 * 
	 * @return Time in milliseconds
	 */
	public final long getAccessTime() {
		return _accessTime;
	}

	/**
	 * Get the MIME type of this object. Presumably a string like 'text/html' or
	 * 'image/jpg'
	 * 
	 * @return MIME type
	 */
	public final String getMimeType() {
		return _mimeType;
	}

	/**
	 * Get length of file in bytes
	 * 
	 * @return no of bytes
	 */
	public final long getLength() {
		return _length;
	}

	public int hashCode() {

		// Uses only the URI. equals compares it first and then checks every other field.
		return _uri.hashCode();
	}

	public boolean equals(Object other) {

		if (other instanceof FileInfo) {
			FileInfo fi = (FileInfo) other;

			return hashCode() == fi.hashCode() && 
				_uri.equals(fi.getURI()) && 
				StringUtil.equals(_mimeType, fi.getMimeType()) &&
				_length == fi.getLength() &&
				_accessTime == fi.getAccessTime() &&
				_modifiedTime == fi.getModifiedTime() &&
				_creationTime == fi.getCreationTime() &&
				Arrays.equals(_checksum, fi.getChecksum());
		} else {
			return false;
		}
	}

	public String toString() {
		return "FileInfo(URI:" + _uri 	+ 
			   ", MIME_TYPE: " + _mimeType + 
			   ", LENGTH:"	+ _length	+ 
			   ", ACCESS_TIME:"	+ TimeUtil.toString(_accessTime) 	+	
			   ", MODIFIED_TIME:"	+ TimeUtil.toString(_modifiedTime) 	+
			   ", CREATION_TIME:"	+ TimeUtil.toString(_creationTime) 	+ 
			   ", CHECKSUM:" + ArrayUtil.toHexString(_checksum)+ ")";
	}

	public void writeExternal(ObjectOutput out) throws IOException {

		StdCMSObjectBroker.writeFileInfo(out, false, this);
	}

	public void readExternal(ObjectInput in) throws IOException {
		
		readExternal((DataInput)in);
	}
	
	public void readExternal(DataInput in) throws IOException {
		
		// The version id decides the layout. The current version has a mime type right after it;
		// the old version has none, so the mime type becomes null. Any other id fails the
		// assertion.
		int classVersionId = in.readInt();
		
		if (classVersionId == StdCMSObjectBroker.FILEINFO_CLASS_VERSION_ID) {
			_mimeType = StdCMSObjectBroker.readRawString(in, true);
		}
		
		if (classVersionId == StdCMSObjectBroker.FILEINFO_CLASS_VERSION_OLD_ID) {
			_mimeType = null;
		} else {
			StdCMSObjectBroker.assertClassVersion(StdCMSObjectBroker.FILEINFO_CLASS_VERSION_ID, classVersionId);
		}
		
		// The fields below come in fixed order for both versions. Reordering them breaks existing
		// data.
		_uri = in.readUTF();
		_length = in.readLong();
		_creationTime = in.readLong();
		_modifiedTime = in.readLong();
		_accessTime = in.readLong();

		// A flag tells whether a 16-byte checksum follows. When it is false, no checksum bytes are
		// present.
		if (in.readBoolean()) {
			_checksum = new byte[CHECKSUM_SIZE];
			in.readFully(_checksum);
		} else {
			_checksum = null;
		}
	}

	static public MessageDigest getMessageDigest() throws NoSuchAlgorithmException {
		// MD5 yields 16 bytes, the same as CHECKSUM_SIZE.
		return MessageDigest.getInstance("MD5");
	}
}
