/*
 * Turns downloaded files, drawable resources and ArcGIS symbols into bitmaps and drawables for
 * image views and map graphics. Thumbnail loading for missions, map areas, task statuses, report
 * forms and attachments goes through Downloader.tryLoadFilePath. That call may start a download
 * and waits up to 60 s on the download state flow for a file path. loadThumbnail then hands the
 * path to Glide or falls back to a placeholder resource chosen by item type. The synchronous
 * getBitmapThumbnail variants only read the current download state and fall back to bitmaps
 * decoded from resources or drawn on a canvas. Geomessage icons are layered with only the inner
 * layer tinted, and symbol swatches come from createSwatchAsync with a geometry sized to the view.
 */
package com.esri.responder.tennineone.common.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.media.ThumbnailUtils
import android.os.Build
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esri.arcgisruntime.geometry.Geometry
import com.esri.arcgisruntime.geometry.Point
import com.esri.arcgisruntime.geometry.PointCollection
import com.esri.arcgisruntime.geometry.Polygon
import com.esri.arcgisruntime.geometry.Polyline
import com.esri.arcgisruntime.geometry.SpatialReferences
import com.esri.arcgisruntime.mapping.view.Graphic
import com.esri.arcgisruntime.symbology.FillSymbol
import com.esri.arcgisruntime.symbology.LineSymbol
import com.esri.arcgisruntime.symbology.MarkerSymbol
import com.esri.arcgisruntime.symbology.MultilayerPointSymbol
import com.esri.arcgisruntime.symbology.MultilayerPolygonSymbol
import com.esri.arcgisruntime.symbology.MultilayerPolylineSymbol
import com.esri.arcgisruntime.symbology.PictureMarkerSymbol
import com.esri.arcgisruntime.symbology.SimpleLineSymbol
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol
import com.esri.arcgisruntime.symbology.Symbol
import com.esri.responder.tennineone.BuildConfig
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.Attachment
import com.esri.responder.tennineone.architecture.database.entity.common.ColorRGBA
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.mission.Message
import com.esri.responder.tennineone.architecture.database.entity.mission.Mission
import com.esri.responder.tennineone.architecture.database.entity.mission.OfflineMapArea
import com.esri.responder.tennineone.architecture.database.entity.mission.Task
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.dependencyInjection.getContext
import com.esri.responder.tennineone.architecture.network.arcgis.toPoint
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.createNetworkCoroutineScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs [block] with a cancellable continuation and waits up to [timeout] ms for it to resume.
 * Returns null on timeout; the continuation's cancellation handlers then run.
 */
suspend fun <T> suspendCoroutineWithTimeout(timeout: Long, block: (CancellableContinuation<T>) -> Unit): T? =
    withTimeoutOrNull(timeout) { suspendCancellableCoroutine(block) }

/**
 * Waits until the download state exposes a file path. Resumes with null when the
 * download reports an error.
 */
suspend fun tryLoadFilePath(downloadStateFlow: StateFlow<DownloadState>, timeout: Long): String? {
    // withTimeoutOrNull cancels the continuation when time runs out, which fires the
    // invokeOnCancellation handler at the end of this block so the collecting job stops with the
    // wait.
    return suspendCoroutineWithTimeout<String?>(timeout) { cont ->
        var job: Job? = null
        // Collection runs on the main dispatcher in GlobalScope, so it is bound to no caller scope
        // and ends only through the cancel calls in this block.
        job = GlobalScope.launch(Dispatchers.Main) {
            // A StateFlow emits its current value first, so a path that already exists resumes the
            // wait at once.
            downloadStateFlow.collect { downloadState ->
                when (downloadState) {
                    is DownloadState.DOWNLOADED -> {
                        // The isCompleted check stops a second state from resuming an already
                        // completed continuation, which would throw; once completed, the job is
                        // only cancelled.
                        if (!cont.isCompleted) {
                            cont.resume(downloadState.filePath)
                            this@launch.cancel()
                        } else {
                            job?.cancel()
                        }
                    }
                    is DownloadState.UPDATE_AVAILABLE -> {
                        // UPDATE_AVAILABLE still carries a local file path, so that path is
                        // returned the same way as for DOWNLOADED.
                        if (!cont.isCompleted) {
                            cont.resume(downloadState.filePath)
                            this@launch.cancel()
                        } else {
                            job?.cancel()
                        }
                    }
                    is DownloadState.DOWNLOAD_AVAILABLE -> {
                        // When error is null nothing happens and collection keeps waiting;
                        // otherwise the lambda handed to getValue resumes with null and stops the
                        // job.
                        if (!cont.isCompleted) {
                            downloadState.error?.getValue({
                                cont.resume(null)
                                this@launch.cancel()
                            })
                        } else {
                            job?.cancel()
                        }
                    }
                }
            }
        }
        // job is assigned before this handler is registered, so the !! does not see null here.
        cont.invokeOnCancellation { job!!.cancel() }
    }
}

