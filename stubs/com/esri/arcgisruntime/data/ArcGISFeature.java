// Stand-in for the map SDK: a feature of a feature service, with attachments.
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.standin.Background;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ArcGISFeature extends Feature {

  private final List<Attachment> stagedAttachments = new ArrayList<>();

  ArcGISFeature(ServiceFeatureTable table, Map<String, ?> attributes, Geometry geometry) {
    super(table, attributes, geometry);
  }

  private ServiceFeatureTable table() {
    return (ServiceFeatureTable) getFeatureTable();
  }

  /** Adds an attachment; it is sent to the service by the table's next applyEditsAsync. */
  public ListenableFuture<Attachment> addAttachmentAsync(byte[] data, String contentType, String name) {
    Attachment attachment = new Attachment(table(), this, -1, name, contentType, data.length, data);
    synchronized (stagedAttachments) {
      stagedAttachments.add(attachment);
    }
    return Background.done(attachment);
  }

  /** The service's attachments of this feature, then the ones not sent yet. */
  public ListenableFuture<List<Attachment>> fetchAttachmentsAsync() {
    return Background.submit(() -> {
      List<Attachment> all = new ArrayList<>();
      if (table().objectIdOf(this) != null) {
        all.addAll(table().queryAttachments(this));
      }
      all.addAll(takeStaged(false));
      return all;
    });
  }

  List<Attachment> takeStaged(boolean remove) {
    synchronized (stagedAttachments) {
      List<Attachment> copy = new ArrayList<>(stagedAttachments);
      if (remove) {
        stagedAttachments.clear();
      }
      return copy;
    }
  }
}
