// Stand-in for the map SDK: a user name and password, exchanged for a token by generateToken.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.standin.Rest;
import com.google.gson.JsonObject;
import java.io.IOException;

public final class UserCredential extends Credential {

  static final String TYPE = "user";

  private final String username;
  private final String password;
  private String token;

  public UserCredential(String username, String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public synchronized String getToken() {
    return token;
  }

  /** Gets a token for the portal from its generateToken endpoint: see Portal.java. */
  public synchronized void generateToken(String portalUrl) throws IOException {
    String url = Rest.trimSlash(portalUrl) + "/sharing/rest/generateToken";
    JsonObject json = Rest.json(Rest.postForm(url, Rest.params(
        "f", "json", "username", username, "password", password, "referer", portalUrl), null));
    token = Rest.string(json, "token");
    if (token == null) {
      throw new IOException("No token in the generateToken response");
    }
  }

  static UserCredential read(JsonObject object) {
    UserCredential credential = new UserCredential(text(object, "username"), text(object, "password"));
    credential.token = text(object, "token");
    return credential;
  }

  @Override
  synchronized JsonObject writeJson() {
    JsonObject object = new JsonObject();
    object.addProperty("type", TYPE);
    object.addProperty("username", username);
    object.addProperty("password", password);
    object.addProperty("token", token);
    return object;
  }
}
