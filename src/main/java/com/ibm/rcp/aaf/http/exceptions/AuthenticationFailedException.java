package com.ibm.rcp.aaf.http.exceptions;

/**
 * The portal answered with its login page: the request was not authenticated.
 */
public class AuthenticationFailedException extends Exception
{
  /**
   * @param host - the portal's host
   */
  public AuthenticationFailedException(String host)
  {
    super("Authentication to " + host + " failed");
  }

  /**
   * @param host - the portal's host
   * @param responseBody - the page the portal answered with
   */
  public AuthenticationFailedException(String host, String responseBody)
  {
    super("Authentication to " + host + " failed; the portal answered:\n" + responseBody);
  }
}
