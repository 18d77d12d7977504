package com.apple.transporter.transport.webdav;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;

import org.apache.http.HttpEntity;

/**
 * This interface defines a subset of the WebDAV protocol meant for uploads.
 *
 */
public interface WebDAV {
    /**
     * This method returns the path portion of the URI assigned to this instance.
     *
     * @return the URI path associate w/this instance
     */
    String getPath();

    /**
     * This method sets the path portion of the only URI used by this class.
     *
     * @param path The URI path to use in subsequent WebDAV method calls
     * @throws IOException If a PROPFIND error occurs w/the new URI path
     * @throws HttpException If a PROPFIND error occurs w/the new URI path
     */
    void setPath(String path) throws IOException, HttpException;
    
    /**
     * This method returns whether the URL is a secure or non-secure connection 
     * @return true if secure, false otherwise
     */
    boolean isSecure();

    /**
     * This method sets the user and pass for authentication
     *
     * @param user The authentication user name
     * @param pass The authentication password
     */
    void setUserInfo(String user, String pass) throws URISyntaxException;

    /**
     * This method closes the instance and releases all resources associated w/it.
     *
     * @throws java.io.IOException
     */
    void close() throws IOException;

    /**
     * This method creates a directory at the specified URI path on the server.
     *
     * @param remoteFolderPath The URI path of the folder to create.
     * @return True if the remote directory was created; false otherwise.
     * @throws URISyntaxException
     * @throws IOException
     * @throws HttpException 
     */
    boolean createDirectoryOnServer(String remoteFolderPath) throws URISyntaxException, IOException, HttpException;

    /**
     * This method uploads the specified content to the specified URI path on the server.
     *
     * @param remoteDestFile The URI path on the server where to put the specified content.
     * @param reqEntity The entity whose content should be uploaded to the server.
     * @return True if the server accepted the upload.
     * @throws URISyntaxException
     * @throws IOException
     * @throws HttpException 
     */
    boolean uploadFileToServer(String remoteDestFile, HttpEntity reqEntity) throws URISyntaxException, IOException, HttpException;

    /**
     * This method uploads the specified file to the specified URI path on the server.
     *
     * @param filePath The URI path on the server where to put the specified file.
     * @param oneFileInPkg The file whose content should be uploaded to the server.
     * @return True if the server accepted the upload.
     * @throws URISyntaxException
     * @throws IOException
     * @throws HttpException 
     */
    boolean uploadFileToServer(String filePath, File oneFileInPkg) throws URISyntaxException, IOException, HttpException;

    /**
     * This method uploads the portion of specified file to the specified URI path on the server.
     *
     * @param filePath The URI path on the server where to put the specified file.
     * @param oneFileInPkg The file whose content should be uploaded to the server.
     * @param start The index of the first byte of the portion.
     * @param end The index of the last byte of the portion.
     * @return True if the server accepted the upload.
     * @throws URISyntaxException
     * @throws IOException
     * @throws HttpException 
     */
    boolean uploadFileChunkToServer(String filePath, ChunkedFileSource oneFileInPkg, long start, long end) throws URISyntaxException, IOException, HttpException;

    /**
     * This method returns the status code of the last chunk upload response received from the server.
     *
     * @return The last response status code.
     */
    int getStatusCode();

    /**
     * This method deletes the file or directory (including contents of the directory) at the specified URI path on the
     * server.
     *
     * @param filePath The URI path on the server of the file or directory to delete.
     * @return True if the server accepted the deletion.
     * @throws IOException
     * @throws URISyntaxException
     * @throws HttpException 
     */
    boolean deleteFileOnServer(String filePath) throws IOException, URISyntaxException, HttpException;
    
     /**
     * This method returns all of the resources associated w/this WebDAV instance.
     *
     * @return A iterator to all of the resources in this instance.
     * @throws HttpException 
     */
    Iterator<Resource> getResources() throws HttpException, IOException, URISyntaxException;

    /**
     * This method returns the named resource for this WebDAV instance.
     *
     * @param name The name of the resource to return.
     * @return The resource or null if it doesn't exist.
     */
    Resource getResource(String name);
    
     /**
     * This method returns the resource for this WebDAV instance.
     *
     * @return The resource of this instance.
     */
    Resource getAsResource();

    /**
     * This method loads the properties of this instance's resource from the server.
     *
     * @throws java.io.IOException
     * @throws HttpException 
     */
    void init()  throws IOException, HttpException ;
}
