// Stand-in for the map SDK: a portal reached by plain HTTP/JSON at the URL it was made with.
//
// REST calls made by the stand-in (every request carries f=json, except file downloads, and
// token=<token> once a credential is known for the server; <portal> is the URL given to Portal,
// without a trailing slash; <sharing> is <portal>/sharing/rest):
//
// Sign-in (Portal.loadAsync with loginRequired and no credential; DefaultAuthenticationChallengeHandler):
//   POST <sharing>/oauth2/token   form: client_id=<OAuthConfiguration client id>,
//        grant_type=client_credentials                  -> {access_token, expires_in (s), refresh_token, username}
//   POST <sharing>/oauth2/token   form: client_id, grant_type=refresh_token, refresh_token
//        (OAuthTokenCredential.refreshTokenAsync)       -> same answer
//   POST <sharing>/generateToken  form: username, password, referer (only for a UserCredential) -> {token, expires}
// Portal:
//   GET  <sharing>/portals/self                          -> portal info JSON (PortalInfo.toJson gives it back as is);
//        its "user" object, when present, is the signed-in user; else
//   GET  <sharing>/community/self                        -> {username, fullName, ...}
//   GET  <url given to sendRequestAsync>                 -> response text as is (token added)
//   POST <url given to postRequestAsync>, its query moved into the form body, token added -> text as is
//     (the app's own calls through these two: GET <sharing>/portals/0123456789ABCDEF/servers/?f=json -> {servers:[
//      {url, serverFunction, serverRole}]}; POST <sharing>/generateToken form: f=json, serverURL, referer,
//      expiration=720, token -> {token, expires})
//   GET  <sharing>/search?q=<query>&num=<limit>          -> {total, results:[item JSON]}        (findItemsAsync)
//   GET  <sharing>/community/groups?q=<query>&num=<limit> -> {total, results:[group JSON]}      (findGroupsAsync)
// Items, groups, users:
//   GET  <sharing>/content/items/<itemId>                -> {id, title, snippet, description, name, owner, size,
//                                                           created, modified (epoch ms), thumbnail, type, ...};
//                                                           other keys (e.g. "properties") are PortalItem.getUnknownJson()
//   GET  <sharing>/content/items/<itemId>/data           -> item data (bytes; a web map's JSON)       (no f=json)
//   GET  <sharing>/content/items/<itemId>/info/<thumbnail> -> thumbnail bytes                          (no f=json)
//   GET  <sharing>/community/groups/<groupId>            -> {id, title, description, thumbnail, ...}
//   GET  <sharing>/community/groups/<groupId>/info/<thumbnail> -> thumbnail bytes                      (no f=json)
//   GET  <sharing>/community/users/<username>            -> {username, fullName, ...}
// Web map (ArcGISMap(PortalItem)): the item's data JSON: operationalLayers[{url, title, id, visibility}],
//   baseMap{title}, bookmarks[{name, extent}], initialState.viewpoint.targetGeometry, spatialReference{wkid}.
// Feature service layer <layer> = ServiceFeatureTable URL, ending in the layer id:
//   GET  <layer>                                         -> {name, geometryType, objectIdField, globalIdField,
//                                                           fields:[{name, type: esriFieldType..., editable}],
//                                                           drawingInfo:{renderer}}
//   POST <layer>/query           form: where, outFields (comma list, "*" for all), returnGeometry;
//                                also objectIds=<oid> with outFields=* (Feature.refresh)
//                                                        -> {features:[{attributes, geometry}]}
//   POST <layer>/applyEdits      form: adds=[features], updates=[features] (JSON arrays; dates as epoch ms)
//                                                        -> {addResults:[{objectId, globalId, success}], updateResults:[...]}
//   GET  <layer>/<objectId>/attachments                  -> {attachmentInfos:[{id, name, contentType, size}]}
//   POST <layer>/<objectId>/addAttachment  multipart: attachment=<file> (its name and content type), f=json
//                                                        -> {addAttachmentResult:{objectId, success}}
//   GET  <layer>/<objectId>/attachments/<attachmentId>   -> attachment bytes                           (no f=json)
//   Layer requests carry the token of the credential signed in at the same scheme://host:port. Query answers
//   give dates as epoch ms (read as Calendar), OID as Long, Integer as Int. drawingInfo.renderer: {type:"simple",
//   symbol} or {type:"uniqueValue", field1, uniqueValueInfos:[{value, label, symbol}], defaultSymbol}; symbols:
//   esriSMS {style, color:[r,g,b,a], size, outline}, esriSLS {style, color, width}, esriSFS, esriPMS {width, height,
//   yoffset}, CIMSymbolReference.
// A JSON body holding {"error":{code, message}} fails the call with a JsonEmbeddedException; code 498
// (expired token) on portals/self makes an OAuth credential refresh its token once and retry.
package com.esri.arcgisruntime.portal;