/**
 * Load a thumbnail into the image view.
 *
 * Supported item categories:
 * - Map thumbnails for Mission and OfflineMapArea.
 * - Status thumbnails for Task.
 * - Report thumbnails for ReportFormThumbnailInfo.
 * - Thumbnails for Attachment.
 */
suspend fun <T> ImageView.loadThumbnail(
    item: T,
    defaultResId: Int? = R.drawable.icon_file_image
) {
    // errorResId stays null for Attachment and for unmatched types, so defaultResId becomes their
    // placeholder.
    var errorResId: Int? = null
    // Each branch waits up to 60 s through Downloader.tryLoadFilePath, which may start the
    // download first; any other item type yields no path.
    val filePath = when (item) {

        is Mission -> {
            errorResId = R.drawable.ic_map_thumbnail_default
            KoinInjector.koin().get<ResponderFileTransferMediator>().missionThumbnailDownloader.tryLoadFilePath(item)
        }
        is OfflineMapArea -> {
            errorResId = R.drawable.ic_map_thumbnail_default
            KoinInjector.koin().get<ResponderFileTransferMediator>().mapAreaThumbnailDownloader.tryLoadFilePath(item)
        }
        is Task -> {
            errorResId = R.drawable.ic_unknown_task_status
            // Task thumbnails are keyed by status and mission id rather than by the task, so tasks
            // sharing both share one file.
            KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader.tryLoadFilePath(
                ResponderFileTransferMediator.TaskStatusInfo(item.status, item.missionId)
            )
        }
        is ResponderFileTransferMediator.ReportFormThumbnailInfo -> {
            errorResId = R.drawable.ic_report_form_default
            KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.tryLoadFilePath(item)
        }
        is Attachment -> {
            KoinInjector.koin().get<ResponderFileTransferMediator>().attachmentThumbnailDownloader.tryLoadFilePath(item)
        }
        else -> null
    }

    // Used when there is no path, when Glide throws FileNotFoundException, and as Glide's error
    // image when the file it loads is missing or unreadable.
    val placeholderResId = errorResId ?: defaultResId
    // With no placeholder at all, plain options are used and Glide has no error drawable to show.
    val options = placeholderResId?.let { RequestOptions().error(it) } ?: RequestOptions()

    if (filePath != null) {
        try {
            // clearOnDetach lets Glide clear the request when the view is detached from its
            // window.
            Glide.with(context)
                .load(filePath)
                .apply(options)
                .into(this)
                .clearOnDetach()
        } catch (e: FileNotFoundException) {
            placeholderResId?.let {
                setImageResource(it)
            }
        }
    } else {
        // Example: a Task whose wait timed out shows ic_unknown_task_status even when the caller
        // passed its own defaultResId.
        placeholderResId?.let {
            setImageResource(it)
        }
    }
}


// TODO: refactor (too much duplicate logic).
/**
 * Create a bitmap from the path to an image file.
 */
