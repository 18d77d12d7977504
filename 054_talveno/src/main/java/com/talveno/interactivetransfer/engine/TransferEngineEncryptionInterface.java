/*
 * Adds file-encryption settings to TransferEngineInterface: an on/off switch, a write-only
 * password, a list of excluded file names and a per-file inclusion check.
 */
package com.talveno.interactivetransfer.engine;

public interface TransferEngineEncryptionInterface extends TransferEngineInterface
{
    public boolean isFileEncryptionEnabled();

    public void setFileEncryptionEnabled(boolean fileEncryptionEnabled);

    public void setFileEncryptionPassword(String filePassword);

    public boolean isFileIncludedForEncryption(String filename);

    public String[] getFilesToExcludeFromEncryption();

    public void setFilesToExcludeFromEncryption(String[] filesToExcludeFromEncryption);
}
