// Stand-in for the map SDK: a sign-in credential, kept as JSON between sessions.
package com.esri.arcgisruntime.security;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class Credential {

  Credential() {
  }

  public abstract String getUsername();

  /** The token that requests carry, or null when the credential has none. */
  public abstract String getToken();

  abstract JsonObject writeJson();

  public String toJson() {
    return writeJson().toString();
  }

  /** Reads a credential written by {@link #toJson()}. */
  public static Credential fromJson(String json) {
    JsonObject object = JsonParser.parseString(json).getAsJsonObject();
    String type = object.has("type") ? object.get("type").getAsString() : "";
    switch (type) {
      case OAuthTokenCredential.TYPE:
        return OAuthTokenCredential.read(object);
      case UserCredential.TYPE:
        return UserCredential.read(object);
      case CertificateCredential.TYPE:
        return CertificateCredential.read(object);
      default:
        throw new IllegalArgumentException("Unknown credential type: " + type);
    }
  }

  static String text(JsonObject object, String key) {
    return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
  }
}
