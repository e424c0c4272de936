/*
 * Holds the geomessage sketch in a MutableStateFlow and turns each intent action into a new state
 * through the synchronized update. Sketch actions only edit fields. SendChat builds a Message from
 * the current state, stores its attachments and sends it on the network dispatcher. While sending
 * it shows loading and disables sketching; afterwards it hands the sent message to the view once,
 * or re-enables sketching on failure. fit builds the circle, rectangle or line a drawing is fitted
 * to, and createGeomessageSketchJson writes the geometry with a matching symbol as the JSON the
 * message carries.
 */
package com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.createGeomessage

import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.GeometryType
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.PointCollection
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.common.enums.MemberType
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.mvi.MviModel
import com.esri.responder.tennineone.architecture.mvi.TransientValue
import com.esri.responder.tennineone.architecture.network.arcgis.createLocalLayerObjectId
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.defaultGeomessageColor
import com.esri.responder.tennineone.common.util.geomessageSketchJsonColor
import com.esri.responder.tennineone.common.util.logError
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.common.util.toLocalAttachment
import com.esri.responder.tennineone.common.util.toLocation
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import android.graphics.Color
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * A geomessage being sketched: a point (in point mode) or a free-hand drawing that can be fitted
 * to a circle, rectangle or straight line, its colour and fill; sent as a chat message of the
 * conversation with its text and attachments.
 */
