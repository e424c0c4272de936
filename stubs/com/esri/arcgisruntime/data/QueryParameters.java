// Stand-in for the map SDK: the where clause of a feature query.
package com.esri.arcgisruntime.data;

public final class QueryParameters {

  private String whereClause = "1=1";

  public QueryParameters() {
  }

  public String getWhereClause() {
    return whereClause;
  }

  public void setWhereClause(String whereClause) {
    this.whereClause = whereClause;
  }
}
