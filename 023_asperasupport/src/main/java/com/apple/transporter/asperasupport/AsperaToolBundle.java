/*
 * Registers this bundle with the tool registry as a tool bundle, exposing the bundle captured at
 * activation and the name of its tool properties resource.
 */
package com.apple.transporter.asperasupport;

import com.apple.transporter.toolregistry.api.ToolBundle;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;

@Component
public class AsperaToolBundle implements ToolBundle {
  /**
   * Null until activate runs.
   */
  private Bundle bundle;

  @Activate
  protected void activate(BundleContext bundleContext) {
    this.bundle = bundleContext.getBundle();
  }

  @Override
  public Bundle getBundle() {
    return bundle;
  }

  @Override
  public String getPropertiesResourceName() {
    return "asperasupport.tool.properties";
  }
  
}
