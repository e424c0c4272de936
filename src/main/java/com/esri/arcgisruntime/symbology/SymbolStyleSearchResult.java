package com.esri.arcgisruntime.symbology;

import com.esri.arcgisruntime.impl.request.RequestHandler;
import com.esri.arcgisruntime.impl.util.UuidUtil;
import com.esri.arcgisruntime.impl.util.SyncLayerResultUtil;
import com.esri.arcgisruntime.impl.util.SyncDirectionUtil;
import com.esri.arcgisruntime.impl.concurrent.CoreElementFuture;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.internal.jni.CoreElement;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreSymbolStyleSearchResult;
import com.esri.arcgisruntime.io.RemoteResource;
import com.esri.arcgisruntime.io.RequestConfiguration;
import com.esri.arcgisruntime.security.Credential;

import java.util.List;

/**
 * A style search result containing key, name, category, and tags that describe it, along with 
 * all the properties required for creating a symbol.
 */
public final class SymbolStyleSearchResult implements RemoteResource {

  /**
   * Each instance has its own handler, and requests raised by the core object are handled with
   * this wrapper passed as the RemoteResource.
   */
  private final RequestHandler mRequestHandler = new RequestHandler();

  private final CoreSymbolStyleSearchResult mCoreSymbolStyleSearchResult;

  private Symbol mSymbol;

  private List<String> mTags;

  private Credential mCredential;

  private RequestConfiguration mRequestConfiguration;

  private void onCoreRequest(CoreRequest request) {
    dispatchRequest(request);
  }

  private void dispatchRequest(CoreRequest request) {
    mRequestHandler.handleRequest(request, this);
  }

  private SymbolStyleSearchResult(CoreSymbolStyleSearchResult coreSymbolStyleSearchResult) {
    mCoreSymbolStyleSearchResult = coreSymbolStyleSearchResult;

    // Registered in the constructor so requests the core object raises from the start are routed
    // to this wrapper. The lambda keeps a reference to this instance.
    mCoreSymbolStyleSearchResult.setRequestRequiredCallbackListener(request -> onCoreRequest(request));
  }

  /**
   *  Creates an instance of SymbolStyleSearchResult from the provided internal
   *  SymbolStyleSearchResult instance.
   */
  public static SymbolStyleSearchResult createFromInternal(CoreSymbolStyleSearchResult coreSymbolStyleSearchResult) {
    // A null core object gives a null result instead of a wrapper around null.
    return coreSymbolStyleSearchResult != null ? new SymbolStyleSearchResult(coreSymbolStyleSearchResult) : null;
  }

  /**
   * Gets the category for the symbol style search result.
   * 
   * @return the name of the category that this symbol was created within
   */
  public String getCategory() {
    return mCoreSymbolStyleSearchResult.getCategory();
  }

  @Override
  public Credential getCredential() {
    return mCredential;
  }

  /**
   * Gets the underlying SymbolStyleSearchResult object.
   *
   * @return the underlying SymbolStyleSearchResult
   */
  public CoreSymbolStyleSearchResult getInternal() {
    return mCoreSymbolStyleSearchResult;
  }

  /**
   * Gets the key of the symbol style search result.
   *
   * @return key
   */
  public String getKey() {
    return mCoreSymbolStyleSearchResult.getKey();
  }

  /**
   * Gets the name of the symbol style search result.
   *
   * @return name
   */
  public String getName() {
    return mCoreSymbolStyleSearchResult.getName();
  }

  @Override
  public RequestConfiguration getRequestConfiguration() {
    return mRequestConfiguration;
  }

  @Override
  public String getUri() {
    // Always null: this result reports no URI of its own.
    return null;
  }

  /**
   * Gets the symbol for the symbol style search result.
   *
   * @return symbol
   * @deprecated use getSymbolAsync() instead.
   */
  @Deprecated
  public Symbol getSymbol() {
    // The converted symbol is cached, so later calls return the same Symbol instance. If the
    // conversion gives null, it is attempted again on the next call.
    if (mSymbol == null) {
      mSymbol = SyncDirectionUtil.toSymbol(mCoreSymbolStyleSearchResult.getSymbol());
    }
    return mSymbol;
  }

  /**
   * Gets the symbol for the symbol style search result.
   *
   * @return future which completes when the Symbol is available
   */
  public ListenableFuture<Symbol> getSymbolAsync() {
    // Unlike getSymbol(), nothing is cached here: every call starts a new core request and returns
    // a new future.
    return new CoreElementFuture<Symbol>(mCoreSymbolStyleSearchResult.getSymbolAsync()) {
      @Override
      protected Symbol convert(CoreElement coreElement) {
        // The cast assumes the completed element converts to a Symbol. Any other type makes the
        // conversion throw ClassCastException.
        return (Symbol) UuidUtil.fromCoreElement(coreElement);
      }
    };
  }

  /**
   * Gets the symbol class of the symbol style search result.
   *
   * @return symbol class
   */
  public String getSymbolClass() {
    return mCoreSymbolStyleSearchResult.getSymbolClass();
  }

  /**
   * Gets the list of tags that describe this symbol style search result.
   *
   * @return list of tags
   */
  public List<String> getTags() {
    // The list is converted once. Every later call returns that same list instance.
    if (mTags == null) {
      mTags = SyncLayerResultUtil.toList(mCoreSymbolStyleSearchResult.getTags());
    }

    return mTags;
  }

  @Override
  public void setCredential(Credential credential) {
    mCredential = credential;
  }

  @Override
  public void setRequestConfiguration(RequestConfiguration requestConfiguration) {
    mRequestConfiguration = requestConfiguration;
  }
}
