// Stand-in for the map SDK: a feature service layer, queried and edited by plain HTTP/JSON
// (paths and parameters: see the comment block at the top of portal/Portal.java).
package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.SpatialReference;
import com.esri.arcgisruntime.standin.Background;
import com.esri.arcgisruntime.standin.LayerInfos;
import com.esri.arcgisruntime.standin.Rest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class ServiceFeatureTable extends ArcGISFeatureTable {

  public enum FeatureRequestMode {
    UNDEFINED,
    MANUAL_CACHE,
    ON_INTERACTION_CACHE,
    ON_INTERACTION_NO_CACHE
  }

  private final String url;
  private volatile FeatureRequestMode featureRequestMode = FeatureRequestMode.ON_INTERACTION_CACHE;
  private volatile Map<String, Field> fields = Collections.emptyMap();
  private volatile String objectIdField;
  private volatile String globalIdField;
  private final Set<ArcGISFeature> pendingAdds = new LinkedHashSet<>();
  private final Set<ArcGISFeature> pendingUpdates = new LinkedHashSet<>();

  public ServiceFeatureTable(String url) {
    this.url = Rest.trimSlash(url);
  }

  public String getUri() {
    return url;
  }

  public FeatureRequestMode getFeatureRequestMode() {
    return featureRequestMode;
  }

  public void setFeatureRequestMode(FeatureRequestMode featureRequestMode) {
    if (featureRequestMode == null) {
      throw new IllegalArgumentException("Parameter featureRequestMode must not be null");
    }
    this.featureRequestMode = featureRequestMode;
  }

  @Override
  protected void onLoad() throws Exception {
    JsonObject info = Rest.json(Rest.get(url, Rest.params("f", "json"), null));
    Map<String, Field> read = new LinkedHashMap<>();
    String oidField = Rest.string(info, "objectIdField");
    String gidField = Rest.string(info, "globalIdField");
    JsonElement fieldsJson = info.get("fields");
    if (fieldsJson != null && fieldsJson.isJsonArray()) {
      for (JsonElement element : fieldsJson.getAsJsonArray()) {
        JsonObject f = element.getAsJsonObject();
        Field.Type type = Field.typeOf(Rest.string(f, "type"));
        String name = Rest.string(f, "name");
        boolean editable = !f.has("editable") || f.get("editable").getAsBoolean();
        read.put(name, new Field(name, type, editable));
        if (type == Field.Type.OID && oidField == null) {
          oidField = name;
        }
        if (type == Field.Type.GLOBALID && gidField == null) {
          gidField = name;
        }
      }
    }
    fields = read;
    objectIdField = oidField;
    globalIdField = gidField;
    LayerInfos.put(this, info);
  }

  @Override
  public List<Field> getEditableAttributeFields() {
    List<Field> editable = new ArrayList<>();
    for (Field field : fields.values()) {
      if (field.isEditable() && field.getFieldType() != Field.Type.OID && field.getFieldType() != Field.Type.GLOBALID
          && field.getFieldType() != Field.Type.GEOMETRY) {
        editable.add(field);
      }
    }
    return editable;
  }

  public Feature createFeature(Map<String, ?> attributes, Geometry geometry) {
    return new ArcGISFeature(this, attributes, geometry);
  }

  /** Keeps the feature as an add for the next applyEditsAsync. */
  public ListenableFuture<Void> addFeatureAsync(Feature feature) {
    return addFeaturesAsync(Collections.singletonList(feature));
  }

  public ListenableFuture<Void> addFeaturesAsync(Iterable<Feature> features) {
    return Background.submit(() -> {
      loadAndWait();
      synchronized (this) {
        for (Feature feature : features) {
          pendingAdds.add((ArcGISFeature) feature);
        }
      }
      return null;
    });
  }

  /** Keeps the feature as an update for the next applyEditsAsync. */
  public ListenableFuture<Void> updateFeatureAsync(Feature feature) {
    return Background.submit(() -> {
      loadAndWait();
      synchronized (this) {
        if (!pendingAdds.contains(feature)) {
          pendingUpdates.add((ArcGISFeature) feature);
        }
      }
      return null;
    });
  }

  /** Queries the service; only in MANUAL_CACHE mode, as the service tables of the app use. */
  public ListenableFuture<FeatureQueryResult> populateFromServiceAsync(QueryParameters queryParameters,
      boolean returnGeometry, Iterable<String> outFields) {
    if (queryParameters == null) {
      throw new IllegalArgumentException("Parameter query must not be null");
    }
    if (getFeatureRequestMode() != FeatureRequestMode.MANUAL_CACHE) {
      throw new IllegalStateException("populateFromServiceAsync should be called only in MANUAL_CACHE mode.");
    }
    // The boolean given here is sent as the service's returnGeometry, unlike the SDK, where the
    // second argument of this method says whether to clear the table's local cache before the
    // query.
    return Background.submit(() -> {
      loadAndWait();
      List<String> names = new ArrayList<>();
      if (outFields != null) {
        for (String name : outFields) {
          names.add(name);
        }
      }
      // Only the where clause of the query parameters reaches the service, so no other filter or
      // limit set in the SDK's QueryParameters has any effect in this stub.
      return new FeatureQueryResult(query(Rest.params(
          "where", queryParameters.getWhereClause(),
          "outFields", names.isEmpty() ? "*" : String.join(",", names),
          "returnGeometry", String.valueOf(returnGeometry))));
    });
  }

  private List<Feature> query(Map<String, String> params) throws IOException {
    Map<String, String> all = new LinkedHashMap<>(params);
    all.put("f", "json");
    JsonObject json = Rest.json(Rest.postForm(url + "/query", all, null));
    SpatialReference sr = null;
    if (json.has("spatialReference")) {
      JsonObject o = json.getAsJsonObject("spatialReference");
      if (o.has("wkid")) {
        sr = SpatialReference.create(o.get("wkid").getAsInt());
      }
    }
    List<Feature> features = new ArrayList<>();
    JsonElement array = json.get("features");
    if (array != null && array.isJsonArray()) {
      for (JsonElement element : array.getAsJsonArray()) {
        JsonObject f = element.getAsJsonObject();
        JsonElement g = f.get("geometry");
        Geometry geometry = g != null && g.isJsonObject() ? Geometry.fromJson(g.getAsJsonObject(), sr) : null;
        features.add(new ArcGISFeature(this, readAttributes(f.getAsJsonObject("attributes")), geometry));
      }
    }
    return features;
  }

  /** Service values as the field types read them: ids as Long, dates as Calendar, and so on. */
  private Map<String, Object> readAttributes(JsonObject json) {
    Map<String, Object> attributes = new LinkedHashMap<>();
    if (json == null) {
      return attributes;
    }
    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
      JsonElement value = entry.getValue();
      Field field = fields.get(entry.getKey());
      Object converted = null;
      if (value != null && !value.isJsonNull()) {
        Field.Type type = field != null ? field.getFieldType() : Field.Type.UNKNOWN;
        switch (type) {
          case OID: converted = value.getAsLong(); break;
          case INTEGER: converted = value.getAsInt(); break;
          case SHORT: converted = value.getAsShort(); break;
          case DOUBLE: converted = value.getAsDouble(); break;
          case FLOAT: converted = value.getAsFloat(); break;
          case DATE: {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(value.getAsLong());
            converted = calendar;
            break;
          }
          default:
            converted = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? (Object) value.getAsDouble() : value.getAsString();
        }
      }
      attributes.put(entry.getKey(), converted);
    }
    return attributes;
  }

  private static JsonObject featureJson(Feature feature) {
    JsonObject attributes = new JsonObject();
    for (Map.Entry<String, Object> entry : feature.getAttributes().entrySet()) {
      Object value = entry.getValue();
      JsonElement element;
      if (value == null) {
        element = JsonNull.INSTANCE;
      } else if (value instanceof Calendar) {
        element = new JsonPrimitive(((Calendar) value).getTimeInMillis());
      } else if (value instanceof Date) {
        element = new JsonPrimitive(((Date) value).getTime());
      } else if (value instanceof Number) {
        element = new JsonPrimitive((Number) value);
      } else if (value instanceof Boolean) {
        element = new JsonPrimitive((Boolean) value);
      } else {
        element = new JsonPrimitive(value.toString());
      }
      attributes.add(entry.getKey(), element);
    }
    JsonObject json = new JsonObject();
    json.add("attributes", attributes);
    if (feature.getGeometry() != null) {
      json.add("geometry", feature.getGeometry().toJsonObject());
    }
    return json;
  }

  Long objectIdOf(Feature feature) {
    Object value = objectIdField != null ? feature.getAttributes().get(objectIdField) : null;
    return value instanceof Number ? ((Number) value).longValue() : null;
  }

  /** Sends the kept adds and updates, then the attachments added to them. */
  public ListenableFuture<List<FeatureEditResult>> applyEditsAsync() {
    return Background.submit(() -> {
      loadAndWait();
      List<ArcGISFeature> adds;
      List<ArcGISFeature> updates;
      synchronized (this) {
        adds = new ArrayList<>(pendingAdds);
        updates = new ArrayList<>(pendingUpdates);
        pendingAdds.clear();
        pendingUpdates.clear();
      }
      List<FeatureEditResult> results = new ArrayList<>();
      if (!adds.isEmpty() || !updates.isEmpty()) {
        JsonArray addsJson = new JsonArray();
        for (ArcGISFeature feature : adds) {
          addsJson.add(featureJson(feature));
        }
        JsonArray updatesJson = new JsonArray();
        for (ArcGISFeature feature : updates) {
          updatesJson.add(featureJson(feature));
        }
        JsonObject json = Rest.json(Rest.postForm(url + "/applyEdits", Rest.params(
            "f", "json", "adds", addsJson.toString(), "updates", updatesJson.toString()), null));
        results.addAll(readResults(json.get("addResults"), adds));
        results.addAll(readResults(json.get("updateResults"), updates));
      }
      List<ArcGISFeature> edited = new ArrayList<>(adds);
      edited.addAll(updates);
      for (ArcGISFeature feature : edited) {
        Long objectId = objectIdOf(feature);
        if (objectId == null) {
          continue;
        }
        for (Attachment attachment : feature.takeStaged(true)) {
          JsonObject answer = Rest.json(Rest.postFile(url + "/" + objectId + "/addAttachment",
              Rest.params("f", "json"), "attachment", attachment.getName(), attachment.getContentType(),
              attachment.data(), null));
          JsonObject result = answer.getAsJsonObject("addAttachmentResult");
          if (result != null && result.has("objectId")) {
            attachment.setId(result.get("objectId").getAsLong());
          }
        }
      }
      return results;
    });
  }

  private List<FeatureEditResult> readResults(JsonElement array, List<ArcGISFeature> features) {
    List<FeatureEditResult> results = new ArrayList<>();
    if (array == null || !array.isJsonArray()) {
      return results;
    }
    JsonArray list = array.getAsJsonArray();
    for (int i = 0; i < list.size(); i++) {
      JsonObject result = list.get(i).getAsJsonObject();
      long objectId = Rest.longValue(result, "objectId", -1);
      String globalId = Rest.string(result, "globalId");
      boolean success = !result.has("success") || result.get("success").getAsBoolean();
      if (success && i < features.size()) {
        Feature feature = features.get(i);
        if (objectIdField != null && objectId >= 0) {
          feature.getAttributes().put(objectIdField, objectId);
        }
        if (globalIdField != null && globalId != null) {
          feature.getAttributes().put(globalIdField, globalId);
        }
      }
      results.add(new FeatureEditResult(objectId, globalId, !success));
    }
    return results;
  }

  /** Reloads one feature by its object id; a failure leaves it as it is. */
  void refresh(Feature feature) {
    Long objectId = objectIdOf(feature);
    if (objectId == null) {
      return;
    }
    try {
      List<Feature> found = query(Rest.params("objectIds", String.valueOf(objectId), "outFields", "*",
          "returnGeometry", "true"));
      if (!found.isEmpty()) {
        feature.getAttributes().clear();
        feature.getAttributes().putAll(found.get(0).getAttributes());
        if (found.get(0).getGeometry() != null) {
          feature.setGeometry(found.get(0).getGeometry());
        }
      }
    } catch (IOException e) {
      // the feature keeps the values it has
    }
  }

  List<Attachment> queryAttachments(ArcGISFeature feature) throws IOException {
    JsonObject json = Rest.json(Rest.get(url + "/" + objectIdOf(feature) + "/attachments",
        Rest.params("f", "json"), null));
    List<Attachment> attachments = new ArrayList<>();
    JsonElement infos = json.get("attachmentInfos");
    if (infos != null && infos.isJsonArray()) {
      for (JsonElement element : infos.getAsJsonArray()) {
        JsonObject info = element.getAsJsonObject();
        attachments.add(new Attachment(this, feature, Rest.longValue(info, "id", -1), Rest.string(info, "name"),
            Rest.string(info, "contentType"), Rest.longValue(info, "size", 0), null));
      }
    }
    return attachments;
  }

  byte[] attachmentData(ArcGISFeature feature, long attachmentId) throws IOException {
    return Rest.getBytes(url + "/" + objectIdOf(feature) + "/attachments/" + attachmentId, Rest.params(), null);
  }
}
