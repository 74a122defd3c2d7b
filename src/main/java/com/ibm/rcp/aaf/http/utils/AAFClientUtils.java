package com.ibm.rcp.aaf.http.utils;

import com.ibm.rcp.aaf.core.ApplicationProperties;
import com.ibm.rcp.aaf.http.exceptions.IncompleteResponseException;
import com.ibm.rcp.aaf.http.exceptions.InvalidPortalServiceURLException;
import com.ibm.rcp.aaf.http.exceptions.InvalidPropertyValueException;
import com.ibm.rcp.aaf.http.exceptions.InvalidResponseException;
import com.ibm.rcp.aaf.http.exceptions.RequestFormationException;
import com.ibm.workplace.elearn.collaborationspaces.data.Application;
import com.ibm.workplace.elearn.collaborationspaces.data.TemplateProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.cookie.CookieSpec;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class AAFClientUtils 
{
  /**
   * Log messages in this class.
   */
  protected static Logger LOGGER = Logger.getLogger(AAFClientUtils.class.getName());

  private static final String    TRUE              = "true";
  private static final String    UTF8              = "UTF-8";
  private static final String    TEMPLATE_CATEGORY = "learning";
  private static final String    HTTP_ROOT_PATH    = "/";
  private static final String    HTTP_PATH_SEPARATOR = "/";
  private static final String    AMP                 = "&";
  private static final String    QUESTION_MARK       = "?";
  private static final String    EQUALS              = "=";
  private static final String    USER_ID             = "userid";
  private static final String    PASSWORD            = "password";
  private static final String    VERSION             = "version";
  private static String          VERSION_SCHEMA_URL;
  
  // Languages for which the name and description are set when no language is given
  private static List _languages = null;
  static 
  {
    try {
      // The schema value is sent as a query parameter value, so it is URL encoded. Every Java
      // platform must support UTF-8, so the unencoded fallback is not expected to be used.
      VERSION_SCHEMA_URL = URLEncoder.encode("http://www.ibm.com/xmlns/prod/websphere/wed/v6.0/ibm-portal-composite-templatecatalog",UTF8);
    } catch (UnsupportedEncodingException e) {
      VERSION_SCHEMA_URL = "http://www.ibm.com/xmlns/prod/websphere/wed/v6.0/ibm-portal-composite-templatecatalog";
    }
    
    if (_languages==null)
    {
      // Region variants use the '_' form, matching the keys produced by
      // getLocalizedApplicationProperties.
      _languages = new ArrayList(30);
      _languages.add("ar");
      _languages.add("ca");
      _languages.add("cs");
      _languages.add("da");
      _languages.add("de"); 
      _languages.add("el");
      _languages.add("en");
      _languages.add("es");
      _languages.add("fi");
      _languages.add("fr");
      _languages.add("hu");
      _languages.add("it");
      _languages.add("iw");
      _languages.add("ja");
      _languages.add("ko");
      _languages.add("nl");
      _languages.add("no");
      _languages.add("pl"); 
      _languages.add("pt"); 
      _languages.add("pt_BR"); 
      _languages.add("ro");
      _languages.add("ru");
      _languages.add("sk");
      _languages.add("sl");
      _languages.add("sv");
      _languages.add("th");
      _languages.add("tr");
      _languages.add("uk");
      _languages.add("zh");
      _languages.add("zh_TW");
    }
  }
  /**
   * Builds an HTTP message to return the list of templates that may be used 
   * to instantiate collaboration spaces.
   * 
   * @param aserverurl - the URL of the application services server
   * 
   * @return The instance of HttpMethod to give to the HttpClient.
   */
  public static HttpMethod buildGetAllTemplatesHttpMethod(URL aserverurl) 
  {
    // Instantiate a GET HTTP method
    String url = constructURL(aserverurl, "getTemplates");
    GetMethod method = new GetMethod(url);
    
    debug(method);
    
    return method;
  }

  /* builds the URL with query parameters */
  private static String constructURL(URL serverUrl, String action)
  {
    return constructURL(serverUrl, action, null);
  }
  
  private static String constructURL(URL serverUrl, String action, String appGuid)
  {
    String url = serverUrl.toExternalForm();
    StringBuffer sb = new StringBuffer(url);

    /* extend URL */
    String query = MessageFormat.format("AAFService?action={0}",
      new Object[] { action });
    // handle the url ending in a slash versus not ending in slash
    if (!url.endsWith(HTTP_PATH_SEPARATOR))
      sb.append(HTTP_PATH_SEPARATOR);
    sb.append(query);
    
    // The GUID is appended as given, without URL encoding, and the debug flag goes into the URL
    // only when a GUID is present.
    if (appGuid!=null)
    {
      // add in the application GUID:
      sb.append(AMP);
      sb.append("appGuid");
      sb.append(EQUALS);
      sb.append(appGuid);

      // turn on debugging
      if (LOGGER.isLoggable(Level.FINEST))
      {
        sb.append(AMP);
        sb.append("debug");
        sb.append(EQUALS);
        sb.append(TRUE);
      }
    }

    /* add the schema version */
    sb.append(AMP);
    sb.append(VERSION);
    sb.append(EQUALS);
    // The version is always the last parameter. For example, a server URL ending in "/ctx" with
    // action "getTemplates" gives ".../ctx/AAFService?action=getTemplates&version=" followed by
    // the encoded schema value.
    sb.append(VERSION_SCHEMA_URL);

    return sb.toString();
  }
  
  
  
  /**
   * Builds an HTTP message to authenticate to Portal
   * 
   * @param aUrl             - The Portal base URL (e.g. http://server:9080/wps/myportal)
   * @param aUserId          - user Id for authentication
   * @param aPassword        - password for authentication
   * 
   * @return The instance of HttpMethod to give to the HttpClient.
   */
  public static HttpMethod buildAuthenticateHttpMethod(URL aUrl,
                                                       String aUserId,
                                                       String aPassword)
  {
    // The fixed path is appended directly to the external form, so a base ending in "/" yields a
    // doubled separator. For example, ".../wps/myportal" becomes ".../wps/myportal/cxml/..." with
    // the path as written.
    String pUrl = aUrl.toExternalForm()
      + "/cxml/04_SD9ePMtCP1I800I_KydQvyHFUBADPmuQy";

    /* Instantiate a POST HTTP method: the user id and password go in its form-encoded body, not in the URL */
    PostMethod method = new PostMethod(pUrl);
    // The UTF-8 body charset makes user ids and passwords outside ASCII go into the form body as
    // UTF-8.
    method.getParams().setContentCharset(UTF8);
    method.addParameter(USER_ID, aUserId);
    method.addParameter(PASSWORD, aPassword);
    
    debug(method);

    return method;
  }

  /* build the request that creates an application from a template.
     @param aserverurl - base URL of the portal
     @param templateid - the template unique identifier
     @param title      - applications title
     @param description - applications description
     @param parameters   - key-value pairs where key would contain a parameter id and value would have
                           a parameter value to which the parameter is set to
  */
  public static HttpMethod buildCreateInstanceHttpMethod(URL aserverurl,
    String templateid,
    String title,
    String description,                                                         
    Map parameters) throws RequestFormationException
  {
    
    /* Instantiate a POST HTTP method with parameters formed below */
    String url = constructURL(aserverurl, "createApplicationFromTemplate");
    PostMethod method = new PostMethod(url);
    // the body form-encodes the parameters in UTF-8
    method.getParams().setContentCharset(UTF8);

    method.addParameter("TemplateId", templateid);
    method.addParameter("application.Title", title);
    // A null or empty description is left out of the request, while the title is always sent.
    if ((description!=null) && (description.length()>0))
    {
      method.addParameter("application.Description", description);
    }

    // Every key and value must be a String. Entries are added in the map's iteration order.
    if (parameters!=null) {
      Iterator keysItr = parameters.keySet().iterator();
      String key;
      while(keysItr.hasNext())
      {
        key = (String)keysItr.next();
        method.addParameter(key, (String)parameters.get(key));
      }
    }
    
    debug(method);

    return method;
  }

  /**
   * Set the application level properties
   * 
   * @param aserverurl - base URL of the portal
   * @param application - the Application whose data is being updated
   * @param title  - the application title
   * @param description - the application description
   * @param language - the language of title and description, or null for all languages
   * @param file - the file the serialized properties are written to and uploaded from
   * 
   * @return The instance of HttpMethod to give to the HttpClient.
   */
  public static HttpMethod buildSetApplicationPropertiesHttpMethod(URL aserverurl, 
                                                                   Application application,
                                                                   String title,
                                                                   String description,
                                                                   String language,
                                                                   File file) throws RequestFormationException
  {
    PostMethod method;
    
    String url = constructURL(aserverurl, "setApplicationProperties", 
      application.getId());
    method = new PostMethod(url);
    ObjectOutputStream output = null;
     
    try
    {
      // A null language writes the same title and description under every code in _languages;
      // otherwise only that language's entries change. Entries the application already holds for
      // other languages are kept and sent too.
      if (language==null)
      {
        Iterator langsi = _languages.iterator();
        while (langsi.hasNext())
        {
          language = (String)langsi.next();
          application.setName(language, title);
          application.setDescription(language, description);
        }
      }
      else
      {
        application.setName(language, title);
        application.setDescription(language, description);
      }

      // The properties are built from the application after the update above, so they carry all of
      // its names and descriptions. The category is always "learning".
      ApplicationProperties appprops = new ApplicationProperties(application.getNames(),
        application.getDescriptions(), application.getOwner(), TEMPLATE_CATEGORY,
        application.getSupportsOffline());
      // FilePart keeps the file itself rather than its bytes, so the upload reads it when the
      // request is sent. The finally block flushes and closes this stream before the method is
      // returned, so the file is complete by then.
      output = new ObjectOutputStream(new FileOutputStream(file));

      output.writeObject(appprops);

      Part[] parts = {
        new FilePart(file.getName(), file)
      };
      method.setRequestEntity(new MultipartRequestEntity(parts, 
      method.getParams()));
    }
    catch (FileNotFoundException e)
    {
      throw new RequestFormationException(e);
    } 
    catch (IOException e) 
    {
      throw new RequestFormationException(e);
    }

    finally
    {
    	try
		{
      if (output != null)
        {
           output.flush();
           output.close();
        }
		}
		catch (IOException e)
		{
			// failures on closing are ignored
		}
    }
    
    return method;
  }

  /**
   * 
   * @param aserverurl - base URL of the portal
   * @param appguid    - the GUID of the application
   * @param members    - the members to add
   * @return The instance of HttpMethod to give to the HttpClient.
   * @throws RequestFormationException 
   */
  public static HttpMethod buildAddMembersHttpMethod(URL aserverurl,
    String appguid,
    NameValuePair[] members)
    throws RequestFormationException
  {
    return buildActionMembersHttpMethod(aserverurl, appguid, members, "addMembers");
  }

  private static HttpMethod buildActionMembersHttpMethod(URL aserverurl,
    String appguid,
    NameValuePair[] members, 
    String action) throws RequestFormationException
  {
    /* Instantiate a POST HTTP method */
    String url = constructURL(aserverurl, action);
    PostMethod method = new PostMethod(url);
    // the body form-encodes the parameters in UTF-8
    method.getParams().setContentCharset(UTF8);
    // The GUID goes in the form body and the action alone selects the service in the URL. A null
    // members array sends only the GUID, and each pair keeps its own name, so several pairs may
    // share one.
    method.addParameter("appGuid", appguid);
    if (members!=null)
    {
      for (int i=0; i<members.length; i++)
      {
        method.addParameter(members[i].getName(), members[i].getValue());
      }
    }

    debug(method);

    return method;
  }

  private static void debug(PostMethod method)
  {
    // For a POST the flag goes into the form body, not the URL.
    if (LOGGER.isLoggable(Level.FINEST))
      method.addParameter("debug", TRUE);
  }
  
  private static void debug(GetMethod method)
  {
    if (LOGGER.isLoggable(Level.FINEST))
    {
      // GET parameters must go in the query string. URLs built by constructURL always carry a
      // query, so the usual result is the existing query followed by "&debug=true".
      StringBuffer qs = new StringBuffer();
      String qspart = method.getQueryString();
      if ((qspart != null) && (qspart.length() > 0))
      {
        qs.append(qspart);
        qs.append(AMP);
      }
      else
        qs.append(QUESTION_MARK);
      qs.append("debug");
      qs.append(EQUALS);
      qs.append(TRUE);
      method.setQueryString(qs.toString());
    }
  }


  
  /**
   * 
   * @param aserverurl - base URL of the portal
   * @param appguid    - the GUID of the application
   * @param idnvps     - the members to remove
   * @return The instance of HttpMethod to give to the HttpClient.
   */
  public static HttpMethod buildRemoveMembersHttpMethod(URL aserverurl,
    String appguid, NameValuePair[] idnvps)
    throws RequestFormationException
  {
    return buildActionMembersHttpMethod(aserverurl, appguid, idnvps, "removeMembers");
  }

  /**
   * Deletes an instantiated instance
   * 
   * @param aserverurl
   * @param appGuid
   * @throws RequestFormationException 
   */
  public static HttpMethod buildDeleteApplicationHttpMethod(URL aserverurl, String appGuid) throws RequestFormationException
  {
    String url = constructURL(aserverurl, "deleteApplication");
    
    PostMethod method = null;
    StringBuffer sb = null;
    String qs = null;
    
    try
    {
      // The GUID is URL encoded here and, although this is a POST, it travels in the query string
      // after the version parameter, not in the body.
      sb = new StringBuffer();
      
      // add application GUID parameter
      sb.append(AMP);
      sb.append("appGuid");
      sb.append(EQUALS);
      sb.append(URLEncoder.encode(appGuid, UTF8));
      qs = sb.toString();
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RequestFormationException(e);
    }
    
    // the URL already carries a query, so the parameter is simply appended
    method = new PostMethod(url+qs);

    debug(method);
    
    return method;
  }

  /**
   * Builds a request for the application catalog of the portal.
   * 
   * @param portalBaseURL
   * @param appGuid
   * 
   * @return HttpMethod to return from GET application instances.
   */
  public static HttpMethod buildGetApplicationHttpMethod(URL portalBaseURL, String appGuid) throws InvalidPortalServiceURLException
  {
    GetMethod method = null;

    // Only the protocol, host and port of the base URL are kept; its path is replaced by the
    // catalog handler path. A port of -1, meaning none in the URL, leaves the port out so the
    // protocol's default applies.
    String protocol = portalBaseURL.getProtocol();
    String host = portalBaseURL.getHost();
    int port = portalBaseURL.getPort();
    
    URL url;
    try
    {
      url = new URL(protocol, host, port, 
        "/wps/catalogHandler?uri=urn:portal.app.catalog:application");
      method = new GetMethod(url.toExternalForm());

        debug(method);
      }    
    catch (MalformedURLException e)
    {
      throw new InvalidPortalServiceURLException(e);
    }
    
    return method;
  }

  //**********************************************************
  // Application member methods.
  //**********************************************************
  /**
   * Obtains Application instance information.
   * 
   * @return the Application described by the XML result. 
   */
  public static Application buildApplicationFromSimpleXML(String xml) throws InvalidResponseException
  {
    Document document = AAFStreamUtils.domify(xml);

    return buildApplicationFromSimpleXML(document);
  }
  
  private static Application buildApplicationFromSimpleXML(Document document) throws IncompleteResponseException
  {
    Element rootelem = document.getRootElement();
    Element appelement = rootelem.getChild("application");
    
    // The simple format needs an "application" child of the root holding an "id" child, whose
    // "value" attribute becomes the id.
    if (appelement==null) 
      throw new IncompleteResponseException("application");
    else
      return buildApplicationFromSimpleXML(appelement);
  }
  
  
  private static Application buildApplicationFromSimpleXML(Element appelement) throws IncompleteResponseException
  {
    Application app = new Application();

    Element idelem = appelement.getChild("id");
    if (idelem==null)
      throw new IncompleteResponseException("id");
    app.setId(idelem.getAttributeValue("value"));
    
    return app;
  }

  /**
   * Obtains Application instance information.
   * 
   * @return the Application with the given GUID, or null if not found. 
   */
  public static Application buildApplicationFromDetailedXML(Reader reader, String appGuid, URL portalBaseURL) 
    throws InvalidResponseException
  {
    Document document = AAFStreamUtils.domify(reader);
    return buildApplicationFromDetailedXML(document, appGuid, portalBaseURL);
  }

  public static Application buildApplicationFromDetailedXML(String xml, String appGuid, URL portalBaseURL) 
    throws InvalidResponseException
  {
    Document document = AAFStreamUtils.domify(xml);
    return buildApplicationFromDetailedXML(document, appGuid, portalBaseURL);
  }

  /** 
   * 
   * @param document
   * @param appGuid
   * @param portalBaseURL
   * @return the Application with the given GUID, or null if not found
   */
  private static Application buildApplicationFromDetailedXML(Document document, String appGuid, URL portalBaseURL) 
    throws InvalidResponseException
  {
    Application foundapp=null;
    
    Element root = document.getRootElement();
    // Only children in the root's own namespace are considered.
    List appElements = root.getChildren("application-description", root.getNamespace());
    
    if (appElements!=null)
    {
      Iterator appsi = appElements.iterator();
      Element appelem;
      
      while (appsi.hasNext())
      {
        appelem = (Element)appsi.next();
        if (appelem==null)
          throw new IncompleteResponseException("application-description");
        // The first application-description whose id equals appGuid wins; with no match the result
        // is null. appGuid must not be null.
        if (appGuid.equals(appelem.getAttributeValue("id")))
        {
          foundapp = buildApplicationFromDetailedXML(appelem, portalBaseURL);
          break;
        }
      }
    } 
    
    return foundapp;
  }

  private static Application buildApplicationFromDetailedXML(Element appDescElement, URL portalBaseURL) 
    throws InvalidPropertyValueException
  {
    Application app = new Application();
    Namespace ns = appDescElement.getNamespace();
    // Title and description are looked up in the namespace of the last child named "title". That
    // namespace may differ from this element's own, which is used below for owner, meta-data and
    // server-instance-url.
    Namespace nsAppAttributes = getChildElementNamespace(appDescElement, "title");

    app.setId(appDescElement.getAttributeValue("id"));

    Element titleElem = appDescElement.getChild("title", nsAppAttributes);
    
    if (titleElem != null)
    {
      List titleStringLst = titleElem.getChildren("nls-string", nsAppAttributes);
      if (titleStringLst.size() > 0)
      {
        app.setNames(getLocalizedApplicationProperties(titleStringLst));
      }
     }

    Element descElem = appDescElement.getChild("description", nsAppAttributes);
    if (descElem!=null)
    {
      List descStringLst = descElem.getChildren("nls-string", nsAppAttributes);
      if (descStringLst.size() > 0)
      {
        app.setDescriptions(getLocalizedApplicationProperties(descStringLst));
      }
    }

    Element ownerElem = appDescElement.getChild("owner", ns);
    
    if (ownerElem!=null)
      app.setOwner(ownerElem.getAttributeValue("id"));

    Element metadataElement = appDescElement.getChild("meta-data", ns);
    
    if (metadataElement!=null)
    {
      List metadataElements = metadataElement.getChildren();
      Iterator metadataElementsi = metadataElements.iterator();
      Element element;
      while(metadataElementsi.hasNext())
      {
        element = (Element)metadataElementsi.next();
        // Only the first meta-data child named "composite:supportsOffline" is used.
        // Boolean.valueOf gives true only for "true" in any case, and false for any other text.
        if ((element!=null) && 
          ("composite:supportsOffline".equals(element.getAttributeValue(
          "name"))))
        {
          app.setSupportsOffline(Boolean.valueOf(element.getTextTrim()));
          break;
        }
      }
    }

    String serverinstancepath = appDescElement.getChild("server-instance-url", ns)
      .getTextTrim();

    try
    {
      app.setUrl(new URL(portalBaseURL.getProtocol(),
        portalBaseURL.getHost(),
        portalBaseURL.getPort(),
        serverinstancepath));
    }
    catch (MalformedURLException e)
    {
      throw new InvalidPropertyValueException(e);
    }
    return app;
  }

  private static Map getLocalizedApplicationProperties(List nlsStringLst)
  {
    Map props = new HashMap(nlsStringLst.size()); // size avoids remapping

    Iterator nlsStringi = nlsStringLst.iterator();
    String text = null;
    String lang = null;
    Element propelement = null;
    while (nlsStringi.hasNext())
    {
      propelement = (Element)nlsStringi.next();
      if (propelement != null)
      {        
        text = propelement.getTextTrim();
        // Blank strings and strings without xml:lang are dropped. If a language occurs twice, the
        // later text replaces the earlier one.
        if ((text != null) && (text.length() > 0))
        {
          lang = propelement.getAttributeValue(
            "lang", Namespace.XML_NAMESPACE);
                
          if (lang != null)
          {
            // use the Java locale form, e.g. pt_BR
            lang = lang.replace('-', '_');
            props.put(lang, text);
          }
        }
      }
    }
    return props;
  }

  //**********************************************************
  // Template member methods.
  //**********************************************************
  /**
   * Returns a list of <code>TemplateProperties</code> instances of portal collaboration space templates.
   * <p/>
   * Only templates with a category equal to <code>category</code> will be returned by this method.
   * @param xml
   * @param category
   * 
   * @return a List of the Templates matching the requested category
   */
  public static List buildTemplateListFromXML(String xml, String category) throws InvalidResponseException
  {
    Document document = AAFStreamUtils.domify(xml);

    return buildTemplateListFromXML(document, category);
  }

  /**
   * @param document
   * @param category
   * @return a List of the Templates matching the requested category
   */
  private static List buildTemplateListFromXML(Document document, String category) throws IncompleteResponseException
  {
    Element root = document.getRootElement();
    // The catalog namespace comes from the last child named "template-catalog". When there is
    // none, the lookup below finds nothing and IncompleteResponseException is thrown.
    Namespace ns = getChildElementNamespace(root, "template-catalog");
    
    Element temp_catalog = root.getChild("template-catalog", ns);
    List templates;
    if (temp_catalog==null)
      throw new IncompleteResponseException("template-catalog");
    else
      templates = temp_catalog.getChildren("template", ns);

    return filterTemplates(templates, category, ns);
  }

  /**
   * Answer the Namespace of the last child of <code>root</code> whose name equals
   * <code>elementName</code>.
   * @param root the element whose children are checked
   * @param elementName
   * @return the Namespace of the matching child, or null if there is none
   */
  private static Namespace getChildElementNamespace(Element root, String elementName)
  {
    List elemsRoot = root.getChildren();
    Iterator nsi = elemsRoot.iterator();
    Namespace ns = null;
    Element e;
    
    while(nsi.hasNext())
    {
      e = (Element)nsi.next();
      if (e.getName().equals(elementName))
      {
        ns = e.getNamespace();
      }
    }
    
    return ns;
  }
  
  /**
   * Returns the Template list, filtered down to those whose category matches the parameter.
   *  
   * @param templates
   * @param selectedCategory
   * @param ns
   * @return the matching templates
   * 
   * @throws IncompleteResponseException 
   */
  private static List filterTemplates(List templates, String selectedCategory, Namespace ns) throws IncompleteResponseException
  {
    List matching_templates = new ArrayList();

    Iterator it = templates.iterator();
    String inst_name;
    Element t, t_descr, title_elem, description_elem;
    while(it.hasNext()) 
    {
      t = (Element)it.next();
      t_descr = t.getChild("template-description", ns);
      // The category must match exactly, case included. Other templates are skipped without any
      // check of their title or description, which are required only for matching templates.
      if (selectedCategory.equals(t_descr.getChildTextTrim("category", ns)))
      {
        // get a name
        inst_name = t_descr.getChildTextTrim("name", ns);

        TemplateProperties template = new TemplateProperties(selectedCategory, inst_name);
        
        // use the namespace found that's in context to the title
        Namespace nsDescAttributes = getChildElementNamespace(t_descr, "title");

        // associate each language with its title and description values
        title_elem = t_descr.getChild("title", nsDescAttributes);
        if (title_elem == null) 
          throw new IncompleteResponseException("title");
        extractTitles(title_elem, template);
        
        description_elem = t_descr.getChild("description", nsDescAttributes);
        if (description_elem == null) 
          throw new IncompleteResponseException("description");
        extractDescriptions(description_elem, template);

        // add the template to the list of supported templates
        matching_templates.add(template);
      }
    }
    return matching_templates;
  }

  /**
   * Extract all available translations from the provided XML context. 
   * 
   * @param title_elem
   * @param baseTemplate
   */
  private static void extractTitles(Element title_elem, 
                                    TemplateProperties baseTemplate)
  {
    // Every child of the title element is read, whatever its name. The xml:lang value is passed
    // whole as the Locale language, without the '-' to '_' conversion used for applications. The
    // text is whitespace-normalized rather than only trimmed.
    List nlsElements = title_elem.getChildren();
    Iterator nlsi = nlsElements.iterator();
    Element nlselem;
    String lang;
    while(nlsi.hasNext())
    {
      nlselem = (Element)nlsi.next();
      lang = nlselem.getAttributeValue("lang", Namespace.XML_NAMESPACE);
      baseTemplate.setDisplayName(new Locale(lang), nlselem.getTextNormalize());
    }
  }

  /**
   * Extract all available translations from the provided XML context. 
   * 
   * @param description_elem
   * @param baseTemplate
   */
  private static void extractDescriptions(Element description_elem, 
                                          TemplateProperties baseTemplate)
  {
    // Same rules as extractTitles: every child is read, and xml:lang becomes the Locale language
    // as it stands.
    List nlsElements = description_elem.getChildren();
    Iterator nlsi = nlsElements.iterator();
    Element nlselem;
    String lang;
    while (nlsi.hasNext())
    {
      nlselem = (Element)nlsi.next();
      lang = nlselem.getAttributeValue("lang", Namespace.XML_NAMESPACE);
      baseTemplate.setDisplayDescription(new Locale(lang), nlselem.getTextNormalize());
    }
  }

  /**
   * Determines whether authentication succeeded, i.e. whether an LTPA token cookie
   * matching the client's host, port and root path is present.
   * 
   * @param httpClient
   * @param method
   * @return true if an LtpaToken cookie was found
   */
  public static boolean wasAuthenticationSuccessful(HttpClient httpClient, HttpMethod method)
  {
    boolean ret_val = false;

    Cookie[] cookies = getCookiesInResponse(httpClient, method);

    if (cookies.length > 0)
    {
      for (int i=0; i<cookies.length; i++)
      {
        // The name is compared ignoring case but otherwise exactly, so "LTPATOKEN" counts while
        // "LtpaToken2" does not. An empty cookie array leaves the result false.
        if (cookies[i].getName().equalsIgnoreCase("LtpaToken"))
          ret_val = true;
      }
    }
   
    return ret_val;
  }

  private static Cookie[] getCookiesInResponse(HttpClient httpClient, HttpMethod method)
  {
    // Looks at every cookie held in the client's state, not only those set by this response, so a
    // token kept from an earlier request also counts. With secure set to false, cookies flagged
    // secure are not matched, and only cookies valid for path "/" on the client's configured host
    // and port are returned.
    CookieSpec cookiematcher = CookiePolicy.getCookieSpec(method.getParams().getCookiePolicy());

    return cookiematcher.match(httpClient.getHostConfiguration().getHost(),
      httpClient.getHostConfiguration().getPort(), 
      HTTP_ROOT_PATH,
      false,
      httpClient.getState().getCookies());
  }
}
