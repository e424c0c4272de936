// Stand-in for the map SDK: answers a portal's request for sign-in with a credential.
package com.esri.arcgisruntime.security;

public interface AuthenticationChallengeHandler {

  /** Returns a credential for the portal, or throws when none can be had. */
  Credential handleChallenge(String portalUrl, OAuthConfiguration configuration) throws Exception;
}
