// Stand-in for the map SDK: a feature table of a feature service.
package com.esri.arcgisruntime.data;

import java.util.List;

public abstract class ArcGISFeatureTable extends FeatureTable {

  ArcGISFeatureTable() {
  }

  /** The fields that edits may set (object id and global id fields excluded). */
  public abstract List<Field> getEditableAttributeFields();
}
