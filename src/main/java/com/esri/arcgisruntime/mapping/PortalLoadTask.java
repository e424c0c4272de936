/*
 * Starts loading a portal and registers a LoadDoneCallback, so a thread waiting on the shared
 * latch resumes after loading ends; the map argument is not stored.
 */
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.portal.Portal;

import java.util.concurrent.CountDownLatch;

class PortalLoadTask implements Runnable {
    final Portal portal;
    final CountDownLatch latch;

    PortalLoadTask(ArcGISMap map, Portal portal, CountDownLatch latch) {
        this.portal = portal;
        this.latch = latch;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.portal.loadAsync();
        this.portal.addDoneLoadingListener(new LoadDoneCallback(this));
    }
}
