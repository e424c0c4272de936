package com.esri.responder.tennineone.architecture.database.entity.common

/** The basemaps the user can pick; DEFAULT is the map's own basemap. */
enum class BasemapType {
    DEFAULT,
    LIGHT_GRAY_CANVAS,
    DARK_GRAY_CANVAS,
    IMAGERY,
    IMAGERY_WITH_LABELS,
    NATIONAL_GEOGRAPHIC,
    OCEANS,
    OPEN_STREET_MAP,
    STREETS,
    TERRAIN_WITH_LABELS,
    TOPOGRAPHIC;

    companion object {
        /**
         * Matches a basemap's name to a type, ignoring case, spaces and punctuation
         * ("Light Gray Canvas" and "OpenStreetMap" match); any other name is DEFAULT.
         */
        fun fromPortalItemName(name: String?): BasemapType {
            val key = name?.uppercase()?.filter { it.isLetter() } ?: return DEFAULT
            return values().firstOrNull { it.name.replace("_", "") == key } ?: DEFAULT
        }
    }
}
