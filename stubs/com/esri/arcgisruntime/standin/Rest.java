// Stand-in for the map SDK: plain HTTP/JSON requests to the portal and its feature services.
package com.esri.arcgisruntime.standin;

import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.esri.arcgisruntime.security.Credential;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class Rest {

  private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
      .connectTimeout(30, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .build();

  private Rest() {
  }

  /** Parameters in order, e.g. {@code Rest.params("f", "json")}. */
  public static Map<String, String> params(String... keysAndValues) {
    Map<String, String> map = new LinkedHashMap<>();
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      if (keysAndValues[i + 1] != null) {
        map.put(keysAndValues[i], keysAndValues[i + 1]);
      }
    }
    return map;
  }

  /** Adds the token of the credential (given, or known for the URL's server) unless one is set. */
  private static Map<String, String> withToken(String url, Map<String, String> params, Credential credential) {
    Map<String, String> all = new LinkedHashMap<>(params);
    if (!all.containsKey("token") && !url.contains("token=")) {
      Credential c = credential != null ? credential : Tokens.credentialFor(url);
      String token = c != null ? c.getToken() : null;
      if (token != null) {
        all.put("token", token);
      }
    }
    return all;
  }

  public static byte[] getBytes(String url, Map<String, String> params, Credential credential) throws IOException {
    HttpUrl parsed = HttpUrl.get(url);
    HttpUrl.Builder builder = parsed.newBuilder();
    for (Map.Entry<String, String> e : withToken(url, params, credential).entrySet()) {
      builder.setQueryParameter(e.getKey(), e.getValue());
    }
    return execute(new Request.Builder().url(builder.build()).get().build());
  }

  public static String get(String url, Map<String, String> params, Credential credential) throws IOException {
    return new String(getBytes(url, params, credential), "UTF-8");
  }

  /** POSTs a form; parameters already in the URL's query move into the form. */
  public static String postForm(String url, Map<String, String> params, Credential credential) throws IOException {
    HttpUrl parsed = HttpUrl.get(url);
    Map<String, String> all = new LinkedHashMap<>();
    for (String name : parsed.queryParameterNames()) {
      all.put(name, parsed.queryParameter(name));
    }
    all.putAll(params);
    FormBody.Builder form = new FormBody.Builder();
    for (Map.Entry<String, String> e : withToken(url, all, credential).entrySet()) {
      form.add(e.getKey(), e.getValue());
    }
    HttpUrl target = parsed.newBuilder().query(null).build();
    return new String(execute(new Request.Builder().url(target).post(form.build()).build()), "UTF-8");
  }

  /** POSTs a multipart form with one file part. */
  public static String postFile(String url, Map<String, String> params, String partName, String fileName,
      String contentType, byte[] data, Credential credential) throws IOException {
    MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
    for (Map.Entry<String, String> e : withToken(url, params, credential).entrySet()) {
      body.addFormDataPart(e.getKey(), e.getValue());
    }
    MediaType type = contentType != null ? MediaType.parse(contentType) : null;
    body.addFormDataPart(partName, fileName, RequestBody.create(data, type));
    return new String(execute(new Request.Builder().url(url).post(body.build()).build()), "UTF-8");
  }

  private static byte[] execute(Request request) throws IOException {
    try (Response response = CLIENT.newCall(request).execute()) {
      ResponseBody body = response.body();
      byte[] bytes = body != null ? body.bytes() : new byte[0];
      if (!response.isSuccessful()) {
        throw new IOException("HTTP " + response.code() + " from " + request.url());
      }
      return bytes;
    }
  }

  /** Parses a JSON object; an {@code error} object in it becomes a JsonEmbeddedException. */
  public static JsonObject json(String body) throws JsonEmbeddedException {
    JsonElement element;
    try {
      element = JsonParser.parseString(body);
    } catch (RuntimeException e) {
      throw new JsonEmbeddedException(-1, "Invalid JSON response");
    }
    if (!element.isJsonObject()) {
      throw new JsonEmbeddedException(-1, "Invalid JSON response");
    }
    JsonObject object = element.getAsJsonObject();
    if (object.has("error") && object.get("error").isJsonObject()) {
      JsonObject error = object.getAsJsonObject("error");
      int code = error.has("code") ? error.get("code").getAsInt() : -1;
      String message = error.has("message") ? error.get("message").getAsString() : "Error";
      throw new JsonEmbeddedException(code, message);
    }
    return object;
  }

  public static String string(JsonObject json, String key) {
    JsonElement e = json != null ? json.get(key) : null;
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  public static long longValue(JsonObject json, String key, long fallback) {
    JsonElement e = json != null ? json.get(key) : null;
    return e == null || e.isJsonNull() ? fallback : e.getAsLong();
  }

  /** A value made safe for one URL path segment. */
  public static String segment(String value) {
    try {
      return java.net.URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The portal URL without a trailing slash. */
  public static String trimSlash(String url) {
    String u = url.trim();
    while (u.endsWith("/")) {
      u = u.substring(0, u.length() - 1);
    }
    return u;
  }
}
