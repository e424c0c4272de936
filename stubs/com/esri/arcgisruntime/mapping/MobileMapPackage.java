// Stand-in for the map SDK: a map package file: a zip whose .json entries are web maps (or one
// web map JSON file), each read as an ArcGISMap.
package com.esri.arcgisruntime.mapping;

import com.esri.arcgisruntime.standin.LoadableBase;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class MobileMapPackage extends LoadableBase {

  private final String path;
  private volatile List<ArcGISMap> maps = Collections.emptyList();

  public MobileMapPackage(String path) {
    this.path = path;
  }

  public List<ArcGISMap> getMaps() {
    return maps;
  }

  @Override
  protected void onLoad() throws Exception {
    File file = new File(path);
    if (!file.isFile()) {
      throw new FileNotFoundException(path);
    }
    List<String> texts = new ArrayList<>();
    byte[] head = new byte[2];
    try (InputStream in = new FileInputStream(file)) {
      if (in.read(head) < 2) {
        head = new byte[2];
      }
    }
    // A file that does not start with the zip signature is read whole as a single web map JSON
    // here, while the SDK's package reads only mobile map package files.
    if (head[0] == 'P' && head[1] == 'K') {
      try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
          if (!entry.isDirectory() && entry.getName().endsWith(".json")) {
            texts.add(read(zip));
          }
        }
      }
    } else {
      texts.add(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }
    List<ArcGISMap> read = new ArrayList<>();
    for (String text : texts) {
      JsonElement json = JsonParser.parseString(text);
      if (json.isJsonObject() && (json.getAsJsonObject().has("operationalLayers")
          || json.getAsJsonObject().has("baseMap"))) {
        ArcGISMap map = new ArcGISMap(json.getAsJsonObject());
        map.loadAndWait();
        read.add(map);
      }
    }
    maps = Collections.unmodifiableList(read);
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toString("UTF-8");
  }
}
