/*
 * Keeps one graphics overlay per GraphicsType on the map view and tags each graphic with its item
 * id under GRAPHIC_ID. start launches the observers on one UI scope and stop cancels it; start
 * calls stop first, so earlier observers end before new ones launch. The same ids drive selection
 * and extents: selectedItems holds (type, id) pairs, and the envelope helpers find graphics by id.
 * A tap is turned into a map point, searched in every overlay with a tolerance and sent to one of
 * the detail callbacks.
 */
package com.esri.responder.tennineone.screen.missionMap

import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import com.esri.arcgisruntime.geometry.Envelope
import com.esri.arcgisruntime.geometry.GeometryEngine
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.Viewpoint
import com.esri.arcgisruntime.mapping.view.DefaultMapViewOnTouchListener
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay
import com.esri.arcgisruntime.mapping.view.MapView
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.responder.tennineone.architecture.database.ResponderDatabaseMediator
import com.esri.responder.tennineone.architecture.database.ResponderSessionInfoRepository
import com.esri.responder.tennineone.architecture.database.entity.mission.LocationTrack
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Report
import com.esri.responder.tennineone.architecture.database.entity.mission.ReportForm
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.arcgis.toPoint
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderNetworkMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.computeExtent
import com.esri.responder.tennineone.common.util.geomessageSketchJsonToGraphic
import com.esri.responder.tennineone.common.util.getBitmapThumbnail
import com.esri.responder.tennineone.common.util.getBitmapThumbnailOrDefault
import com.esri.responder.tennineone.common.util.getDefaultBitmap
import com.esri.responder.tennineone.common.util.onDone
import com.esri.responder.tennineone.common.util.selfMember
import com.esri.responder.tennineone.screen.missionMap.sharedMapScreen.mapElementDetails.MapElement
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Draws the mission's items on the map, each kind in its own graphics overlay: the members' last
 * locations, the geomessages, the user's open tasks and the reports. It is the map view's touch
 * listener: a tap on one item opens its details, a tap on several the multi-item details, a tap
 * on none closes the selection.
 */
