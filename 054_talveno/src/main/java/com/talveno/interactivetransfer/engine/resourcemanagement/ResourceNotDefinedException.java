/*
 * A checked exception with no message, thrown when a lookup finds no resource entries.
 */
package com.talveno.interactivetransfer.engine.resourcemanagement;

public class ResourceNotDefinedException extends Exception
{
  private static final long serialVersionUID = 1L;
}
