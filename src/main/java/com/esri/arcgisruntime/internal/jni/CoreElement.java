/*
 * Wraps one native variant-like element, held as a long handle, and converts values between Java
 * and that element in both directions. Static from* factories pass a Java value, or another
 * wrapper's handle with 0 for null, to a nativeFrom* call. They then hand the returned handle to
 * wrap, which gives null for 0 and otherwise installs the handle in a new CoreElement. Instance
 * get* methods read the handle through getHandle and call the matching nativeGetValueAs* function.
 * They turn its result into a Java primitive, a String, an enum via fromValue, or a wrapper via
 * that type's createFromHandle. The native element is released at most once, by dispose or by
 * finalize, after which the handle reads as 0.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An instance owns the native object behind handle: the constructor creates one, wrap swaps in
 * another, and releaseNative destroys whichever is current. The field is protected, so subclasses
 * and same-package code can read or overwrite it directly, which bypasses the one-time release
 * guard kept in mDisposed.
 */
public class CoreElement {

  static {
    // Runs once, when the class is initialized. The constructor, wrap and the from* factories all
    // belong to this class, and invoking any of them first triggers initialization. So
    // ArcGISRuntimeEnvironment.initialize has completed before any native call made through this
    // class can start.
    ArcGISRuntimeEnvironment.initialize();
  }

  /**
   * Raw native handle of the element; 0 means no native element is attached. That is the state
   * after releaseNative has run. getHandle returns the field unchanged, so after dispose every
   * getter passes 0 to its native function.
   */
  protected long handle;

  /**
   * Guards releaseNative so the native destroy runs at most once per instance. This holds when
   * dispose is called repeatedly, and when it races with finalize on the finalizer thread.
   * compareAndSet from false to true lets only the first caller through, without a lock.
   */
  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  /**
   * Allocates a native element immediately through nativeCreate. wrap relies on this constructor
   * and then destroys that allocation at once. Both paths therefore leave the instance owning
   * exactly one current handle.
   */
  public CoreElement() {
    handle = nativeCreate();
  }

  // Wraps a native element handle; returns null for a zero handle. The handle created by the constructor is
  // destroyed and replaced by the given one.
  public static CoreElement wrap(long handle) {
    CoreElement element = null;
    // A zero handle short-circuits before any object is created, so wrap(0) makes no native call.
    // Because every from* factory ends in wrap, each of them returns null whenever its native
    // conversion yields 0.
    if (handle != 0) {
      element = new CoreElement();
      long temp;
      // The constructor's handle is checked before destroying it, so a zero from nativeCreate
      // never reaches nativeDestroy. releaseNative applies the same zero check.
      if ((temp = element.handle) != 0) {
        nativeDestroy(temp);
      }
      // From here the element owns the given handle: a later dispose or finalize destroys it, so
      // nothing else should destroy it too. Example: wrap(h) with h nonzero runs nativeCreate once
      // and nativeDestroy once on that new handle, and leaves handle equal to h.
      element.handle = handle;
    }
    return element;
  }

  /**
   * Returns the value stored as this variant's 64-bit integer.
   */
  public long getInt64() {
    // Reads through getHandle rather than the field, so a subclass overriding getHandle changes
    // which native element every getter reads. No comparison with getObjectType happens here.
    // Choosing the getter that matches the stored kind is left to the caller.
    return nativeGetValueAsInt64(getHandle());
  }

  /** Returns the value stored as this variant's 32-bit integer.
   */
  public int getInt32() {
    // Java int is 32-bit signed, so the whole Int32 range, -2147483648 to 2147483647, comes back
    // without any widening or narrowing in Java.
    return nativeGetValueAsInt32(getHandle());
  }

  /** Returns the value stored as this variant's 16-bit integer.
   */
  public short getInt16() {
    // Returned as short, whose range of -32768 to 32767 is exactly the Int16 range.
    return nativeGetValueAsInt16(getHandle());
  }

  /** Returns the value stored as this variant's 8-bit integer.
   */
  public byte getInt8() {
    // Returned as byte, the only Java integer type with the Int8 range of -128 to 127.
    return nativeGetValueAsInt8(getHandle());
  }

  /**
   * Returns the value stored as this variant's unsigned 64-bit integer.
   */
  public long getUInt64() {
    // Java has no unsigned 64-bit type, so this returns a signed long, and values of 2^63 or more
    // cannot appear as positive numbers in it. Callers that need such values treat the result with
    // Long.toUnsignedString or Long.compareUnsigned rather than ordinary signed arithmetic.
    return nativeGetValueAsUInt64(getHandle());
  }

  /**
   * Returns the value stored as this variant's unsigned 32-bit integer.
   */
  public long getUInt32() {
    // Widened to long because UInt32 reaches 4294967295, which is past Integer.MAX_VALUE of
    // 2147483647. A long holds the whole range from 0 to 4294967295 as positive numbers.
    return nativeGetValueAsUInt32(getHandle());
  }

  /** Returns the value stored as this variant's unsigned 16-bit integer.
   */
  public int getUInt16() {
    // Widened to int because UInt16 reaches 65535, past the short maximum of 32767. In a short,
    // 65535 would read as -1.
    return nativeGetValueAsUInt16(getHandle());
  }

  /** Returns the value stored as this variant's unsigned 8-bit integer.
   */
  public short getUInt8() {
    // Widened to short because UInt8 reaches 255, which a byte would show as -1. A short holds 0
    // to 255 directly.
    return nativeGetValueAsUInt8(getHandle());
  }

