/*
 * Holds the fixed description of one file to transport: its name, length, checksum and checksum
 * algorithm, content type and UTI, all set once in the constructor. A File can also be attached or
 * replaced later through setFile.
 */
package com.apple.transporter.model;

import com.apple.transporter.core.transport.TransportableFile;

import java.io.File;

public class DefaultTransportableFile implements TransportableFile {
	
    private final String fileName;
    private final long fileLength;
    private final String checksumAlgorithm;
    private final String checksum;
    private final String contentType;
    private final String uti;
    private File file;

    public DefaultTransportableFile( String fileName, long fileLength, String checksumAlgorithm, String checksum, String contentType, String uti ) {
    	this.fileName = fileName;
    	this.fileLength = fileLength;
    	this.checksumAlgorithm = checksumAlgorithm;
    	this.checksum = checksum;
    	this.contentType = contentType;
    	this.uti = uti;
    }
    
    @Override
    public File getFile() {
    	return file;
    }

    @Override
    public void setFile( File file ) {
    	this.file = file;
    }
    
    @Override
    public String getFileName() {
    	return fileName;
    }

    /**
     * A recorded length of 0 counts as unknown. Once a File is attached, the length is read from
     * disk instead, so a fileLength of 0 with a 2048-byte file gives 2048. Any non-zero recorded
     * length is returned as is, whether or not a file is attached.
     */
    public long getFileLength() {
    	if( null != file && 0 == fileLength ) {
    		return file.length();
    	}
    	return fileLength;
    }
    
    public String getChecksumAlgorithm() {
    	return checksumAlgorithm;
    }

    public String getChecksum() {
    	return checksum;
    }
    
    public String getContentType() {
    	return contentType;
    }

    public String getUTI() {
    	return uti;
    }
    
}
