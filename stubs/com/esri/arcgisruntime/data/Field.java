// Stand-in for the map SDK: a field of a feature service layer.
package com.esri.arcgisruntime.data;

public final class Field {

  public enum Type {
    INTEGER, FLOAT, DOUBLE, TEXT, DATE, BLOB, OID, GLOBALID, UNKNOWN, SHORT, GUID, GEOMETRY, RASTER, XML
  }

  private final String name;
  private final Type type;
  private final boolean editable;

  Field(String name, Type type, boolean editable) {
    this.name = name;
    this.type = type;
    this.editable = editable;
  }

  public String getName() {
    return name;
  }

  /**
   * Package-private in this stub, unlike the map SDK, where getFieldType is public.
   */
  Type getFieldType() {
    return type;
  }

  /**
   * Package-private here too, while the SDK's isEditable is public.
   */
  boolean isEditable() {
    return editable;
  }

  /** The type for a service's esriFieldType... name. */
  static Type typeOf(String esriType) {
    switch (esriType == null ? "" : esriType) {
      case "esriFieldTypeOID": return Type.OID;
      case "esriFieldTypeInteger": return Type.INTEGER;
      case "esriFieldTypeSmallInteger": return Type.SHORT;
      case "esriFieldTypeDouble": return Type.DOUBLE;
      case "esriFieldTypeSingle": return Type.FLOAT;
      case "esriFieldTypeString": return Type.TEXT;
      case "esriFieldTypeDate": return Type.DATE;
      case "esriFieldTypeGlobalID": return Type.GLOBALID;
      case "esriFieldTypeGUID": return Type.GUID;
      case "esriFieldTypeBlob": return Type.BLOB;
      case "esriFieldTypeGeometry": return Type.GEOMETRY;
      case "esriFieldTypeRaster": return Type.RASTER;
      case "esriFieldTypeXML": return Type.XML;
      default: return Type.UNKNOWN;
    }
  }
}
