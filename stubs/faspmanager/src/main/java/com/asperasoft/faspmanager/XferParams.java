// Stand-in for the FASP manager library (com.asperasoft.faspmanager), which cannot be had: only the
// members the Aspera transport (012) calls.
package com.asperasoft.faspmanager;

/**
 * The settings of a transfer; this stand-in sends over TCP to tcpPort and writes its log in localLogDir.
 */
public class XferParams {
    public int tcpPort;
    public int udpPort;
    public int targetRateKbps;
    public int minimumRateKbps;
    public Encryption encryption;
    public Policy policy;
    public Resume resumeCheck;
    public boolean createPath;
    public String localLogDir;
    public Version faspVersion;
}
