package com.ibm.rcp.aaf.http.exceptions;

/**
 * The portal's response could not be used: it is missing, incomplete or not XML.
 */
public class InvalidResponseException extends Exception
{
  /**
   * @param message - what is wrong with the response
   */
  public InvalidResponseException(String message)
  {
    super(message);
  }

  /**
   * @param message - what is wrong with the response
   * @param cause - the failure that revealed it
   */
  public InvalidResponseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
