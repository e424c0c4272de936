// Stand-in for the map SDK: the features a query returned.
package com.esri.arcgisruntime.data;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class FeatureQueryResult implements Iterable<Feature> {

  private final List<Feature> features;

  FeatureQueryResult(List<Feature> features) {
    this.features = Collections.unmodifiableList(features);
  }

  @Override
  public Iterator<Feature> iterator() {
    return features.iterator();
  }
}
