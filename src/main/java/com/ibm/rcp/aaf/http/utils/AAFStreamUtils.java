/*
 * Turns HTTP responses into text and parsed JDOM documents. extractXMLFromResponse reads the whole
 * body as UTF-8 and cuts out the aaf-response element when one is present. The domify methods,
 * validateResponseContainsXML and getErrorMessage then parse that text with external entities
 * disabled. A null input becomes MissingResponseException and a parse failure becomes
 * ResponseNotXMLException, except that validateResponseContainsXML first checks for a login page
 * to report a failed authentication.
 */
package com.ibm.rcp.aaf.http.utils;

import com.ibm.rcp.aaf.http.exceptions.AuthenticationFailedException;
import com.ibm.rcp.aaf.http.exceptions.InvalidResponseException;
import com.ibm.rcp.aaf.http.exceptions.MissingResponseException;
import com.ibm.rcp.aaf.http.exceptions.ResponseNotXMLException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class AAFStreamUtils 
{
  private static Logger LOGGER = Logger.getLogger(AAFStreamUtils.class.getName());

  public static String getErrorMessage(HttpMethod method) throws IOException,
      InvalidResponseException
  {
    String msg = null;

    // The message is read from the error element's message attribute under the root's cause child;
    // the result stays null when the root has no cause child.
    String xml = extractXMLFromResponse(method);
    Document doc = domify(xml);
    Element root = doc.getRootElement();
    Element cause = root.getChild("cause");
    if (cause != null)
    {
      Element error = cause.getChild("error");
      msg = error.getAttributeValue("message");
    }
    return msg;
  }
  
  public static Document validateResponseContainsXML(HttpMethod method) 
    throws IOException, InvalidResponseException, AuthenticationFailedException
  {
    String xml = null;
    Document document = null;
    
    xml = extractXMLFromResponse(method);
    
    // Null or empty extracted text is reported as a missing response, not as a parse failure.
    if ((xml==null) || (xml.length()==0))
      throw new MissingResponseException(method);
    else
    {
      InputSource source = new InputSource(new StringReader(xml));
      SAXBuilder builder = new SAXBuilder();
      // Both external entity features are turned off so that the parser does not load entities
      // referenced outside the response text; both domify methods use the same settings.
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      
      try
      {
        document = builder.build(source);
      }
      catch (JDOMException jdome)
      {
        // check whether the response is the HTML login page because the
        // authentication failed
        String bodyStr = getResponseBodyAsString(method);
        // After a failed parse, the full body is checked, not just the extracted part. A title
        // starting with Log In, in any letter case, means the server returned its login page. At
        // FINEST the page body is added to the exception.
        if (indexOfIgnoreCase(bodyStr, 
          "<title>Log In") > -1)
          if (LOGGER.isLoggable(Level.FINEST))
            throw new AuthenticationFailedException(method.getURI().getHost(), bodyStr);
          else
            throw new AuthenticationFailedException(method.getURI().getHost());
        else
          throw new ResponseNotXMLException(jdome, xml);
      }
    }
    
    return document;
  }
  
  /**
   * Case-insensitive variant of String.indexOf(String).
   * @param target the string to search in
   * @param search the string to look for
   * @return == -1 if no instance of search found, otherwise answers
   * index of first instance of search in target
   */
  private static int indexOfIgnoreCase(String target, String search)
  {
    // Both strings are lowered with the default locale before searching.
    return target.toLowerCase().indexOf(search.toLowerCase());
  }
  
  /**
   * Every response goes through the HTML extraction; plain XML without an aaf-response tag comes
   * back unchanged.
   */
  public static String extractXMLFromResponse(HttpMethod method) throws IOException, MissingResponseException
  {
    // the response is assumed to be HTML
    return extractXMLFromHTMLResponse(method); 
  }

  private static String extractXMLFromHTMLResponse(HttpMethod method) throws IOException, MissingResponseException
  {
    String ret_val = getResponseBodyAsString(method);
    
    if (ret_val==null)
      throw new MissingResponseException(method);
    
    // For example, in "<html><aaf-response>x</aaf-response></html>" the start index is 6, and the
    // end index is just past the closing tag, so the result is "<aaf-response>x</aaf-response>".
    int start_ix = ret_val.indexOf("<aaf-response");
    if (start_ix < 0)
      return ret_val;
    int last_ix = ret_val.indexOf("</aaf-response>") + "</aaf-response>".length();
    
    return ret_val.substring(start_ix, last_ix);
  }

  /**
   * Unlike the String variant, this one has no text to put in ResponseNotXMLException, so only the
   * parser error is kept.
   */
  static Document domify(Reader reader) throws InvalidResponseException
  {
    Document document = null;
    
    if (reader==null)
      throw new MissingResponseException();
    
    else
    {
      InputSource source = new InputSource(reader);
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      
      try {
        document = builder.build(source);
      } catch (JDOMException jdome) {
        throw new ResponseNotXMLException(jdome);
      }
    }
    
    return document;
  }

  static Document domify(String xml) throws InvalidResponseException
  {
    Document document = null;

    if (xml==null)
      throw new MissingResponseException();
    else
    {
      InputSource source = new InputSource(new StringReader(xml));
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      
      try {
        document = builder.build(source);
      } catch (JDOMException jdome) {
        throw new ResponseNotXMLException(jdome, xml);
      }
    }
    
    return document;
  }
  
  /**
   * Reads the whole body into memory and always decodes it as UTF-8, whatever charset the response
   * declares.
   */
  public static String getResponseBodyAsString(HttpMethod method) throws IOException{

    return new String(method.getResponseBody(), "UTF-8");
  }   
  
  /**
   * Wraps the response stream instead of buffering the whole body; it is also always decoded as
   * UTF-8.
   */
  public static Reader getResponseBodyAsReader(HttpMethod method) throws IOException{

    InputStream in = method.getResponseBodyAsStream();
    
    return new BufferedReader(new InputStreamReader(in, "UTF-8"));
  }
}
