/*
 * Lists the map tools: member and task extents, basemap, layers, measuring and bookmarks.
 */
package com.esri.responder.tennineone.architecture.database.entity.common.enums

enum class MapToolType {
    MEMBER_EXTENT,
    TASK_EXTENT,
    BASEMAP,
    LAYERS,
    MEASURE,
    BOOKMARKS
}
