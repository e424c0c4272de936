// Stand-in for the map SDK: a resource loaded in the background.
package com.esri.arcgisruntime.loadable;

import com.esri.arcgisruntime.ArcGISRuntimeException;

public interface Loadable {

  void loadAsync();

  void retryLoadAsync();

  void cancelLoad();

  LoadStatus getLoadStatus();

  ArcGISRuntimeException getLoadError();

  void addDoneLoadingListener(Runnable listener);

  boolean removeDoneLoadingListener(Runnable listener);
}
