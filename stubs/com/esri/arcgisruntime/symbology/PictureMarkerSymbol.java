// Stand-in for the map SDK: a marker drawn from a picture (the picture is kept, not drawn).
package com.esri.arcgisruntime.symbology;

import android.graphics.drawable.BitmapDrawable;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.standin.Background;

public final class PictureMarkerSymbol extends MarkerSymbol {

  private BitmapDrawable image;
  private float width;
  private float height;
  private float offsetY;

  PictureMarkerSymbol() {
  }

  /** A symbol of the drawable's size. */
  public static ListenableFuture<PictureMarkerSymbol> createAsync(BitmapDrawable drawable) {
    return Background.submit(() -> {
      PictureMarkerSymbol symbol = new PictureMarkerSymbol();
      symbol.image = drawable;
      symbol.width = drawable.getIntrinsicWidth();
      symbol.height = drawable.getIntrinsicHeight();
      return symbol;
    });
  }

  public float getWidth() {
    return width;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  public float getHeight() {
    return height;
  }

  public void setHeight(float height) {
    this.height = height;
  }

  public float getOffsetY() {
    return offsetY;
  }

  public void setOffsetY(float offsetY) {
    this.offsetY = offsetY;
  }

  @Override
  float swatchSize() {
    return Math.max(1f, Math.max(width, height));
  }
}