class MapItemsView(
    val missionId: String,
    private val showMemberDetails: (String) -> Unit,
    private val showGeomessageDetails: (String) -> Unit,
    private val showTaskDetails: (String) -> Unit,
    private val showReportDetails: (String) -> Unit,
    private val showMapElementDetails: (MapElement) -> Unit,
    private val showMultiItemDetails: (SelectMapItemsInfo) -> Unit,
    private val resetCurrentBottomNavigationItem: () -> Unit,
    private val mapView: MapView
) : DefaultMapViewOnTouchListener(mapView.context, mapView) {

    /**
     * The order of values is the order in which overlays are added to the map and in which a tap
     * searches them.
     */
    enum class GraphicsType { MEMBER_LOCATION, GEOMESSAGE, TASK, REPORT }

    /**
     * Every (type, id) hit of a multi-item tap, split by kind. onMapTapped always passes an empty
     * map element list.
     */
    data class SelectMapItemsInfo(
        val selectedMemberUsernames: Set<String>,
        val selectedGeomessageIds: Set<String>,
        val selectedTaskIds: Set<String>,
        val selectedReportIds: Set<String>,
        val selectedMapElements: List<MapElement>
    )

    data class ReportData(val reports: Set<Report>, val reportForms: Set<ReportForm>)

    /**
     * The map is rebuilt from the overlay on every read. Every graphic must carry a String
     * GRAPHIC_ID for the cast, and with duplicate ids the last graphic wins.
     */
    class GraphicsInfo(val graphicsOverlay: GraphicsOverlay) {
        val graphicMap: Map<String, Graphic>
            get() = graphicsOverlay.graphics.associateBy { it.attributes[GRAPHIC_ID] as String }
    }

    val db: ResponderDatabaseMediator = KoinInjector.koin().get()
    val selfUser: Member = KoinInjector.koin().get<ResponderSessionInfoRepository>().selfMember()
    var reportData = ReportData(emptySet(), emptySet())
    /**
     * Keyed by thumbnail unique id and read by updateReports. Report groups with the same
     * thumbnail reuse one symbol instead of building it again.
     */
    val reportFormThumbnailIdSymbolCache: MutableMap<String, PictureMarkerSymbol> = mutableMapOf()

    private val graphicsInfos = GraphicsType.values().associateWith { GraphicsInfo(GraphicsOverlay()) }
    private val parentJob = ParentJob()
    /**
     * Holds one pair after selectItem or a single hit, several after a multi-item tap, and none
     * after a tap on empty map.
     */
    private val selectedItems = mutableSetOf<Pair<GraphicsType, String>>()
    /**
     * Empty means no team filter, so every other member's track is shown.
     */
    private var teamMemberUserNames: Set<String> = emptySet()
    /**
     * Replaced as a whole on each presence emission.
     */
    private var locationTracks: List<LocationTrack> = emptyList()

    init {
        graphicsInfos.values.forEach { mapView.graphicsOverlays.add(it.graphicsOverlay) }
    }

    /**
     * getValue cannot fail, because graphicsInfos holds every GraphicsType.
     */
    fun graphicsOverlay(type: GraphicsType): GraphicsOverlay = graphicsInfos.getValue(type).graphicsOverlay

    /** Starts drawing the mission's items as the database changes. */
    fun start() {
        // Cancels the observers of an earlier start before new ones are launched.
        stop()
        val scope = parentJob.scope(CoroutineDispatchers.UI)
        scope.launch { observeMessages() }
        scope.launch { observeReports() }
        scope.launch { observeTasks() }
        scope.launch { observeTeams() }
        scope.launch {
            // Other members' tracks reach the app as their presence.
            KoinInjector.koin().get<ResponderNetworkMediator>().missionMemberPresence.collect { presences ->
                locationTracks = presences.mapNotNull { it.locationTrack }
                // Uses the team filter that updateTeams last set. Both paths end in this redraw,
                // so whichever arrives second completes the picture.
                updateMemberLocations()
            }
        }
    }

    fun stop() {
        parentJob.cancel()
    }

//------------------------ Drawing
//------------------------ -------

    internal fun updateTeams(teams: List<Team>) {
        // A member who is in several teams appears once in the set.
        teamMemberUserNames = teams.flatMap { it.members }.toSet()
        updateMemberLocations()
    }

    /** One graphic per member (other than the user) at the latest of their unexpired locations. */
    private fun updateMemberLocations() {
        // Example: member A has tracks at 10:00 and 10:05, and member B one that expired at 09:30.
        // B is dropped and A is drawn at 10:05. The user's own tracks are never drawn. The !!
        // holds because groupBy makes no empty groups.
        val now = Instant.now()
        val lastLocations = locationTracks
            .filter { it.memberUsername != selfUser.userName && it.expiration > now }
            .filter { teamMemberUserNames.isEmpty() || it.memberUsername in teamMemberUserNames }
            .groupBy { it.memberUsername }
            .mapValues { (_, tracks) -> tracks.maxByOrNull { it.timestamp }!! }
        val overlay = graphicsOverlay(GraphicsType.MEMBER_LOCATION)
        // The overlay is redrawn from scratch, so members who expired or left the teams disappear.
        // Expiry is checked only on a redraw, though; a track that expires between emissions stays
        // until the next one.
        overlay.graphics.clear()
        lastLocations.forEach { (userName, track) ->
            val symbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, MEMBER_COLOR, 14f).apply {
                outline = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, OUTLINE_COLOR, 2f)
            }
            // Each graphic's id is the username, which is what showMemberDetails receives on a
            // tap.
            overlay.graphics.add(Graphic(track.location.toPoint(SpatialReferences.getWgs84()), symbol).apply {
                attributes[GRAPHIC_ID] = userName
                attributes[SYMBOL_NAME] = "member_location"
            })
        }
    }

    fun updateGeomessages(geomessages: List<Message>) {
        val overlay = graphicsOverlay(GraphicsType.GEOMESSAGE)
        // Cleared and rebuilt. A message without sketch JSON, or whose JSON gives no graphic, is
        // left off the map.
        overlay.graphics.clear()
        geomessages.forEach { message ->
            message.geomessageSketchJson?.let { geomessageSketchJsonToGraphic(it) }?.let { graphic ->
                graphic.attributes[GRAPHIC_ID] = message.id
                graphic.attributes[SYMBOL_NAME] = "geomessage"
                overlay.graphics.add(graphic)
            }
        }
    }

    fun updateTasks(tasks: List<Task>) {
        val graphicsInfo = graphicsInfos.getValue(GraphicsType.TASK)
        // Snapshot of the overlay before this update, handed to each TaskSymbolCallback together
        // with the full task list.
        val graphicMap = graphicsInfo.graphicMap
        val taskIds = tasks.map { it.id }.toSet()
        // Only graphics of tasks no longer listed are removed here; graphics of tasks still listed
        // are left for the callbacks.
        graphicMap.filterKeys { it !in taskIds }.values.forEach { graphicsInfo.graphicsOverlay.graphics.remove(it) }
        tasks.forEach { task ->
            val bitmap = task.getBitmapThumbnail() ?: task.getDefaultBitmap()
            // Each symbol is built asynchronously and handled when its future completes, in no
            // fixed order among tasks.
            PictureMarkerSymbol.createAsync(BitmapDrawable(mapView.context.resources, bitmap))
                .onDone(TaskSymbolCallback(task, tasks, graphicMap, graphicsInfo))
        }
    }

    /**
     * The parameter shadows the reportData property, and this function does not store it.
     */
    fun updateReports(reportData: ReportData) {
        val overlay = graphicsOverlay(GraphicsType.REPORT)
        val reportIds = reportData.reports.map { it.id }.toSet()
        // Graphics whose report is gone are removed first. A graphic with no GRAPHIC_ID gives
        // null, which is never in reportIds, so it is removed too.
        overlay.graphics.filter { it.attributes[GRAPHIC_ID] !in reportIds }.forEach { overlay.graphics.remove(it) }
        val formsById = reportData.reportForms.associateBy { it.id }
        // Reports are grouped by the thumbnail info their form returns, so one symbol serves each
        // group. Reports with an unknown form fall under the null key and are skipped.
        reportData.reports
            .groupBy { report -> formsById[report.reportFormId]?.thumbnailInfo(report) }
            .forEach { (thumbnailInfo, reports) ->
                if (thumbnailInfo == null) return@forEach
                // Example: unique id "abc" is the cache key, and graphics drawn from the cache are
                // named "default_abc".
                val thumbnailId = thumbnailInfo.getUniqueId()
                val cachedSymbol = reportFormThumbnailIdSymbolCache[thumbnailId]
                if (cachedSymbol != null) {
                    addReportGraphics(reports.toSet(), cachedSymbol, "default_$thumbnailId")
                } else {
                    // On a cache miss the symbol is built asynchronously, and
                    // DefaultThumbnailHandler receives the id, the group, this view and the report
                    // data.
                    PictureMarkerSymbol.createAsync(
                        BitmapDrawable(mapView.context.resources, thumbnailInfo.getBitmapThumbnailOrDefault())
                    ).onDone(DefaultThumbnailHandler(thumbnailId, reports.toSet(), this, reportData))
                }
            }
    }

    /**
     * Any graphic with the same id is removed before the new one is added, so each report keeps a
     * single graphic.
     */
    fun addReportGraphics(reports: Set<Report>, symbol: PictureMarkerSymbol, symbolName: String) {
        val overlay = graphicsOverlay(GraphicsType.REPORT)
        reports.forEach { report ->
            overlay.graphics.filter { it.attributes[GRAPHIC_ID] == report.id }.forEach { overlay.graphics.remove(it) }
            overlay.graphics.add(Graphic(report.location.toPoint(SpatialReferences.getWgs84()), symbol).apply {
                attributes[GRAPHIC_ID] = report.id
                attributes[SYMBOL_NAME] = symbolName
            })
        }
    }

