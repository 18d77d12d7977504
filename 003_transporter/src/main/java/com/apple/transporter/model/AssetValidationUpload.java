package com.apple.transporter.model;

/**
 * Plain holder for one uploaded asset's names, local path, WebDAV server and folder, size and
 * checksum; every field may be null until set.
 */
public class AssetValidationUpload {
	
	private String _filename;
	private String _newFilename;
	private String _path;
	private String _webDAVServerName;
	private String _webDAVFolderPath;
	private Long _size;
	private String _checksum;

	/**
	 * @return the filename
	 */
	public String getFilename() {
		return _filename;
	}

	/**
	 * @param filename the filename to set
	 */
	public void setFilename(String filename) {
		this._filename = filename;
	}

	/**
	 * @return the newFilename
	 */
	public String getNewFilename() {
		return _newFilename;
	}

	/**
	 * @param newFilename the newFilename to set
	 */
	public void setNewFilename(String newFilename) {
		this._newFilename = newFilename;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return _path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this._path = path;
	}

	/**
	 * @return the webDAVServerName
	 */
	public String getWebDAVServerName() {
		return _webDAVServerName;
	}

		/**
	 * @param webDAVServerName the webDAVServerName to set
	 */
	public void setWebDAVServerName(String webDAVServerName) {
		this._webDAVServerName = webDAVServerName;
	}
	
	/**
	 * Size in bytes; a Long, so null means unknown.
	 */
	public Long getSize() {
		return _size;
	}
	
	public void setSize(Long size) {
		this._size = size;
	}

	/**
	 * @return the checksum
	 */
	public String getChecksum() {
		return _checksum;
	}

	/**
	 * @param checksum the checksum to set
	 */
	public void setChecksum(String checksum) {
		this._checksum = checksum;
	}

	/**
	 * @return the webDAVFolderPath
	 */
	public String getWebDAVFolderPath() {
		return _webDAVFolderPath;
	}

	/**
	 * @param webDAVFolderPath the webDAVFolderPath to set
	 */
	public void setWebDAVFolderPath(String webDAVFolderPath) {
		this._webDAVFolderPath = webDAVFolderPath;
	}

}
