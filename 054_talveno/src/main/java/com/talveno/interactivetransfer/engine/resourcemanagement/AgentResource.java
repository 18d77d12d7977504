/*
 * Base holder for a resource entry: it records which initiator issued a command and a resource
 * name, which starts empty and may be set later.
 */
package com.talveno.interactivetransfer.engine.resourcemanagement;

public class AgentResource
{
  protected String    	commandInitiator;
  protected String		resourceName;

  public AgentResource( String initiatorName )
  {
  	commandInitiator = initiatorName;
  	resourceName = "";
  }
  
  public String getCommandInitiator()
  {
  	return( commandInitiator );
  }
  
  public String getResourceName()
  {
  	return( resourceName );
  }
  
  public void setResourceName( String rName )
  {
  	resourceName = rName;
  }
  
}
