package com.ibm.rcp.aaf.http.exceptions;

/**
 * A URL of a portal service could not be built.
 */
public class InvalidPortalServiceURLException extends Exception
{
  /**
   * @param cause - the failure while building the URL
   */
  public InvalidPortalServiceURLException(Exception cause)
  {
    super("The portal service URL is invalid: " + cause.getMessage(), cause);
  }
}
