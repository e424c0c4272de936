// Stand-in for the map SDK: a client-certificate credential (no token; the certificate is not used).
package com.esri.arcgisruntime.security;

import com.google.gson.JsonObject;

public final class CertificateCredential extends Credential {

  static final String TYPE = "certificate";

  private final String username;

  CertificateCredential(String username) {
    this.username = username;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public String getToken() {
    return null;
  }

  static CertificateCredential read(JsonObject object) {
    return new CertificateCredential(text(object, "username"));
  }

  @Override
  JsonObject writeJson() {
    JsonObject object = new JsonObject();
    object.addProperty("type", TYPE);
    object.addProperty("username", username);
    return object;
  }
}