import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.io.JsonEmbeddedException;
import com.esri.arcgisruntime.security.AuthenticationChallengeHandler;
import com.esri.arcgisruntime.security.AuthenticationManager;
import com.esri.arcgisruntime.security.Credential;
import com.esri.arcgisruntime.security.OAuthTokenCredential;
import com.esri.arcgisruntime.security.UserCredential;
import com.esri.arcgisruntime.standin.Background;
import com.esri.arcgisruntime.standin.LoadableBase;
import com.esri.arcgisruntime.standin.Rest;
import com.esri.arcgisruntime.standin.Tokens;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Portal extends LoadableBase {

  private final String url;
  private final boolean loginRequired;
  private volatile Credential credential;
  private volatile PortalInfo portalInfo;
  private volatile PortalUser user;

  public Portal(String url) {
    this(url, false);
  }

  public Portal(String url, boolean loginRequired) {
    this.url = Rest.trimSlash(url);
    this.loginRequired = loginRequired;
  }

  public String getUri() {
    return url;
  }

  String getSharingUrl() {
    return url + "/sharing/rest";
  }

  public Credential getCredential() {
    return credential;
  }

  public void setCredential(Credential credential) {
    this.credential = credential;
  }

  public PortalInfo getPortalInfo() {
    return portalInfo;
  }

  public PortalUser getUser() {
    return user;
  }

  @Override
  protected void onLoad() throws Exception {
    Credential c = credential;
    if (c == null && loginRequired) {
      AuthenticationChallengeHandler handler = AuthenticationManager.getAuthenticationChallengeHandler();
      if (handler == null) {
        throw new IOException("Sign-in required for " + url);
      }
      c = handler.handleChallenge(url, AuthenticationManager.getOAuthConfiguration(url));
      credential = c;
    }
    if (c instanceof UserCredential && c.getToken() == null) {
      ((UserCredential) c).generateToken(url);
    }
    JsonObject self;
    try {
      self = Rest.json(Rest.get(getSharingUrl() + "/portals/self", Rest.params("f", "json"), c));
    } catch (JsonEmbeddedException e) {
      // 498: the stored token has expired; an OAuth credential gets a new one and the load goes on
      if (e.getCode() != 498 || !(c instanceof OAuthTokenCredential)) {
        throw e;
      }
      Background.await(((OAuthTokenCredential) c).refreshTokenAsync());
      self = Rest.json(Rest.get(getSharingUrl() + "/portals/self", Rest.params("f", "json"), c));
    }
    portalInfo = new PortalInfo(self);
    if (c != null) {
      JsonElement userJson = self.get("user");
      JsonObject userObject = userJson != null && userJson.isJsonObject() ? userJson.getAsJsonObject()
          : Rest.json(Rest.get(getSharingUrl() + "/community/self", Rest.params("f", "json"), c));
      user = new PortalUser(this, userObject);
      Tokens.put(url, c);
    }
  }

  public ListenableFuture<String> sendRequestAsync(final String requestUrl) {
    return Background.submit(() -> Rest.get(requestUrl, Rest.params(), credential));
  }

  /** POSTs to the given URL (its query parameters become the form body) and gives the response text. */
  public ListenableFuture<String> postRequestAsync(final String postParam) {
    return Background.submit(() -> {
      String target = postParam.startsWith("http://") || postParam.startsWith("https://")
          ? postParam : getSharingUrl() + "?" + postParam;
      return Rest.postForm(target, Rest.params(), credential);
    });
  }

  public ListenableFuture<PortalQueryResultSet<PortalItem>> findItemsAsync(final PortalQueryParameters queryParameters) {
    return Background.submit(() -> {
      JsonObject json = search("/search", queryParameters);
      List<PortalItem> items = new ArrayList<>();
      for (JsonElement result : json.getAsJsonArray("results")) {
        items.add(new PortalItem(this, result.getAsJsonObject()));
      }
      return new PortalQueryResultSet<>(items);
    });
  }

  public ListenableFuture<PortalQueryResultSet<PortalGroup>> findGroupsAsync(final PortalQueryParameters queryParameters) {
    return Background.submit(() -> {
      JsonObject json = search("/community/groups", queryParameters);
      List<PortalGroup> groups = new ArrayList<>();
      for (JsonElement result : json.getAsJsonArray("results")) {
        groups.add(new PortalGroup(this, result.getAsJsonObject()));
      }
      return new PortalQueryResultSet<>(groups);
    });
  }

  private JsonObject search(String path, PortalQueryParameters parameters) throws IOException {
    JsonObject json = Rest.json(Rest.get(getSharingUrl() + path, Rest.params(
        "f", "json", "q", parameters.getQuery(), "num", String.valueOf(parameters.getLimit())), credential));
    if (!json.has("results") || !json.get("results").isJsonArray()) {
      throw new IOException("No results in the search response");
    }
    return json;
  }

  /** A GET under the portal's sharing URL, with f=json, parsed. */
  JsonObject getJson(String path) throws IOException {
    return Rest.json(Rest.get(getSharingUrl() + path, Rest.params("f", "json"), credential));
  }

  /** A file download under the portal's sharing URL. */
  byte[] getBytes(String path) throws IOException {
    return Rest.getBytes(getSharingUrl() + path, Rest.params(), credential);
  }
}