class CreateGeomessageModel(
    private val missionId: String,
    private val conversationKey: String,
    private val memberUserNames: Set<String>,
    private val teamInfoSet: Set<TeamInfo>,
    private val db: ResponderDatabaseMediator,
    sessionInfoRepository: ResponderSessionInfoRepository,
    private val network: ResponderNetworkMediator,
    isCreatePointMode: Boolean
) : MviModel<CreateGeomessageModel.ViewState, CreateGeomessageIntent.Action> {

    data class ViewState(
        val isCreatePointMode: Boolean,
        val showGeomessageCompleted: TransientValue<Message> = TransientValue(),
        val showLoading: Boolean = false,
        val enableSketching: Boolean = true,
        val point: Point? = null,
        val drawing: Polyline? = null,
        val smartShapeDrawing: Geometry? = null,
        val shapeFit: ShapeFit? = null,
        val drawingColor: Int = defaultGeomessageColor,
        val drawingFilled: Boolean = false
    ) : MviModel.ViewState {
        enum class ShapeFit { CIRCLE, RECTANGLE, LINE }

        /**
         * The derived show flags are computed from the fields on every read, so they always match
         * the sketch without separate updates.
         */
        private val hasSketch get() = if (isCreatePointMode) point != null else drawing != null
        val showDeleteAction get() = hasSketch
        /**
         * Only circle and rectangle fits produce a Polygon, so a line fit or a raw drawing offers
         * no fill action.
         */
        val showFillAction get() = smartShapeDrawing is Polygon
        /**
         * Fitting is offered in drawing mode once a drawing exists and has no fit. After a fit
         * only revert is offered, and all three fit actions share this rule.
         */
        val showSmartShapeCircleAction get() = !isCreatePointMode && drawing != null && smartShapeDrawing == null
        val showSmartShapeRectangleAction get() = showSmartShapeCircleAction
        val showSmartShapeLineAction get() = showSmartShapeCircleAction
        val showSmartShapeRevertAction get() = smartShapeDrawing != null
        val showColorPickerAction get() = true
    }

    override var parentJob = ParentJob()

    /**
     * Resolved once at construction. Its userName becomes the sender, the creator and the last
     * editor of every message sent.
     */
    private val selfUser = sessionInfoRepository.selfMember()

    override val viewStateStream = MutableStateFlow(ViewState(isCreatePointMode = isCreatePointMode))

    override fun observeActions(flow: Flow<CreateGeomessageIntent.Action>) {
        // Every action goes through update, so each change is applied under the model's lock on
        // the UI dispatcher.
        flow.onEach { action ->
            update { state -> when (action) {
                is CreateGeomessageIntent.Action.SetPoint -> state.copy(point = action.point)
                is CreateGeomessageIntent.Action.SetDrawing ->
                    state.copy(drawing = action.polyline, smartShapeDrawing = null, shapeFit = null, drawingFilled = false)
                // Delete clears the point and the drawing whatever the mode, along with the fit
                // and the fill.
                CreateGeomessageIntent.Action.Delete ->
                    state.copy(point = null, drawing = null, smartShapeDrawing = null, shapeFit = null, drawingFilled = false)
                // Fill can be toggled in any state, but it shows in the sent symbol only when the
                // sent geometry is a polygon.
                CreateGeomessageIntent.Action.ToggleFill -> state.copy(drawingFilled = !state.drawingFilled)
                // Reverting keeps the free-hand drawing and drops the fitted shape, its fit type
                // and its fill.
                CreateGeomessageIntent.Action.RevertSmartShape ->
                    state.copy(smartShapeDrawing = null, shapeFit = null, drawingFilled = false)
                is CreateGeomessageIntent.Action.SetColor -> state.copy(drawingColor = action.color)
                is CreateGeomessageIntent.Action.SmartShape -> state.drawing
                    ?.let { state.copy(smartShapeDrawing = fit(it, action.shapeFit), shapeFit = action.shapeFit) }
                    ?: state
                is CreateGeomessageIntent.Action.SendChat -> {
                    // send runs inside update, and so under its lock. It returns once the network
                    // job is launched. The job's own update takes the same lock, so it lands after
                    // this loading state is stored.
                    send(state, action)
                    state.copy(showLoading = true, enableSketching = false)
                }
            } }
        }.launchIn(parentJob.scope(CoroutineDispatchers.UI))
    }

    private fun send(state: ViewState, action: CreateGeomessageIntent.Action.SendChat) {
        // Point mode sends the point, while drawing mode prefers the fitted shape over the raw
        // drawing. With no geometry the message goes as a plain CHAT with no sketch, type, colour
        // or location.
        val geometry: Geometry? = if (state.isCreatePointMode) state.point else state.smartShapeDrawing ?: state.drawing
        val attachments = action.localAttachmentFilePaths.map { File(it).toLocalAttachment(missionId = missionId) }
        // Attachments are stored locally before the message is built. isAttachmentStoredOnServer
        // is true only when there are none to upload.
        db.attachmentDao.insertOrReplace(attachments)
        val now = Instant.now()
        // geomessageColor is read back from this JSON, so it is null whenever the sketch is.
        val sketchJson = geometry?.let { createGeomessageSketchJson(it, state.drawingColor, state.drawingFilled) }
        val message = Message(
            id = createLocalLayerObjectId(null),
            missionId = missionId,
            messageId = UUID.randomUUID().toString().lowercase(Locale.getDefault()),
            senderMemberType = MemberType.RESPONDER,
            messageType = if (geometry != null) Message.MessageType.GEOMESSAGE else Message.MessageType.CHAT,
            senderUserName = selfUser.userName,
            messageUserNames = memberUserNames,
            messageTeamInfo = teamInfoSet,
            timeStamp = now,
            chatText = action.message,
            chatConversationKey = conversationKey,
            geomessageTitle = null,
            geomessageComments = null,
            geomessageSketchJson = sketchJson,
            geomessageType = geometry?.let { geomessageType(it, state) },
            geomessageColor = sketchJson?.let { geomessageSketchJsonColor(it) },
            // the same stale time a chat message gets
            staleTime = Instant.ofEpochMilli(2384424000000L),
            creatorUsername = selfUser.userName,
            createdDate = now,
            lastEditedUserName = selfUser.userName,
            lastEditedDate = now,
            location = geometry?.extent?.center?.toLocation(""),
            attachments = attachments.map { Attachment.getUnSourcedId(it) }.toSet(),
            isMessageStoredOnServer = false,
            isAttachmentStoredOnServer = attachments.isEmpty()
        )
        // Any exception from sendMessage is logged and becomes null, which returns the screen to
        // sketching with the sketch kept. A successful result is handed to the view once.
        parentJob.scope(CoroutineDispatchers.NETWORK).launch {
            val sent = runCatching { network.sendMessage(message) }
                .onFailure { it.logError() }
                .getOrNull()
            update {
                if (sent != null) it.copy(
                    showLoading = false,
                    showGeomessageCompleted = TransientValue(TransientValue.Type.SingleRetrieval, sent)
                ) else it.copy(showLoading = false, enableSketching = true)
            }
        }
    }

    /**
     * The lock keeps the UI-dispatched action handling and the network result from overwriting
     * each other's state.
     */
    @Synchronized
    private fun update(change: (ViewState) -> ViewState) {
        viewStateStream.value = change(viewStateStream.value)
    }

    /**
     * A point geometry is POINT. Otherwise the chosen fit decides, and a drawing with no fit,
     * including a reverted one, is FREE_HAND.
     */
    private fun geomessageType(geometry: Geometry, state: ViewState): Message.GeomessageType = when {
        geometry is Point -> Message.GeomessageType.POINT
        state.shapeFit == ViewState.ShapeFit.CIRCLE -> Message.GeomessageType.CIRCLE
        state.shapeFit == ViewState.ShapeFit.RECTANGLE -> Message.GeomessageType.RECTANGLE
        state.shapeFit == ViewState.ShapeFit.LINE -> Message.GeomessageType.LINE
        else -> Message.GeomessageType.FREE_HAND
    }

    /** The smart shape that fits the drawing: its bounding circle or rectangle, or its end-to-end line. */
    private fun fit(drawing: Polyline, shapeFit: ViewState.ShapeFit): Geometry {
        val extent: Envelope = drawing.extent
        val spatialReference = drawing.spatialReference
        val points = PointCollection(spatialReference)
        when (shapeFit) {
            ViewState.ShapeFit.LINE -> {
                // LINE keeps only the first and last vertex across all paths, so a wavy stroke
                // from (0,0) to (10,5) becomes the single segment between those two points.
                val vertices = drawing.vertices()
                points.add(vertices.first())
                points.add(vertices.last())
                return Polyline(points)
            }
            ViewState.ShapeFit.RECTANGLE -> {
                // The extent's four corners in order, with the first repeated to close the ring.
                points.add(extent.xMin, extent.yMin)
                points.add(extent.xMin, extent.yMax)
                points.add(extent.xMax, extent.yMax)
                points.add(extent.xMax, extent.yMin)
                points.add(extent.xMin, extent.yMin)
            }
            ViewState.ShapeFit.CIRCLE -> {
                val center = extent.center
                // The radius is half the longer side, so the circle covers the whole extent; a 100
                // by 40 extent gives radius 50 around its center.
                val radius = maxOf(extent.width, extent.height) / 2
                // i runs from 0 to CIRCLE_SEGMENTS inclusive, giving 49 points 7.5 degrees apart;
                // the last point lands on the first and closes the ring.
                for (i in 0..CIRCLE_SEGMENTS) {
                    val angle = 2 * PI * i / CIRCLE_SEGMENTS
                    points.add(center.x + radius * cos(angle), center.y + radius * sin(angle))
                }
            }
        }
        // RECTANGLE and CIRCLE both end here and become polygons.
        return Polygon(points)
    }

    /**
     * The sketch as the graphic JSON a geomessage carries: `{"geometry": <geometry JSON>,
     * "symbol": <symbol JSON>}`, a simple marker, line or fill symbol of the sketch colour.
     */
    private fun createGeomessageSketchJson(geometry: Geometry, color: Int, filled: Boolean): String {
        // The channels come from the ARGB int in red, green, blue, alpha order; for example,
        // opaque red 0xFFFF0000 gives [255,0,0,255].
        val colorJson = JsonArray().apply {
            add(Color.red(color)); add(Color.green(color)); add(Color.blue(color)); add(Color.alpha(color))
        }
        val symbol = JsonObject()
        // Anything that is not a point or a polygon, which here means a drawing or a line fit,
        // gets the line symbol, with width 3 like the line drawn on screen.
        when (geometry.geometryType) {
            GeometryType.POINT -> {
                symbol.addProperty("type", "esriSMS")
                symbol.addProperty("style", "esriSMSCircle")
                symbol.addProperty("size", 12)
            }
            GeometryType.POLYGON -> {
                symbol.addProperty("type", "esriSFS")
                // The fill flag takes effect only here, choosing a solid fill or no fill.
                symbol.addProperty("style", if (filled) "esriSFSSolid" else "esriSFSNull")
            }
            else -> {
                symbol.addProperty("type", "esriSLS")
                symbol.addProperty("style", "esriSLSSolid")
                symbol.addProperty("width", 3)
            }
        }
        symbol.add("color", colorJson)
        return JsonObject().apply {
            add("geometry", geometry.toJsonObject())
            add("symbol", symbol)
        }.toString()
    }

    /**
     * Reads the vertices from the polyline's JSON form. It flattens all paths in order and keeps
     * only the x and y of each coordinate, with the polyline's spatial reference.
     */
    private fun Polyline.vertices(): List<Point> =
        JsonParser.parseString(toJson()).asJsonObject.getAsJsonArray("paths").flatMap { path ->
            path.asJsonArray.map { Point(it.asJsonArray[0].asDouble, it.asJsonArray[1].asDouble, spatialReference) }
        }

    companion object {
        /**
         * The number of segments in a fitted circle.
         */
        private const val CIRCLE_SEGMENTS = 48
    }
}
