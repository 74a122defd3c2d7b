/*
 * Runs the AAF client helpers end to end against the StubPortal in stubs, over a real HttpClient.
 * One portal is started for the whole class on a free loopback port, and it keeps the applications
 * that earlier tests created. Before each test a new HttpClient is made, so no login cookie
 * carries over and each test logs in itself. Each test then builds a request with AAFClientUtils,
 * executes it, and parses the answer with AAFClientUtils or AAFStreamUtils. The helpers run,
 * create and read chain those steps together, and each test creates its own application and finds
 * it by GUID.
 */
package com.ibm.rcp.aaf.http.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rcp.aaf.http.exceptions.AuthenticationFailedException;
import com.ibm.rcp.aaf.http.exceptions.IncompleteResponseException;
import com.ibm.rcp.aaf.http.exceptions.ResponseNotXMLException;
import com.ibm.workplace.elearn.collaborationspaces.data.Application;
import com.ibm.workplace.elearn.collaborationspaces.data.TemplateProperties;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import portal.StubPortal;

/**
 * Runs each job of the library through a real HttpClient against the stand-in portal of stubs/.
 */
public class AAFJobsTest
{
  // reserved characters of a URL's query, taken as they are in a form's body
  private static final String PASSWORD = "my secret&1+";
  /**
   * Shared by all tests: it is started once in startPortal and stopped once in stopPortal.
   */
  private static StubPortal _portal;
  /**
   * Built from the port the server actually bound, so it is only valid after startPortal has run.
   */
  private static URL        _portalURL;
  /**
   * Replaced before each test, so cookies from one test's login never reach another test.
   */
  private HttpClient        _client;

  /**
   * Gives each test a fresh folder that is removed afterwards;
   * setsTheTitleAndDescriptionOfOneOrEveryLanguage takes its file from it.
   */
  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  @BeforeClass
  public static void startPortal() throws Exception
  {
    // Port 0 lets the server pick any free port, so parallel runs don't clash; wpsadmin with
    // PASSWORD is the only login it accepts.
    _portal = new StubPortal(0, "wpsadmin", PASSWORD);
    _portalURL = new URL("http://localhost:" + _portal.getPort() + "/wps/myportal");
  }

  @AfterClass
  public static void stopPortal()
  {
    _portal.stop();
  }

  @Before
  public void newClient()
  {
    _client = new HttpClient();
    // HttpClient falls back on this host configuration whenever a method's URI is not absolute.
    _client.getHostConfiguration().setHost(_portalURL.getHost(), _portalURL.getPort(), _portalURL.getProtocol());
  }

  private boolean logIn(String password) throws Exception
  {
    HttpMethod method = AAFClientUtils.buildAuthenticateHttpMethod(_portalURL, "wpsadmin", password);
    _client.executeMethod(method);
    // The result is judged from both the client and the executed method, so this call must follow
    // executeMethod.
    return AAFClientUtils.wasAuthenticationSuccessful(_client, method);
  }

  private HttpMethod run(HttpMethod method) throws Exception
  {
    // Because a status other than 200 fails here, requests that are expected to fail, such as an
    // unknown template, are executed directly instead.
    assertEquals(HttpStatus.SC_OK, _client.executeMethod(method));
    return method;
  }

  private String create(String title) throws Exception
  {
    // The template Course must be in the portal's templates; the portal answers with the new
    // application's id, which is read from its simple XML.
    HttpMethod method = run(AAFClientUtils.buildCreateInstanceHttpMethod(_portalURL, "Course", title, "About " + title, null));
    return AAFClientUtils.buildApplicationFromSimpleXML(AAFStreamUtils.extractXMLFromResponse(method)).getId();
  }

  private Application read(String guid) throws Exception
  {
    HttpMethod method = run(AAFClientUtils.buildGetApplicationHttpMethod(_portalURL, guid));
    return AAFClientUtils.buildApplicationFromDetailedXML(AAFStreamUtils.getResponseBodyAsReader(method), guid, _portalURL);
  }

  @Test
  public void logInSucceedsOnlyWithTheRightPassword() throws Exception
  {
    // The wrong password comes first to show that a failed attempt does not stop a later correct
    // login.
    assertFalse(logIn("wrong"));
    assertTrue(logIn(PASSWORD));
    // the password is not in the URL, where logs keep it
    assertFalse(AAFClientUtils.buildAuthenticateHttpMethod(_portalURL, "wpsadmin", PASSWORD).getURI().toString().contains("secret"));
  }

  @Test
  public void listsOnlyTheTemplatesOfTheCategory() throws Exception
  {
    assertTrue(logIn(PASSWORD));
    HttpMethod method = run(AAFClientUtils.buildGetAllTemplatesHttpMethod(_portalURL));
    // The category filter keeps only the templates of learning: two here, in catalog order, Course
    // before Seminar.
    List templates = AAFClientUtils.buildTemplateListFromXML(AAFStreamUtils.extractXMLFromResponse(method), "learning");

    assertEquals(2, templates.size());
    TemplateProperties course = (TemplateProperties)templates.get(0);
    assertEquals("Course", course.getName());
    assertEquals("learning", course.getCategory());
    // Display names are looked up by Locale, so the German name is found under the language-only
    // Locale de.
    assertEquals("Kurs", course.getDisplayName(new Locale("de")));
    assertEquals("Seminar", ((TemplateProperties)templates.get(1)).getName());

    try
    {
      // Parsed from a plain string with no request at all; the exception's message has to name the
      // element that is missing.
      AAFClientUtils.buildTemplateListFromXML("<aaf-response/>", "learning");
      fail("an answer without template-catalog was taken");
    }
    catch (IncompleteResponseException e)
    {
      assertTrue(e.getMessage().contains("template-catalog"));
    }
  }

