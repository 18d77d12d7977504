/*
 * Creates location specs that pair a URI's absolute file path with the tool-support service held
 * in a static field, which each spec reads at call time rather than capturing.
 */
package com.apple.transporter.util;

import com.apple.jingle.leghorn.software.SoftwareDescriberLocationSpec;
import com.apple.jingle.leghorn.software.SoftwareDescriberLocationSpecFactory;
import com.apple.jingle.leghorn.software.SoftwareSupportService;

import java.io.File;
import java.net.URI;

public class SoftwareDescriberLocatorFactory implements SoftwareDescriberLocationSpecFactory {

  /**
   * Shared by every spec; stays null until assigned, and getToolSupport returns it as is.
   */
  public static SoftwareSupportService softwareSupportService = null;

  public SoftwareDescriberLocatorFactory() {}

  @Override
  public SoftwareDescriberLocationSpec createLocationSpec(final URI uri) {
    final SoftwareDescriberLocationSpec spec = new SoftwareDescriberLocationSpec() {

      @Override
      public SoftwareSupportService getToolSupport() {
        return lookupToolSupport();
      }

      @Override
      public String getSoftwareFilePath() {
        // The File constructor throws IllegalArgumentException unless the URI is an absolute
        // file-scheme URI.
        return new File(uri).getAbsolutePath();
      }

      public SoftwareSupportService lookupToolSupport() {
        return softwareSupportService;
      }
    };
    return spec;
  }

}