fun createThumbnailBitmap(filePath: String, desired_width: Int = 200, desired_height: Int = 200): Bitmap? {

    var bitmap: Bitmap? = null

    try {
        // On Android Q and later the platform ThumbnailUtils does the scaling; the exists check
        // makes a missing file return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            val imageFile = File(filePath)
            if (imageFile.exists()) {
                val size = Size(desired_width, desired_height)
                bitmap = ThumbnailUtils.createImageThumbnail(imageFile, size, null)
            }
        } else {

            val ops = BitmapFactory.Options()

            // The first pass with inJustDecodeBounds only reads the image size into ops and
            // allocates no pixels.
            ops.inJustDecodeBounds = true
            BitmapFactory.decodeFile(filePath, ops)
            // If the bounds pass fails, outWidth and outHeight are -1, the sampling loop never
            // runs and the factor stays 1.
            ops.inSampleSize = calculateInSampleSize(ops, desired_width, desired_height)
            // The second pass decodes real pixels at the chosen sample factor.
            ops.inJustDecodeBounds = false

            // decodeFile returns null for unreadable data. The file itself is left as it is.
            bitmap = BitmapFactory.decodeFile(filePath, ops)
        }

    } catch (e: Exception) {
        // do nothing
    }

    // Exceptions from either branch are swallowed, so callers only ever see null on failure.
    return bitmap
}

/**
 * Create a bitmap for a file path appropriate for display to the user.
 */
fun createThumbnailBitmap(filePath: String): Bitmap? {

    var bitmap: Bitmap? = null

    // Decodes at full resolution with no sampling, then rotates by the EXIF orientation tag so the
    // image shows upright.
    val imageFile = File(filePath)
    if (imageFile.exists()) {
        bitmap = BitmapFactory.decodeFile(filePath)

        val ei = ExifInterface(filePath)
        val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

        // Only the three pure rotations are applied; flipped, transposed, normal and undefined
        // orientations leave the bitmap as decoded.
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> null
        }

        if (degrees != null) {
            val matrix = Matrix().apply {
                postRotate(degrees)
            }
            // The rotated copy swaps width and height for 90 and 270 degrees, and filtering
            // smooths the resampled pixels.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
    }

    // A missing file returns null.
    return bitmap
}

/**
 * Create a thumbnail for an image file into a byte array.
 */
fun createThumbnailByteArray(filePath: String, desired_width: Int = 200, desired_height: Int = 200): ByteArray? {
    // Example: a 1600x1200 image with the 200x200 default decodes before Q with inSampleSize 4,
    // about 400x300, before encoding.
    val bitmap = createThumbnailBitmap(filePath, desired_width, desired_height)

    if (bitmap != null) {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val byteArray = stream.toByteArray()
        // The bitmap is recycled once encoded, since it never leaves this function.
        bitmap.recycle()
        return byteArray
    }
    return null
}

/**
 * Takes outHeight and outWidth from a bounds-only decode and passes them in the height, width
 * order the overload expects.
 */
private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    // Raw height and width of image
    return calculateInSampleSize(options.outHeight, options.outWidth, reqWidth, reqHeight)
}

/**
 * Returns a power-of-two sample factor, or 1 when the image already fits the requested size in
 * both dimensions.
 */
private fun calculateInSampleSize(height: Int, width: Int, reqWidth: Int, reqHeight: Int): Int {
    var inSampleSize = 1

    if (height > reqHeight || width > reqWidth) {

        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            // Example: 1600x1200 to 200x200 gives halves 800x600; at factor 1 both exceed 200, at
            // factor 2 400 and 300 still exceed 200, at factor 4 200 does not, so 4 is returned.
            inSampleSize *= 2
        }
    }

    return inSampleSize
}


/**
 * Shows the geomessage icon, tinted only when a color is given.
 */
fun ImageView.setGeomessageTypeDrawable(
    geomessageType: Message.GeomessageType,
    colorRGBA: ColorRGBA? = null
) {
    this.setImageDrawable(context.getGeomessageTypeDrawable(geomessageType, colorRGBA))
}

/**
 * A null color returns the stock resource unchanged; otherwise the layered, recolored variant is
 * built.
 */
fun Context.getGeomessageTypeDrawable(
    geomessageType: Message.GeomessageType,
    colorRGBA: ColorRGBA? = null
): Drawable? {
    return if (colorRGBA == null) {
        ContextCompat.getDrawable(this, geomessageType.getGeomessageTypeResId())
    } else {
        getGeomessageTypeDrawableRecolored(geomessageType, colorRGBA.toColorInt())
    }
}


