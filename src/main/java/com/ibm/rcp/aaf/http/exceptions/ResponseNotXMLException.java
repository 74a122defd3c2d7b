package com.ibm.rcp.aaf.http.exceptions;

import org.jdom.JDOMException;

/**
 * The portal's response could not be parsed as XML.
 */
public class ResponseNotXMLException extends InvalidResponseException
{
  /**
   * @param cause - the parser's failure
   */
  public ResponseNotXMLException(JDOMException cause)
  {
    super("The response is not XML: " + cause.getMessage(), cause);
  }

  /**
   * @param cause - the parser's failure
   * @param xml - the text that failed to parse
   */
  public ResponseNotXMLException(JDOMException cause, String xml)
  {
    super("The response is not XML: " + cause.getMessage() + "\n" + xml, cause);
  }
}
