// Stand-in for the map SDK: sketches a geometry from taps on the map view (POINT mode: one point).
package com.esri.arcgisruntime.mapping.view;

import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SketchEditor {

  private final SketchStyle sketchStyle = new SketchStyle();
  private final List<SelectedVertexChangedListener> listeners = new CopyOnWriteArrayList<>();
  private SketchCreationMode creationMode;
  private Geometry geometry;
  private SketchVertex selectedVertex;

  public SketchEditor() {
  }

  public SketchStyle getSketchStyle() {
    return sketchStyle;
  }

  public void start(SketchCreationMode creationMode) {
    this.creationMode = creationMode;
  }

  public void stop() {
    creationMode = null;
  }

  boolean isStarted() {
    return creationMode != null;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public void clearGeometry() {
    geometry = null;
    setSelectedVertex(null);
  }

  /** In POINT mode the point replaces the sketch and becomes the selected vertex. */
  public void insertVertexAfterSelectedVertex(Point point) {
    // Only the selected-vertex listeners hear of the new point, unlike the SDK's editor, which
    // also raises a geometry-changed event that this stub does not have.
    geometry = point;
    setSelectedVertex(new SketchVertex(point));
  }

  public SketchVertex getSelectedVertex() {
    return selectedVertex;
  }

  public void setSelectedVertex(SketchVertex selectedVertex) {
    if (this.selectedVertex == selectedVertex) {
      return;
    }
    this.selectedVertex = selectedVertex;
    SelectedVertexChangedEvent event = new SelectedVertexChangedEvent(this, selectedVertex);
    for (SelectedVertexChangedListener listener : listeners) {
      listener.selectedVertexChanged(event);
    }
  }

  public void addSelectedVertexChangedListener(SelectedVertexChangedListener listener) {
    listeners.add(listener);
  }
}
