package com.ibm.rcp.aaf.http.exceptions;

/**
 * The portal's response lacks an element that the client needs.
 */
public class IncompleteResponseException extends InvalidResponseException
{
  /**
   * @param element - the name of the missing element
   */
  public IncompleteResponseException(String element)
  {
    super("The response lacks the element " + element);
  }
}
