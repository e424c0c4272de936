// Stand-in for the map SDK: the new selected vertex of a sketch (null when none).
package com.esri.arcgisruntime.mapping.view;

import java.util.EventObject;

public final class SelectedVertexChangedEvent extends EventObject {

  private final SketchVertex sketchVertex;

  SelectedVertexChangedEvent(SketchEditor source, SketchVertex sketchVertex) {
    super(source);
    this.sketchVertex = sketchVertex;
  }

  public SketchVertex getSketchVertex() {
    return sketchVertex;
  }
}
