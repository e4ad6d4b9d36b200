/*
 * Holds per-key permission details in a map that starts as an empty HashMap. The setter swaps in
 * the given map itself rather than copying its entries.
 */
package com.tellelor.wak.model.adm;

import java.util.HashMap;
import java.util.Map;

public class DataPermission {

  private Map<String, DataPermissionDetail> permissionDetails = new HashMap<String, DataPermissionDetail>();

  public Map<String, DataPermissionDetail> getPermissionDetails() {
    return permissionDetails;
  }

  public void setPermissionDetails( Map<String, DataPermissionDetail> permissionDetails ) {
    this.permissionDetails = permissionDetails;
  }
}
