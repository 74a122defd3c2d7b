package com.ibm.workplace.elearn.collaborationspaces.data;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A template from which applications may be created, with its display
 * name and description in each Locale.
 */
public class TemplateProperties
{
  private String _category;
  private String _name;
  private Map    _displayNames        = new HashMap();
  private Map    _displayDescriptions = new HashMap();

  /**
   * @param category - the category of the template, e.g. learning
   * @param name - the unique name of the template
   */
  public TemplateProperties(String category, String name)
  {
    _category = category;
    _name = name;
  }

  public String getCategory()
  {
    return _category;
  }

  public String getName()
  {
    return _name;
  }

  public String getDisplayName(Locale locale)
  {
    return (String)_displayNames.get(locale);
  }

  public void setDisplayName(Locale locale, String displayName)
  {
    _displayNames.put(locale, displayName);
  }

  public String getDisplayDescription(Locale locale)
  {
    return (String)_displayDescriptions.get(locale);
  }

  public void setDisplayDescription(Locale locale, String displayDescription)
  {
    _displayDescriptions.put(locale, displayDescription);
  }
}
