// Stand-in for the map SDK: the OAuth client id registered for a portal.
package com.esri.arcgisruntime.security;

public final class OAuthConfiguration {

  private final String portalUrl;
  private final String clientId;
  private final String redirectUri;

  public OAuthConfiguration(String portalUrl, String clientId, String redirectUri) {
    this.portalUrl = portalUrl;
    this.clientId = clientId;
    this.redirectUri = redirectUri;
  }

  public String getPortalUrl() {
    return portalUrl;
  }

  public String getClientId() {
    return clientId;
  }
}
