package com.apple.transporter.core.transport;

import java.util.ArrayList;
import java.util.List;

/**
 *  A TransportConnectionSpec instance captures the two most essential properties for the actual TCP connection:  a list of hosts and a list
 *  of ports.
 */
public class TransportConnectionSpec {
	private final String[] hosts;
	private final int[] tcpPorts;
	private final int[] udpPorts;

	/**
	 * The arrays are stored as given, so later changes by the caller show through the getters.
	 */
	public TransportConnectionSpec(String[] hosts, int[] tcpPorts, int[] udpPorts) {
		this.hosts = hosts;
		this.tcpPorts = tcpPorts;
		this.udpPorts = udpPorts;
	}

	/**
	 * Each argument is a comma-separated list, and entries are trimmed; for example, hosts "a, b"
	 * gives ["a", "b"].
	 */
	public TransportConnectionSpec(String hosts, String tcpPorts, String udpPorts) {

		// At least one of the two port lists must be non-empty; a blank host list is allowed and
		// yields an empty array.
		if((tcpPorts == null || tcpPorts.length()==0) && (udpPorts==null || udpPorts.length()==0)) {
			throw new IllegalArgumentException("either tcpPorts or udpPorts must be non-empty");
		}
		this.hosts = splitStrings(hosts);
		this.tcpPorts = splitInts(tcpPorts);
		this.udpPorts = splitInts(udpPorts);

	}

	private String[] splitStrings(String str) {
		if (str == null || str.trim().length() == 0) {
			// array with 0 elements
			return new String[0];
		}
		String[] strings = str.split(",");
		for (int i = 0; i < strings.length; i++) {
			strings[i] = strings[i].trim();
		}
		return strings;
	}


	/**
	 * Get String array of the hosts
	 * @return String array of the hosts
	 */
	public String[] getHosts() {
		return hosts;
	}

	/**
	 * Get the int array of the TCP ports
	 * @return  int array of the TCP ports
	 */
	public int[] getTcpPorts() {
		return tcpPorts;
	}

	/***
	 * Get the int array of the UDP ports
	 * @return  int array of the UDP ports
	 */
	public int[] getUdpPorts() {
		return udpPorts;
	}

	/**
	 * Parses entries like "80, 8000-8002" into [80, 8000, 8001, 8002], keeping duplicates and
	 * input order; a non-numeric entry throws NumberFormatException.
	 */
	private int[] splitInts(String str) {
		List<Integer> list = new ArrayList<>();
		String[] strings = splitStrings(str);
		for(String s : strings) {
			if(s!=null ) {
				if (s.length() > 0) {
					s = s.trim();
					int index = s.indexOf("-");
					if (index == -1) {
						list.add(Integer.parseInt(s));
					} else {
						int start = Integer.parseInt(s.substring(0, index).trim());
						int end = Integer.parseInt(s.substring(index + 1).trim());
						// A range whose start exceeds its end adds nothing, and ranges are
						// inclusive at both ends.
						for (int i = start; i <= end; i++) {
							list.add(i);
						}
					}
				}
			}
		}
		int i = 0;
		int[] result  = new int[list.size()];
		for(Integer integer  : list) {
			result[i++] = integer.intValue();
		}
		return result;
	}

}
