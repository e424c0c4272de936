// Stand-in for the map SDK: the challenge handler, OAuth configurations and credential cache.
package com.esri.arcgisruntime.security;

import com.esri.arcgisruntime.standin.Rest;
import com.esri.arcgisruntime.standin.Tokens;
import java.util.ArrayList;
import java.util.List;

public final class AuthenticationManager {

  private static AuthenticationChallengeHandler handler;
  private static final List<OAuthConfiguration> CONFIGURATIONS = new ArrayList<>();

  private AuthenticationManager() {
  }

  public static synchronized void setAuthenticationChallengeHandler(AuthenticationChallengeHandler challengeHandler) {
    handler = challengeHandler;
  }

  public static synchronized AuthenticationChallengeHandler getAuthenticationChallengeHandler() {
    return handler;
  }

  public static synchronized void addOAuthConfiguration(OAuthConfiguration configuration) {
    CONFIGURATIONS.add(configuration);
  }

  public static synchronized void clearOAuthConfigurations() {
    CONFIGURATIONS.clear();
  }

  /** The last configuration added for the portal URL, or null. */
  public static synchronized OAuthConfiguration getOAuthConfiguration(String portalUrl) {
    String wanted = Rest.trimSlash(portalUrl);
    for (int i = CONFIGURATIONS.size() - 1; i >= 0; i--) {
      OAuthConfiguration configuration = CONFIGURATIONS.get(i);
      if (Rest.trimSlash(configuration.getPortalUrl()).equalsIgnoreCase(wanted)) {
        return configuration;
      }
    }
    return null;
  }

  public static final class CredentialCache {

    private CredentialCache() {
    }

    public static void clear() {
      Tokens.clear();
    }
  }
}
