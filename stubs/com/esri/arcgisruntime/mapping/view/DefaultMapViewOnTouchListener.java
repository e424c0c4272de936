// Stand-in for the map SDK: the map view's default gestures: a drag pans the viewpoint, a tap
// gives a started sketch editor its point.
package com.esri.arcgisruntime.mapping.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.mapping.Viewpoint;

public class DefaultMapViewOnTouchListener implements View.OnTouchListener {

  protected final Context mContext;
  protected final MapView mMapView;
  private final GestureDetector gestureDetector;

  public DefaultMapViewOnTouchListener(Context context, MapView mapView) {
    mContext = context;
    mMapView = mapView;
    // Only single taps and one-finger drags are handled, unlike the SDK's default listener, which
    // also zooms on pinch and double tap, rotates and flings.
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return DefaultMapViewOnTouchListener.this.onSingleTapConfirmed(e);
      }

      @Override
      public boolean onScroll(MotionEvent from, MotionEvent to, float distanceX, float distanceY) {
        return DefaultMapViewOnTouchListener.this.onScroll(from, to, distanceX, distanceY);
      }
    });
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    gestureDetector.onTouchEvent(event);
    return true;
  }

  public boolean onSingleTapConfirmed(MotionEvent event) {
    SketchEditor sketchEditor = mMapView.getSketchEditor();
    if (sketchEditor != null && sketchEditor.isStarted()) {
      Point point = mMapView.screenToLocation(new android.graphics.Point((int) event.getX(), (int) event.getY()));
      if (point != null) {
        sketchEditor.insertVertexAfterSelectedVertex(point);
      }
      return true;
    }
    return false;
  }

  public boolean onScroll(MotionEvent from, MotionEvent to, float distanceX, float distanceY) {
    Viewpoint current = mMapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY);
    if (current == null || mMapView.getWidth() == 0 || mMapView.getHeight() == 0) {
      return false;
    }
    // The pan ignores the map rotation and moves the extent along the map axes, where the SDK pans
    // a rotated map with the finger.
    Envelope extent = (Envelope) current.getTargetGeometry();
    double dx = distanceX * extent.getWidth() / mMapView.getWidth();
    double dy = -distanceY * extent.getHeight() / mMapView.getHeight();
    mMapView.setViewpoint(new Viewpoint(new Envelope(extent.getXMin() + dx, extent.getYMin() + dy,
        extent.getXMax() + dx, extent.getYMax() + dy, extent.getSpatialReference())));
    return true;
  }
}
