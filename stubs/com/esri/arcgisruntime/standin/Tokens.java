// Stand-in for the map SDK: the credentials known per server, so requests carry their token.
package com.esri.arcgisruntime.standin;

import com.esri.arcgisruntime.security.Credential;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public final class Tokens {

  private static final Map<String, Credential> CREDENTIALS = new HashMap<>();

  private Tokens() {
  }

  /** scheme://host:port of a URL: requests to the same server share one credential. */
  public static String origin(String url) {
    try {
      URI uri = URI.create(url.trim());
      int port = uri.getPort();
      return (uri.getScheme() + "://" + uri.getHost() + (port == -1 ? "" : ":" + port)).toLowerCase();
    } catch (IllegalArgumentException e) {
      return url;
    }
  }

  public static synchronized void put(String url, Credential credential) {
    if (credential == null) {
      CREDENTIALS.remove(origin(url));
    } else {
      CREDENTIALS.put(origin(url), credential);
    }
  }

  public static synchronized Credential credentialFor(String url) {
    return CREDENTIALS.get(origin(url));
  }

  public static synchronized void clear() {
    CREDENTIALS.clear();
  }
}