/**
 * Circle, rectangle and unknown types share the polygon icon.
 */
@DrawableRes
fun Message.GeomessageType.getGeomessageTypeResId(): Int {
    return when (this) {
        Message.GeomessageType.POINT -> R.drawable.ic_geometry_point
        Message.GeomessageType.LINE -> R.drawable.ic_geometry_line
        Message.GeomessageType.FREE_HAND -> R.drawable.ic_geomessage_drawing
        Message.GeomessageType.POLYGON,
        Message.GeomessageType.CIRCLE,
        Message.GeomessageType.RECTANGLE,
        Message.GeomessageType.UNKNOWN -> R.drawable.ic_geometry_polygon
    }
}

/**
 * JvmName keeps this wrapper apart from the Context extension below, which compiles to the same
 * JVM parameter list.
 */
@JvmName("getGeomessageTypeDrawableRecoloredOf")
fun getGeomessageTypeDrawableRecolored(context: Context, geomessageType: Message.GeomessageType, @ColorInt color: Int) =
    context.getGeomessageTypeDrawableRecolored(geomessageType, color)

/**
 * Two-layer icons tint only the inner layer so the outer outline keeps its own color; the line
 * icon is one layer tinted as a whole. If either layer cannot be loaded, null is returned.
 */
fun Context.getGeomessageTypeDrawableRecolored(
    geomessageType: Message.GeomessageType,
    @ColorInt color: Int
): Drawable? {
    val drawable: Drawable?

    when (geomessageType) {
        Message.GeomessageType.POINT -> {

            val outer = ContextCompat.getDrawable(this, R.drawable.ic_geometry_point_outer)
            val inner = ContextCompat.getDrawable(this, R.drawable.ic_geometry_point_inner)

            drawable = if (outer != null && inner != null) {
                inner.setTint(color)
                // LayerDrawable draws in array order, so the tinted inner layer lies on top of the
                // outer one.
                LayerDrawable(arrayOf<Drawable>(outer, inner))
            } else {
                null
            }
        }
        Message.GeomessageType.LINE -> {

            drawable = ContextCompat.getDrawable(this, R.drawable.ic_geometry_line)?.apply {
                setTint(color)
            }
        }
        Message.GeomessageType.FREE_HAND -> {

            val outer = ContextCompat.getDrawable(this, R.drawable.ic_geomessage_drawing_outer)
            val inner = ContextCompat.getDrawable(this, R.drawable.ic_geomessage_drawing_inner)

            drawable = if (outer != null && inner != null) {
                inner.setTint(color)
                LayerDrawable(arrayOf<Drawable>(outer, inner))
            } else {
                null
            }
        }
        Message.GeomessageType.POLYGON,
        Message.GeomessageType.CIRCLE,
        Message.GeomessageType.RECTANGLE,
        Message.GeomessageType.UNKNOWN -> {

            val outer  = ContextCompat.getDrawable(this, R.drawable.ic_geometry_polygon_outer)
            val inner = ContextCompat.getDrawable(this, R.drawable.ic_geometry_polygon_inner)

            drawable = if (outer != null && inner != null) {
                inner.setTint(color)
                LayerDrawable(arrayOf<Drawable>(outer, inner))
            } else {
                null
            }
        }
    }

    return drawable
}


/**
 * Delegates through TaskStatusInfo, so tasks with the same status and mission get the same
 * thumbnail.
 */
fun Task.getBitmapThumbnail(width: Int = 50, height: Int = 50): Bitmap? {
    return ResponderFileTransferMediator.TaskStatusInfo(status, missionId).getBitmapThumbnail(width, height)
}


fun Task.getDefaultBitmap(width: Int = 50, height: Int = 50): Bitmap {
    return ResponderFileTransferMediator.TaskStatusInfo(status, missionId).getDefaultBitmap(width, height)
}

/**
 * Builds a square marker graphic whose fill and outline colors depend on status, placed at the
 * task location projected to WGS84.
 */