  /** Returns the value stored as this variant's String, decoded from UTF-8, or null if there is none.
   */
  public String getString() {
    // The native side returns raw bytes rather than a Java String, and the decoding happens here.
    // A null array is kept as a null result, so callers can tell a missing value from an empty
    // string, which decodes from a zero-length array.
    byte[] byteArray = nativeGetValueAsString(getHandle());
    String string = null;
    if(byteArray != null) {
      try {
        // UTF-8 is one of the charsets every Java platform must support, so looking it up by name
        // succeeds on any conforming runtime.
        string = new String(byteArray, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        // The checked UnsupportedEncodingException is rethrown as an unchecked
        // ArcGISRuntimeException with the COMMONUSERDEFINEDFAILURE code and the original exception
        // as its cause. getString needs no throws clause, and callers can still inspect what
        // failed.
        throw new ArcGISRuntimeException(ErrorCode.COMMONUSERDEFINEDFAILURE.getValue(), ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME, null, null, e);
      }
    }
    return string;
  }

  /**
   * Returns the value stored as this variant's Buffer.
   */
  public byte[] getBuffer() {
    // Unlike getString, the bytes go back exactly as the native call delivers them: no decoding
    // and no copying happen in Java. A null from the native call passes straight through to the
    // caller.
    return nativeGetValueAsBuffer(getHandle());
  }

  /** Returns the value stored as this variant's float.
   */
  public float getFloat32() {
    // float is the 32-bit IEEE 754 type, the same width as the stored Float32, so Java performs no
    // conversion on the way out.
    return nativeGetValueAsFloat32(getHandle());
  }

  /** Returns the value stored as this variant's double.
   */
  public double getFloat64() {
    // double is the 64-bit IEEE 754 type, matching Float64, so the value arrives without rounding
    // in Java.
    return nativeGetValueAsFloat64(getHandle());
  }

  /**
   * Returns the value stored as this variant's bool.
   */
  public boolean getBool() {
    // The native function already returns a Java boolean, so no mapping from an integer flag
    // happens on this side.
    return nativeGetValueAsBool(getHandle());
  }

  /**
   * Returns the ObjectType of this Element.
   *
   * @return an ObjectType enumerator describing the type of this Element.
   */
  public ObjectType getObjectType() {
    // Translates the native integer code with ObjectType.fromValue. The result tells a caller
    // which get* method matches the stored value, and checking it first keeps reads to the right
    // getter.
    return ObjectType.fromValue(nativeGetObjectType(getHandle()));
  }

  /**
   * Returns the value stored as this variant's CoreArray object.
   */
  public CoreArray getArray(){
    // Two steps: nativeGetValueAsArray yields a raw handle, and CoreArray.createFromHandle builds
    // the Java object from it. The method returns whatever that factory gives. Every wrapper
    // getter below repeats this pattern and differs only in which native function and which
    // factory it calls.
    return CoreArray.createFromHandle(nativeGetValueAsArray(getHandle()));
  }

  /** Returns the value stored as this variant's CoreGeometry object.
   */
  public CoreGeometry getGeometry(){
    // Object creation is delegated entirely to CoreGeometry.createFromHandle, so the choice of
    // Java object for the returned handle is made there, not in this class.
    return CoreGeometry.createFromHandle(nativeGetValueAsGeometry(getHandle()));
  }

  /** Returns the value stored as this variant's SpatialReference object.
   */
  public CoreSpatialReference getSpatialReference(){
    // Pairs with fromSpatialReference: a value stored through that factory is read back here as a
    // CoreSpatialReference. The round trip crosses into native code once in each direction.
    return CoreSpatialReference.createFromHandle(nativeGetValueAsSpatialReference(getHandle()));
  }

  /** Returns the value stored as this variant's CodedValue object.
   */
  public CoreCodedValue getCodedValue(){
    // Pairs with fromCodedValue. The handle from the native getter goes to
    // CoreCodedValue.createFromHandle without any inspection in Java.
    return CoreCodedValue.createFromHandle(nativeGetValueAsCodedValue(getHandle()));
  }

  /** Returns the value stored as this variant's RelationshipInfo object.
   */
  public CoreRelationshipInfo getRelationshipInfo(){
    return CoreRelationshipInfo.createFromHandle(nativeGetValueAsRelationshipInfo(getHandle()));
  }

  /** Returns the value stored as this variant's Field object.
   */
  public CoreField getField(){
    // The native getter and the factory must agree on the kind of handle. Pairing
    // nativeGetValueAsField with CoreField.createFromHandle is what keeps this getter consistent
    // with fromField.
    return CoreField.createFromHandle(nativeGetValueAsField(getHandle()));
  }

  /** Returns the value stored as this variant's LocatorAttribute object.
   */
  public CoreLocatorAttribute getLocatorAttribute(){
    return CoreLocatorAttribute.createFromHandle(nativeGetValueAsLocatorAttribute(getHandle()));
  }

  /** Returns the value stored as this variant's FeatureType object.
   */
  public CoreFeatureType getFeatureType(){
    return CoreFeatureType.createFromHandle(nativeGetValueAsFeatureType(getHandle()));
  }

  /** Returns the value stored as this variant's CoreElevationSource object.
   */
  public CoreElevationSource getElevationSource(){
    // Elevation sources are read through their own native function. Calling a different get* on an
    // element that holds one uses a different native function, so the kind check through
    // getObjectType belongs before the call.
    return CoreElevationSource.createFromHandle(nativeGetValueAsElevationSource(getHandle()));
  }

  /** Returns the value stored as this variant's CoreMap object.
   */
  public CoreMap getMap(){
    // Maps and scenes have separate native getters, so the stored kind decides whether getMap or
    // getScene is the right call.
    return CoreMap.createFromHandle(nativeGetValueAsMap(getHandle()));
  }

  /** Returns the value stored as this variant's CoreScene object.
   */
  public CoreScene getScene(){
    // Counterpart of getMap for scenes, pairing with fromScene and handing the returned handle to
    // CoreScene.createFromHandle.
    return CoreScene.createFromHandle(nativeGetValueAsScene(getHandle()));
  }

  /** Returns the value stored as this variant's FeatureTemplate object.
   */
  public CoreFeatureTemplate getFeatureTemplate(){
    return CoreFeatureTemplate.createFromHandle(nativeGetValueAsFeatureTemplate(getHandle()));
  }

  /** Returns the value stored as this variant's Domain object.
   */
  public CoreDomain getDomain(){
    return CoreDomain.createFromHandle(nativeGetValueAsDomain(getHandle()));
  }

  /** Returns the value stored as this variant's FeatureSubtype object.
   */
  public CoreFeatureSubtype getFeatureSubtype(){
    return CoreFeatureSubtype.createFromHandle(nativeGetValueAsFeatureSubtype(getHandle()));
  }

  /** Returns the value stored as this variant's RouteParameters object.
   */
  public CoreRouteParameters getRouteParameters(){
    return CoreRouteParameters.createFromHandle(nativeGetValueAsRouteParameters(getHandle()));
  }

  /**
   * Returns the value stored as this variant's ImageFrame object.
   */
  public CoreImageFrame getImageFrame() {
    // Same two-step pattern as the other wrapper getters; the factory used is
    // CoreImageFrame.createFromHandle, which pairs with fromImageFrame.
    return CoreImageFrame.createFromHandle(nativeGetValueAsImageFrame(getHandle()));
  }

  /**
   * Returns the value stored as this variant's CoreSymbol object.
   */
  public CoreSymbol getSymbol(){
    // Symbols and symbol layers have separate native getters, so a stored symbol is read here and
    // a stored symbol layer through getSymbolLayer.
    return CoreSymbol.createFromHandle(nativeGetValueAsSymbol(getHandle()));
  }

  /** Returns the value stored as this variant's SymbolLayer object.
   */
  public CoreSymbolLayer getSymbolLayer(){
    return CoreSymbolLayer.createFromHandle(nativeGetValueAsSymbolLayer(getHandle()));
  }

  /** Returns the value stored as this variant's RestrictionAttribute object.
   */
  public CoreRestrictionAttribute getRestrictionAttribute(){
    return CoreRestrictionAttribute.createFromHandle(nativeGetValueAsRestrictionAttribute(getHandle()));
  }

  /** Returns the value stored as this variant's CostAttribute object.
   */
  public CoreCostAttribute getCostAttribute(){
    return CoreCostAttribute.createFromHandle(nativeGetValueAsCostAttribute(getHandle()));
  }

  /** Returns the value stored as this variant's GeographicTransformationStep object.
   */
  public CoreGeographicTransformationStep getGeographicTransformationStep(){
    // Geographic and horizontal-vertical transformation steps are distinct stored kinds. Each has
    // its own native function and factory, and the stored kind selects between this getter and the
    // next one.
    return CoreGeographicTransformationStep.createFromHandle(nativeGetValueAsGeographicTransformationStep(getHandle()));
  }

  /** Returns the value stored as this variant's HorizontalVerticalTransformationStep object.
   */
  public CoreHorizontalVerticalTransformationStep getHorizontalVerticalTransformationStep(){
    // The call is split over two lines only for length; it follows the same
    // native-getter-then-factory order as the other wrapper getters.
    return CoreHorizontalVerticalTransformationStep.createFromHandle(
            nativeGetValueAsHorizontalVerticalTransformationStep(getHandle()));
  }

  /** Returns the value stored as this variant's DatumTransformation object.
   */
  public CoreDatumTransformation getDatumTransformation(){
    // Pairs with fromDatumTransformation, and wrapping is done by
    // CoreDatumTransformation.createFromHandle.
    return CoreDatumTransformation.createFromHandle(nativeGetValueAsDatumTransformation(getHandle()));
  }

  /** Returns the value stored as this variant's GeometricEffect object.
   */
  public CoreGeometricEffect getGeometricEffect(){
    return CoreGeometricEffect.createFromHandle(nativeGetValueAsGeometricEffect(getHandle()));
  }

  /**
   * The getters from here on carry no Javadoc but work like those above. Each one reads the
   * handle, calls one nativeGetValueAs* function and passes the result to one factory or enum
   * lookup.
   */
  public CoreAnalysisOverlay getAnalysisOverlay() {
    return CoreAnalysisOverlay.createFromHandle(nativeGetValueAsAnalysisOverlay(getHandle()));
  }

  public CoreAnnotationSublayer getAnnotationSublayer() {
    return CoreAnnotationSublayer.createFromHandle(nativeGetValueAsAnnotationSublayer(getHandle()));
  }

  public CoreArcGISFeature getArcGISFeature() {
    // Reading an ArcGIS feature uses its own native function and CoreArcGISFeature's own factory,
    // separate from getFeature further down.
    return CoreArcGISFeature.createFromHandle(nativeGetValueAsArcGISFeature(getHandle()));
  }

  public CoreArcGISFeatureTable getArcGISFeatureTable() {
    // Unlike its neighbours, this getter builds the object through the base
    // CoreFeatureTable.createFromHandle and casts the result. The cast relies on that factory
    // producing a CoreArcGISFeatureTable for this handle; any other subtype raises
    // ClassCastException at run time, while a null result passes the cast unchanged.
    return (CoreArcGISFeatureTable) CoreFeatureTable.createFromHandle(nativeGetValueAsArcGISFeatureTable(getHandle()));
  }

  public CoreArcGISSublayer getArcGISSublayer() {
    return CoreArcGISSublayer.createFromHandle(nativeGetValueAsArcGISSublayer(getHandle()));
  }

  public CoreAttachment getAttachment() {
    return CoreAttachment.createFromHandle(nativeGetValueAsAttachment(getHandle()));
  }

  public CoreAttributeParameterValue getAttributeParameterValue() {
    // The stored parameter value is wrapped by CoreAttributeParameterValue.createFromHandle,
    // pairing with fromAttributeParameterValue.
    return CoreAttributeParameterValue.createFromHandle(nativeGetValueAsAttributeParameterValue(getHandle()));
  }

  public CoreBookmark getBookmark() {
    return CoreBookmark.createFromHandle(nativeGetValueAsBookmark(getHandle()));
  }

  public CoreClassBreak getClassBreak() {
    return CoreClassBreak.createFromHandle(nativeGetValueAsClassBreak(getHandle()));
  }

  public CoreClosestFacilityParameters getClosestFacilityParameters() {
    return CoreClosestFacilityParameters.createFromHandle(nativeGetValueAsClosestFacilityParameters(getHandle()));
  }

  public CoreClosestFacilityResult getClosestFacilityResult() {
    return CoreClosestFacilityResult.createFromHandle(nativeGetValueAsClosestFacilityResult(getHandle()));
  }

  public CoreClosestFacilityRoute getClosestFacilityRoute() {
    return CoreClosestFacilityRoute.createFromHandle(nativeGetValueAsClosestFacilityRoute(getHandle()));
  }

  public CoreDateTime getDateTime() {
    // Date-times come back as a CoreDateTime wrapper rather than a Java time type, so any
    // conversion to java.time happens elsewhere.
    return CoreDateTime.createFromHandle(nativeGetValueAsDateTime(getHandle()));
  }

  public CoreDictionary getDictionary() {
    // A stored dictionary comes back as a CoreDictionary built from the native handle. Its entries
    // are read through that wrapper, not through this class.
    return CoreDictionary.createFromHandle(nativeGetValueAsDictionary(getHandle()));
  }

  public CoreDictionarySymbolStyleConfiguration getDictionarySymbolStyleConfiguration() {
    return CoreDictionarySymbolStyleConfiguration.createFromHandle(nativeGetValueAsDictionarySymbolStyleConfiguration(getHandle()));
  }

  public CoreDirectionEvent getDirectionEvent() {
    return CoreDirectionEvent.createFromHandle(nativeGetValueAsDirectionEvent(getHandle()));
  }

  public CoreDirectionManeuver getDirectionManeuver() {
    return CoreDirectionManeuver.createFromHandle(nativeGetValueAsDirectionManeuver(getHandle()));
  }

  public CoreDirectionMessage getDirectionMessage() {
    return CoreDirectionMessage.createFromHandle(nativeGetValueAsDirectionMessage(getHandle()));
  }

  public CoreDistanceSymbolRange getDistanceSymbolRange() {
    return CoreDistanceSymbolRange.createFromHandle(nativeGetValueAsDistanceSymbolRange(getHandle()));
  }

  public CoreDownloadPreplannedOfflineMapParameters getDownloadPreplannedOfflineMapParameters() {
    return CoreDownloadPreplannedOfflineMapParameters.createFromHandle(nativeGetValueAsDownloadPreplannedOfflineMapParameters(getHandle()));
  }

  public CoreENCDataset getENCDataset() {
    return CoreENCDataset.createFromHandle(nativeGetValueAsENCDataset(getHandle()));
  }

  public CoreENCFeature getENCFeature() {
    return CoreENCFeature.createFromHandle(nativeGetValueAsENCFeature(getHandle()));
  }

  public CoreEditResult getEditResult() {
    return CoreEditResult.createFromHandle(nativeGetValueAsEditResult(getHandle()));
  }

  public CoreError getError() {
    // A stored error is returned as an ordinary CoreError value. Nothing is thrown here, so
    // callers decide whether the error should become an exception.
    return CoreError.createFromHandle(nativeGetValueAsError(getHandle()));
  }

  public CoreEstimateTileCacheSizeResult getEstimateTileCacheSizeResult() {
    return CoreEstimateTileCacheSizeResult.createFromHandle(nativeGetValueAsEstimateTileCacheSizeResult(getHandle()));
  }

  public CoreExportTileCacheParameters getExportTileCacheParameters() {
    return CoreExportTileCacheParameters.createFromHandle(nativeGetValueAsExportTileCacheParameters(getHandle()));
  }

  public CoreExportVectorTilesParameters getExportVectorTilesParameters() {
    return CoreExportVectorTilesParameters.createFromHandle(nativeGetValueAsExportVectorTilesParameters(getHandle()));
  }

  public CoreExtensionLicense getExtensionLicense() {
    return CoreExtensionLicense.createFromHandle(nativeGetValueAsExtensionLicense(getHandle()));
  }

  public CoreFacility getFacility() {
    return CoreFacility.createFromHandle(nativeGetValueAsFacility(getHandle()));
  }

  public CoreFeature getFeature() {
    // General feature getter; getArcGISFeature above is the variant for the ArcGIS-specific
    // feature kind.
    return CoreFeature.createFromHandle(nativeGetValueAsFeature(getHandle()));
  }

  public CoreFeatureCollectionTable getFeatureCollectionTable() {
    return CoreFeatureCollectionTable.createFromHandle(nativeGetValueAsFeatureCollectionTable(getHandle()));
  }

  public CoreFeatureEditResult getFeatureEditResult() {
    return CoreFeatureEditResult.createFromHandle(nativeGetValueAsFeatureEditResult(getHandle()));
  }

  public CoreFeatureQueryResult getFeatureQueryResult() {
    return CoreFeatureQueryResult.createFromHandle(nativeGetValueAsFeatureQueryResult(getHandle()));
  }

  public CoreFeatureTable getFeatureTable() {
    // Unlike getArcGISFeatureTable, this returns the base factory's result with no cast, so
    // whatever subtype that factory builds reaches the caller as a CoreFeatureTable.
    return CoreFeatureTable.createFromHandle(nativeGetValueAsFeatureTable(getHandle()));
  }

  public CoreFeatureTableEditResult getFeatureTableEditResult() {
    return CoreFeatureTableEditResult.createFromHandle(nativeGetValueAsFeatureTableEditResult(getHandle()));
  }

  public CoreGUID getGUID() {
    // GUIDs stay native-backed as CoreGUID objects rather than being turned into java.util.UUID
    // here.
    return CoreGUID.createFromHandle(nativeGetValueAsGUID(getHandle()));
  }

  public CoreGenerateGeodatabaseParameters getGenerateGeodatabaseParameters() {
    return CoreGenerateGeodatabaseParameters.createFromHandle(nativeGetValueAsGenerateGeodatabaseParameters(getHandle()));
  }

  public CoreGenerateLayerOption getGenerateLayerOption() {
    return CoreGenerateLayerOption.createFromHandle(nativeGetValueAsGenerateLayerOption(getHandle()));
  }

  public CoreGenerateOfflineMapParameterOverrides getGenerateOfflineMapParameterOverrides() {
    return CoreGenerateOfflineMapParameterOverrides.createFromHandle(nativeGetValueAsGenerateOfflineMapParameterOverrides(getHandle()));
  }

  public CoreGenerateOfflineMapParameters getGenerateOfflineMapParameters() {
    return CoreGenerateOfflineMapParameters.createFromHandle(nativeGetValueAsGenerateOfflineMapParameters(getHandle()));
  }

  public CoreGeoPackageFeatureTable getGeoPackageFeatureTable() {
    // GeoPackage feature tables use their own native function and factory, separate from
    // getFeatureTable.
    return CoreGeoPackageFeatureTable.createFromHandle(nativeGetValueAsGeoPackageFeatureTable(getHandle()));
  }

  public CoreGeoPackageRaster getGeoPackageRaster() {
    return CoreGeoPackageRaster.createFromHandle(nativeGetValueAsGeoPackageRaster(getHandle()));
  }

  public CoreGeocodeResult getGeocodeResult() {
    return CoreGeocodeResult.createFromHandle(nativeGetValueAsGeocodeResult(getHandle()));
  }

  public CoreGeodatabase getGeodatabase() {
    return CoreGeodatabase.createFromHandle(nativeGetValueAsGeodatabase(getHandle()));
  }

  public CoreGeodatabaseDeltaInfo getGeodatabaseDeltaInfo() {
    return CoreGeodatabaseDeltaInfo.createFromHandle(nativeGetValueAsGeodatabaseDeltaInfo(getHandle()));
  }

  public CoreGeodatabaseFeatureTable getGeodatabaseFeatureTable() {
    // Geodatabase feature tables likewise have a dedicated native function and call
    // CoreGeodatabaseFeatureTable.createFromHandle directly, without going through the base
    // feature table factory.
    return CoreGeodatabaseFeatureTable.createFromHandle(nativeGetValueAsGeodatabaseFeatureTable(getHandle()));
  }

  public CoreGeoprocessingFeatureSet getGeoprocessingFeatureSet() {
    return CoreGeoprocessingFeatureSet.createFromHandle(nativeGetValueAsGeoprocessingFeatureSet(getHandle()));
  }

  public CoreGeoprocessingParameter getGeoprocessingParameter() {
    return CoreGeoprocessingParameter.createFromHandle(nativeGetValueAsGeoprocessingParameter(getHandle()));
  }

  public CoreGeoprocessingParameterInfo getGeoprocessingParameterInfo() {
    return CoreGeoprocessingParameterInfo.createFromHandle(nativeGetValueAsGeoprocessingParameterInfo(getHandle()));
  }

  public CoreGeoprocessingParameters getGeoprocessingParameters() {
    return CoreGeoprocessingParameters.createFromHandle(nativeGetValueAsGeoprocessingParameters(getHandle()));
  }

  public CoreGraphic getGraphic() {
    // Pairs with fromGraphic; wrapping is delegated to CoreGraphic.createFromHandle.
    return CoreGraphic.createFromHandle(nativeGetValueAsGraphic(getHandle()));
  }

  public CoreGraphicsOverlay getGraphicsOverlay() {
    return CoreGraphicsOverlay.createFromHandle(nativeGetValueAsGraphicsOverlay(getHandle()));
  }

  public CoreIdInfo getIdInfo() {
    return CoreIdInfo.createFromHandle(nativeGetValueAsIdInfo(getHandle()));
  }

  public CoreIdentifyGraphicsOverlayResult getIdentifyGraphicsOverlayResult() {
    return CoreIdentifyGraphicsOverlayResult.createFromHandle(nativeGetValueAsIdentifyGraphicsOverlayResult(getHandle()));
  }

  public CoreIdentifyLayerResult getIdentifyLayerResult() {
    return CoreIdentifyLayerResult.createFromHandle(nativeGetValueAsIdentifyLayerResult(getHandle()));
  }

  public CoreImage getImage() {
    return CoreImage.createFromHandle(nativeGetValueAsImage(getHandle()));
  }

  public CoreImageOverlay getImageOverlay() {
    return CoreImageOverlay.createFromHandle(nativeGetValueAsImageOverlay(getHandle()));
  }

  public CoreIncident getIncident() {
    return CoreIncident.createFromHandle(nativeGetValueAsIncident(getHandle()));
  }

  public CoreItemResourceCache getItemResourceCache() {
    return CoreItemResourceCache.createFromHandle(nativeGetValueAsItemResourceCache(getHandle()));
  }

  public CoreJob getJob() {
    // A stored job comes back as a CoreJob wrapper around the native handle. Its progress or
    // messages are read through that wrapper, not through this element.
    return CoreJob.createFromHandle(nativeGetValueAsJob(getHandle()));
  }

  public CoreJobMessage getJobMessage() {
    return CoreJobMessage.createFromHandle(nativeGetValueAsJobMessage(getHandle()));
  }

  public CoreKMLGeometry getKMLGeometry() {
    return CoreKMLGeometry.createFromHandle(nativeGetValueAsKMLGeometry(getHandle()));
  }

  public CoreKMLNode getKMLNode() {
    return CoreKMLNode.createFromHandle(nativeGetValueAsKMLNode(getHandle()));
  }

  public CoreLabelDefinition getLabelDefinition() {
    return CoreLabelDefinition.createFromHandle(nativeGetValueAsLabelDefinition(getHandle()));
  }

  public CoreLabelStackSeparator getLabelStackSeparator() {
    return CoreLabelStackSeparator.createFromHandle(nativeGetValueAsLabelStackSeparator(getHandle()));
  }

  public CoreLabelingInfo getLabelingInfo() {
    return CoreLabelingInfo.createFromHandle(nativeGetValueAsLabelingInfo(getHandle()));
  }

  public CoreLayer getLayer() {
    // Pairs with fromLayer. The layer kind inside the handle is not examined here;
    // CoreLayer.createFromHandle receives it as is.
    return CoreLayer.createFromHandle(nativeGetValueAsLayer(getHandle()));
  }

  public CoreLegendInfo getLegendInfo() {
    return CoreLegendInfo.createFromHandle(nativeGetValueAsLegendInfo(getHandle()));
  }

  public CoreLevelOfDetail getLevelOfDetail() {
    return CoreLevelOfDetail.createFromHandle(nativeGetValueAsLevelOfDetail(getHandle()));
  }

  public CoreLicenseInfo getLicenseInfo() {
    return CoreLicenseInfo.createFromHandle(nativeGetValueAsLicenseInfo(getHandle()));
  }

  public CoreLocation getLocation() {
    // Location values are wrapped by CoreLocation.createFromHandle, pairing with fromLocation.
    return CoreLocation.createFromHandle(nativeGetValueAsLocation(getHandle()));
  }

  public MapServiceImageFormat getMapServiceImageFormat() {
    // Enum-valued getter: the native function returns an int code instead of a handle, and
    // MapServiceImageFormat.fromValue maps it to a constant. No native object is created or
    // wrapped in this path.
    return MapServiceImageFormat.fromValue(nativeGetValueAsMapServiceImageFormat(getHandle()));
  }

  public CoreNMEASatelliteInfo getNMEASatelliteInfo() {
    return CoreNMEASatelliteInfo.createFromHandle(nativeGetValueAsNMEASatelliteInfo(getHandle()));
  }

  public CoreOGCFeatureCollectionInfo getOGCFeatureCollectionInfo() {
    return CoreOGCFeatureCollectionInfo.createFromHandle(nativeGetValueAsOGCFeatureCollectionInfo(getHandle()));
  }

  public CoreOGCFeatureCollectionTable getOGCFeatureCollectionTable() {
    // OGC feature collection tables have a dedicated native getter and factory, pairing with
    // fromOGCFeatureCollectionTable.
    return CoreOGCFeatureCollectionTable.createFromHandle(nativeGetValueAsOGCFeatureCollectionTable(getHandle()));
  }

  public CoreOfflineCapability getOfflineCapability() {
    return CoreOfflineCapability.createFromHandle(nativeGetValueAsOfflineCapability(getHandle()));
  }

  public CoreOfflineMapCapabilities getOfflineMapCapabilities() {
    return CoreOfflineMapCapabilities.createFromHandle(nativeGetValueAsOfflineMapCapabilities(getHandle()));
  }

  public CoreOfflineMapParametersKey getOfflineMapParametersKey() {
    return CoreOfflineMapParametersKey.createFromHandle(nativeGetValueAsOfflineMapParametersKey(getHandle()));
  }

  public CoreOfflineMapSyncLayerResult getOfflineMapSyncLayerResult() {
    return CoreOfflineMapSyncLayerResult.createFromHandle(nativeGetValueAsOfflineMapSyncLayerResult(getHandle()));
  }

  public CoreOfflineMapSyncParameters getOfflineMapSyncParameters() {
    return CoreOfflineMapSyncParameters.createFromHandle(nativeGetValueAsOfflineMapSyncParameters(getHandle()));
  }

  public CoreOfflineMapUpdatesInfo getOfflineMapUpdatesInfo() {
    return CoreOfflineMapUpdatesInfo.createFromHandle(nativeGetValueAsOfflineMapUpdatesInfo(getHandle()));
  }

  public CoreOrderBy getOrderBy() {
    return CoreOrderBy.createFromHandle(nativeGetValueAsOrderBy(getHandle()));
  }

  public CorePointBarrier getPointBarrier() {
    return CorePointBarrier.createFromHandle(nativeGetValueAsPointBarrier(getHandle()));
  }

  public CorePolygonBarrier getPolygonBarrier() {
    return CorePolygonBarrier.createFromHandle(nativeGetValueAsPolygonBarrier(getHandle()));
  }

  public CorePolylineBarrier getPolylineBarrier() {
    return CorePolylineBarrier.createFromHandle(nativeGetValueAsPolylineBarrier(getHandle()));
  }

  public CorePopup getPopup() {
    // Pairs with fromPopup; the handle goes to CorePopup.createFromHandle.
    return CorePopup.createFromHandle(nativeGetValueAsPopup(getHandle()));
  }

  public CorePopupExpression getPopupExpression() {
    return CorePopupExpression.createFromHandle(nativeGetValueAsPopupExpression(getHandle()));
  }

  public CorePopupExpressionEvaluation getPopupExpressionEvaluation() {
    return CorePopupExpressionEvaluation.createFromHandle(nativeGetValueAsPopupExpressionEvaluation(getHandle()));
  }

  public CorePopupField getPopupField() {
    return CorePopupField.createFromHandle(nativeGetValueAsPopupField(getHandle()));
  }

  public CorePopupMedia getPopupMedia() {
    return CorePopupMedia.createFromHandle(nativeGetValueAsPopupMedia(getHandle()));
  }

  public CorePopupRelatedFeaturesSortOrder getPopupRelatedFeaturesSortOrder() {
    return CorePopupRelatedFeaturesSortOrder.createFromHandle(nativeGetValueAsPopupRelatedFeaturesSortOrder(getHandle()));
  }

  public CorePortal getPortal() {
    return CorePortal.createFromHandle(nativeGetValueAsPortal(getHandle()));
  }

  public CorePortalItem getPortalItem() {
    // Portal items have their own native getter, distinct from getPortal directly above.
    return CorePortalItem.createFromHandle(nativeGetValueAsPortalItem(getHandle()));
  }

  public CorePreplannedMapArea getPreplannedMapArea() {
    return CorePreplannedMapArea.createFromHandle(nativeGetValueAsPreplannedMapArea(getHandle()));
  }

  public CoreQueryParameters getQueryParameters() {
    return CoreQueryParameters.createFromHandle(nativeGetValueAsQueryParameters(getHandle()));
  }

  public CoreRasterCell getRasterCell() {
    return CoreRasterCell.createFromHandle(nativeGetValueAsRasterCell(getHandle()));
  }

  public CoreRelatedFeatureQueryResult getRelatedFeatureQueryResult() {
    return CoreRelatedFeatureQueryResult.createFromHandle(nativeGetValueAsRelatedFeatureQueryResult(getHandle()));
  }

  public RelationshipConstraintViolation getRelationshipConstraintViolation() {
    // Enum-valued getter, like getMapServiceImageFormat. The int from
    // nativeGetValueAsRelationshipConstraintViolation is mapped by
    // RelationshipConstraintViolation.fromValue.
    return RelationshipConstraintViolation.fromValue(nativeGetValueAsRelationshipConstraintViolation(getHandle()));
  }

  public CoreRenderingRuleInfo getRenderingRuleInfo() {
    return CoreRenderingRuleInfo.createFromHandle(nativeGetValueAsRenderingRuleInfo(getHandle()));
  }

  public CoreRequestAttachment getRequestAttachment() {
    return CoreRequestAttachment.createFromHandle(nativeGetValueAsRequestAttachment(getHandle()));
  }

  public CoreRoute getRoute() {
    // Route and route result are separate stored kinds with separate getters, each pairing with
    // its own from* factory.
    return CoreRoute.createFromHandle(nativeGetValueAsRoute(getHandle()));
  }

  public CoreRouteResult getRouteResult() {
    return CoreRouteResult.createFromHandle(nativeGetValueAsRouteResult(getHandle()));
  }

  public CoreServiceAreaFacility getServiceAreaFacility() {
    return CoreServiceAreaFacility.createFromHandle(nativeGetValueAsServiceAreaFacility(getHandle()));
  }

  public CoreServiceAreaParameters getServiceAreaParameters() {
    return CoreServiceAreaParameters.createFromHandle(nativeGetValueAsServiceAreaParameters(getHandle()));
  }

  public CoreServiceAreaPolygon getServiceAreaPolygon() {
    return CoreServiceAreaPolygon.createFromHandle(nativeGetValueAsServiceAreaPolygon(getHandle()));
  }

  public CoreServiceAreaPolyline getServiceAreaPolyline() {
    return CoreServiceAreaPolyline.createFromHandle(nativeGetValueAsServiceAreaPolyline(getHandle()));
  }

  public CoreServiceAreaResult getServiceAreaResult() {
    return CoreServiceAreaResult.createFromHandle(nativeGetValueAsServiceAreaResult(getHandle()));
  }

  public CoreServiceFeatureTable getServiceFeatureTable() {
    // Service feature tables use their own factory here, unlike getArcGISFeatureTable, which goes
    // through the base factory and a cast.
    return CoreServiceFeatureTable.createFromHandle(nativeGetValueAsServiceFeatureTable(getHandle()));
  }

  public CoreServiceVersionInfo getServiceVersionInfo() {
    return CoreServiceVersionInfo.createFromHandle(nativeGetValueAsServiceVersionInfo(getHandle()));
  }

  public CoreStatisticDefinition getStatisticDefinition() {
    return CoreStatisticDefinition.createFromHandle(nativeGetValueAsStatisticDefinition(getHandle()));
  }

  public CoreStatisticRecord getStatisticRecord() {
    return CoreStatisticRecord.createFromHandle(nativeGetValueAsStatisticRecord(getHandle()));
  }

  public CoreStatisticsQueryParameters getStatisticsQueryParameters() {
    return CoreStatisticsQueryParameters.createFromHandle(nativeGetValueAsStatisticsQueryParameters(getHandle()));
  }

  public CoreStatisticsQueryResult getStatisticsQueryResult() {
    return CoreStatisticsQueryResult.createFromHandle(nativeGetValueAsStatisticsQueryResult(getHandle()));
  }

  public CoreStop getStop() {
    // Pairs with fromStop; wrapping is delegated to CoreStop.createFromHandle.
    return CoreStop.createFromHandle(nativeGetValueAsStop(getHandle()));
  }

  public CoreSubtypeSublayer getSubtypeSublayer() {
    return CoreSubtypeSublayer.createFromHandle(nativeGetValueAsSubtypeSublayer(getHandle()));
  }

  public CoreSuggestResult getSuggestResult() {
    return CoreSuggestResult.createFromHandle(nativeGetValueAsSuggestResult(getHandle()));
  }

  public CoreSymbolStyle getSymbolStyle() {
    return CoreSymbolStyle.createFromHandle(nativeGetValueAsSymbolStyle(getHandle()));
  }

  public CoreSymbolStyleSearchParameters getSymbolStyleSearchParameters() {
    return CoreSymbolStyleSearchParameters.createFromHandle(nativeGetValueAsSymbolStyleSearchParameters(getHandle()));
  }

  public CoreSymbolStyleSearchResult getSymbolStyleSearchResult() {
    return CoreSymbolStyleSearchResult.createFromHandle(nativeGetValueAsSymbolStyleSearchResult(getHandle()));
  }

  public CoreSyncGeodatabaseParameters getSyncGeodatabaseParameters() {
    return CoreSyncGeodatabaseParameters.createFromHandle(nativeGetValueAsSyncGeodatabaseParameters(getHandle()));
  }

  public CoreSyncLayerOption getSyncLayerOption() {
    return CoreSyncLayerOption.createFromHandle(nativeGetValueAsSyncLayerOption(getHandle()));
  }

  public CoreSyncLayerResult getSyncLayerResult() {
    return CoreSyncLayerResult.createFromHandle(nativeGetValueAsSyncLayerResult(getHandle()));
  }

  public CoreTileCache getTileCache() {
    return CoreTileCache.createFromHandle(nativeGetValueAsTileCache(getHandle()));
  }

  public TileImageFormat getTileImageFormat() {
    // Enum-valued getter: TileImageFormat.fromValue converts the int code, and it pairs with
    // fromTileImageFormat, which sends getValue of the constant.
    return TileImageFormat.fromValue(nativeGetValueAsTileImageFormat(getHandle()));
  }

  public CoreTransportationNetworkDataset getTransportationNetworkDataset() {
    return CoreTransportationNetworkDataset.createFromHandle(nativeGetValueAsTransportationNetworkDataset(getHandle()));
  }

  public CoreTravelMode getTravelMode() {
    return CoreTravelMode.createFromHandle(nativeGetValueAsTravelMode(getHandle()));
  }

  public CoreUniqueValue getUniqueValue() {
    return CoreUniqueValue.createFromHandle(nativeGetValueAsUniqueValue(getHandle()));
  }

  public CoreUtilityAssetGroup getUtilityAssetGroup() {
    return CoreUtilityAssetGroup.createFromHandle(nativeGetValueAsUtilityAssetGroup(getHandle()));
  }

  public CoreUtilityAssetType getUtilityAssetType() {
    return CoreUtilityAssetType.createFromHandle(nativeGetValueAsUtilityAssetType(getHandle()));
  }

  public CoreUtilityAssociation getUtilityAssociation() {
    return CoreUtilityAssociation.createFromHandle(nativeGetValueAsUtilityAssociation(getHandle()));
  }

  public CoreUtilityCategory getUtilityCategory() {
    return CoreUtilityCategory.createFromHandle(nativeGetValueAsUtilityCategory(getHandle()));
  }

  public CoreUtilityDomainNetwork getUtilityDomainNetwork() {
    return CoreUtilityDomainNetwork.createFromHandle(nativeGetValueAsUtilityDomainNetwork(getHandle()));
  }

  public CoreUtilityElement getUtilityElement() {
    // Utility elements are wrapped by CoreUtilityElement.createFromHandle and pair with
    // fromUtilityElement.
    return CoreUtilityElement.createFromHandle(nativeGetValueAsUtilityElement(getHandle()));
  }

  public CoreUtilityFunctionTraceResult getUtilityFunctionTraceResult() {
    return CoreUtilityFunctionTraceResult.createFromHandle(nativeGetValueAsUtilityFunctionTraceResult(getHandle()));
  }

  public CoreUtilityGeometryTraceResult getUtilityGeometryTraceResult() {
    return CoreUtilityGeometryTraceResult.createFromHandle(nativeGetValueAsUtilityGeometryTraceResult(getHandle()));
  }

  public CoreUtilityNamedTraceConfiguration getUtilityNamedTraceConfiguration() {
    return CoreUtilityNamedTraceConfiguration.createFromHandle(nativeGetValueAsUtilityNamedTraceConfiguration(getHandle()));
  }

  public CoreUtilityNetwork getUtilityNetwork() {
    return CoreUtilityNetwork.createFromHandle(nativeGetValueAsUtilityNetwork(getHandle()));
  }

  public CoreUtilityNetworkAttribute getUtilityNetworkAttribute() {
    return CoreUtilityNetworkAttribute.createFromHandle(nativeGetValueAsUtilityNetworkAttribute(getHandle()));
  }

  public CoreUtilityNetworkSource getUtilityNetworkSource() {
    return CoreUtilityNetworkSource.createFromHandle(nativeGetValueAsUtilityNetworkSource(getHandle()));
  }

  public CoreUtilityPropagator getUtilityPropagator() {
    return CoreUtilityPropagator.createFromHandle(nativeGetValueAsUtilityPropagator(getHandle()));
  }

  public CoreUtilityTerminal getUtilityTerminal() {
    return CoreUtilityTerminal.createFromHandle(nativeGetValueAsUtilityTerminal(getHandle()));
  }

  public CoreUtilityTerminalConfiguration getUtilityTerminalConfiguration() {
    return CoreUtilityTerminalConfiguration.createFromHandle(nativeGetValueAsUtilityTerminalConfiguration(getHandle()));
  }

  public CoreUtilityTerminalConfigurationPath getUtilityTerminalConfigurationPath() {
    return CoreUtilityTerminalConfigurationPath.createFromHandle(nativeGetValueAsUtilityTerminalConfigurationPath(getHandle()));
  }

  public CoreUtilityTerminalPath getUtilityTerminalPath() {
    return CoreUtilityTerminalPath.createFromHandle(nativeGetValueAsUtilityTerminalPath(getHandle()));
  }

  public CoreUtilityTier getUtilityTier() {
    return CoreUtilityTier.createFromHandle(nativeGetValueAsUtilityTier(getHandle()));
  }

  public CoreUtilityTierGroup getUtilityTierGroup() {
    return CoreUtilityTierGroup.createFromHandle(nativeGetValueAsUtilityTierGroup(getHandle()));
  }

  public CoreUtilityTraceFunction getUtilityTraceFunction() {
    return CoreUtilityTraceFunction.createFromHandle(nativeGetValueAsUtilityTraceFunction(getHandle()));
  }

  public CoreUtilityTraceFunctionBarrier getUtilityTraceFunctionBarrier() {
    return CoreUtilityTraceFunctionBarrier.createFromHandle(nativeGetValueAsUtilityTraceFunctionBarrier(getHandle()));
  }

  public CoreUtilityTraceFunctionOutput getUtilityTraceFunctionOutput() {
    return CoreUtilityTraceFunctionOutput.createFromHandle(nativeGetValueAsUtilityTraceFunctionOutput(getHandle()));
  }

  public CoreUtilityTraceResult getUtilityTraceResult() {
    return CoreUtilityTraceResult.createFromHandle(nativeGetValueAsUtilityTraceResult(getHandle()));
  }

  public UtilityTraceResultType getUtilityTraceResultType() {
    // Last enum-valued getter: UtilityTraceResultType.fromValue maps the int code, pairing with
    // fromUtilityTraceResultType.
    return UtilityTraceResultType.fromValue(nativeGetValueAsUtilityTraceResultType(getHandle()));
  }

  public CoreVectorMarkerSymbolElement getVectorMarkerSymbolElement() {
    return CoreVectorMarkerSymbolElement.createFromHandle(nativeGetValueAsVectorMarkerSymbolElement(getHandle()));
  }

  public CoreVectorTileCache getVectorTileCache() {
    // Vector tile caches have their own native getter, separate from getTileCache.
    return CoreVectorTileCache.createFromHandle(nativeGetValueAsVectorTileCache(getHandle()));
  }

  public CoreWFSFeatureTable getWFSFeatureTable() {
    return CoreWFSFeatureTable.createFromHandle(nativeGetValueAsWFSFeatureTable(getHandle()));
  }

  public CoreWFSLayerInfo getWFSLayerInfo() {
    return CoreWFSLayerInfo.createFromHandle(nativeGetValueAsWFSLayerInfo(getHandle()));
  }

  public CoreWMSFeature getWMSFeature() {
    return CoreWMSFeature.createFromHandle(nativeGetValueAsWMSFeature(getHandle()));
  }

  public CoreWMSLayerInfo getWMSLayerInfo() {
    return CoreWMSLayerInfo.createFromHandle(nativeGetValueAsWMSLayerInfo(getHandle()));
  }

  public CoreWMSSublayer getWMSSublayer() {
    return CoreWMSSublayer.createFromHandle(nativeGetValueAsWMSSublayer(getHandle()));
  }

  public CoreWMTSLayerInfo getWMTSLayerInfo() {
    return CoreWMTSLayerInfo.createFromHandle(nativeGetValueAsWMTSLayerInfo(getHandle()));
  }

  public CoreWMTSTileMatrix getWMTSTileMatrix() {
    return CoreWMTSTileMatrix.createFromHandle(nativeGetValueAsWMTSTileMatrix(getHandle()));
  }

  public CoreWMTSTileMatrixSet getWMTSTileMatrixSet() {
    // Final wrapper getter, following the same native-getter-then-factory order as the others; it
    // pairs with fromWMTSTileMatrixSet.
    return CoreWMTSTileMatrixSet.createFromHandle(nativeGetValueAsWMTSTileMatrixSet(getHandle()));
  }

  /** Returns the native handle of this element.
   */
  public long getHandle() {
    // The value is 0 once dispose or finalize has run. The getters above read the handle only
    // through this method, and the from* factories call the same-named method on their argument
    // wrappers.
    return handle;
  }

  /**
   * Returns the stored kind as an int code. Being private, it is called only by getObjectType,
   * which maps the code with ObjectType.fromValue.
   */
  static private native int nativeGetObjectType(long self);

  /**
   * The nativeFrom* declarations take either a primitive value or another wrapper's handle, with 0
   * standing for a null wrapper. They return a native element handle that the matching from*
   * factory passes to wrap, where a 0 return becomes a null CoreElement.
   */
  static private native long nativeFromAnalysis(long handle);

  static private native long nativeFromAnalysisOverlay(long handle);

  static private native long nativeFromAnnotationSublayer(long handle);

  static private native long nativeFromArcGISFeatureTable(long handle);

  static private native long nativeFromArcGISSublayer(long handle);

  static private native long nativeFromAttachment(long handle);

  static private native long nativeFromAttributeParameterValue(long handle);

  static private native long nativeFromBookmark(long handle);

  /**
   * Primitive conversions such as this one take the Java value itself rather than a handle, so
   * there is no null case to map.
   */
  static private native long nativeFromBool(boolean value);

  static private native long nativeFromClassBreak(long handle);

  static private native long nativeFromClosestFacilityParameters(long handle);

  static private native long nativeFromClosestFacilityResult(long handle);

  static private native long nativeFromClosestFacilityRoute(long handle);

  static private native long nativeFromCodedValue(long handle);

  static private native long nativeFromColor(long handle);

  static private native long nativeFromCostAttribute(long handle);

  static private native long nativeFromDateTime(long handle);

  static private native long nativeFromDatumTransformation(long handle);

  static private native long nativeFromDictionary(long handle);

  static private native long nativeFromDictionarySymbolStyleConfiguration(long handle);

  static private native long nativeFromDirectionEvent(long handle);

  static private native long nativeFromDirectionManeuver(long handle);

  static private native long nativeFromDirectionMessage(long handle);

  static private native long nativeFromDistanceSymbolRange(long handle);

  static private native long nativeFromDomain(long handle);

  static private native long nativeFromDownloadPreplannedOfflineMapParameters(long handle);

  static private native long nativeFromENCDataset(long handle);

  static private native long nativeFromENCFeature(long handle);

  static private native long nativeFromEditResult(long handle);

  static private native long nativeFromElevationSource(long handle);

  static private native long nativeFromEstimateTileCacheSizeResult(long handle);

  static private native long nativeFromExportTileCacheParameters(long handle);

  static private native long nativeFromExportVectorTilesParameters(long handle);

  static private native long nativeFromExtensionLicense(long handle);

  static private native long nativeFromFacility(long handle);

  static private native long nativeFromFeature(long handle);

  static private native long nativeFromFeatureCollectionTable(long handle);

  static private native long nativeFromFeatureEditResult(long handle);

  static private native long nativeFromFeatureQueryResult(long handle);

  static private native long nativeFromFeatureSubtype(long handle);

  static private native long nativeFromFeatureTable(long handle);

  static private native long nativeFromFeatureTemplate(long handle);

  static private native long nativeFromFeatureType(long handle);

  static private native long nativeFromField(long handle);

  /**
   * Float32 input arrives as a Java float, so values are not rounded or widened in Java before
   * crossing.
   */
  static private native long nativeFromFloat32(float value);

  /**
   * Float64 input is a Java double, carried unchanged across the boundary.
   */
  static private native long nativeFromFloat64(double value);

  static private native long nativeFromGUID(long handle);

  static private native long nativeFromGenerateGeodatabaseParameters(long handle);

  static private native long nativeFromGenerateLayerOption(long handle);

  static private native long nativeFromGenerateOfflineMapParameterOverrides(long handle);

  static private native long nativeFromGenerateOfflineMapParameters(long handle);

  static private native long nativeFromGeocodeResult(long handle);

  static private native long nativeFromGeodatabase(long handle);

  static private native long nativeFromGeodatabaseDeltaInfo(long handle);

  static private native long nativeFromGeodatabaseFeatureTable(long handle);

  static private native long nativeFromGeographicTransformationStep(long handle);

  static private native long nativeFromGeometricEffect(long handle);

  static private native long nativeFromGeometry(long handle);

  static private native long nativeFromGeoprocessingFeatureSet(long handle);

  static private native long nativeFromGeoprocessingParameter(long handle);

  static private native long nativeFromGeoprocessingParameterInfo(long handle);

  static private native long nativeFromGeoprocessingParameters(long handle);

  static private native long nativeFromGraphic(long handle);

  static private native long nativeFromGraphicsOverlay(long handle);

  static private native long nativeFromHorizontalVerticalTransformationStep(long handle);

  static private native long nativeFromIdInfo(long handle);

  static private native long nativeFromIdentifyGraphicsOverlayResult(long handle);

  static private native long nativeFromIdentifyLayerResult(long handle);

  static private native long nativeFromImageFrame(long handle);

  static private native long nativeFromImageOverlay(long handle);

  static private native long nativeFromIncident(long handle);

  /**
   * Integer conversions take the signed Java types short, int and long for Int16, Int32 and Int64.
   */
  static private native long nativeFromInt16(short value);

  static private native long nativeFromInt32(int value);

  static private native long nativeFromInt64(long value);

  static private native long nativeFromItemResourceCache(long handle);

  static private native long nativeFromJob(long handle);

  static private native long nativeFromJobMessage(long handle);

  static private native long nativeFromKMLGeometry(long handle);

  static private native long nativeFromKMLNode(long handle);

  static private native long nativeFromLabelDefinition(long handle);

  static private native long nativeFromLabelStackSeparator(long handle);

  static private native long nativeFromLabelingInfo(long handle);

  static private native long nativeFromLayer(long handle);

  static private native long nativeFromLegendInfo(long handle);

  static private native long nativeFromLevelOfDetail(long handle);

  static private native long nativeFromLicenseInfo(long handle);

  static private native long nativeFromLocation(long handle);

  static private native long nativeFromLocatorAttribute(long handle);

  static private native long nativeFromMap(long handle);

  /**
   * Enum-valued conversions take the int produced by the enum's getValue, not a handle.
   */
  static private native long nativeFromMapServiceImageFormat(int value);

  static private native long nativeFromNMEASatelliteInfo(long handle);

  static private native long nativeFromOGCFeatureCollectionInfo(long handle);

  static private native long nativeFromOGCFeatureCollectionTable(long handle);

  static private native long nativeFromOfflineCapability(long handle);

  static private native long nativeFromOfflineMapCapabilities(long handle);

  static private native long nativeFromOfflineMapParametersKey(long handle);

  static private native long nativeFromOfflineMapSyncLayerResult(long handle);

  static private native long nativeFromOfflineMapSyncParameters(long handle);

  static private native long nativeFromOfflineMapUpdatesInfo(long handle);

  static private native long nativeFromOrderBy(long handle);

  static private native long nativeFromPointBarrier(long handle);

  static private native long nativeFromPolygonBarrier(long handle);

  static private native long nativeFromPolylineBarrier(long handle);

  static private native long nativeFromPopup(long handle);

  static private native long nativeFromPopupExpression(long handle);

  static private native long nativeFromPopupExpressionEvaluation(long handle);

  static private native long nativeFromPopupField(long handle);

  static private native long nativeFromPopupMedia(long handle);

  static private native long nativeFromPopupRelatedFeaturesSortOrder(long handle);

  static private native long nativeFromPortal(long handle);

  static private native long nativeFromPortalItem(long handle);

  static private native long nativeFromPreplannedMapArea(long handle);

  static private native long nativeFromQueryParameters(long handle);

  static private native long nativeFromRasterCell(long handle);

  static private native long nativeFromRelatedFeatureQueryResult(long handle);

  static private native long nativeFromRelationshipInfo(long handle);

  static private native long nativeFromRenderingRuleInfo(long handle);

  static private native long nativeFromRestrictionAttribute(long handle);

  static private native long nativeFromRoute(long handle);

  static private native long nativeFromRouteParameters(long handle);

  static private native long nativeFromRouteResult(long handle);

  static private native long nativeFromScene(long handle);

  static private native long nativeFromServiceAreaFacility(long handle);

  static private native long nativeFromServiceAreaParameters(long handle);

  static private native long nativeFromServiceAreaPolygon(long handle);

  static private native long nativeFromServiceAreaPolyline(long handle);

  static private native long nativeFromServiceAreaResult(long handle);

  static private native long nativeFromServiceFeatureTable(long handle);

  static private native long nativeFromSpatialReference(long handle);

  static private native long nativeFromStatisticDefinition(long handle);

  static private native long nativeFromStatisticRecord(long handle);

  static private native long nativeFromStatisticsQueryParameters(long handle);

  static private native long nativeFromStatisticsQueryResult(long handle);

  static private native long nativeFromStop(long handle);

  /**
   * Receives the Java String object itself, so turning it into native text happens on the native
   * side. The reverse direction, nativeGetValueAsString, returns raw bytes that getString decodes
   * in Java.
   */
  static private native long nativeFromString(String string);

  static private native long nativeFromSubtypeSublayer(long handle);

  static private native long nativeFromSuggestResult(long handle);

  static private native long nativeFromSymbol(long handle);

  static private native long nativeFromSymbolLayer(long handle);

  static private native long nativeFromSymbolStyle(long handle);

  static private native long nativeFromSymbolStyleSearchParameters(long handle);

  static private native long nativeFromSymbolStyleSearchResult(long handle);

  static private native long nativeFromSyncGeodatabaseParameters(long handle);

  static private native long nativeFromSyncLayerOption(long handle);

  static private native long nativeFromSyncLayerResult(long handle);

  static private native long nativeFromTileCache(long handle);

  /**
   * Takes the int from TileImageFormat.getValue, like the other enum-valued conversions.
   */
  static private native long nativeFromTileImageFormat(int value);

  static private native long nativeFromTransportationNetworkDataset(long handle);

  static private native long nativeFromTravelMode(long handle);

  static private native long nativeFromUniqueValue(long handle);

  static private native long nativeFromUtilityAssetType(long handle);

  static private native long nativeFromUtilityCategory(long handle);

  static private native long nativeFromUtilityElement(long handle);

  static private native long nativeFromUtilityNetwork(long handle);

  static private native long nativeFromUtilityPropagator(long handle);

  static private native long nativeFromUtilityTraceFunction(long handle);

  static private native long nativeFromUtilityTraceFunctionBarrier(long handle);

  /**
   * Takes the int from UtilityTraceResultType.getValue; it is the last enum-valued conversion.
   */
  static private native long nativeFromUtilityTraceResultType(int value);

  static private native long nativeFromVectorMarkerSymbolElement(long handle);

  static private native long nativeFromVectorTileCache(long handle);

  static private native long nativeFromWFSFeatureTable(long handle);

  static private native long nativeFromWFSLayerInfo(long handle);

  static private native long nativeFromWMSFeature(long handle);

  static private native long nativeFromWMSLayerInfo(long handle);

  static private native long nativeFromWMSSublayer(long handle);

  static private native long nativeFromWMTSLayerInfo(long handle);

  static private native long nativeFromWMTSTileMatrix(long handle);

  static private native long nativeFromWMTSTileMatrixSet(long handle);

  /**
   * The nativeGetValueAs* declarations take this element's handle and return the stored value.
   * Primitives come back directly, enum kinds as int codes, strings and buffers as byte arrays,
   * and every other kind as a raw handle that the matching getter wraps.
   */
  static private native long nativeGetValueAsAnalysisOverlay(long handle);

  static private native long nativeGetValueAsAnnotationSublayer(long handle);

  static private native long nativeGetValueAsArcGISFeature(long handle);

  static private native long nativeGetValueAsArcGISFeatureTable(long handle);

  static private native long nativeGetValueAsArcGISSublayer(long handle);

  static private native long nativeGetValueAsArray(long handle);

  static private native long nativeGetValueAsAttachment(long handle);

  static private native long nativeGetValueAsAttributeParameterValue(long handle);

  static private native long nativeGetValueAsBookmark(long handle);

  /**
   * Returns a Java boolean directly; getBool passes it on untouched.
   */
  static private native boolean nativeGetValueAsBool(long handle);

  /**
   * Returns a byte array that getBuffer hands to the caller without copying it.
   */
  static private native byte[] nativeGetValueAsBuffer(long handle);

  static private native long nativeGetValueAsClassBreak(long handle);

  static private native long nativeGetValueAsClosestFacilityParameters(long handle);

  static private native long nativeGetValueAsClosestFacilityResult(long handle);

  static private native long nativeGetValueAsClosestFacilityRoute(long handle);

  static private native long nativeGetValueAsCodedValue(long handle);

  static private native long nativeGetValueAsCostAttribute(long handle);

  static private native long nativeGetValueAsDateTime(long handle);

  static private native long nativeGetValueAsDatumTransformation(long handle);

  static private native long nativeGetValueAsDictionary(long handle);

  static private native long nativeGetValueAsDictionarySymbolStyleConfiguration(long handle);

  static private native long nativeGetValueAsDirectionEvent(long handle);

  static private native long nativeGetValueAsDirectionManeuver(long handle);

  static private native long nativeGetValueAsDirectionMessage(long handle);

  static private native long nativeGetValueAsDistanceSymbolRange(long handle);

  static private native long nativeGetValueAsDomain(long handle);

  static private native long nativeGetValueAsDownloadPreplannedOfflineMapParameters(long handle);

  static private native long nativeGetValueAsENCDataset(long handle);

  static private native long nativeGetValueAsENCFeature(long handle);

  static private native long nativeGetValueAsEditResult(long handle);

  static private native long nativeGetValueAsElevationSource(long handle);

  static private native long nativeGetValueAsError(long handle);

  static private native long nativeGetValueAsEstimateTileCacheSizeResult(long handle);

  static private native long nativeGetValueAsExportTileCacheParameters(long handle);

  static private native long nativeGetValueAsExportVectorTilesParameters(long handle);

  static private native long nativeGetValueAsExtensionLicense(long handle);

  static private native long nativeGetValueAsFacility(long handle);

  static private native long nativeGetValueAsFeature(long handle);

  static private native long nativeGetValueAsFeatureCollectionTable(long handle);

  static private native long nativeGetValueAsFeatureEditResult(long handle);

  static private native long nativeGetValueAsFeatureQueryResult(long handle);

  static private native long nativeGetValueAsFeatureSubtype(long handle);

  static private native long nativeGetValueAsFeatureTable(long handle);

  static private native long nativeGetValueAsFeatureTableEditResult(long handle);

  static private native long nativeGetValueAsFeatureTemplate(long handle);

  static private native long nativeGetValueAsFeatureType(long handle);

  static private native long nativeGetValueAsField(long handle);

  /**
   * Returns a float for getFloat32; the double variant follows below.
   */
  static private native float nativeGetValueAsFloat32(long handle);

  static private native double nativeGetValueAsFloat64(long handle);

  static private native long nativeGetValueAsGUID(long handle);

  static private native long nativeGetValueAsGenerateGeodatabaseParameters(long handle);

  static private native long nativeGetValueAsGenerateLayerOption(long handle);

  static private native long nativeGetValueAsGenerateOfflineMapParameterOverrides(long handle);

  static private native long nativeGetValueAsGenerateOfflineMapParameters(long handle);

  static private native long nativeGetValueAsGeoPackageFeatureTable(long handle);

  static private native long nativeGetValueAsGeoPackageRaster(long handle);

  static private native long nativeGetValueAsGeocodeResult(long handle);

  static private native long nativeGetValueAsGeodatabase(long handle);

  static private native long nativeGetValueAsGeodatabaseDeltaInfo(long handle);

  static private native long nativeGetValueAsGeodatabaseFeatureTable(long handle);

  static private native long nativeGetValueAsGeographicTransformationStep(long handle);

  static private native long nativeGetValueAsGeometricEffect(long handle);

  static private native long nativeGetValueAsGeometry(long handle);

  static private native long nativeGetValueAsGeoprocessingFeatureSet(long handle);

  static private native long nativeGetValueAsGeoprocessingParameter(long handle);

  static private native long nativeGetValueAsGeoprocessingParameterInfo(long handle);

  static private native long nativeGetValueAsGeoprocessingParameters(long handle);

  static private native long nativeGetValueAsGraphic(long handle);

  static private native long nativeGetValueAsGraphicsOverlay(long handle);

  static private native long nativeGetValueAsHorizontalVerticalTransformationStep(long handle);

  static private native long nativeGetValueAsIdInfo(long handle);

  static private native long nativeGetValueAsIdentifyGraphicsOverlayResult(long handle);

  static private native long nativeGetValueAsIdentifyLayerResult(long handle);

  static private native long nativeGetValueAsImage(long handle);

  static private native long nativeGetValueAsImageFrame(long handle);

  static private native long nativeGetValueAsImageOverlay(long handle);

  static private native long nativeGetValueAsIncident(long handle);

  /**
   * The signed integer readers return short, int, long and byte, matching Int16, Int32, Int64 and
   * Int8 bit for bit in width.
   */
  static private native short nativeGetValueAsInt16(long handle);

  static private native int nativeGetValueAsInt32(long handle);

  static private native long nativeGetValueAsInt64(long handle);

  static private native byte nativeGetValueAsInt8(long handle);

  static private native long nativeGetValueAsItemResourceCache(long handle);

  static private native long nativeGetValueAsJob(long handle);

  static private native long nativeGetValueAsJobMessage(long handle);

  static private native long nativeGetValueAsKMLGeometry(long handle);

  static private native long nativeGetValueAsKMLNode(long handle);

  static private native long nativeGetValueAsLabelDefinition(long handle);

  static private native long nativeGetValueAsLabelStackSeparator(long handle);

  static private native long nativeGetValueAsLabelingInfo(long handle);

  static private native long nativeGetValueAsLayer(long handle);

  static private native long nativeGetValueAsLegendInfo(long handle);

  static private native long nativeGetValueAsLevelOfDetail(long handle);

  static private native long nativeGetValueAsLicenseInfo(long handle);

  static private native long nativeGetValueAsLocation(long handle);

  static private native long nativeGetValueAsLocatorAttribute(long handle);

  static private native long nativeGetValueAsMap(long handle);

  /**
   * Returns the enum's int code; getMapServiceImageFormat maps it with fromValue.
   */
  static private native int nativeGetValueAsMapServiceImageFormat(long handle);

  static private native long nativeGetValueAsNMEASatelliteInfo(long handle);

  static private native long nativeGetValueAsOGCFeatureCollectionInfo(long handle);

  static private native long nativeGetValueAsOGCFeatureCollectionTable(long handle);

  static private native long nativeGetValueAsOfflineCapability(long handle);

  static private native long nativeGetValueAsOfflineMapCapabilities(long handle);

  static private native long nativeGetValueAsOfflineMapParametersKey(long handle);

  static private native long nativeGetValueAsOfflineMapSyncLayerResult(long handle);

  static private native long nativeGetValueAsOfflineMapSyncParameters(long handle);

  static private native long nativeGetValueAsOfflineMapUpdatesInfo(long handle);

  static private native long nativeGetValueAsOrderBy(long handle);

  static private native long nativeGetValueAsPointBarrier(long handle);

  static private native long nativeGetValueAsPolygonBarrier(long handle);

  static private native long nativeGetValueAsPolylineBarrier(long handle);

  static private native long nativeGetValueAsPopup(long handle);

  static private native long nativeGetValueAsPopupExpression(long handle);

  static private native long nativeGetValueAsPopupExpressionEvaluation(long handle);

  static private native long nativeGetValueAsPopupField(long handle);

  static private native long nativeGetValueAsPopupMedia(long handle);

  static private native long nativeGetValueAsPopupRelatedFeaturesSortOrder(long handle);

  static private native long nativeGetValueAsPortal(long handle);

  static private native long nativeGetValueAsPortalItem(long handle);

  static private native long nativeGetValueAsPreplannedMapArea(long handle);

  static private native long nativeGetValueAsQueryParameters(long handle);

  static private native long nativeGetValueAsRasterCell(long handle);

  static private native long nativeGetValueAsRelatedFeatureQueryResult(long handle);

  /**
   * Int code for the constraint-violation enum, mapped by getRelationshipConstraintViolation.
   */
  static private native int nativeGetValueAsRelationshipConstraintViolation(long handle);

  static private native long nativeGetValueAsRelationshipInfo(long handle);

  static private native long nativeGetValueAsRenderingRuleInfo(long handle);

  static private native long nativeGetValueAsRequestAttachment(long handle);

  static private native long nativeGetValueAsRestrictionAttribute(long handle);

  static private native long nativeGetValueAsRoute(long handle);

  static private native long nativeGetValueAsRouteParameters(long handle);

  static private native long nativeGetValueAsRouteResult(long handle);

  static private native long nativeGetValueAsScene(long handle);

  static private native long nativeGetValueAsServiceAreaFacility(long handle);

  static private native long nativeGetValueAsServiceAreaParameters(long handle);

  static private native long nativeGetValueAsServiceAreaPolygon(long handle);

  static private native long nativeGetValueAsServiceAreaPolyline(long handle);

  static private native long nativeGetValueAsServiceAreaResult(long handle);

  static private native long nativeGetValueAsServiceFeatureTable(long handle);

  static private native long nativeGetValueAsServiceVersionInfo(long handle);

  static private native long nativeGetValueAsSpatialReference(long handle);

  static private native long nativeGetValueAsStatisticDefinition(long handle);

  static private native long nativeGetValueAsStatisticRecord(long handle);

  static private native long nativeGetValueAsStatisticsQueryParameters(long handle);

  static private native long nativeGetValueAsStatisticsQueryResult(long handle);

  static private native long nativeGetValueAsStop(long handle);

  /**
   * Returns undecoded bytes, or null, which getString turns into a UTF-8 String or a null result.
   */
  static private native byte[] nativeGetValueAsString(long handle);

  static private native long nativeGetValueAsSubtypeSublayer(long handle);

  static private native long nativeGetValueAsSuggestResult(long handle);

  static private native long nativeGetValueAsSymbol(long handle);

  static private native long nativeGetValueAsSymbolLayer(long handle);

  static private native long nativeGetValueAsSymbolStyle(long handle);

  static private native long nativeGetValueAsSymbolStyleSearchParameters(long handle);

  static private native long nativeGetValueAsSymbolStyleSearchResult(long handle);

  static private native long nativeGetValueAsSyncGeodatabaseParameters(long handle);

  static private native long nativeGetValueAsSyncLayerOption(long handle);

  static private native long nativeGetValueAsSyncLayerResult(long handle);

  static private native long nativeGetValueAsTileCache(long handle);

  /**
   * Int code for the tile image format, mapped in getTileImageFormat.
   */
  static private native int nativeGetValueAsTileImageFormat(long handle);

  static private native long nativeGetValueAsTransportationNetworkDataset(long handle);

  static private native long nativeGetValueAsTravelMode(long handle);

  /**
   * The unsigned readers return wider Java types, int for UInt16 and short for UInt8 below, so the
   * full unsigned range fits without going negative.
   */
  static private native int nativeGetValueAsUInt16(long handle);

  /**
   * UInt32 comes back as a long, matching the widened return type of getUInt32.
   */
  static private native long nativeGetValueAsUInt32(long handle);

  /**
   * UInt64 is returned in a signed long because Java has no wider primitive integer.
   */
  static private native long nativeGetValueAsUInt64(long handle);

  static private native short nativeGetValueAsUInt8(long handle);

  static private native long nativeGetValueAsUniqueValue(long handle);

  static private native long nativeGetValueAsUtilityAssetGroup(long handle);

  static private native long nativeGetValueAsUtilityAssetType(long handle);

  static private native long nativeGetValueAsUtilityAssociation(long handle);

  static private native long nativeGetValueAsUtilityCategory(long handle);

  static private native long nativeGetValueAsUtilityDomainNetwork(long handle);

  static private native long nativeGetValueAsUtilityElement(long handle);

  static private native long nativeGetValueAsUtilityFunctionTraceResult(long handle);

  static private native long nativeGetValueAsUtilityGeometryTraceResult(long handle);

  static private native long nativeGetValueAsUtilityNamedTraceConfiguration(long handle);

  static private native long nativeGetValueAsUtilityNetwork(long handle);

  static private native long nativeGetValueAsUtilityNetworkAttribute(long handle);

  static private native long nativeGetValueAsUtilityNetworkSource(long handle);

  static private native long nativeGetValueAsUtilityPropagator(long handle);

  static private native long nativeGetValueAsUtilityTerminal(long handle);

  static private native long nativeGetValueAsUtilityTerminalConfiguration(long handle);

  static private native long nativeGetValueAsUtilityTerminalConfigurationPath(long handle);

  static private native long nativeGetValueAsUtilityTerminalPath(long handle);

  static private native long nativeGetValueAsUtilityTier(long handle);

  static private native long nativeGetValueAsUtilityTierGroup(long handle);

  static private native long nativeGetValueAsUtilityTraceFunction(long handle);

  static private native long nativeGetValueAsUtilityTraceFunctionBarrier(long handle);

  static private native long nativeGetValueAsUtilityTraceFunctionOutput(long handle);

  static private native long nativeGetValueAsUtilityTraceResult(long handle);

  /**
   * Int code for the trace result type, mapped in getUtilityTraceResultType.
   */
  static private native int nativeGetValueAsUtilityTraceResultType(long handle);

  static private native long nativeGetValueAsVectorMarkerSymbolElement(long handle);

  static private native long nativeGetValueAsVectorTileCache(long handle);

  static private native long nativeGetValueAsWFSFeatureTable(long handle);

  static private native long nativeGetValueAsWFSLayerInfo(long handle);

  static private native long nativeGetValueAsWMSFeature(long handle);

  static private native long nativeGetValueAsWMSLayerInfo(long handle);

  static private native long nativeGetValueAsWMSSublayer(long handle);

  static private native long nativeGetValueAsWMTSLayerInfo(long handle);

  static private native long nativeGetValueAsWMTSTileMatrix(long handle);

  static private native long nativeGetValueAsWMTSTileMatrixSet(long handle);

  /**
   * Destroys the native element for a handle. It is protected so subclasses can release handles
   * through the same function; in this class, wrap and releaseNative call it.
   */
  protected static native void nativeDestroy(long self);

  /**
   * Only the constructor calls this, and when the instance comes from wrap the handle it returns
   * is destroyed almost at once.
   */
  private native static long nativeCreate();

  /**
   * Single release path shared by dispose and finalize, so both give up the native element under
   * the same one-time rule.
   */
  private void releaseNative() {
    // Only the first caller finds the flag false and proceeds. Later calls, including a finalize
    // after an explicit dispose, return without touching native code.
    if (mDisposed.compareAndSet(false, true)) {
      // A zero handle has no native element behind it, so nativeDestroy is skipped in that case.
      if (getHandle() != 0) {
        nativeDestroy(getHandle());
      }
      // Zeroing the field makes later getHandle calls return 0, so the destroyed native address is
      // never read back from this instance.
      handle = 0;
    }
  }

  /**
   * Lets garbage collection release the native element when dispose was never called. The flag
   * checked in releaseNative stops this from destroying a handle that dispose already freed.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      // Exceptions are caught and printed rather than propagated, because the JVM ignores an
      // exception thrown out of finalize and the report would otherwise be lost.
      releaseNative();
    } catch(Exception e) {
      System.err.println("Error - exception thrown in finalizer of CoreElement.\n" + e.getMessage());
      e.printStackTrace();
    } finally{
      // Placed in finally so the superclass finalizer runs even when releaseNative threw.
      super.finalize();
    }
  }

  /**
   * Explicit, deterministic release. After it returns, getHandle is 0 and the native element is
   * gone, so the instance should not be read again. A second call does nothing, because
   * releaseNative runs its body only once.
   */
  public void dispose() {
    releaseNative();
  }

  /**
   * Handle-based factories send a null argument as handle 0 instead of dereferencing it, so no
   * NullPointerException arises. What a 0 input turns into is decided by the native conversion,
   * and a 0 result reaches wrap and becomes null.
   */
  public static CoreElement fromAnalysis(CoreAnalysis analysis) {
    return wrap(nativeFromAnalysis(analysis != null ? analysis.getHandle() : 0));
  }

  public static CoreElement fromAnalysisOverlay(CoreAnalysisOverlay analysisOverlay) {
    // The argument keeps its own handle. Only the handle returned by the native call is taken over
    // by the new element, so the argument and the result each need their own dispose.
    return wrap(nativeFromAnalysisOverlay(analysisOverlay != null ? analysisOverlay.getHandle() : 0));
  }

  public static CoreElement fromAnnotationSublayer(CoreAnnotationSublayer annotationSublayer) {
    return wrap(nativeFromAnnotationSublayer(annotationSublayer != null ? annotationSublayer.getHandle() : 0));
  }

  public static CoreElement fromArcGISFeatureTable(CoreArcGISFeatureTable arcGISFeatureTable) {
    // Pairs with getArcGISFeatureTable, whose result is built by the base feature table factory
    // and then cast.
    return wrap(nativeFromArcGISFeatureTable(arcGISFeatureTable != null ? arcGISFeatureTable.getHandle() : 0));
  }

  public static CoreElement fromArcGISSublayer(CoreArcGISSublayer arcGISSublayer) {
    return wrap(nativeFromArcGISSublayer(arcGISSublayer != null ? arcGISSublayer.getHandle() : 0));
  }

  public static CoreElement fromAttachment(CoreAttachment attachment) {
    return wrap(nativeFromAttachment(attachment != null ? attachment.getHandle() : 0));
  }

  public static CoreElement fromAttributeParameterValue(CoreAttributeParameterValue attributeParameterValue) {
    return wrap(nativeFromAttributeParameterValue(attributeParameterValue != null ? attributeParameterValue.getHandle() : 0));
  }

  public static CoreElement fromBookmark(CoreBookmark bookmark) {
    return wrap(nativeFromBookmark(bookmark != null ? bookmark.getHandle() : 0));
  }

  /**
   * Primitive factories pass the value straight through, so there is no null case; the result is
   * null only when the native conversion returns 0.
   */
  public static CoreElement fromBool(boolean value) {
    return wrap(nativeFromBool(value));
  }

  public static CoreElement fromClassBreak(CoreClassBreak classBreak) {
    return wrap(nativeFromClassBreak(classBreak != null ? classBreak.getHandle() : 0));
  }

  public static CoreElement fromClosestFacilityParameters(CoreClosestFacilityParameters closestFacilityParameters) {
    return wrap(nativeFromClosestFacilityParameters(closestFacilityParameters != null ? closestFacilityParameters.getHandle() : 0));
  }

  public static CoreElement fromClosestFacilityResult(CoreClosestFacilityResult closestFacilityResult) {
    return wrap(nativeFromClosestFacilityResult(closestFacilityResult != null ? closestFacilityResult.getHandle() : 0));
  }

  public static CoreElement fromClosestFacilityRoute(CoreClosestFacilityRoute closestFacilityRoute) {
    return wrap(nativeFromClosestFacilityRoute(closestFacilityRoute != null ? closestFacilityRoute.getHandle() : 0));
  }

  public static CoreElement fromCodedValue(CoreCodedValue codedValue) {
    // Counterpart of getCodedValue: fromCodedValue(v).getCodedValue() reads the stored value back
    // through CoreCodedValue.createFromHandle.
    return wrap(nativeFromCodedValue(codedValue != null ? codedValue.getHandle() : 0));
  }

  public static CoreElement fromColor(CoreColor core) {
    // The parameter is named core but follows the same rule as its neighbours: null maps to handle
    // 0.
    return wrap(nativeFromColor(core != null ? core.getHandle() : 0));
  }

  public static CoreElement fromCostAttribute(CoreCostAttribute costAttribute) {
    return wrap(nativeFromCostAttribute(costAttribute != null ? costAttribute.getHandle() : 0));
  }

  public static CoreElement fromDateTime(CoreDateTime dateTime) {
    // A null date-time becomes handle 0 here rather than a null element; whether that yields a
    // null CoreElement depends on the native result.
    return wrap(nativeFromDateTime(dateTime != null ? dateTime.getHandle() : 0));
  }

  public static CoreElement fromDatumTransformation(CoreDatumTransformation datumTransformation) {
    return wrap(nativeFromDatumTransformation(datumTransformation != null ? datumTransformation.getHandle() : 0));
  }

  public static CoreElement fromDictionary(CoreDictionary dictionary) {
    return wrap(nativeFromDictionary(dictionary != null ? dictionary.getHandle() : 0));
  }

  public static CoreElement fromDictionarySymbolStyleConfiguration(CoreDictionarySymbolStyleConfiguration dictionarySymbolStyleConfiguration) {
    return wrap(nativeFromDictionarySymbolStyleConfiguration(dictionarySymbolStyleConfiguration != null ? dictionarySymbolStyleConfiguration.getHandle() : 0));
  }

  public static CoreElement fromDirectionEvent(CoreDirectionEvent directionEvent) {
    return wrap(nativeFromDirectionEvent(directionEvent != null ? directionEvent.getHandle() : 0));
  }

  public static CoreElement fromDirectionManeuver(CoreDirectionManeuver directionManeuver) {
    return wrap(nativeFromDirectionManeuver(directionManeuver != null ? directionManeuver.getHandle() : 0));
  }

  public static CoreElement fromDirectionMessage(CoreDirectionMessage directionMessage) {
    return wrap(nativeFromDirectionMessage(directionMessage != null ? directionMessage.getHandle() : 0));
  }

  public static CoreElement fromDistanceSymbolRange(CoreDistanceSymbolRange distanceSymbolRange) {
    return wrap(nativeFromDistanceSymbolRange(distanceSymbolRange != null ? distanceSymbolRange.getHandle() : 0));
  }

  public static CoreElement fromDomain(CoreDomain domain) {
    return wrap(nativeFromDomain(domain != null ? domain.getHandle() : 0));
  }

  public static CoreElement fromDownloadPreplannedOfflineMapParameters(CoreDownloadPreplannedOfflineMapParameters downloadPreplannedOfflineMapParameters) {
    return wrap(nativeFromDownloadPreplannedOfflineMapParameters(downloadPreplannedOfflineMapParameters != null ? downloadPreplannedOfflineMapParameters.getHandle() : 0));
  }

  public static CoreElement fromENCDataset(CoreENCDataset encDataset) {
    return wrap(nativeFromENCDataset(encDataset != null ? encDataset.getHandle() : 0));
  }

  public static CoreElement fromENCFeature(CoreENCFeature encFeature) {
    return wrap(nativeFromENCFeature(encFeature != null ? encFeature.getHandle() : 0));
  }

  public static CoreElement fromEditResult(CoreEditResult editResult) {
    return wrap(nativeFromEditResult(editResult != null ? editResult.getHandle() : 0));
  }

  public static CoreElement fromElevationSource(CoreElevationSource elevationSource) {
    return wrap(nativeFromElevationSource(elevationSource != null ? elevationSource.getHandle() : 0));
  }

  public static CoreElement fromEstimateTileCacheSizeResult(CoreEstimateTileCacheSizeResult estimateTileCacheSizeResult) {
    return wrap(nativeFromEstimateTileCacheSizeResult(estimateTileCacheSizeResult != null ? estimateTileCacheSizeResult.getHandle() : 0));
  }

  public static CoreElement fromExportTileCacheParameters(CoreExportTileCacheParameters exportTileCacheParameters) {
    return wrap(nativeFromExportTileCacheParameters(exportTileCacheParameters != null ? exportTileCacheParameters.getHandle() : 0));
  }

  public static CoreElement fromExportVectorTilesParameters(CoreExportVectorTilesParameters exportVectorTilesParameters) {
    return wrap(nativeFromExportVectorTilesParameters(exportVectorTilesParameters != null ? exportVectorTilesParameters.getHandle() : 0));
  }

  public static CoreElement fromExtensionLicense(CoreExtensionLicense extensionLicense) {
    return wrap(nativeFromExtensionLicense(extensionLicense != null ? extensionLicense.getHandle() : 0));
  }

  public static CoreElement fromFacility(CoreFacility facility) {
    return wrap(nativeFromFacility(facility != null ? facility.getHandle() : 0));
  }

  public static CoreElement fromFeature(CoreFeature feature) {
    // The argument is typed CoreFeature, so any feature wrapper of that type can be stored through
    // this factory, and getFeature reads it back.
    return wrap(nativeFromFeature(feature != null ? feature.getHandle() : 0));
  }

  public static CoreElement fromFeatureCollectionTable(CoreFeatureCollectionTable featureCollectionTable) {
    return wrap(nativeFromFeatureCollectionTable(featureCollectionTable != null ? featureCollectionTable.getHandle() : 0));
  }

  public static CoreElement fromFeatureEditResult(CoreFeatureEditResult featureEditResult) {
    return wrap(nativeFromFeatureEditResult(featureEditResult != null ? featureEditResult.getHandle() : 0));
  }

  public static CoreElement fromFeatureQueryResult(CoreFeatureQueryResult featureQueryResult) {
    return wrap(nativeFromFeatureQueryResult(featureQueryResult != null ? featureQueryResult.getHandle() : 0));
  }

  public static CoreElement fromFeatureSubtype(CoreFeatureSubtype featureSubtype) {
    return wrap(nativeFromFeatureSubtype(featureSubtype != null ? featureSubtype.getHandle() : 0));
  }

  public static CoreElement fromFeatureTable(CoreFeatureTable featureTable) {
    // Counterpart of getFeatureTable; the argument's handle is passed without examining which
    // feature table subtype it is.
    return wrap(nativeFromFeatureTable(featureTable != null ? featureTable.getHandle() : 0));
  }

  public static CoreElement fromFeatureTemplate(CoreFeatureTemplate featureTemplate) {
    return wrap(nativeFromFeatureTemplate(featureTemplate != null ? featureTemplate.getHandle() : 0));
  }

  public static CoreElement fromFeatureType(CoreFeatureType featureType) {
    return wrap(nativeFromFeatureType(featureType != null ? featureType.getHandle() : 0));
  }

  public static CoreElement fromField(CoreField core) {
    return wrap(nativeFromField(core != null ? core.getHandle() : 0));
  }

  public static CoreElement fromFloat32(float value) {
    // Float factories take the primitive directly, so NaN and infinities reach the native
    // conversion unchanged from Java.
    return wrap(nativeFromFloat32(value));
  }

  public static CoreElement fromFloat64(double value) {
    return wrap(nativeFromFloat64(value));
  }

  public static CoreElement fromGUID(CoreGUID guid) {
    return wrap(nativeFromGUID(guid != null ? guid.getHandle() : 0));
  }

  public static CoreElement fromGenerateGeodatabaseParameters(CoreGenerateGeodatabaseParameters generateGeodatabaseParameters) {
    return wrap(nativeFromGenerateGeodatabaseParameters(generateGeodatabaseParameters != null ? generateGeodatabaseParameters.getHandle() : 0));
  }

  public static CoreElement fromGenerateLayerOption(CoreGenerateLayerOption generateLayerOption) {
    return wrap(nativeFromGenerateLayerOption(generateLayerOption != null ? generateLayerOption.getHandle() : 0));
  }

  public static CoreElement fromGenerateOfflineMapParameterOverrides(CoreGenerateOfflineMapParameterOverrides generateOfflineMapParameterOverrides) {
    return wrap(nativeFromGenerateOfflineMapParameterOverrides(generateOfflineMapParameterOverrides != null ? generateOfflineMapParameterOverrides.getHandle() : 0));
  }

  public static CoreElement fromGenerateOfflineMapParameters(CoreGenerateOfflineMapParameters generateOfflineMapParameters) {
    return wrap(nativeFromGenerateOfflineMapParameters(generateOfflineMapParameters != null ? generateOfflineMapParameters.getHandle() : 0));
  }

  public static CoreElement fromGeocodeResult(CoreGeocodeResult geocodeResult) {
    return wrap(nativeFromGeocodeResult(geocodeResult != null ? geocodeResult.getHandle() : 0));
  }

  public static CoreElement fromGeodatabase(CoreGeodatabase geodatabase) {
    return wrap(nativeFromGeodatabase(geodatabase != null ? geodatabase.getHandle() : 0));
  }

  public static CoreElement fromGeodatabaseDeltaInfo(CoreGeodatabaseDeltaInfo geodatabaseDeltaInfo) {
    return wrap(nativeFromGeodatabaseDeltaInfo(geodatabaseDeltaInfo != null ? geodatabaseDeltaInfo.getHandle() : 0));
  }

  public static CoreElement fromGeodatabaseFeatureTable(CoreGeodatabaseFeatureTable geodatabaseFeatureTable) {
    return wrap(nativeFromGeodatabaseFeatureTable(geodatabaseFeatureTable != null ? geodatabaseFeatureTable.getHandle() : 0));
  }

  public static CoreElement fromGeographicTransformationStep(CoreGeographicTransformationStep geographicTransformationStep) {
    return wrap(nativeFromGeographicTransformationStep(geographicTransformationStep != null ? geographicTransformationStep.getHandle() : 0));
  }

  public static CoreElement fromGeometricEffect(CoreGeometricEffect geometricEffect) {
    return wrap(nativeFromGeometricEffect(geometricEffect != null ? geometricEffect.getHandle() : 0));
  }

  public static CoreElement fromGeometry(CoreGeometry geometry) {
    // Pairs with getGeometry: a geometry stored here is read back by wrapping the returned handle
    // in CoreGeometry.createFromHandle.
    return wrap(nativeFromGeometry(geometry != null ? geometry.getHandle() : 0));
  }

  public static CoreElement fromGeoprocessingFeatureSet(CoreGeoprocessingFeatureSet geoprocessingFeatureSet) {
    return wrap(nativeFromGeoprocessingFeatureSet(geoprocessingFeatureSet != null ? geoprocessingFeatureSet.getHandle() : 0));
  }

  public static CoreElement fromGeoprocessingParameter(CoreGeoprocessingParameter geoprocessingParameter) {
    return wrap(nativeFromGeoprocessingParameter(geoprocessingParameter != null ? geoprocessingParameter.getHandle() : 0));
  }

  public static CoreElement fromGeoprocessingParameterInfo(CoreGeoprocessingParameterInfo geoprocessingParameterInfo) {
    return wrap(nativeFromGeoprocessingParameterInfo(geoprocessingParameterInfo != null ? geoprocessingParameterInfo.getHandle() : 0));
  }

  public static CoreElement fromGeoprocessingParameters(CoreGeoprocessingParameters geoprocessingParameters) {
    return wrap(nativeFromGeoprocessingParameters(geoprocessingParameters != null ? geoprocessingParameters.getHandle() : 0));
  }

  public static CoreElement fromGraphic(CoreGraphic graphic) {
    return wrap(nativeFromGraphic(graphic != null ? graphic.getHandle() : 0));
  }

  public static CoreElement fromGraphicsOverlay(CoreGraphicsOverlay graphicsOverlay) {
    return wrap(nativeFromGraphicsOverlay(graphicsOverlay != null ? graphicsOverlay.getHandle() : 0));
  }

  public static CoreElement fromHorizontalVerticalTransformationStep(CoreHorizontalVerticalTransformationStep horizontalVerticalTransformationStep) {
    return wrap(nativeFromHorizontalVerticalTransformationStep(horizontalVerticalTransformationStep != null ? horizontalVerticalTransformationStep.getHandle() : 0));
  }

  public static CoreElement fromIdInfo(CoreIdInfo idInfo) {
    return wrap(nativeFromIdInfo(idInfo != null ? idInfo.getHandle() : 0));
  }

  public static CoreElement fromIdentifyGraphicsOverlayResult(CoreIdentifyGraphicsOverlayResult identifyGraphicsOverlayResult) {
    return wrap(nativeFromIdentifyGraphicsOverlayResult(identifyGraphicsOverlayResult != null ? identifyGraphicsOverlayResult.getHandle() : 0));
  }

  public static CoreElement fromIdentifyLayerResult(CoreIdentifyLayerResult identifyLayerResult) {
    return wrap(nativeFromIdentifyLayerResult(identifyLayerResult != null ? identifyLayerResult.getHandle() : 0));
  }

  public static CoreElement fromImageFrame(CoreImageFrame imageFrame) {
    return wrap(nativeFromImageFrame(imageFrame != null ? imageFrame.getHandle() : 0));
  }

  public static CoreElement fromImageOverlay(CoreImageOverlay imageOverlay) {
    return wrap(nativeFromImageOverlay(imageOverlay != null ? imageOverlay.getHandle() : 0));
  }

  public static CoreElement fromIncident(CoreIncident incident) {
    return wrap(nativeFromIncident(incident != null ? incident.getHandle() : 0));
  }

  public static CoreElement fromInt16(short value) {
    return wrap(nativeFromInt16(value));
  }

  public static CoreElement fromInt32(int value) {
    // Worked example: fromInt32(7) calls nativeFromInt32(7). If that yields a nonzero handle h,
    // wrap returns an element owning h, and getInt32 on it reads through nativeGetValueAsInt32(h).
    return wrap(nativeFromInt32(value));
  }

  public static CoreElement fromInt64(long value) {
    // The long is passed unchanged, so unsigned 64-bit values must already be in two's-complement
    // form; getUInt64 shows the same limitation on the reading side.
    return wrap(nativeFromInt64(value));
  }

  public static CoreElement fromItemResourceCache(CoreItemResourceCache itemResourceCache) {
    return wrap(nativeFromItemResourceCache(itemResourceCache != null ? itemResourceCache.getHandle() : 0));
  }

  public static CoreElement fromJob(CoreJob job) {
    return wrap(nativeFromJob(job != null ? job.getHandle() : 0));
  }

  public static CoreElement fromJobMessage(CoreJobMessage jobMessage) {
    return wrap(nativeFromJobMessage(jobMessage != null ? jobMessage.getHandle() : 0));
  }

  public static CoreElement fromKMLGeometry(CoreKMLGeometry kmlGeometry) {
    return wrap(nativeFromKMLGeometry(kmlGeometry != null ? kmlGeometry.getHandle() : 0));
  }

  public static CoreElement fromKMLNode(CoreKMLNode kmlNode) {
    return wrap(nativeFromKMLNode(kmlNode != null ? kmlNode.getHandle() : 0));
  }

  public static CoreElement fromLabelDefinition(CoreLabelDefinition labelDefinition) {
    return wrap(nativeFromLabelDefinition(labelDefinition != null ? labelDefinition.getHandle() : 0));
  }

  public static CoreElement fromLabelStackSeparator(CoreLabelStackSeparator labelStackSeparator) {
    return wrap(nativeFromLabelStackSeparator(labelStackSeparator != null ? labelStackSeparator.getHandle() : 0));
  }

  public static CoreElement fromLabelingInfo(CoreLabelingInfo labelingInfo) {
    return wrap(nativeFromLabelingInfo(labelingInfo != null ? labelingInfo.getHandle() : 0));
  }

  public static CoreElement fromLayer(CoreLayer layer) {
    // Pairs with getLayer; the layer handle is passed as is, with null mapped to 0.
    return wrap(nativeFromLayer(layer != null ? layer.getHandle() : 0));
  }

  public static CoreElement fromLegendInfo(CoreLegendInfo legendInfo) {
    return wrap(nativeFromLegendInfo(legendInfo != null ? legendInfo.getHandle() : 0));
  }

  public static CoreElement fromLevelOfDetail(CoreLevelOfDetail levelOfDetail) {
    return wrap(nativeFromLevelOfDetail(levelOfDetail != null ? levelOfDetail.getHandle() : 0));
  }

  public static CoreElement fromLicenseInfo(CoreLicenseInfo licenseInfo) {
    return wrap(nativeFromLicenseInfo(licenseInfo != null ? licenseInfo.getHandle() : 0));
  }

  public static CoreElement fromLocation(CoreLocation location) {
    return wrap(nativeFromLocation(location != null ? location.getHandle() : 0));
  }

  public static CoreElement fromLocatorAttribute(CoreLocatorAttribute locatorAttribute) {
    return wrap(nativeFromLocatorAttribute(locatorAttribute != null ? locatorAttribute.getHandle() : 0));
  }

  public static CoreElement fromMap(CoreMap map) {
    return wrap(nativeFromMap(map != null ? map.getHandle() : 0));
  }

  public static CoreElement fromMapServiceImageFormat(MapServiceImageFormat format) {
    // Calls format.getValue() without a null check, so a null format throws NullPointerException
    // before any native call. The handle-based factories instead map null to 0.
    return wrap(nativeFromMapServiceImageFormat(format.getValue()));
  }

  public static CoreElement fromNMEASatelliteInfo(CoreNMEASatelliteInfo nmeaSatelliteInfo) {
    return wrap(nativeFromNMEASatelliteInfo(nmeaSatelliteInfo != null ? nmeaSatelliteInfo.getHandle() : 0));
  }

  public static CoreElement fromOGCFeatureCollectionInfo(CoreOGCFeatureCollectionInfo OGCFeatureCollectionInfo) {
    // The parameter name starts with capitals but behaves like the other handle arguments: a null
    // argument is sent as 0.
    return wrap(nativeFromOGCFeatureCollectionInfo(OGCFeatureCollectionInfo != null ? OGCFeatureCollectionInfo.getHandle() : 0));
  }

  public static CoreElement fromOGCFeatureCollectionTable(CoreOGCFeatureCollectionTable OGCFeatureCollectionTable) {
    return wrap(nativeFromOGCFeatureCollectionTable(OGCFeatureCollectionTable != null ? OGCFeatureCollectionTable.getHandle() : 0));
  }

  public static CoreElement fromOfflineCapability(CoreOfflineCapability offlineCapability) {
    return wrap(nativeFromOfflineCapability(offlineCapability != null ? offlineCapability.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapCapabilities(CoreOfflineMapCapabilities offlineMapCapabilities) {
    return wrap(nativeFromOfflineMapCapabilities(offlineMapCapabilities != null ? offlineMapCapabilities.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapParametersKey(CoreOfflineMapParametersKey offlineMapParametersKey) {
    return wrap(nativeFromOfflineMapParametersKey(offlineMapParametersKey != null ? offlineMapParametersKey.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapSyncLayerResult(CoreOfflineMapSyncLayerResult offlineMapSyncLayerResult) {
    return wrap(nativeFromOfflineMapSyncLayerResult(offlineMapSyncLayerResult != null ? offlineMapSyncLayerResult.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapSyncParameters(CoreOfflineMapSyncParameters offlineMapSyncParameters) {
    return wrap(nativeFromOfflineMapSyncParameters(offlineMapSyncParameters != null ? offlineMapSyncParameters.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapUpdatesInfo(CoreOfflineMapUpdatesInfo offlineMapUpdatesInfo) {
    return wrap(nativeFromOfflineMapUpdatesInfo(offlineMapUpdatesInfo != null ? offlineMapUpdatesInfo.getHandle() : 0));
  }

  public static CoreElement fromOrderBy(CoreOrderBy orderBy) {
    return wrap(nativeFromOrderBy(orderBy != null ? orderBy.getHandle() : 0));
  }

  public static CoreElement fromPointBarrier(CorePointBarrier pointBarrier) {
    return wrap(nativeFromPointBarrier(pointBarrier != null ? pointBarrier.getHandle() : 0));
  }

  public static CoreElement fromPolygonBarrier(CorePolygonBarrier polygonBarrier) {
    return wrap(nativeFromPolygonBarrier(polygonBarrier != null ? polygonBarrier.getHandle() : 0));
  }

  public static CoreElement fromPolylineBarrier(CorePolylineBarrier polylineBarrier) {
    return wrap(nativeFromPolylineBarrier(polylineBarrier != null ? polylineBarrier.getHandle() : 0));
  }

  public static CoreElement fromPopup(CorePopup popup) {
    return wrap(nativeFromPopup(popup != null ? popup.getHandle() : 0));
  }

  public static CoreElement fromPopupExpression(CorePopupExpression popupExpression) {
    return wrap(nativeFromPopupExpression(popupExpression != null ? popupExpression.getHandle() : 0));
  }

  public static CoreElement fromPopupExpressionEvaluation(CorePopupExpressionEvaluation popupExpressionEvaluation) {
    return wrap(nativeFromPopupExpressionEvaluation(popupExpressionEvaluation != null ? popupExpressionEvaluation.getHandle() : 0));
  }

  public static CoreElement fromPopupField(CorePopupField popupField) {
    return wrap(nativeFromPopupField(popupField != null ? popupField.getHandle() : 0));
  }

  public static CoreElement fromPopupMedia(CorePopupMedia popupMedia) {
    return wrap(nativeFromPopupMedia(popupMedia != null ? popupMedia.getHandle() : 0));
  }

  public static CoreElement fromPopupRelatedFeaturesSortOrder(CorePopupRelatedFeaturesSortOrder popupRelatedFeaturesSortOrder) {
    return wrap(nativeFromPopupRelatedFeaturesSortOrder(popupRelatedFeaturesSortOrder != null ? popupRelatedFeaturesSortOrder.getHandle() : 0));
  }

  public static CoreElement fromPortal(CorePortal portal) {
    // Counterpart of getPortal; as with every handle-based factory, the new element does not take
    // over the portal's own handle.
    return wrap(nativeFromPortal(portal != null ? portal.getHandle() : 0));
  }

  public static CoreElement fromPortalItem(CorePortalItem portalItem) {
    return wrap(nativeFromPortalItem(portalItem != null ? portalItem.getHandle() : 0));
  }

  public static CoreElement fromPreplannedMapArea(CorePreplannedMapArea preplannedMapArea) {
    return wrap(nativeFromPreplannedMapArea(preplannedMapArea != null ? preplannedMapArea.getHandle() : 0));
  }

  public static CoreElement fromQueryParameters(CoreQueryParameters queryParameters) {
    return wrap(nativeFromQueryParameters(queryParameters != null ? queryParameters.getHandle() : 0));
  }

  public static CoreElement fromRasterCell(CoreRasterCell rasterCell) {
    return wrap(nativeFromRasterCell(rasterCell != null ? rasterCell.getHandle() : 0));
  }

  public static CoreElement fromRelatedFeatureQueryResult(CoreRelatedFeatureQueryResult relatedFeatureQueryResult) {
    return wrap(nativeFromRelatedFeatureQueryResult(relatedFeatureQueryResult != null ? relatedFeatureQueryResult.getHandle() : 0));
  }

  public static CoreElement fromRelationshipInfo(CoreRelationshipInfo relationshipInfo) {
    return wrap(nativeFromRelationshipInfo(relationshipInfo != null ? relationshipInfo.getHandle() : 0));
  }

  public static CoreElement fromRenderingRuleInfo(CoreRenderingRuleInfo renderingRuleInfo) {
    return wrap(nativeFromRenderingRuleInfo(renderingRuleInfo != null ? renderingRuleInfo.getHandle() : 0));
  }

  public static CoreElement fromRestrictionAttribute(CoreRestrictionAttribute restrictionAttribute) {
    return wrap(nativeFromRestrictionAttribute(restrictionAttribute != null ? restrictionAttribute.getHandle() : 0));
  }

  public static CoreElement fromRoute(CoreRoute route) {
    // Stores a route, which getRoute reads back. Route results have their own pair,
    // fromRouteResult and getRouteResult.
    return wrap(nativeFromRoute(route != null ? route.getHandle() : 0));
  }

  public static CoreElement fromRouteParameters(CoreRouteParameters routeParameters) {
    return wrap(nativeFromRouteParameters(routeParameters != null ? routeParameters.getHandle() : 0));
  }

  public static CoreElement fromRouteResult(CoreRouteResult routeResult) {
    return wrap(nativeFromRouteResult(routeResult != null ? routeResult.getHandle() : 0));
  }

  public static CoreElement fromScene(CoreScene scene) {
    return wrap(nativeFromScene(scene != null ? scene.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaFacility(CoreServiceAreaFacility serviceAreaFacility) {
    return wrap(nativeFromServiceAreaFacility(serviceAreaFacility != null ? serviceAreaFacility.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaParameters(CoreServiceAreaParameters serviceAreaParameters) {
    return wrap(nativeFromServiceAreaParameters(serviceAreaParameters != null ? serviceAreaParameters.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaPolygon(CoreServiceAreaPolygon serviceAreaPolygon) {
    return wrap(nativeFromServiceAreaPolygon(serviceAreaPolygon != null ? serviceAreaPolygon.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaPolyline(CoreServiceAreaPolyline serviceAreaPolyline) {
    return wrap(nativeFromServiceAreaPolyline(serviceAreaPolyline != null ? serviceAreaPolyline.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaResult(CoreServiceAreaResult serviceAreaResult) {
    return wrap(nativeFromServiceAreaResult(serviceAreaResult != null ? serviceAreaResult.getHandle() : 0));
  }

  public static CoreElement fromServiceFeatureTable(CoreServiceFeatureTable serviceFeatureTable) {
    return wrap(nativeFromServiceFeatureTable(serviceFeatureTable != null ? serviceFeatureTable.getHandle() : 0));
  }

  public static CoreElement fromSpatialReference(CoreSpatialReference spatialReference) {
    // Pairs with getSpatialReference, giving a round trip through one nativeFrom* call and one
    // nativeGetValueAs* call.
    return wrap(nativeFromSpatialReference(spatialReference != null ? spatialReference.getHandle() : 0));
  }

  public static CoreElement fromStatisticDefinition(CoreStatisticDefinition statisticDefinition) {
    return wrap(nativeFromStatisticDefinition(statisticDefinition != null ? statisticDefinition.getHandle() : 0));
  }

  public static CoreElement fromStatisticRecord(CoreStatisticRecord statisticRecord) {
    return wrap(nativeFromStatisticRecord(statisticRecord != null ? statisticRecord.getHandle() : 0));
  }

  public static CoreElement fromStatisticsQueryParameters(CoreStatisticsQueryParameters statisticsQueryParameters) {
    return wrap(nativeFromStatisticsQueryParameters(statisticsQueryParameters != null ? statisticsQueryParameters.getHandle() : 0));
  }

  public static CoreElement fromStatisticsQueryResult(CoreStatisticsQueryResult statisticsQueryResult) {
    return wrap(nativeFromStatisticsQueryResult(statisticsQueryResult != null ? statisticsQueryResult.getHandle() : 0));
  }

  public static CoreElement fromStop(CoreStop stop) {
    return wrap(nativeFromStop(stop != null ? stop.getHandle() : 0));
  }

  public static CoreElement fromString(String string) {
    // The String, null included, is handed to the native call unchanged, with no Java-side
    // substitution like the 0 used by the handle-based factories. getString decodes the stored
    // text as UTF-8 when it is read back.
    return wrap(nativeFromString(string));
  }

  public static CoreElement fromSubtypeSublayer(CoreSubtypeSublayer subtypeSublayer) {
    return wrap(nativeFromSubtypeSublayer(subtypeSublayer != null ? subtypeSublayer.getHandle() : 0));
  }

  public static CoreElement fromSuggestResult(CoreSuggestResult suggestResult) {
    return wrap(nativeFromSuggestResult(suggestResult != null ? suggestResult.getHandle() : 0));
  }

  public static CoreElement fromSymbol(CoreSymbol symbol) {
    return wrap(nativeFromSymbol(symbol != null ? symbol.getHandle() : 0));
  }

  public static CoreElement fromSymbolLayer(CoreSymbolLayer symbolLayer) {
    return wrap(nativeFromSymbolLayer(symbolLayer != null ? symbolLayer.getHandle() : 0));
  }

  public static CoreElement fromSymbolStyle(CoreSymbolStyle symbolStyle) {
    return wrap(nativeFromSymbolStyle(symbolStyle != null ? symbolStyle.getHandle() : 0));
  }

  public static CoreElement fromSymbolStyleSearchParameters(CoreSymbolStyleSearchParameters symbolStyleSearchParameters) {
    return wrap(nativeFromSymbolStyleSearchParameters(symbolStyleSearchParameters != null ? symbolStyleSearchParameters.getHandle() : 0));
  }

  public static CoreElement fromSymbolStyleSearchResult(CoreSymbolStyleSearchResult symbolStyleSearchResult) {
    return wrap(nativeFromSymbolStyleSearchResult(symbolStyleSearchResult != null ? symbolStyleSearchResult.getHandle() : 0));
  }

  public static CoreElement fromSyncGeodatabaseParameters(CoreSyncGeodatabaseParameters syncGeodatabaseParameters) {
    return wrap(nativeFromSyncGeodatabaseParameters(syncGeodatabaseParameters != null ? syncGeodatabaseParameters.getHandle() : 0));
  }

  public static CoreElement fromSyncLayerOption(CoreSyncLayerOption syncLayerOption) {
    return wrap(nativeFromSyncLayerOption(syncLayerOption != null ? syncLayerOption.getHandle() : 0));
  }

  public static CoreElement fromSyncLayerResult(CoreSyncLayerResult syncLayerResult) {
    return wrap(nativeFromSyncLayerResult(syncLayerResult != null ? syncLayerResult.getHandle() : 0));
  }

  public static CoreElement fromTileCache(CoreTileCache tileCache) {
    return wrap(nativeFromTileCache(tileCache != null ? tileCache.getHandle() : 0));
  }

  public static CoreElement fromTileImageFormat(TileImageFormat format) {
    // Like fromMapServiceImageFormat, this dereferences format for its int value, so a null
    // argument throws NullPointerException here.
    return wrap(nativeFromTileImageFormat(format.getValue()));
  }

  public static CoreElement fromTransportationNetworkDataset(CoreTransportationNetworkDataset transportationNetworkDataset) {
    return wrap(nativeFromTransportationNetworkDataset(transportationNetworkDataset != null ? transportationNetworkDataset.getHandle() : 0));
  }

  public static CoreElement fromTravelMode(CoreTravelMode travelMode) {
    return wrap(nativeFromTravelMode(travelMode != null ? travelMode.getHandle() : 0));
  }

  public static CoreElement fromUniqueValue(CoreUniqueValue uniqueValue) {
    return wrap(nativeFromUniqueValue(uniqueValue != null ? uniqueValue.getHandle() : 0));
  }

  public static CoreElement fromUtilityAssetType(CoreUtilityAssetType utilityAssetType) {
    return wrap(nativeFromUtilityAssetType(utilityAssetType != null ? utilityAssetType.getHandle() : 0));
  }

  public static CoreElement fromUtilityCategory(CoreUtilityCategory utilityCategory) {
    return wrap(nativeFromUtilityCategory(utilityCategory != null ? utilityCategory.getHandle() : 0));
  }

  public static CoreElement fromUtilityElement(CoreUtilityElement utilityElement) {
    return wrap(nativeFromUtilityElement(utilityElement != null ? utilityElement.getHandle() : 0));
  }

  public static CoreElement fromUtilityNetwork(CoreUtilityNetwork utilityNetwork) {
    return wrap(nativeFromUtilityNetwork(utilityNetwork != null ? utilityNetwork.getHandle() : 0));
  }

  public static CoreElement fromUtilityPropagator(CoreUtilityPropagator utilityPropagator) {
    return wrap(nativeFromUtilityPropagator(utilityPropagator != null ? utilityPropagator.getHandle() : 0));
  }

  public static CoreElement fromUtilityTraceFunction(CoreUtilityTraceFunction utilityTraceFunction) {
    return wrap(nativeFromUtilityTraceFunction(utilityTraceFunction != null ? utilityTraceFunction.getHandle() : 0));
  }

  public static CoreElement fromUtilityTraceFunctionBarrier(CoreUtilityTraceFunctionBarrier utilityTraceFunctionBarrier) {
    return wrap(nativeFromUtilityTraceFunctionBarrier(utilityTraceFunctionBarrier != null ? utilityTraceFunctionBarrier.getHandle() : 0));
  }

  public static CoreElement fromUtilityTraceResultType(UtilityTraceResultType resultType) {
    // Sends resultType.getValue() to the native conversion; a null resultType throws
    // NullPointerException before any native call.
    return wrap(nativeFromUtilityTraceResultType(resultType.getValue()));
  }

  public static CoreElement fromVectorMarkerSymbolElement(CoreVectorMarkerSymbolElement vectorMarkerSymbolElement) {
    return wrap(nativeFromVectorMarkerSymbolElement(vectorMarkerSymbolElement != null ? vectorMarkerSymbolElement.getHandle() : 0));
  }

  public static CoreElement fromVectorTileCache(CoreVectorTileCache vectorTileCache) {
    return wrap(nativeFromVectorTileCache(vectorTileCache != null ? vectorTileCache.getHandle() : 0));
  }

  public static CoreElement fromWFSFeatureTable(CoreWFSFeatureTable WFSFeatureTable) {
    // WFS tables pair with getWFSFeatureTable; null is sent as handle 0 like the other wrapper
    // arguments.
    return wrap(nativeFromWFSFeatureTable(WFSFeatureTable != null ? WFSFeatureTable.getHandle() : 0));
  }

  public static CoreElement fromWFSLayerInfo(CoreWFSLayerInfo WFSLayerInfo) {
    return wrap(nativeFromWFSLayerInfo(WFSLayerInfo != null ? WFSLayerInfo.getHandle() : 0));
  }

  public static CoreElement fromWMSFeature(CoreWMSFeature WMSFeature) {
    return wrap(nativeFromWMSFeature(WMSFeature != null ? WMSFeature.getHandle() : 0));
  }

  public static CoreElement fromWMSLayerInfo(CoreWMSLayerInfo WMSLayerInfo) {
    return wrap(nativeFromWMSLayerInfo(WMSLayerInfo != null ? WMSLayerInfo.getHandle() : 0));
  }

  public static CoreElement fromWMSSublayer(CoreWMSSublayer WMSSublayer) {
    return wrap(nativeFromWMSSublayer(WMSSublayer != null ? WMSSublayer.getHandle() : 0));
  }

  public static CoreElement fromWMTSLayerInfo(CoreWMTSLayerInfo WMTSLayerInfo) {
    return wrap(nativeFromWMTSLayerInfo(WMTSLayerInfo != null ? WMTSLayerInfo.getHandle() : 0));
  }

  public static CoreElement fromWMTSTileMatrix(CoreWMTSTileMatrix WMTSTileMatrix) {
    return wrap(nativeFromWMTSTileMatrix(WMTSTileMatrix != null ? WMTSTileMatrix.getHandle() : 0));
  }

  public static CoreElement fromWMTSTileMatrixSet(CoreWMTSTileMatrixSet WMTSTileMatrixSet) {
    // Last factory in the class, and like the others it ends in wrap, so a 0 from
    // nativeFromWMTSTileMatrixSet gives a null result instead of an element with an empty handle.
    return wrap(nativeFromWMTSTileMatrixSet(WMTSTileMatrixSet != null ? WMTSTileMatrixSet.getHandle() : 0));
  }

}
