/*
 * Counts down the latch of a PortalLoadTask once the portal finishes loading, then unregisters
 * itself from the portal.
 */
package com.esri.arcgisruntime.mapping;

class LoadDoneCallback implements Runnable {
    final PortalLoadTask portalLoadTask;

    LoadDoneCallback(PortalLoadTask task) {
        this.portalLoadTask = task;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.portalLoadTask.latch.countDown();
        this.portalLoadTask.portal.removeDoneLoadingListener(this);
    }
}
