/*
 * A STAND-IN for the WebSphere Portal with its AAF service and application
 * catalog, which can't be had here. It is not part of the library: it serves,
 * on loopback, only what AAFClientUtils calls, from the templates in
 * templates.xml and the applications it keeps in memory. Its sign-in is a
 * plain stand-in too: the one user id and password given at start.
 */
package portal;

import com.ibm.rcp.aaf.core.ApplicationProperties;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.fileupload.MultipartStream;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class StubPortal implements HttpHandler
{
  private static final String LOGIN_PATH   = "/cxml/04_SD9ePMtCP1I800I_KydQvyHFUBADPmuQy";
  private static final String SERVICE_PATH = "/AAFService";
  private static final String CATALOG_PATH = "/wps/catalogHandler";
  private static final String CATALOG_NS   = "urn:portal.app.catalog";
  private static final String TOKEN        = "LtpaToken";
  private static final String UTF8         = "UTF-8";
  private static final String LOGIN_PAGE   = "<!DOCTYPE html><html><head><title>Log In</title></head><body>"
    + "<form method=\"post\">User ID <input name=\"userid\"> Password "
    + "<input name=\"password\" type=\"password\"><br><input type=\"submit\"></form></body></html>";
  private static final XMLOutputter XML = new XMLOutputter();

  private HttpServer _server;
  private String     _userId;
  private String     _password;
  private Element    _templateCatalog;
  private Set        _templateNames = new HashSet();
  private Set        _tokens        = new HashSet();
  private Map        _applications  = new LinkedHashMap(); // GUID -> StubApplication

  /** An application that the portal holds. */
  private static class StubApplication
  {
    String  id = UUID.randomUUID().toString();
    Map     names        = new HashMap();
    Map     descriptions = new HashMap();
    String  owner;
    Boolean supportsOffline = Boolean.FALSE;
    Map     members = new LinkedHashMap();
  }

  /**
   * Starts the stand-in on loopback.
   * 
   * @param port - the port to listen on, or 0 for a free one
   * @param userId - the one user that may log in
   * @param password - that user's password
   */
  public StubPortal(int port, String userId, String password) throws IOException, JDOMException
  {
    _userId = userId;
    _password = password;

    InputStream in = StubPortal.class.getResourceAsStream("templates.xml");
    try
    {
      Document templates = new SAXBuilder().build(in);
      _templateCatalog = templates.getRootElement();
    }
    finally
    {
      in.close();
    }
    Namespace ns = _templateCatalog.getNamespace();
    Iterator templatesi = _templateCatalog.getChildren("template", ns).iterator();
    while (templatesi.hasNext())
    {
      Element description = ((Element)templatesi.next()).getChild("template-description", ns);
      _templateNames.add(description.getChildTextTrim("name", ns));
    }

    _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    _server.createContext("/", this);
    _server.start();
  }

  public int getPort()
  {
    return _server.getAddress().getPort();
  }

  public void stop()
  {
    _server.stop(0);
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    String path = exchange.getRequestURI().getPath();
    Map query = parse(exchange.getRequestURI().getRawQuery());

    if (path.endsWith(LOGIN_PATH))
      login(exchange, query);
    else if (!_tokens.contains(token(exchange)))
      send(exchange, HttpURLConnection.HTTP_OK, "text/html", LOGIN_PAGE);
    else if (path.equals(CATALOG_PATH))
      send(exchange, HttpURLConnection.HTTP_OK, "text/xml", catalog());
    else if (path.endsWith(SERVICE_PATH))
      service(exchange, query);
    else
      error(exchange, HttpURLConnection.HTTP_NOT_FOUND, "No such page: " + path);
  }

  /* the user id and password come as form parameters, as the login page posts them */
  private void login(HttpExchange exchange, Map query) throws IOException
  {
    Map params = new HashMap(query);
    params.putAll(parse(new String(read(exchange.getRequestBody()), UTF8)));
    if (_userId.equals(params.get("userid")) && _password.equals(params.get("password")))
    {
      String token = UUID.randomUUID().toString();
      _tokens.add(token);
      exchange.getResponseHeaders().add("Set-Cookie", TOKEN + "=" + token + "; Path=/");
      send(exchange, HttpURLConnection.HTTP_OK, "text/html",
        "<!DOCTYPE html><html><head><title>Welcome</title></head><body><p>Welcome</body></html>");
    }
    else
      send(exchange, HttpURLConnection.HTTP_OK, "text/html", LOGIN_PAGE);
  }

  /* the LtpaToken of the request's cookies, sent as $Version=0; LtpaToken=...; $Path=/ */
  private static String token(HttpExchange exchange)
  {
    List headers = exchange.getRequestHeaders().get("Cookie");
    if (headers != null)
    {
      for (int h = 0; h < headers.size(); h++)
      {
        String[] cookies = ((String)headers.get(h)).split(";");
        for (int i = 0; i < cookies.length; i++)
        {
          if (cookies[i].trim().startsWith(TOKEN + "="))
            return cookies[i].trim().substring(TOKEN.length() + 1);
        }
      }
    }
    return null;
  }

  private void service(HttpExchange exchange, Map query) throws IOException
  {
    Map form = new LinkedHashMap();
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    if ((type != null) && type.startsWith("application/x-www-form-urlencoded"))
      form = parse(new String(read(exchange.getRequestBody()), UTF8));
    Map params = new HashMap(query);
    params.putAll(form);

    String action = (String)params.get("action");
    if ("getTemplates".equals(action))
    {
      send(exchange, HttpURLConnection.HTTP_OK, "text/xml",
        "<aaf-response>" + XML.outputString(_templateCatalog) + "</aaf-response>");
      return;
    }
    if ("createApplicationFromTemplate".equals(action))
    {
      create(exchange, params);
      return;
    }

    StubApplication app = (StubApplication)_applications.get(params.get("appGuid"));
    if (app == null)
      error(exchange, HttpURLConnection.HTTP_NOT_FOUND, "No application has the id " + params.get("appGuid"));
    else if ("setApplicationProperties".equals(action))
      setProperties(exchange, app, type);
    else if ("addMembers".equals(action) || "removeMembers".equals(action))
      members(exchange, app, form, "addMembers".equals(action));
    else if ("deleteApplication".equals(action))
    {
      _applications.remove(app.id);
      send(exchange, HttpURLConnection.HTTP_OK, "text/xml", idResponse(app));
    }
    else
      error(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "Unknown action " + action);
  }

  private void create(HttpExchange exchange, Map params) throws IOException
  {
    String template = (String)params.get("TemplateId");
    if (!_templateNames.contains(template))
    {
      error(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "No template has the id " + template);
      return;
    }
    StubApplication app = new StubApplication();
    app.names.put("en", params.get("application.Title"));
    String description = (String)params.get("application.Description");
    if (description != null)
      app.descriptions.put("en", description);
    app.owner = _userId;
    _applications.put(app.id, app);
    send(exchange, HttpURLConnection.HTTP_OK, "text/xml", idResponse(app));
  }

  /* reads the serialized ApplicationProperties of the one file part */
  private void setProperties(HttpExchange exchange, StubApplication app, String type) throws IOException
  {
    byte[] boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).getBytes("ISO-8859-1");
    MultipartStream multipart = new MultipartStream(exchange.getRequestBody(), boundary, 4096, null);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    multipart.skipPreamble();
    multipart.readHeaders();
    multipart.readBodyData(file);

    ApplicationProperties props;
    try
    {
      props = (ApplicationProperties)new ObjectInputStream(
        new ByteArrayInputStream(file.toByteArray())).readObject();
    }
    catch (ClassNotFoundException e)
    {
      error(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "The upload holds no application properties");
      return;
    }
    app.names = props.getNames();
    app.descriptions = props.getDescriptions();
    app.owner = props.getOwner();
    app.supportsOffline = props.getSupportsOffline();
    send(exchange, HttpURLConnection.HTTP_OK, "text/xml", idResponse(app));
  }

  /* each form parameter but appGuid is a member */
  private static void members(HttpExchange exchange, StubApplication app, Map form, boolean add) throws IOException
  {
    Iterator formi = form.entrySet().iterator();
    while (formi.hasNext())
    {
      Map.Entry param = (Map.Entry)formi.next();
      if (!"appGuid".equals(param.getKey()) && !"debug".equals(param.getKey()))
      {
        String member = (String)param.getKey();
        if (add)
          app.members.put(member, param.getValue());
        else
          app.members.remove(member);
      }
    }

    StringBuffer sb = new StringBuffer("<aaf-response><members>");
    Iterator membersi = app.members.entrySet().iterator();
    while (membersi.hasNext())
    {
      Map.Entry member = (Map.Entry)membersi.next();
      sb.append("<member name=\"").append(escape(member.getKey()));
      sb.append("\" value=\"").append(escape(member.getValue())).append("\"/>");
    }
    sb.append("</members></aaf-response>");
    send(exchange, HttpURLConnection.HTTP_OK, "text/xml", sb.toString());
  }

  private String catalog()
  {
    StringBuffer sb = new StringBuffer("<application-catalog xmlns=\"" + CATALOG_NS + "\">");
    Iterator appsi = _applications.values().iterator();
    while (appsi.hasNext())
    {
      StubApplication app = (StubApplication)appsi.next();
      sb.append("<application-description id=\"").append(app.id).append("\">");
      appendNlsStrings(sb, "title", app.names);
      appendNlsStrings(sb, "description", app.descriptions);
      if (app.owner != null)
        sb.append("<owner id=\"").append(escape(app.owner)).append("\"/>");
      if (app.supportsOffline != null)
        sb.append("<meta-data><parameter name=\"composite:supportsOffline\">")
          .append(app.supportsOffline).append("</parameter></meta-data>");
      sb.append("<server-instance-url>/wps/applications/").append(app.id).append("</server-instance-url>");
      sb.append("</application-description>");
    }
    sb.append("</application-catalog>");
    return sb.toString();
  }

  /* the keys are Java locales (pt_BR), xml:lang takes pt-BR */
  private static void appendNlsStrings(StringBuffer sb, String element, Map strings)
  {
    sb.append('<').append(element).append('>');
    Iterator stringsi = strings.entrySet().iterator();
    while (stringsi.hasNext())
    {
      Map.Entry string = (Map.Entry)stringsi.next();
      if (string.getValue() != null)
      {
        sb.append("<nls-string xml:lang=\"").append(((String)string.getKey()).replace('_', '-')).append("\">");
        sb.append(escape(string.getValue())).append("</nls-string>");
      }
    }
    sb.append("</").append(element).append('>');
  }

  private static String idResponse(StubApplication app)
  {
    return "<aaf-response><application><id value=\"" + app.id + "\"/></application></aaf-response>";
  }

  private static void error(HttpExchange exchange, int status, String message) throws IOException
  {
    send(exchange, status, "text/xml",
      "<aaf-response><cause><error message=\"" + escape(message) + "\"/></cause></aaf-response>");
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
  {
    byte[] bytes = body.getBytes(UTF8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }

  private static String escape(Object text)
  {
    return XML.escapeAttributeEntities(String.valueOf(text));
  }

  private static Map parse(String encoded) throws IOException
  {
    Map params = new LinkedHashMap();
    if (encoded != null)
    {
      String[] pairs = encoded.split("&");
      for (int i = 0; i < pairs.length; i++)
      {
        int eq = pairs[i].indexOf('=');
        if (eq > 0)
          params.put(URLDecoder.decode(pairs[i].substring(0, eq), UTF8),
            URLDecoder.decode(pairs[i].substring(eq + 1), UTF8));
      }
    }
    return params;
  }

  private static byte[] read(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n = in.read(buffer); n != -1; n = in.read(buffer))
      out.write(buffer, 0, n);
    return out.toByteArray();
  }

  /**
   * Runs the stand-in until the process is ended.
   * 
   * @param args - the port, the user id and the password
   */
  public static void main(String[] args) throws Exception
  {
    StubPortal portal = new StubPortal(Integer.parseInt(args[0]), args[1], args[2]);
    System.out.println("Stand-in portal (not a real portal) at http://localhost:"
      + portal.getPort() + "/wps/myportal");
  }
}
