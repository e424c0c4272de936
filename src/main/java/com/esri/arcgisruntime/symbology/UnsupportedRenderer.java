package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.data.Feature;
import com.esri.arcgisruntime.internal.jni.CoreUnsupportedRenderer;
import com.esri.arcgisruntime.mapping.view.Graphic;

/**
 * A renderer that is not supported.
 * <p>
 * It returns no symbol for any feature or graphic.
 */
public final class UnsupportedRenderer extends Renderer {

  /**
   * Private, so instances come only from createFromInternal.
   */
  private UnsupportedRenderer(CoreUnsupportedRenderer renderer) {
    super(renderer);
  }

  /**
   * Creates a new UnsupportedRenderer instance from the provided internal UnsupportedRenderer.
   *
   * @param coreUnsupportedRenderer to create this UnsupportedRenderer from
   */
  public static UnsupportedRenderer createFromInternal(CoreUnsupportedRenderer coreUnsupportedRenderer) {
    // A null core renderer gives null instead of a wrapper.
    return coreUnsupportedRenderer != null ? new UnsupportedRenderer(coreUnsupportedRenderer) : null;
  }

  /**
   * Always null whatever the feature, so callers must cope with having no symbol to draw.
   */
  @Override
  public Symbol getSymbol(Feature feature) {
    return null;
  }

  @Override
  public Symbol getSymbol(Graphic graphic) {
    return null;
  }
}
