package com.ibm.rcp.aaf.core;

import java.io.Serializable;
import java.util.Map;

/**
 * The properties of an application that the client uploads to the portal,
 * serialized, to set them.
 */
public class ApplicationProperties implements Serializable
{
  private static final long serialVersionUID = 1L;

  private Map     _names;
  private Map     _descriptions;
  private String  _owner;
  private String  _category;
  private Boolean _supportsOffline;

  /**
   * @param names - the names keyed by language, e.g. pt_BR
   * @param descriptions - the descriptions keyed by language
   * @param owner - the id of the owner
   * @param category - the category of the template of the application
   * @param supportsOffline - whether the application may be used offline
   */
  public ApplicationProperties(Map names, Map descriptions, String owner,
                               String category, Boolean supportsOffline)
  {
    _names = names;
    _descriptions = descriptions;
    _owner = owner;
    _category = category;
    _supportsOffline = supportsOffline;
  }

  public Map getNames()
  {
    return _names;
  }

  public Map getDescriptions()
  {
    return _descriptions;
  }

  public String getOwner()
  {
    return _owner;
  }

  public String getCategory()
  {
    return _category;
  }

  public Boolean getSupportsOffline()
  {
    return _supportsOffline;
  }
}
