/*
 * Interface declaring four string getters for the paths that an implementation supplies.
 */
package com.apple.transporter.transport.service;

public interface AsperaSupportService {
	
	public String getAscpPath();
	public String getEtcPath();
	public String getBinPath();
	public String getConfPath();


}
