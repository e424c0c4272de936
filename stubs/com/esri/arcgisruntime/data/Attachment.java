// Stand-in for the map SDK: an attachment of a feature service feature.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.standin.Background;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class Attachment {

  private final ServiceFeatureTable table;
  private final ArcGISFeature feature;
  private volatile long id;
  private final String name;
  private final String contentType;
  private final long size;
  private final byte[] data;

  Attachment(ServiceFeatureTable table, ArcGISFeature feature, long id, String name, String contentType, long size,
      byte[] data) {
    this.table = table;
    this.feature = feature;
    this.id = id;
    this.name = name;
    this.contentType = contentType;
    this.size = size;
    this.data = data;
  }

  /** The service's attachment id; -1 until the attachment has been sent. */
  public long getId() {
    return id;
  }

  void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getContentType() {
    return contentType;
  }

  public long getSize() {
    return size;
  }

  byte[] data() {
    return data;
  }

  public ListenableFuture<InputStream> fetchDataAsync() {
    return Background.submit(() -> new ByteArrayInputStream(
        id < 0 ? data : table.attachmentData(feature, id)));
  }
}
