/*
 * Runs one session against the portal named on the command line, in a fixed order: log in, list
 * the learning templates, create an application from the first one, read it, set French
 * properties, add and remove a member, then delete it. A single HttpClient aimed at the portal's
 * host sends every request and keeps its state, such as cookies, between calls, so the login has
 * to come first. Every later request is built by AAFClientUtils and sent through run, which ends
 * the process on any status but 200.
 */
import com.ibm.rcp.aaf.http.utils.AAFClientUtils;
import com.ibm.rcp.aaf.http.utils.AAFStreamUtils;
import com.ibm.workplace.elearn.collaborationspaces.data.Application;
import com.ibm.workplace.elearn.collaborationspaces.data.TemplateProperties;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;

/**
 * Does a caller's part for each job of the library against a portal: logs in,
 * lists the learning templates, creates an application from the first, reads
 * it, sets its title and description, adds and removes a member, and deletes it.
 * 
 * Usage: AAFExample portalURL userId password
 */
public class AAFExample
{
  public static void main(String[] args) throws Exception
  {
    URL portal = new URL(args[0]);
    HttpClient client = new HttpClient();
    // A URL with no port makes getPort() return -1, which HttpClient replaces with the protocol's
    // default port, e.g. 80 for http.
    client.getHostConfiguration().setHost(portal.getHost(), portal.getPort(), portal.getProtocol());

    HttpMethod method = AAFClientUtils.buildAuthenticateHttpMethod(portal, args[1], args[2]);
    client.executeMethod(method);
    // The status alone can't show a failed login, since the portal may answer one with its login
    // page.
    boolean loggedIn = AAFClientUtils.wasAuthenticationSuccessful(client, method);
    System.out.println("Logged in: " + loggedIn);
    if (!loggedIn)
    {
      System.out.println("The login failed");
      System.exit(1);
    }

    method = run(client, AAFClientUtils.buildGetAllTemplatesHttpMethod(portal));
    List templates = AAFClientUtils.buildTemplateListFromXML(
      AAFStreamUtils.extractXMLFromResponse(method), "learning");
    Iterator templatesi = templates.iterator();
    while (templatesi.hasNext())
    {
      TemplateProperties template = (TemplateProperties)templatesi.next();
      // A template with no English name or description prints null in its place, since the maps
      // behind these getters return null for a missing Locale.
      System.out.println("Learning template: " + template.getName() + " ("
        + template.getDisplayName(Locale.ENGLISH) + ": " + template.getDisplayDescription(Locale.ENGLISH) + ")");
    }

    // An empty template list makes get(0) throw IndexOutOfBoundsException, which ends the run
    // before anything is created.
    String templateName = ((TemplateProperties)templates.get(0)).getName();
    method = run(client, AAFClientUtils.buildCreateInstanceHttpMethod(portal, templateName,
      "Java & XML", "An introduction", null));
    // The GUID from the create answer names the application in every later request.
    String guid = AAFClientUtils.buildApplicationFromSimpleXML(
      AAFStreamUtils.extractXMLFromResponse(method)).getId();
    System.out.println("Created from " + templateName + ": " + guid);

    Application app = read(client, portal, guid);
    System.out.println("Read: names " + app.getNames() + ", descriptions " + app.getDescriptions()
      + ", owner " + app.getOwner() + ", supports offline " + app.getSupportsOffline() + ", at " + app.getUrl());

    File file = File.createTempFile("aaf", ".ser");
    // deleteOnExit also covers the System.exit calls in run.
    file.deleteOnExit();
    run(client, AAFClientUtils.buildSetApplicationPropertiesHttpMethod(portal, app,
      "Java et XML", "Une introduction", "fr", file));
    app = read(client, portal, guid);
    System.out.println("After setting French: names " + app.getNames() + ", descriptions " + app.getDescriptions());

    // The same array goes to the add and to the remove, so the remove takes out exactly what the
    // add put in.
    NameValuePair[] members = { new NameValuePair("uid=jdoe,o=example", "Member") };
    method = run(client, AAFClientUtils.buildAddMembersHttpMethod(portal, guid, members));
    System.out.println("Members after adding: " + AAFStreamUtils.extractXMLFromResponse(method));
    method = run(client, AAFClientUtils.buildRemoveMembersHttpMethod(portal, guid, members));
    System.out.println("Members after removing: " + AAFStreamUtils.extractXMLFromResponse(method));

    run(client, AAFClientUtils.buildDeleteApplicationHttpMethod(portal, guid));
    // read goes through run, so this line prints only when the portal answers the lookup of the
    // deleted GUID with 200; any other status ends the process in run with the portal's message.
    System.out.println("In the catalog after deleting: " + (read(client, portal, guid) != null));
  }

  /* runs the request; where the portal refuses, prints its message and stops */
  private static HttpMethod run(HttpClient client, HttpMethod method) throws Exception
  {
    int status = client.executeMethod(method);
    // The XML check runs before the status test, so it sees error answers as well.
    AAFStreamUtils.validateResponseContainsXML(method);
    if (status != HttpStatus.SC_OK)
    {
      System.out.println("The portal answered " + status + ": " + AAFStreamUtils.getErrorMessage(method));
      System.exit(1);
    }
    return method;
  }

  private static Application read(HttpClient client, URL portal, String guid) throws Exception
  {
    HttpMethod method = run(client, AAFClientUtils.buildGetApplicationHttpMethod(portal, guid));
    return AAFClientUtils.buildApplicationFromDetailedXML(
      AAFStreamUtils.getResponseBodyAsReader(method), guid, portal);
  }
}
