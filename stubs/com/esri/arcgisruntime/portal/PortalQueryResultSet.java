// Stand-in for the map SDK: the results of a portal search.
package com.esri.arcgisruntime.portal;

import java.util.Collections;
import java.util.List;

public final class PortalQueryResultSet<T> {

  private final List<T> results;

  PortalQueryResultSet(List<T> results) {
    this.results = Collections.unmodifiableList(results);
  }

  public List<T> getResults() {
    return results;
  }
}
