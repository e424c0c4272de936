// Stand-in for the map SDK: an OAuth token from the portal's token endpoint, refreshable.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.standin.Background;
import com.esri.arcgisruntime.standin.Rest;
import com.google.gson.JsonObject;
import java.io.IOException;

public final class OAuthTokenCredential extends Credential {

  static final String TYPE = "oauth";

  private final String portalUrl;
  private final String clientId;
  private String username;
  private String accessToken;
  private String refreshToken;
  private long expires;

  OAuthTokenCredential(String portalUrl, String clientId, String username, String accessToken,
      String refreshToken, long expires) {
    this.portalUrl = portalUrl;
    this.clientId = clientId;
    this.username = username;
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    this.expires = expires;
  }

  /**
   * Asks the portal's token endpoint for a token ({@code grant_type=client_credentials}, or
   * {@code refresh_token} when refreshing): see Portal.java for the request.
   */
  static OAuthTokenCredential request(String portalUrl, String clientId, String refreshToken) throws IOException {
    String url = Rest.trimSlash(portalUrl) + "/sharing/rest/oauth2/token";
    JsonObject json = Rest.json(Rest.postForm(url, Rest.params(
        "f", "json",
        "client_id", clientId,
        "grant_type", refreshToken == null ? "client_credentials" : "refresh_token",
        "refresh_token", refreshToken), null));
    String token = Rest.string(json, "access_token");
    if (token == null) {
      throw new IOException("No access_token in the token response");
    }
    long expiresIn = Rest.longValue(json, "expires_in", 0);
    return new OAuthTokenCredential(portalUrl, clientId, Rest.string(json, "username"), token,
        Rest.string(json, "refresh_token") != null ? Rest.string(json, "refresh_token") : refreshToken,
        expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000 : 0);
  }

  @Override
  public synchronized String getUsername() {
    return username;
  }

  synchronized void setUsername(String username) {
    this.username = username;
  }

  public synchronized String getAccessToken() {
    return accessToken;
  }

  @Override
  public String getToken() {
    return getAccessToken();
  }

  /** Gets a new access token with the refresh token; the future's value is the new token. */
  public ListenableFuture<String> refreshTokenAsync() {
    return Background.submit(() -> {
      String refresh;
      synchronized (this) {
        refresh = refreshToken;
      }
      if (refresh == null) {
        throw new IOException("No refresh token");
      }
      OAuthTokenCredential fresh = request(portalUrl, clientId, refresh);
      synchronized (this) {
        accessToken = fresh.accessToken;
        refreshToken = fresh.refreshToken;
        expires = fresh.expires;
        return accessToken;
      }
    });
  }

  static OAuthTokenCredential read(JsonObject object) {
    return new OAuthTokenCredential(text(object, "portalUrl"), text(object, "clientId"), text(object, "username"),
        text(object, "accessToken"), text(object, "refreshToken"),
        object.has("expires") ? object.get("expires").getAsLong() : 0);
  }

  @Override
  synchronized JsonObject writeJson() {
    JsonObject object = new JsonObject();
    object.addProperty("type", TYPE);
    object.addProperty("portalUrl", portalUrl);
    object.addProperty("clientId", clientId);
    object.addProperty("username", username);
    object.addProperty("accessToken", accessToken);
    object.addProperty("refreshToken", refreshToken);
    object.addProperty("expires", expires);
    return object;
  }
}