fun Task.defaultTaskSymbol(): Graphic {
    val context = getContext()
    val bgColor = context.getColor(
        when (status) {
            Task.Status.ASSIGNED -> R.color.light_blue
            Task.Status.PAUSED -> R.color.yellow
            Task.Status.IN_PROGRESS -> R.color.green
            Task.Status.COMPLETED -> R.color.light_green
            Task.Status.UNSUPPORTED -> R.color.lighter_gray
        }
    )
    val borderColor = context.getColor(
        when (status) {
            Task.Status.ASSIGNED -> R.color.blue
            Task.Status.PAUSED -> R.color.dark_yellow
            Task.Status.IN_PROGRESS -> R.color.dark_green
            Task.Status.COMPLETED -> R.color.black
            Task.Status.UNSUPPORTED -> R.color.darker_gray
        }
    )

    val symbol = SimpleMarkerSymbol(SimpleMarkerSymbol.Style.SQUARE, bgColor, 16f)
    symbol.outline = SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, borderColor, 3f)

    val geometry = location.toPoint(SpatialReferences.getWgs84())
    return Graphic(geometry, symbol)
}

fun ResponderFileTransferMediator.TaskStatusInfo.getDefaultBitmap(width: Int = 50, height: Int = 50): Bitmap {
    // UNSUPPORTED has no thumbnail resource, so it goes straight to the drawn square.
    val drawableIdOrNull: Int? = when (status) {
        Task.Status.ASSIGNED -> R.drawable.task_status_assigned_thumbnail
        Task.Status.PAUSED -> R.drawable.task_status_paused_thumbnail
        Task.Status.IN_PROGRESS -> R.drawable.task_status_in_progress_thumbnail
        Task.Status.COMPLETED -> R.drawable.task_status_completed_thumbnail
        Task.Status.UNSUPPORTED -> null // No thumbnail for an unsupported status.
    }

    var bitmap: Bitmap? = null

    if (drawableIdOrNull != null) {
        val resources = getContext().resources
        bitmap = BitmapFactory.decodeResource(resources, drawableIdOrNull)
        // The decoded resource is scaled to exactly width by height, with filtering off.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
    }

    // The fallback square is always 50x50 whatever width and height were asked for, and it uses
    // the same status colors as defaultTaskSymbol.
    if (bitmap == null) {
        val context = getContext()
        val bgColor = context.getColor(
            when (status) {
                Task.Status.ASSIGNED -> R.color.light_blue
                Task.Status.PAUSED -> R.color.yellow
                Task.Status.IN_PROGRESS -> R.color.green
                Task.Status.COMPLETED -> R.color.light_green
                Task.Status.UNSUPPORTED -> R.color.lighter_gray
            }
        )
        val borderColor = context.getColor(
            when (status) {
                Task.Status.ASSIGNED -> R.color.blue
                Task.Status.PAUSED -> R.color.dark_yellow
                Task.Status.IN_PROGRESS -> R.color.dark_green
                Task.Status.COMPLETED -> R.color.black
                Task.Status.UNSUPPORTED -> R.color.darker_gray
            }
        )
        bitmap = createSquareBitmap(bgColor, borderColor)
    }

    return bitmap
}

fun ResponderFileTransferMediator.TaskStatusInfo.getBitmapThumbnail(width: Int = 50, height: Int = 50): Bitmap {
    // Reads only the current state value; unlike tryLoadFilePath it neither waits for nor starts a
    // download.
    val downloadState = KoinInjector.koin().get<ResponderFileTransferMediator>().taskStatusThumbnailDownloader.downloadState(this).value

    // DOWNLOADED and UPDATE_AVAILABLE both carry a local file path; a file that fails to decode
    // falls back to the default bitmap, as does every other state.
    return when (downloadState) {
        is DownloadState.DOWNLOADED -> createThumbnailBitmap(downloadState.filePath, width, height) ?: getDefaultBitmap(width, height)
        is DownloadState.UPDATE_AVAILABLE -> createThumbnailBitmap(downloadState.filePath, width, height) ?: getDefaultBitmap(width, height)
        else -> getDefaultBitmap(width, height)
    }
}


