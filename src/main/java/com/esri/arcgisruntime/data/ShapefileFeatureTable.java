package com.esri.arcgisruntime.data;

import com.esri.arcgisruntime.impl.common.WrapperCache;
import com.esri.arcgisruntime.impl.request.ShapefileRequest;
import com.esri.arcgisruntime.impl.handler.RequestHandler;
import com.esri.arcgisruntime.impl.util.Preconditions;
import com.esri.arcgisruntime.internal.jni.CoreRequest;
import com.esri.arcgisruntime.internal.jni.CoreShapefileFeatureTable;

import java.io.File;
import java.io.IOException;

/**
 * A feature table for shapefile data.
 */
public final class ShapefileFeatureTable extends FeatureTable {

    private static final WrapperCache.Callback<CoreShapefileFeatureTable, ShapefileFeatureTable> WRAPPER_CALLBACK =
            new WrapperCache.Callback<CoreShapefileFeatureTable, ShapefileFeatureTable>() {

        // Builds wrappers for native tables reached through createFromInternal. It passes false
        // because it runs on behalf of the cache lookup, while the public constructor passes true.
        @Override
        public ShapefileFeatureTable create(CoreShapefileFeatureTable param) {

            return new ShapefileFeatureTable(param, false);
        }
    };

    private static final WrapperCache<CoreShapefileFeatureTable, ShapefileFeatureTable> WRAPPER_CACHE = new WrapperCache<CoreShapefileFeatureTable, ShapefileFeatureTable>(
            WRAPPER_CALLBACK);
    private ShapefileInfo mShapefileInfo;
    private String mShapefilePath;
    private final RequestHandler mRequestHandler = new RequestHandler();
    private final CoreShapefileFeatureTable mCoreShapefileFeatureTable;

    /**
     * Creates a new Shapefile feature table from a local shape file path.
     *
     * @param path to the shape file
     * @throws IllegalArgumentException if the path is not an existing file or is not accessible
     */
    public ShapefileFeatureTable(String path) {

        this(createCoreShapefileTable(path), true);
    }

    /**
     * Returns a feature table for the core input.
     *
     * @param coreShapefileFeatureTable the native shapefile feature table
     */
    private ShapefileFeatureTable(CoreShapefileFeatureTable coreShapefileFeatureTable, boolean addToWrapperCache) {

        super(coreShapefileFeatureTable);

        mCoreShapefileFeatureTable = coreShapefileFeatureTable;

        if (addToWrapperCache) {
            WRAPPER_CACHE.add(this, coreShapefileFeatureTable);
        }
    }

    /**
     * Returns a cached ShapefileFeatureTable for the given core object.
     *
     * @param coreShapefileFeatureTable native shapefile feature table
     * @return ShapefileFeatureTable from cache
     */
    public static ShapefileFeatureTable createFromInternal(CoreShapefileFeatureTable coreShapefileFeatureTable) {

        return coreShapefileFeatureTable != null ? WRAPPER_CACHE.getOrCreate(coreShapefileFeatureTable) : null;
    }

    private static CoreShapefileFeatureTable createCoreShapefileTable(String path) {

        Preconditions.checkNotEmpty(path, "shapefilePath");

        File file = new File(path);
        // Missing paths and directories are rejected here with a readable message, before the
        // native table tries to open them.
        if (!file.exists() || !file.isFile()) {
            throw new IllegalArgumentException("The file " + path + " is not a valid shapefile path");
        }
        try {
            // The canonical path resolves a relative path against the working directory and drops
            // "." and ".." segments. Because of this, getPath may return a different string than
            // the one passed in.
            return new CoreShapefileFeatureTable(file.getCanonicalPath());
        } catch (IOException | SecurityException e) {
            // Both failures become IllegalArgumentException, the only exception the constructor
            // documents.
            throw new IllegalArgumentException("The file " + path + " is not accessible:", e);
        }
    }

    /**
     * Returns the internal implementation.
     */
    @Override
    public CoreShapefileFeatureTable getInternal() {

        return mCoreShapefileFeatureTable;
    }

    /**
     * Whether the shapefile feature table is configured to use a spatial index or not.
     *
     * @return returns True if a spatial index is used, otherwise returns False
     */
    public boolean isSpatialIndexEnabled() {

        return mCoreShapefileFeatureTable.isSpatialIndexEnabled();
    }

    /**
     * Gets the shapefile data information.
     *
     * @return the shapefile information
     */
    public ShapefileInfo getInfo() {

        if (mShapefileInfo == null) {
            mShapefileInfo = ShapefileInfo.createFromInternal(mCoreShapefileFeatureTable.getInfo());
        }
        return mShapefileInfo;
    }

    /**
     * Gets the path to the shapefile.
     *
     * @return the shapefile path
     */
    public String getPath() {

        // Read from the native table once, then reused.
        if (mShapefilePath == null) {
            mShapefilePath = mCoreShapefileFeatureTable.getPath();
        }
        return mShapefilePath;
    }

    /**
     * Closes the shapefile feature table.
     */
    public void close() {

        mCoreShapefileFeatureTable.close();
    }

    @Override
    protected void onRequestRequired(CoreRequest coreRequest) {

        // Every request is served by a ShapefileRequest built from the request URL alone.
        mRequestHandler.handleRequest(coreRequest, new ShapefileRequest(coreRequest.getUrl(), null, null));
    }
}
