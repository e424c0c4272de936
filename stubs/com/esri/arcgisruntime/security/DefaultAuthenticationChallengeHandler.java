// Stand-in for the map SDK: answers the OAuth challenge without a browser, with a token from the portal.
package com.esri.arcgisruntime.security;

import android.app.Activity;
import java.io.IOException;

public final class DefaultAuthenticationChallengeHandler implements AuthenticationChallengeHandler {

  private final Activity activity;

  public DefaultAuthenticationChallengeHandler(Activity activity) {
    this.activity = activity;
  }

  @Override
  public Credential handleChallenge(String portalUrl, OAuthConfiguration configuration) throws Exception {
    if (configuration == null) {
      throw new IOException("No OAuth configuration for " + portalUrl);
    }
    return OAuthTokenCredential.request(portalUrl, configuration.getClientId(), null);
  }
}
