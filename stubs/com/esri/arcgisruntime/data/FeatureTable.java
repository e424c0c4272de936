// Stand-in for the map SDK: a table of features, loaded in the background.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.standin.LoadableBase;

public abstract class FeatureTable extends LoadableBase {

  FeatureTable() {
  }
}