fun ResponderFileTransferMediator.ReportFormThumbnailInfo.getDefaultBitmap(): Bitmap {
    // The fill color comes from toHexColorCode applied to the form's unique id, and parseColor
    // throws IllegalArgumentException if that string is not a valid color.
    val strColor = toHexColorCode(getUniqueId())
    val bgColor = Color.parseColor(strColor)
    // Dark fills below luminance 0.2 get a white outline for contrast; all others get black.
    val fgColor = if (Color.luminance(bgColor) < 0.2f) {
        Color.WHITE
    } else {
        Color.BLACK
    }

    return createPointBitmap(bgColor, fgColor)
}

fun ResponderFileTransferMediator.ReportFormThumbnailInfo.getBitmapThumbnail(): Bitmap {
    // Uses the full-size, EXIF-rotated decode rather than a sampled thumbnail.
    val downloadState = KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.downloadState(this).value

    return when (downloadState) {
        is DownloadState.DOWNLOADED -> createThumbnailBitmap(downloadState.filePath) ?: getDefaultBitmap()
        is DownloadState.UPDATE_AVAILABLE -> createThumbnailBitmap(downloadState.filePath) ?: getDefaultBitmap()
        else -> getDefaultBitmap()
    }
}

/**
 * Only DOWNLOADED is accepted, so UPDATE_AVAILABLE gets the default here. Decoding is tried
 * sampled to width by height, then at half resolution with inSampleSize 2, then the default
 * circle.
 */
fun ResponderFileTransferMediator.ReportFormThumbnailInfo.getBitmapThumbnailOrDefault(width: Int = 50, height: Int = 50): Bitmap {
    val downloadState = KoinInjector.koin().get<ResponderFileTransferMediator>().reportFormThumbnailDownloader.downloadState(this).value

    return if (downloadState is DownloadState.DOWNLOADED) {
        createThumbnailBitmap(downloadState.filePath, width, height)
            ?: BitmapFactory.decodeFile(
                downloadState.filePath,
                BitmapFactory.Options().apply { inSampleSize = 2 }
            )
            ?: getDefaultBitmap()
    } else {
        getDefaultBitmap()
    }
}


// TODO: come up with a better spot to put this
fun createPointBitmap(
    fillColor: Int = Color.WHITE,
    outlineColor: Int = Color.BLACK
): Bitmap {

    val width = 50
    val height = 50
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val rect = Rect(0, 0, bitmap.width, bitmap.height)

    val bgPaint = Paint().apply {
        color = fillColor
        style = Paint.Style.FILL
    }
    // The filled disc has radius 25 and so reaches the edges of the 50x50 bitmap.
    canvas.drawCircle(width / 2f, height / 2f, width / 2f, bgPaint)

    val borderPaint = Paint().apply {
        color = outlineColor
        strokeWidth = 8f
        style = Paint.Style.STROKE
    }
    // The outline circle has radius 20 and an 8 px stroke centered on it, so the ring spans radii
    // 16 to 24 and leaves a 1 px band of fill at the edge.
    canvas.drawCircle(width / 2f, height / 2f, width / 2f * 0.8f, borderPaint)

    canvas.getClipBounds(rect)
    canvas.drawBitmap(bitmap, rect, rect, null)

    return bitmap
}

fun createSquareBitmap(
    fillColor: Int = Color.WHITE,
    outlineColor: Int = Color.BLACK
): Bitmap {

    val width = 50
    val height = 50
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val rect = Rect(0, 0, bitmap.width, bitmap.height)

    val bgPaint = Paint().apply {
        style = Paint.Style.FILL
        color = fillColor
    }
    canvas.drawRect(rect, bgPaint)

    val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = outlineColor
        strokeWidth = 10f
    }
    // The stroke is centered on the bitmap edge, so only half of its 10 px width, 5 px, falls
    // inside.
    canvas.drawRect(rect, borderPaint)

    canvas.drawBitmap(bitmap, rect, rect, null)

    return bitmap
}


/**
 * Renders the symbol as a swatch bitmap into the view. Marker symbols use their own size, and
 * other symbols use the view's layout size minus padding.
 */
