/*
 * Checks the sketch JSON helpers. The geometry type is chosen by which key the geometry has: paths
 * gives free hand, x and y give a point, rings give a polygon. The colour comes from the symbol's
 * four-number RGBA array. Text that is not JSON gives UNKNOWN, and an object without geometry
 * gives no graphic.
 */
package com.esri.responder.tennineone.common.util

import com.esri.responder.tennineone.architecture.database.entity.common.ColorRGBA
import com.esri.responder.tennineone.architecture.database.entity.mission.Message.GeomessageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GeomessageUtilsTest {

    @Test
    fun sketchTypeComesFromItsGeometryAndColourFromItsSymbol() {
        val drawing = """{"geometry":{"paths":[[[1,2],[3,4]]],"spatialReference":{"wkid":4326}},"symbol":{"color":[229,57,53,128]}}"""
        assertEquals(GeomessageType.FREE_HAND, geomessageSketchJsonGeomessageType(drawing))
        assertEquals(ColorRGBA(229, 57, 53, 128), geomessageSketchJsonColor(drawing))
        // The path's largest x is 3, so the built graphic's extent must end at exactly 3.0, with a
        // delta of 0.
        assertEquals(3.0, geomessageSketchJsonToGraphic(drawing)!!.geometry.extent.xMax, 0.0)

        assertEquals(GeomessageType.POINT, geomessageSketchJsonGeomessageType("""{"geometry":{"x":1,"y":2}}"""))
        assertEquals(GeomessageType.POLYGON, geomessageSketchJsonGeomessageType("""{"geometry":{"rings":[[[0,0],[0,1],[1,1],[0,0]]]}}"""))
        assertEquals(GeomessageType.UNKNOWN, geomessageSketchJsonGeomessageType("not json"))
        assertNull(geomessageSketchJsonToGraphic("{}"))
    }
}
