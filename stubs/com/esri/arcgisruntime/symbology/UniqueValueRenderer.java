// Stand-in for the map SDK: a symbol per field value.
package com.esri.arcgisruntime.symbology;

import java.util.Collections;
import java.util.List;

public final class UniqueValueRenderer extends Renderer {

  public static final class UniqueValue {

    private final String label;
    private final Symbol symbol;
    private final List<Object> values;

    UniqueValue(String label, Symbol symbol, List<Object> values) {
      this.label = label;
      this.symbol = symbol;
      this.values = values;
    }

    public String getLabel() {
      return label;
    }

    public Symbol getSymbol() {
      return symbol;
    }

    public List<Object> getValues() {
      return values;
    }
  }

  private final List<String> fieldNames;
  private final List<UniqueValue> uniqueValues;
  private final Symbol defaultSymbol;

  UniqueValueRenderer(List<String> fieldNames, List<UniqueValue> uniqueValues, Symbol defaultSymbol) {
    // Both lists are read-only here, while the SDK's getters return live lists that callers can
    // add to.
    this.fieldNames = Collections.unmodifiableList(fieldNames);
    this.uniqueValues = Collections.unmodifiableList(uniqueValues);
    this.defaultSymbol = defaultSymbol;
  }

  public List<String> getFieldNames() {
    return fieldNames;
  }

  public List<UniqueValue> getUniqueValues() {
    return uniqueValues;
  }

  public Symbol getDefaultSymbol() {
    return defaultSymbol;
  }
}
