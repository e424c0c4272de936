package com.esri.arcgisruntime.tasks.geoprocessing;

import com.esri.arcgisruntime.impl.util.FeatureIterator;
import com.esri.arcgisruntime.impl.util.SyncDirectionUtil;
import com.esri.arcgisruntime.impl.util.SyncLayerResultUtil;
import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.data.FeatureSet;
import com.esri.arcgisruntime.data.Field;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.internal.jni.CoreGeoprocessingFeatureSet;

import java.util.Iterator;
import java.util.List;

/**
 * Represents a feature collection that is input to or output from a geoprocessing task.
 */
public final class GeoprocessingFeatureSet implements FeatureSet {

  // core interface
  private final CoreGeoprocessingFeatureSet mCoreGeoprocessingFeatureSet;

  /**
   * Only the most recent iterator is kept, so that it can be closed when the next one is
   * requested.
   */
  private FeatureIterator mFeatureIterator;

  private List<Field> mFields;
  private SpatialReference mSpatialReference;

  /**
   * Private constructor. Instances come only from createFromInternal, which maps a null core
   * object to null.
   */
  private GeoprocessingFeatureSet(CoreGeoprocessingFeatureSet internal) {
    mCoreGeoprocessingFeatureSet = internal;
  }

  /**
   * Initializes an object from a core geoprocessing feature set, or returns null if it is null.
   */
  public static GeoprocessingFeatureSet createFromInternal(CoreGeoprocessingFeatureSet internal) {
    return internal == null ? null : new GeoprocessingFeatureSet(internal);
  }

  /**
   * Provides access to the fields that describe the schema for the underlying data. The list is created on first
   * access and reused afterwards.
   */
  @Override
  public List<Field> getFields() {
    // Cached on the first call. Later changes to the core object's fields are not reflected in
    // this list.
    if (mFields == null) {
      mFields = SyncLayerResultUtil.toFieldList(mCoreGeoprocessingFeatureSet.getFields());
    }
    return mFields;
  }

  /**
   * Returns the geometry type of this feature set.
   */
  @Override
  public GeometryType getGeometryType() {
    // Not cached, unlike the fields and spatial reference. It is converted again on every call.
    return SyncDirectionUtil.toGeometryType(mCoreGeoprocessingFeatureSet.getGeometryType());
  }

  /**
   * Returns the underlying core object.
   */
  public CoreGeoprocessingFeatureSet getInternal() {
    return mCoreGeoprocessingFeatureSet;
  }

  /**
   * Returns the spatial reference of this feature set.
   */
  @Override
  public SpatialReference getSpatialReference() {
    if (mSpatialReference == null) {
      mSpatialReference = SpatialReference.createFromInternal(mCoreGeoprocessingFeatureSet.getSpatialReference());
    }
    return mSpatialReference;
  }

  /**
   * Returns whether the transfer limit was exceeded for this feature set.
   */
  public boolean isTransferLimitExceeded() {
    return mCoreGeoprocessingFeatureSet.isTransferLimitExceeded();
  }

  /**
   * Gets a new iterator over the {@link Feature}s in this feature set. The previously returned iterator is closed.
   */
  @Override
  public Iterator<Feature> iterator() {
    // Closing the previous iterator means a caller still holding it can no longer use it. Two
    // iterations cannot run side by side.
    if (mFeatureIterator != null) {
      mFeatureIterator.close();
    }

    // Each call starts again from the first feature with a new core iterator.
    mFeatureIterator = new FeatureIterator<>(mCoreGeoprocessingFeatureSet.getFeatureIterator());
    return mFeatureIterator;
  }
}
