// Stand-in for the framework (not the real framework): a data check defined by a query, tied to a metadata object.
package com._1c.dmf.model.changes;

import com._1c.dmf.model.query.Query;

import java.util.UUID;

public final class Control {

  private final String code;
  private final String mdObjectCode;
  private final UUID mdObjectId;
  private final Query query;

  public Control(String code, String mdObjectCode, UUID mdObjectId, Query query) {
    this.code = code;
    this.mdObjectCode = mdObjectCode;
    this.mdObjectId = mdObjectId;
    this.query = query;
  }

  public String getCode() {
    return code;
  }

  public String getMdObjectCode() {
    return mdObjectCode;
  }

  public UUID getMdObjectId() {
    return mdObjectId;
  }

  public Query getQuery() {
    return query;
  }

  @Override
  public String toString() {
    return "CONTROL " + code + " [" + mdObjectCode + " " + mdObjectId + "]: " + query;
  }
}
