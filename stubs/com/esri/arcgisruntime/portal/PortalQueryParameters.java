// Stand-in for the map SDK: a portal search query.
package com.esri.arcgisruntime.portal;

public final class PortalQueryParameters {

  private String query;
  private int limit = 10;

  public PortalQueryParameters() {
  }

  public PortalQueryParameters(String query) {
    this.query = query;
  }

  public PortalQueryParameters(String query, int limit) {
    this.query = query;
    this.limit = limit;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public int getLimit() {
    return limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }
}
