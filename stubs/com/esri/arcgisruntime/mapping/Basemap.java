// Stand-in for the map SDK: a basemap, known by its name (nothing is drawn).
package com.esri.arcgisruntime.mapping;

public final class Basemap {

  private final String name;

  Basemap(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * These factories give a Basemap that has only a name and no layers, whereas the SDK's add the
   * basemap's service layers.
   */
  public static Basemap createLightGrayCanvasVector() {
    return new Basemap("Light Gray Canvas");
  }

  public static Basemap createDarkGrayCanvasVector() {
    return new Basemap("Dark Gray Canvas");
  }

  public static Basemap createImagery() {
    return new Basemap("Imagery");
  }

  public static Basemap createImageryWithLabels() {
    return new Basemap("Imagery with Labels");
  }

  public static Basemap createNationalGeographic() {
    return new Basemap("National Geographic");
  }

  public static Basemap createOceans() {
    return new Basemap("Oceans");
  }

  public static Basemap createOpenStreetMap() {
    return new Basemap("OpenStreetMap");
  }

  public static Basemap createStreets() {
    return new Basemap("Streets");
  }

  public static Basemap createTerrainWithLabelsVector() {
    return new Basemap("Terrain with Labels");
  }

  public static Basemap createTopographicVector() {
    return new Basemap("Topographic");
  }
}