suspend fun ImageView.loadSymbol(symbol: Symbol, usePointLinePolygon: Boolean = true) {

    // TODO: try "view.width" instead of "layoutParams" or pass through resources with "applyDimension".
    val density = resources.displayMetrics.density
    // The swatch background is transparent.
    val colorWhite = ContextCompat.getColor(context, android.R.color.transparent)
    val width = getSymbolWidth(symbol)
    val height = getSymbolHeight(symbol)
    // Example: a line symbol in a 40x20 swatch gets a diagonal from (-20,-10) to (20,10), and a
    // fill symbol gets a rectangle with those corners. Unmatched symbol types, or
    // usePointLinePolygon false, use the overload that takes only the context and background
    // color.
    val geometry: Geometry? = if (usePointLinePolygon) {
        when (symbol) {
            is MarkerSymbol, is MultilayerPointSymbol -> Point(0.0, 0.0)
            is LineSymbol, is MultilayerPolylineSymbol -> createLineGeometry(width, height)
            is FillSymbol, is MultilayerPolygonSymbol -> createPolygonGeometry(width, height)
            else -> null
        }
    } else {
        null
    }
    val listenableFuture = if (geometry != null) {
        symbol.createSwatchAsync(width, height, density, colorWhite, geometry)
    } else {
        symbol.createSwatchAsync(context, colorWhite)
    }

    try {
        // On failure the error is logged and the view keeps whatever image it had.
        val bitmap = listenableFuture.suspendTry()
        setImageBitmap(bitmap)
        // requestLayout lets the view re-measure for the new bitmap's size.
        requestLayout()
    } catch (e: Exception) {
        Log.e("ImageView.loadSymbol()", "layout: createSwatchAsync failed: ", e)
    }
}

/**
 * Marker sizes and picture widths are floats, cut to whole pixels by toInt.
 */
private fun ImageView.getSymbolWidth(symbol: Symbol): Int {
    return when (val sym = symbol) {
        is SimpleMarkerSymbol -> sym.size
        is MultilayerPointSymbol -> sym.size
        is PictureMarkerSymbol -> sym.width
        else -> getDimensionForSwatchCreation(
            context, layoutParams.width - paddingLeft - paddingRight
        )
    }.toInt()
}

private fun ImageView.getSymbolHeight(symbol: Symbol): Int {
    return when (val sym = symbol) {
        is SimpleMarkerSymbol -> sym.size
        is MultilayerPointSymbol -> sym.size
        is PictureMarkerSymbol -> sym.height
        else -> getDimensionForSwatchCreation(
            context, layoutParams.height - paddingTop - paddingBottom
        )
    }.toInt()
}

/**
 * The two points are centered on the origin so the line spans the full swatch diagonal.
 */
private fun createLineGeometry(swatchWidth: Int, swatchHeight: Int): Polyline {
    val pointCollection = PointCollection(SpatialReferences.getWgs84())
    pointCollection.clear()
    pointCollection.add(-swatchWidth / 2.0, -swatchHeight / 2.0)
    pointCollection.add(swatchWidth / 2.0, swatchHeight / 2.0)

    return Polyline(pointCollection)
}

/**
 * Corners run lower-left, upper-left, upper-right, lower-right around the origin, giving a
 * rectangle of swatchWidth by swatchHeight.
 */
private fun createPolygonGeometry(swatchWidth: Int, swatchHeight: Int): Polygon {
    val pointCollection = PointCollection(SpatialReferences.getWgs84())
    pointCollection.clear()
    pointCollection.add(-swatchWidth / 2.0, -swatchHeight / 2.0)
    pointCollection.add(-swatchWidth / 2.0, swatchHeight / 2.0)
    pointCollection.add(swatchWidth / 2.0, swatchHeight / 2.0)
    pointCollection.add(swatchWidth / 2.0, -swatchHeight / 2.0)

    return Polygon(pointCollection)
}

/**
 * Rasterizes the drawable at its intrinsic size. The !! throws if the resource cannot be loaded,
 * and the drawable must report positive intrinsic width and height, since createBitmap rejects
 * other sizes.
 */
fun Context.getBitmapFromVectorDrawable(drawableId: Int): Bitmap {
    val drawable = ContextCompat.getDrawable(this, drawableId)!!
    val bitmap = Bitmap.createBitmap(
        drawable.intrinsicWidth,
        drawable.intrinsicHeight,
        Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)

    return bitmap
}