  @Test
  public void createsAnApplicationFromATemplate() throws Exception
  {
    assertTrue(logIn(PASSWORD));
    // The ampersand and the ü test that the title keeps its encoding through the form body and the
    // catalog XML.
    String guid = create("Java & XML für alle");
    assertEquals("Java & XML für alle", read(guid).getNames().get("en"));

    // Nope is not a template, so the portal answers 400 with an error message, which
    // getErrorMessage extracts.
    HttpMethod method = AAFClientUtils.buildCreateInstanceHttpMethod(_portalURL, "Nope", "Nope", null, null);
    assertEquals(HttpStatus.SC_BAD_REQUEST, _client.executeMethod(method));
    assertEquals("No template has the id Nope", AAFStreamUtils.getErrorMessage(method));
  }

  @Test
  public void readsAnApplicationFromTheCatalog() throws Exception
  {
    assertTrue(logIn(PASSWORD));
    String guid = create("Course one");
    Application app = read(guid);

    assertEquals(guid, app.getId());
    assertEquals("Course one", app.getNames().get("en"));
    assertEquals("About Course one", app.getDescriptions().get("en"));
    assertEquals("wpsadmin", app.getOwner());
    // The portal sets supportsOffline to FALSE on creation and keeps it until properties are set.
    assertEquals(Boolean.FALSE, app.getSupportsOffline());
    assertEquals("http://localhost:" + _portal.getPort() + "/wps/applications/" + guid, app.getUrl().toString());

    // An unknown GUID makes read return null instead of throwing.
    assertNull(read("no-such-guid"));
  }

  @Test
  public void setsTheTitleAndDescriptionOfOneOrEveryLanguage() throws Exception
  {
    assertTrue(logIn(PASSWORD));
    String guid = create("Course two");
    File file = _folder.newFile();

    // With the language fr, only the French name and description change, and the English ones stay
    // as they were.
    run(AAFClientUtils.buildSetApplicationPropertiesHttpMethod(_portalURL, read(guid), "Cours", "Un cours", "fr", file));
    Application app = read(guid);
    assertEquals("Cours", app.getNames().get("fr"));
    assertEquals("Course two", app.getNames().get("en"));
    assertEquals("Un cours", app.getDescriptions().get("fr"));

    // A null language writes the same title and description to every language that is set: 30
    // names afterwards, and the French Cours is replaced.
    run(AAFClientUtils.buildSetApplicationPropertiesHttpMethod(_portalURL, app, "Curso", "Um curso", null, file));
    app = read(guid);
    assertEquals(30, app.getNames().size());
    assertEquals("Curso", app.getNames().get("en"));
    // the catalog's xml:lang pt-BR is read as pt_BR
    assertEquals("Curso", app.getNames().get("pt_BR"));
    assertEquals("Um curso", app.getDescriptions().get("zh_TW"));
  }

  @Test
  public void addsAndRemovesMembers() throws Exception
  {
    assertTrue(logIn(PASSWORD));
    String guid = create("Course three");
    // The member's distinguished name is the parameter name and Member is its value; the comma and
    // the ü test their encoding.
    NameValuePair[] members = { new NameValuePair("cn=Jürgen Doe,o=example", "Member") };

    HttpMethod method = run(AAFClientUtils.buildAddMembersHttpMethod(_portalURL, guid, members));
    // The answer lists every member the application has after the change, not only the ones just
    // added.
    List added = AAFStreamUtils.validateResponseContainsXML(method).getRootElement().getChild("members").getChildren();
    assertEquals(1, added.size());
    assertEquals("cn=Jürgen Doe,o=example", ((Element)added.get(0)).getAttributeValue("name"));

    method = run(AAFClientUtils.buildRemoveMembersHttpMethod(_portalURL, guid, members));
    // Removing the same pairs leaves the member list empty.
    assertTrue(AAFStreamUtils.validateResponseContainsXML(method).getRootElement().getChild("members").getChildren().isEmpty());
  }

  @Test
  public void deletesAnApplication() throws Exception
  {
    assertTrue(logIn(PASSWORD));
    String guid = create("Course four");
    run(AAFClientUtils.buildDeleteApplicationHttpMethod(_portalURL, guid));
    // After the delete, the catalog no longer holds the GUID, so read gives null.
    assertNull(read(guid));
  }

  @Test
  public void checksThatAResponseIsXML() throws Exception
  {
    // No login has happened in this test, so the new client has no token and the portal answers
    // with its login page.
    HttpMethod method = AAFClientUtils.buildGetAllTemplatesHttpMethod(_portalURL);
    _client.executeMethod(method);
    try
    {
      AAFStreamUtils.validateResponseContainsXML(method);
      fail("the login page was taken");
    }
    catch (AuthenticationFailedException e)
    {
      // The message must carry the portal's host, which is localhost here.
      assertTrue(e.getMessage().contains("localhost"));
    }

    // Logging in succeeds, but the answer is the Welcome HTML page.
    method = AAFClientUtils.buildAuthenticateHttpMethod(_portalURL, "wpsadmin", PASSWORD);
    _client.executeMethod(method);
    try
    {
      // the portal's page after logging in is HTML, not XML
      AAFStreamUtils.validateResponseContainsXML(method);
      fail("an HTML page was taken");
    }
    catch (ResponseNotXMLException e)
    {
      // The message is expected to carry the text of the page that failed to parse.
      assertTrue(e.getMessage().contains("Welcome"));
    }
  }
}
