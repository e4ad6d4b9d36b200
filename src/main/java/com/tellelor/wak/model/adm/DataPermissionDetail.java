/*
 * Stores an allow flag and a deny flag, each false by default, with lists of allowed and denied
 * values that start empty. Setters replace whole lists, and getters hand back the stored list, so
 * callers can edit it in place.
 */
package com.tellelor.wak.model.adm;

import java.util.ArrayList;
import java.util.List;

public class DataPermissionDetail {

  private boolean       hasAllowAccessType = false;
  private boolean       hasDenyAccessType  = false;
  /**
   * The lists start non-null, so values can be added without setting a list first.
   */
  private List<String>  allowValues        = new ArrayList<String>();
  private List<String>  denyValues         = new ArrayList<String>();

  public List<String> getAllowValues() {
    return allowValues;
  }

  public void setAllowValues( List<String> allowValues ) {
    this.allowValues = allowValues;
  }

  public List<String> getDenyValues() {
    return denyValues;
  }

  public void setDenyValues( List<String> denyValues ) {
    this.denyValues = denyValues;
  }

  public boolean isHasAllowAccessType() {
    return hasAllowAccessType;
  }

  public void setHasAllowAccessType( boolean hasAllowAccessType ) {
    this.hasAllowAccessType = hasAllowAccessType;
  }

  public boolean isHasDenyAccessType() {
    return hasDenyAccessType;
  }

  public void setHasDenyAccessType( boolean hasDenyAccessType ) {
    this.hasDenyAccessType = hasDenyAccessType;
  }
}
