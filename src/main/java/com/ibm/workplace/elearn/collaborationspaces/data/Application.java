package com.ibm.workplace.elearn.collaborationspaces.data;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * An application instance of the portal, as read from its answers.
 * Names and descriptions are keyed by language, such as <code>en</code> or <code>pt_BR</code>.
 */
public class Application
{
  private String  _id;
  private Map     _names        = new HashMap();
  private Map     _descriptions = new HashMap();
  private String  _owner;
  private Boolean _supportsOffline;
  private URL     _url;

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public Map getNames()
  {
    return _names;
  }

  public void setNames(Map names)
  {
    _names = names;
  }

  /**
   * @param language - the language of the name, e.g. pt_BR
   * @param name - the name in that language
   */
  public void setName(String language, String name)
  {
    _names.put(language, name);
  }

  public Map getDescriptions()
  {
    return _descriptions;
  }

  public void setDescriptions(Map descriptions)
  {
    _descriptions = descriptions;
  }

  /**
   * @param language - the language of the description, e.g. pt_BR
   * @param description - the description in that language
   */
  public void setDescription(String language, String description)
  {
    _descriptions.put(language, description);
  }

  public String getOwner()
  {
    return _owner;
  }

  public void setOwner(String owner)
  {
    _owner = owner;
  }

  public Boolean getSupportsOffline()
  {
    return _supportsOffline;
  }

  public void setSupportsOffline(Boolean supportsOffline)
  {
    _supportsOffline = supportsOffline;
  }

  public URL getUrl()
  {
    return _url;
  }

  public void setUrl(URL url)
  {
    _url = url;
  }
}
