// Stand-in for the map SDK: a named viewpoint.
package com.esri.arcgisruntime.mapping;

public final class Bookmark {

  private final String name;
  private final Viewpoint viewpoint;

  public Bookmark(String name, Viewpoint viewpoint) {
    this.name = name;
    this.viewpoint = viewpoint;
  }

  public String getName() {
    return name;
  }

  public Viewpoint getViewpoint() {
    return viewpoint;
  }
}
