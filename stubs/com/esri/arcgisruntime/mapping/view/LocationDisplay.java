// Stand-in for the map SDK: the device location shown on a map view, taken from Android's
// LocationManager (no symbol is drawn); with a pan mode other than OFF each fix recentres the view.
package com.esri.arcgisruntime.mapping.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.SpatialReferences;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.standin.Background;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocationDisplay {

  public enum AutoPanMode {
    OFF,
    RECENTER,
    NAVIGATION,
    COMPASS_NAVIGATION
  }

  /** A location fix. */
  public static final class Location {

    /**
     * Only the position is kept, unlike the SDK's location, which also carries accuracy, course,
     * speed and time.
     */
    private final Point position;

    Location(Point position) {
      this.position = position;
    }

    public Point getPosition() {
      return position;
    }
  }

  public interface LocationChangedListener {

    void onLocationChanged(LocationChangedEvent event);
  }

  public static final class LocationChangedEvent {

    private final Location location;

    LocationChangedEvent(Location location) {
      this.location = location;
    }

    public Location getLocation() {
      return location;
    }
  }

  public interface DataSourceStatusChangedListener {

    void onStatusChanged(DataSourceStatusChangedEvent event);
  }

  public static final class DataSourceStatusChangedEvent {

    private final boolean started;
    private final Throwable error;

    DataSourceStatusChangedEvent(boolean started, Throwable error) {
      this.started = started;
      this.error = error;
    }

    public boolean isStarted() {
      return started;
    }

    public Throwable getError() {
      return error;
    }
  }

  private final MapView mapView;
  private final List<LocationChangedListener> locationListeners = new CopyOnWriteArrayList<>();
  private final List<DataSourceStatusChangedListener> statusListeners = new CopyOnWriteArrayList<>();
  /** Null before the first fix. */
  private volatile Location location;
  private volatile AutoPanMode autoPanMode = AutoPanMode.OFF;
  private volatile boolean started;
  private final LocationListener androidListener = new LocationListener() {
    @Override
    public void onLocationChanged(android.location.Location fix) {
      update(fix);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
  };

  LocationDisplay(MapView mapView) {
    this.mapView = mapView;
  }

  public Location getLocation() {
    return location;
  }

  public AutoPanMode getAutoPanMode() {
    return autoPanMode;
  }

  public void setAutoPanMode(AutoPanMode autoPanMode) {
    this.autoPanMode = autoPanMode;
    recentre();
  }

  /** Starts listening to the GPS (else network) provider; fails without a location permission. */
  public ListenableFuture<Void> startAsync() {
    Context context = mapView.getContext();
    Throwable error = null;
    if (!started) {
      try {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
          throw new SecurityException("No location permission");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
            ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        manager.requestLocationUpdates(provider, 1000L, 0f, androidListener, Looper.getMainLooper());
        started = true;
        android.location.Location last = manager.getLastKnownLocation(provider);
        if (last != null) {
          update(last);
        }
      } catch (RuntimeException e) {
        error = e;
      }
    }
    DataSourceStatusChangedEvent event = new DataSourceStatusChangedEvent(started, error);
    for (DataSourceStatusChangedListener listener : statusListeners) {
      listener.onStatusChanged(event);
    }
    return Background.done(null);
  }

  private void update(android.location.Location fix) {
    location = new Location(new Point(fix.getLongitude(), fix.getLatitude(), SpatialReferences.getWgs84()));
    recentre();
    LocationChangedEvent event = new LocationChangedEvent(location);
    for (LocationChangedListener listener : locationListeners) {
      listener.onLocationChanged(event);
    }
  }

  /** Moves the view's extent (same size) to centre on the location. */
  private void recentre() {
    Location fix = location;
    Viewpoint current = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY);
    // Any mode other than OFF recentres on every fix here: NAVIGATION and COMPASS_NAVIGATION
    // neither rotate the map nor move the symbol toward the bottom of the view, and RECENTER does
    // not wait, as the SDK does, for the location to leave a wander extent.
    if (autoPanMode == AutoPanMode.OFF || fix == null || current == null) {
      return;
    }
    Point position = fix.getPosition();
    Envelope extent = (Envelope) current.getTargetGeometry();
    Point centre = extent.getSpatialReference() != null
        ? (Point) GeometryEngine.project(position, extent.getSpatialReference()) : position;
    double halfWidth = extent.getWidth() / 2;
    double halfHeight = extent.getHeight() / 2;
    mapView.setViewpoint(new Viewpoint(new Envelope(centre.getX() - halfWidth, centre.getY() - halfHeight,
        centre.getX() + halfWidth, centre.getY() + halfHeight, extent.getSpatialReference())));
  }

  public void addLocationChangedListener(LocationChangedListener listener) {
    locationListeners.add(listener);
  }

  public boolean removeLocationChangedListener(LocationChangedListener listener) {
    return locationListeners.remove(listener);
  }

  public void addDataSourceStatusChangedListener(DataSourceStatusChangedListener listener) {
    statusListeners.add(listener);
  }

  public boolean removeDataSourceStatusChangedListener(DataSourceStatusChangedListener listener) {
    return statusListeners.remove(listener);
  }
}
