package com.ibm.rcp.aaf.http.exceptions;

/**
 * A value in the portal's response could not be turned into a property.
 */
public class InvalidPropertyValueException extends InvalidResponseException
{
  /**
   * @param cause - the failure to convert the value
   */
  public InvalidPropertyValueException(Exception cause)
  {
    super("The response holds an invalid property value: " + cause.getMessage(), cause);
  }
}
