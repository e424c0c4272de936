// Stand-in for the map SDK: a layer showing a feature table, with the renderer its service describes.
package com.esri.arcgisruntime.layers;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.standin.Background;
import com.esri.arcgisruntime.standin.LayerInfos;
import com.esri.arcgisruntime.standin.Rest;
import com.esri.arcgisruntime.symbology.Renderer;
import com.esri.arcgisruntime.symbology.SimpleRenderer;
import com.esri.arcgisruntime.symbology.UniqueValueRenderer;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

public final class FeatureLayer extends Layer {

  private final FeatureTable featureTable;
  private volatile Renderer renderer;

  public FeatureLayer(FeatureTable featureTable) {
    this.featureTable = featureTable;
    readInfo();
  }

  /** The renderer of the table's drawingInfo (known once the table has loaded). */
  public Renderer getRenderer() {
    if (renderer == null) {
      readInfo();
    }
    return renderer;
  }

  private void readInfo() {
    JsonObject info = LayerInfos.get(featureTable);
    if (info == null) {
      return;
    }
    if (getName() == null) {
      setName(Rest.string(info, "name"));
    }
    JsonObject drawingInfo = info.has("drawingInfo") && info.get("drawingInfo").isJsonObject()
        ? info.getAsJsonObject("drawingInfo") : null;
    if (renderer == null && drawingInfo != null && drawingInfo.has("renderer")) {
      renderer = Renderer.fromJson(drawingInfo.get("renderer").toString());
    }
  }

  @Override
  protected void onLoad() throws Exception {
    featureTable.loadAndWait();
    readInfo();
  }

  /** One entry for a simple renderer, one per value for a unique value renderer. */
  @Override
  public ListenableFuture<List<LegendInfo>> fetchLegendInfosAsync() {
    return Background.submit(() -> {
      loadAndWait();
      List<LegendInfo> infos = new ArrayList<>();
      Renderer r = getRenderer();
      // Renderers of any other kind, such as class breaks, give an empty legend list here, unlike
      // the SDK, which returns legend entries for them too.
      if (r instanceof SimpleRenderer) {
        infos.add(new LegendInfo(getName(), ((SimpleRenderer) r).getSymbol()));
      } else if (r instanceof UniqueValueRenderer) {
        for (UniqueValueRenderer.UniqueValue value : ((UniqueValueRenderer) r).getUniqueValues()) {
          infos.add(new LegendInfo(value.getLabel(), value.getSymbol()));
        }
      }
      return infos;
    });
  }
}
