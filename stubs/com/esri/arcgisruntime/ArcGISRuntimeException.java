// Stand-in for the map SDK: the error every failed load, request and edit reports.
package com.esri.arcgisruntime;

public class ArcGISRuntimeException extends RuntimeException {

  private final int errorCode;

  public ArcGISRuntimeException(int errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /** The throwable itself when it already is one, else a wrapper that keeps it as the cause. */
  public static ArcGISRuntimeException wrap(Throwable t) {
    if (t instanceof ArcGISRuntimeException) {
      return (ArcGISRuntimeException) t;
    }
    return new ArcGISRuntimeException(-1, t.getMessage() != null ? t.getMessage() : t.toString(), t);
  }
}