//------------------------ Selection and extents
//------------------------ ---------------------

    fun clearAllSelections() {
        selectedItems.clear()
    }

    /**
     * Single selection: clears any earlier pairs, including a multi-item set.
     */
    fun selectItem(type: GraphicsType, id: String, zoom: Boolean = false) {
        selectedItems.clear()
        selectedItems.add(type to id)
        if (zoom) zoomToItem(type, id)
    }

    /**
     * Pair equality compares both type and id, so the same id under two types counts separately.
     */
    fun isSelected(type: GraphicsType, id: String): Boolean = (type to id) in selectedItems

    fun zoomToItem(type: GraphicsType, id: String) {
        getItemEnvelop(type, id)?.let { mapView.setViewpointAsync(Viewpoint(it)) }
    }

    /**
     * Null when no graphic of that type has this id or when none of them has a geometry.
     */
    fun getItemEnvelop(type: GraphicsType, id: String): Envelope? = getItemsEnvelop(type, listOf(id))

    fun getAllItemsEnvelop(type: GraphicsType): Envelope? =
        envelopeOf(graphicsOverlay(type).graphics)

    fun getItemsEnvelop(type: GraphicsType, ids: Collection<String>): Envelope? =
        envelopeOf(graphicsOverlay(type).graphics.filter { it.attributes[GRAPHIC_ID] in ids })

    /**
     * Joins the extents of graphics that have a geometry. With none, it returns null, so callers
     * such as zoomToItem skip zooming.
     */
    private fun envelopeOf(graphics: List<Graphic>): Envelope? {
        val extents = graphics.mapNotNull { it.geometry?.extent }
        return if (extents.isEmpty()) null else computeExtent(0.0, *extents.toTypedArray())
    }

