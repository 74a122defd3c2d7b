package com.ibm.rcp.aaf.http.exceptions;

import org.apache.commons.httpclient.HttpMethod;

/**
 * The portal sent no response body.
 */
public class MissingResponseException extends InvalidResponseException
{
  public MissingResponseException()
  {
    super("The response is missing");
  }

  /**
   * @param method - the request that got no response body
   */
  public MissingResponseException(HttpMethod method)
  {
    super("The response to " + method.getName() + " " + method.getPath() + " is missing");
  }
}
