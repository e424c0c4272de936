// Stand-in for the map SDK: the map view; holds its map, viewpoint, rotation, overlays, location
// display, sketch editor and listeners, and draws nothing.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.loadable.LoadStatus;
import com.esri.arcgisruntime.mapping.ArcGISMap;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.standin.Background;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {

  private final List<GraphicsOverlay> graphicsOverlays = new CopyOnWriteArrayList<>();
  private final List<MapRotationChangedListener> rotationListeners = new CopyOnWriteArrayList<>();
  private LocationDisplay locationDisplay;
  private volatile ArcGISMap map;
  private volatile Viewpoint viewpoint;
  private volatile double mapRotation;
  private SketchEditor sketchEditor;
  private OnTouchListener onTouchListener;

  public MapView(Context context) {
    super(context);
  }

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ArcGISMap getMap() {
    return map;
  }

  /** Shows the map; without a viewpoint yet, the map's initial viewpoint once it has loaded. */
  public void setMap(ArcGISMap map) {
    this.map = map;
    if (map != null) {
      map.addDoneLoadingListener(() -> {
        if (viewpoint == null && this.map == map && map.getLoadStatus() == LoadStatus.LOADED) {
          viewpoint = map.getInitialViewpoint();
        }
      });
    }
  }

  public synchronized LocationDisplay getLocationDisplay() {
    if (locationDisplay == null) {
      locationDisplay = new LocationDisplay(this);
    }
    return locationDisplay;
  }

  public List<GraphicsOverlay> getGraphicsOverlays() {
    return graphicsOverlays;
  }

  public SketchEditor getSketchEditor() {
    return sketchEditor;
  }

  public void setSketchEditor(SketchEditor sketchEditor) {
    this.sketchEditor = sketchEditor;
  }

  public OnTouchListener getOnTouchListener() {
    return onTouchListener;
  }

  @Override
  public void setOnTouchListener(OnTouchListener listener) {
    onTouchListener = listener;
    super.setOnTouchListener(listener);
  }

  /** The current viewpoint: its extent for BOUNDING_GEOMETRY, its centre for CENTER_AND_SCALE. */
  public Viewpoint getCurrentViewpoint(Viewpoint.Type type) {
    Viewpoint current = viewpoint;
    if (current == null || current.getTargetGeometry() == null) {
      return null;
    }
    // The stored target's extent is given as is, not fitted to the view's aspect ratio as the
    // SDK's visible area is, and CENTER_AND_SCALE gives no scale.
    Envelope extent = current.getTargetGeometry().getExtent();
    Geometry target = type == Viewpoint.Type.CENTER_AND_SCALE ? extent.getCenter() : extent;
    return new Viewpoint(target, mapRotation);
  }

  public void setViewpoint(Viewpoint viewpoint) {
    this.viewpoint = viewpoint;
  }

  public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint) {
    setViewpoint(viewpoint);
    return Background.done(true);
  }

  /**
   * The duration is ignored and the viewpoint changes at once, where the SDK animates the change
   * over that many seconds.
   */
  public ListenableFuture<Boolean> setViewpointAsync(Viewpoint viewpoint, float durationSeconds) {
    return setViewpointAsync(viewpoint);
  }

  public double getMapRotation() {
    return mapRotation;
  }

  public ListenableFuture<Boolean> setViewpointRotationAsync(double angleDegrees) {
    if (mapRotation != angleDegrees) {
      mapRotation = angleDegrees;
      MapRotationChangedEvent event = new MapRotationChangedEvent(this);
      for (MapRotationChangedListener listener : rotationListeners) {
        listener.mapRotationChanged(event);
      }
    }
    return Background.done(true);
  }

  public void addMapRotationChangedListener(MapRotationChangedListener listener) {
    rotationListeners.add(listener);
  }

  /** The map location under a screen point, the current extent spread over the view; null without one. */
  public Point screenToLocation(android.graphics.Point screenPoint) {
    Viewpoint current = viewpoint;
    if (current == null || current.getTargetGeometry() == null || getWidth() == 0 || getHeight() == 0) {
      return null;
    }
    Envelope extent = current.getTargetGeometry().getExtent();
    // Rotation is not applied, unlike the SDK, which maps screen points through the rotated view.
    double x = extent.getXMin() + extent.getWidth() * screenPoint.x / getWidth();
    double y = extent.getYMax() - extent.getHeight() * screenPoint.y / getHeight();
    return new Point(x, y, extent.getSpatialReference());
  }
}