//------------------------ Taps
//------------------------ ----

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
        // A started sketch editor (the drop point screen) takes the tap as its point.
        if (super.onSingleTapConfirmed(event)) return true
        // Null when the screen point has no map location; the tap is then reported as not handled.
        val tapped = mapView.screenToLocation(android.graphics.Point(event.x.toInt(), event.y.toInt()))
            ?: return false
        // Once there is a map point the tap is always claimed, even if nothing is hit.
        onMapTapped(tapped, tapTolerance())
        return true
    }

    /** The map distance the tap tolerance covers on the screen. */
    private fun tapTolerance(): Double {
        // Map width per pixel times the tolerance in pixels. Example: a 2000 m wide view on 1000
        // px at density 2 gives 2000/1000*12*2 = 48 m. With no viewpoint or zero width the
        // tolerance is 0, so only exact hits count.
        val extent = mapView.getCurrentViewpoint(Viewpoint.Type.BOUNDING_GEOMETRY)?.targetGeometry?.extent
        return if (extent == null || mapView.width == 0) 0.0 else
            extent.width / mapView.width * TAP_TOLERANCE_PX * mapView.resources.displayMetrics.density
    }

    /** Finds the items within [tolerance] (map units) of the tapped map point and opens their details. */
    fun onMapTapped(tapped: com.esri.arcgisruntime.geometry.Point, tolerance: Double) {
        // A square with side 2×tolerance around the tap, in the tap's reference, projected to WGS
        // 84. Each graphic's geometry is projected to WGS 84 as well before the two are compared.
        val area = GeometryEngine.project(
            Envelope(tapped.x - tolerance, tapped.y - tolerance, tapped.x + tolerance, tapped.y + tolerance,
                tapped.spatialReference),
            SpatialReferences.getWgs84()
        ).extent
        // Hits compare extents, not exact shapes. Every type gets a set, possibly empty, so the
        // getValue calls below cannot fail.
        val found = GraphicsType.values().associateWith { type ->
            graphicsOverlay(type).graphics
                .filter { graphic -> graphic.geometry?.let { intersects(GeometryEngine.project(it, SpatialReferences.getWgs84()).extent, area) } == true }
                .map { it.attributes[GRAPHIC_ID] as String }
                .toSet()
        }
        // Sets hold each id once per type, so the count is the number of distinct (type, id) hits.
        val count = found.values.sumOf { it.size }
        when {
            count == 0 -> {
                clearAllSelections()
                resetCurrentBottomNavigationItem()
            }
            count == 1 -> {
                // With a count of 1, exactly one set is non-empty and it holds one id.
                val (type, ids) = found.entries.first { it.value.isNotEmpty() }
                val id = ids.first()
                selectItem(type, id)
                when (type) {
                    GraphicsType.MEMBER_LOCATION -> showMemberDetails(id)
                    GraphicsType.GEOMESSAGE -> showGeomessageDetails(id)
                    GraphicsType.TASK -> showTaskDetails(id)
                    GraphicsType.REPORT -> showReportDetails(id)
                }
            }
            else -> {
                // Several hits: all (type, id) pairs replace the earlier selection, and the sets
                // go to the multi-item details.
                selectedItems.clear()
                found.forEach { (type, ids) -> ids.forEach { selectedItems.add(type to it) } }
                showMultiItemDetails(SelectMapItemsInfo(
                    selectedMemberUsernames = found.getValue(GraphicsType.MEMBER_LOCATION),
                    selectedGeomessageIds = found.getValue(GraphicsType.GEOMESSAGE),
                    selectedTaskIds = found.getValue(GraphicsType.TASK),
                    selectedReportIds = found.getValue(GraphicsType.REPORT),
                    selectedMapElements = emptyList()
                ))
            }
        }
    }

    /**
     * Closed intervals, so envelopes that only touch at an edge still intersect; for example x
     * 0..10 and 10..20 overlap.
     */
    private fun intersects(a: Envelope, b: Envelope): Boolean =
        a.xMin <= b.xMax && a.xMax >= b.xMin && a.yMin <= b.yMax && a.yMax >= b.yMin

    companion object {
        /**
         * Attribute keys written on every graphic added here. graphicMap and tap handling read
         * GRAPHIC_ID back as a String.
         */
        const val GRAPHIC_ID = "graphic_id"
        const val SYMBOL_NAME = "symbol_name"
        /**
         * In dp; tapTolerance multiplies it by the display density.
         */
        private const val TAP_TOLERANCE_PX = 12
        /**
         * Packed ARGB values as the symbol constructors take them. toInt keeps the low 32 bits of
         * the Long literal.
         */
        private const val MEMBER_COLOR = 0xFF1E88E5.toInt()
        private const val OUTLINE_COLOR = 0xFFFFFFFF.toInt()
    }
}

/** Hands each list of the mission's teams to the map items view, for its member locations. */
class TeamsCollector(private val view: MapItemsView) : FlowCollector<List<Team>> {
    /**
     * Called for each team list emitted, so member locations are redrawn with the new filter each
     * time.
     */
    override suspend fun emit(value: List<Team>) {
        view.updateTeams(value)
    }
}