/**
 * Wait for a file to be downloaded or updated, with a timeout of 1 minute.
 */
internal suspend fun <T> ResponderFileTransferMediator.Downloader<T>.tryLoadFilePath(item: T): String? {
    // If no final state arrives within 60 000 ms, the block is cancelled and
    // null is returned.
    return withTimeoutOrNull(60_000) {
        // The continuation is resumed at most once: takeWhile ends collection as soon as it
        // completes, and each final state cancels the job right after resuming.
        suspendCancellableCoroutine<String?> { continuation ->
            val downloadState = downloadState(item)

            // A download is requested only when the current state offers one; otherwise the
            // collector just waits for a final state.
            when (downloadState.value) {
                is DownloadState.DOWNLOAD_AVAILABLE,
                is DownloadState.UPDATE_AVAILABLE -> { download(item) }
            }

            var job: Job? = null

            // Collection runs in a network scope, so it goes on apart from the caller until
            // cancelled here.
            job = createNetworkCoroutineScope().launch {
                // Records whether DOWNLOADING was seen, which decides how a later UPDATE_AVAILABLE
                // is read.
                var didDownloadBegin = false
                // The StateFlow emits the current state first, so an item already DOWNLOADED
                // resumes at once.
                downloadState
                    .takeWhile {
                        !continuation.isCompleted
                    }
                    .collect { downloadState ->
                        when (downloadState) {
                            is DownloadState.DOWNLOADING -> {
                                if (BuildConfig.DEBUG) {
                                    Log.i("ImageUtils", "Debug: Downloading file for loading.")
                                }
                                didDownloadBegin = true
                            }
                            is DownloadState.DOWNLOADED -> {
                                continuation.resume(downloadState.filePath)
                                job?.cancel()
                            }
                            is DownloadState.UPDATE_AVAILABLE -> {
                                // Seen before any DOWNLOADING, UPDATE_AVAILABLE returns the
                                // existing file's path at once; seen after DOWNLOADING, it returns
                                // null.
                                if (!didDownloadBegin) {
                                    continuation.resume(downloadState.filePath)
                                } else {
                                    continuation.resume(null)
                                }
                                job?.cancel()
                            }
                            is DownloadState.DOWNLOAD_FAILED -> {
                                if (BuildConfig.DEBUG) {
                                    Log.i("ImageUtils", "Debug: Failed file download for loading.", downloadState.throwable)
                                }
                                continuation.resume(null)
                                job?.cancel()
                            }
                            is DownloadState.UNSUPPORTED -> {
                                if (BuildConfig.DEBUG) {
                                    Log.i("ImageUtils", "Debug: Attempting to load unsupported attachment.")
                                }
                                continuation.resume(null)
                                job?.cancel()
                            }
                            else -> {
                                // Other states, such as DOWNLOAD_AVAILABLE, are only logged in
                                // debug builds, and collection keeps waiting.
                                if (BuildConfig.DEBUG) {
                                    Log.i("ImageUtils", "Debug: Download for loading file has state $downloadState.")
                                }
                                // Ignore state
                            }
                        }
                    }
            }
            // On timeout or caller cancellation the collecting job is cancelled, so it stops
            // observing the flow.
            continuation.invokeOnCancellation {
                if (BuildConfig.DEBUG) {
                    Log.i("ImageUtils", "Debug: Cancelled file load.")
                }
                job?.cancel()
            }
        }
    }
}

/**
 * JvmName keeps this wrapper apart from the extension above, which compiles to the same JVM
 * parameter list.
 */
@JvmName("tryLoadFilePathWith")
internal suspend fun <T> tryLoadFilePath(downloader: ResponderFileTransferMediator.Downloader<T>, item: T) =
    downloader.tryLoadFilePath(item)

/**
 * With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the result is the given
 * pixel size cut to Int.
 */
private fun getDimensionForSwatchCreation(context: Context, swatchWidth: Int): Int {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_PX,
        swatchWidth.toFloat(),
        context.resources.displayMetrics
    ).toInt()
}
