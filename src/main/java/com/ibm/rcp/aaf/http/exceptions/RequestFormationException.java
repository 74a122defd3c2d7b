package com.ibm.rcp.aaf.http.exceptions;

/**
 * A request to the portal could not be built.
 */
public class RequestFormationException extends Exception
{
  /**
   * @param cause - the failure while building the request
   */
  public RequestFormationException(Exception cause)
  {
    super("The request could not be formed: " + cause.getMessage(), cause);
  }
}
