// Stand-in for the map SDK: a feature: attributes and a geometry.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.geometry.Geometry;
import java.util.LinkedHashMap;
import java.util.Map;

public class Feature {

  private final FeatureTable featureTable;
  private final Map<String, Object> attributes = new LinkedHashMap<>();
  private Geometry geometry;

  Feature(FeatureTable featureTable, Map<String, ?> attributes, Geometry geometry) {
    this.featureTable = featureTable;
    if (attributes != null) {
      this.attributes.putAll(attributes);
    }
    this.geometry = geometry;
  }

  public FeatureTable getFeatureTable() {
    return featureTable;
  }

  /** The attributes, changeable in place. */
  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public void setGeometry(Geometry geometry) {
    this.geometry = geometry;
  }

  /** Reloads the attributes and geometry from the service (features the service knows). */
  public void refresh() {
    if (featureTable instanceof ServiceFeatureTable) {
      ((ServiceFeatureTable) featureTable).refresh(this);
    }
  }
}
