package com.esri.responder.tennineone.common.view.imageView

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.LruCache
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.esri.responder.tennineone.R
import com.esri.responder.tennineone.architecture.database.entity.common.DownloadState
import com.esri.responder.tennineone.architecture.database.entity.common.TeamInfo
import com.esri.responder.tennineone.architecture.database.entity.mission.Member
import com.esri.responder.tennineone.architecture.database.entity.mission.MemberPresence
import com.esri.responder.tennineone.architecture.database.entity.mission.Team
import com.esri.responder.tennineone.architecture.dependencyInjection.KoinInjector
import com.esri.responder.tennineone.architecture.network.responderNetwork.ResponderFileTransferMediator
import com.esri.responder.tennineone.common.coroutine.CoroutineDispatchers
import com.esri.responder.tennineone.common.coroutine.ParentJob
import com.esri.responder.tennineone.common.util.toHexColorCode
import com.google.android.material.imageview.ShapeableImageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

/**
 * Circular avatar view that shows a member, a team, or a composite of up to four participants.
 * Rendered avatars are cached across all instances in bitmapCache.
 */
class AvatarView : ShapeableImageView {

    private val parentJob = ParentJob()

    constructor(context: Context) : super(context)

    /**
     * A null context throws here; it is nullable only to match callers that pass a platform type.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)

    override fun onDetachedFromWindow() {
        // Cancels the update collectors launched through parentJob before the view is torn down,
        // so no bitmap is posted to a detached view.
        parentJob.cancel(CancellationException("View detaching from window"))
        super.onDetachedFromWindow()
    }

    /**
     * Sets a given member (with optional presence) as a thumbnail,
     * using a cached, downloaded or fallback avatar in that order.
     */
    suspend fun setMember(member: Member, memberPresence: MemberPresence? = null) {
        // Cancelled before the new flow is built, because getCachedBitmap launches its collector
        // on the same parentJob and cancelling afterwards would hit the new collector.
        parentJob.cancel()
        // A StateFlow never completes, so this call suspends until the caller's coroutine is
        // cancelled. Collect on the main thread, because setImageBitmap touches the view.
        getCachedBitmap(this, member, memberPresence).collect { bitmap ->
            setImageBitmap(bitmap)
            invalidate()
        }
    }

    /**
     * Sets a given team as a thumbnail,
     * using a cached, downloaded or fallback avatar in that order.
     */
    suspend fun setTeam(team: Team) {
        parentJob.cancel()
        getCachedBitmap(this, team).collect { bitmap ->
            setImageBitmap(bitmap)
            invalidate()
        }
    }

    /**
     * Sets a given group of participant members, teams, and non members thumbnails,
     * using cached, downloaded or fallback avatars in that order.
     */
    suspend fun setParticipants(
        members: Collection<Member>,
        teams: Collection<Team>,
        nonMembers: Collection<String>,
        nonTeams: Collection<TeamInfo>,
    ) {
        parentJob.cancel()
        // Composite avatars are redrawn whenever any participant's thumbnail changes.
        getCachedBitmap(this, members, teams, nonMembers, nonTeams).collect { bitmap ->
            setImageBitmap(bitmap)
            invalidate()
        }
    }

    /**
     * bitmapList must be non-empty, and every bitmap is assumed to match the first one's size.
     * Sizes other than 2, 3 or 4 leave the canvas blank.
     */
    internal fun getCompositeImage(bitmapList: List<Bitmap>): Bitmap {
        // This is a 2x2 grid of tiles. At 64px tiles the canvas is 128x128.
        val mask = Bitmap.createBitmap(
            bitmapList[0].width * 2,
            bitmapList[0].height * 2,
            Bitmap.Config.ARGB_8888
        )
        val canvas = android.graphics.Canvas(mask)

        val paint = Paint()

        when (bitmapList.size) {
            // Two tiles go on the diagonal: top-left and bottom-right.
            2 -> {
                bitmapList.forEachIndexed { index, bitmap ->
                    canvas.drawBitmap(bitmap, bitmap.width * index.toFloat(), bitmap.height * index.toFloat(), paint)
                }
            }

            // The first tile is centred in the top row by shifting it half a tile. The other two
            // fill the bottom row.
            3 -> {
                bitmapList.forEachIndexed { index, bitmap ->
                    when (index) {
                        0 -> {
                            canvas.drawBitmap(bitmap, bitmap.width.toFloat() / 2 + 0.0f, 0.0f, paint)
                        }

                        1, 2 -> {
                            canvas.drawBitmap(
                                bitmap,
                                bitmap.width * (index - 1).toFloat(),
                                bitmap.height.toFloat(),
                                paint
                            )
                        }
                    }
                }
            }

            // Index 0..3 maps to (index % 2, index / 2), giving a row-major 2x2 grid.
            4 -> {
                bitmapList.forEachIndexed { index, bitmap ->
                    canvas.drawBitmap(bitmap, bitmap.width * (index % 2).toFloat(), bitmap.height * (index / 2).toFloat(), paint)
                }
            }
        }

        // The result is scaled to the view's smaller side so it fits a square; before the first
        // layout the view has no size, and the tile size is used instead.
        val size = kotlin.math.min(width, height).takeIf { it > 0 } ?: bitmapList[0].width
        return Bitmap.createScaledBitmap(mask, size, size, false)
    }

    companion object {

        /**
         * Part of the member and team cache keys. A finished download therefore gets a fresh
         * bitmap instead of the cached fallback.
         */
        internal enum class ThumbnailCode {
            EMPTY, THUMBNAIL, STALE_THUMBNAIL
        }

        /**
         * Shared across all AvatarView instances, so keys must identify the subject and every
         * input that changes the drawing.
         */
        internal val bitmapCache: LruCache<String, Bitmap> by lazy { createBitmapCache() }

        /**
         * Provides an avatar bitmap using a generated thumbnail based
         * on the member's initials and color.
         */
        fun getAvatarBitmap(
            context: Context,
            member: Member,
            memberPresence: MemberPresence? = null,
            thumbnail: Drawable? = null,
            createAsSquare: Boolean = false,
        ) = getAvatarBitmap(
            context,
            initials(member),
            Color.parseColor(toHexColorCode(member.userName)),
            memberPresence,
            thumbnail,
            createAsSquare,
        )

        /**
         * Provides an avatar bitmap using a generated thumbnail based
         * on the team's initials and color.
         */
        fun getAvatarBitmap(
            context: Context,
            team: Team,
            thumbnail: Drawable? = null,
            createAsSquare: Boolean = false,
        ) = getAvatarBitmap(
            context,
            initials(team),
            Color.parseColor(toHexColorCode(team.id)),
            thumbnail = thumbnail,
            createAsSquare = createAsSquare,
        )

        /**
         * Provides an avatar bitmap using a generated thumbnail based
         * on the initials and color strings that are given. Typically
         * used for creating avatars that represent non-team entities.
         */
        fun getAvatarBitmap(
            context: Context,
            name: String,
            colorCodeId: String,
            thumbnail: Drawable? = null,
            createAsSquare: Boolean = false,
        ): Bitmap {
            return getAvatarBitmap(
                context = context,
                initials = name.take(1),
                backgroundColor = Color.parseColor(toHexColorCode(colorCodeId)),
                memberPresence = null,
                thumbnail = thumbnail,
                createAsSquare = createAsSquare,
            )
        }

        private fun getAvatarBitmap(
            context: Context,
            initials: String,
            backgroundColor: Int,
            memberPresence: MemberPresence? = null,
            thumbnail: Drawable? = null,
            createAsSquare: Boolean = false,
        ): Bitmap {
            // A status icon is shown when disconnected, or when both a connection type and a state are known
            val hasStatus = memberPresence != null &&
                    (memberPresence.memberConnectionType == MemberPresence.MemberConnectionType.DISCONNECTED ||
                            memberPresence.memberConnectionType != MemberPresence.MemberConnectionType.NONE &&
                            memberPresence.memberState != MemberPresence.MemberState.NONE)

            // The vertical padding and shift apply only to square avatars; otherwise only
            // horizontal padding is added.
            val displayStatusIcon = hasStatus && createAsSquare

            val width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                32f,
                context.resources.displayMetrics
            ).toInt()

            val height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                32f,
                context.resources.displayMetrics
            ).toInt()

            // This 5dp padding makes room for the status icon. At density 2 it is 10px, so the
            // bitmap is 74x64, or 74x74 when square.
            val padding = if(hasStatus) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                5f,
                context.resources.displayMetrics
            ).toInt() else 0

            val padVertically = if(displayStatusIcon) padding else 0


            val avatarBitmap = Bitmap.createBitmap(width+padding, height+padVertically, Bitmap.Config.ARGB_8888)
            val dst = Rect(0, 0, avatarBitmap.width, avatarBitmap.height)

            val canvas = android.graphics.Canvas(avatarBitmap)

            // The avatar is drawn shifted right, and down when square, leaving the bottom-left
            // corner free for the icon.
            if(hasStatus) canvas.translate(padding.toFloat(), 0f)
            if(displayStatusIcon) canvas.translate(0f, padVertically.toFloat())


            if (thumbnail != null) {
                // A downloaded thumbnail is scaled to 32dp and clipped to a circle instead of
                // drawing initials.
                canvas.drawBitmap(getCircledBitmap(thumbnail.toBitmap(width, height)), dst, dst, null)

            } else {
                val backgroundPaint = Paint().apply {
                    color = backgroundColor
                    style = Paint.Style.FILL
                }

                // The circle fills the unpadded 32dp square.
                canvas.drawCircle(
                    height * 0.5f,
                    height * 0.5f,
                    height * 0.5f,
                    backgroundPaint
                )

                val primaryTextPaint = Paint().apply {
                    // Dark text is used on backgrounds with luminance 0.2 or above, and light text
                    // otherwise.
                    color = ContextCompat.getColor(
                        context,
                        if (Color.luminance(backgroundColor) >= 0.2f) R.color.darkest_gray else R.color.lightest_gray
                    )
                    isAntiAlias = true
                    // A single initial is drawn larger (18sp) than two initials (16sp).
                    textSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        if (initials.length == 1) 18f else 16f,
                        context.resources.displayMetrics
                    )

                    textAlign = Paint.Align.LEFT
                }

                // This reuses dst. After getTextBounds it holds the initials' bounds, not the
                // bitmap size.
                val textBounds = dst.apply { canvas.getClipBounds(this) }
                primaryTextPaint.getTextBounds(initials, 0, initials.length, textBounds)

                // Centres the glyph box, not the baseline. For example, with width 64 and bounds
                // left=2, width=20, x is 32 - 10 - 2 = 20.
                canvas.drawText(
                    initials,
                    ((width / 2.0f) - (textBounds.width() / 2.0f) - textBounds.left),
                    ((height / 2.0f) + (textBounds.height() / 2.0f) - textBounds.bottom),
                    primaryTextPaint
                )
            }

            // The shift is undone so the status icon is placed in unshifted bitmap coordinates.
            if(hasStatus) canvas.translate(-padding.toFloat(), 0f)
            if(displayStatusIcon) canvas.translate(0f, -padVertically.toFloat())


            if (memberPresence != null && hasStatus) {
                ContextCompat.getDrawable(
                    context,
                    getConnectionStateResId(memberPresence)
                )?.let { drawable ->
                    val size = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f,
                        context.resources.displayMetrics
                    ).toInt()
                    // The 12dp icon sits at the bottom-left corner and overlaps the avatar by 7dp,
                    // because the padding is only 5dp.
                    canvas.drawBitmap(
                        drawable.toBitmap(size, size),
                        0f ,
                        avatarBitmap.height - size.toFloat(),
                        null,
                    )
                }
            }

            canvas.drawBitmap(avatarBitmap, dst, dst, null)

            return avatarBitmap
        }

        /**
         * Extracts the initials from a given member
         */
        private fun initials(member: Member) = member.run {
            "${firstName.take(1)}${lastName.take(1)}"
        }

        /**
         * Extracts the initials from a given team
         */
        private fun initials(team: Team) = team.title.take(1)

        /**
         * This is only called when hasStatus holds. The else branch is therefore reached for
         * DISCONNECTED, and the state NONE entries are unreachable from here.
         */
        private fun getConnectionStateResId(presence: MemberPresence) = when (presence.memberConnectionType) {
            MemberPresence.MemberConnectionType.SERVER -> when (presence.memberState) {
                MemberPresence.MemberState.AVAILABLE -> R.drawable.connection_state_server_available
                MemberPresence.MemberState.AWAY -> R.drawable.connection_state_server_away
                MemberPresence.MemberState.NONE -> R.drawable.connection_state_unknown
            }

            MemberPresence.MemberConnectionType.P2P -> when (presence.memberState) {
                MemberPresence.MemberState.AVAILABLE -> R.drawable.connection_state_p2p_available
                MemberPresence.MemberState.AWAY -> R.drawable.connection_state_p2p_away
                MemberPresence.MemberState.NONE -> R.drawable.connection_state_unknown
            }

            else -> R.drawable.connection_state_disconnected
        }

        /**
         * Utility function for making a given bitmap a circle shape
         *
         * @param bitmap that needs to be converted into a circle shape
         * @return circleBitmap that was converted to a circle shape
         */
        private fun getCircledBitmap(bitmap: Bitmap): Bitmap {
            // The bitmap is assumed square, because the circle radius uses width only.
            val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)

            val canvas = android.graphics.Canvas(result)
            val paint = Paint()
            val rect = Rect(0, 0, bitmap.width, bitmap.height)

            paint.isAntiAlias = true
            // Clears the canvas to transparent, so pixels outside the circle stay see-through.
            canvas.drawARGB(0, 0, 0, 0)
            canvas.drawCircle(bitmap.width / 2.0f, bitmap.height / 2.0f, bitmap.width / 2.0f, paint)

            // SRC_IN keeps source pixels only where the circle was drawn, which crops the bitmap
            // to the circle.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint) // Draw Bitmap on canvas.

            return result
        }

        /**
         * Only states with a file on disk give a drawable. createFromPath returns null if the file
         * can't be decoded, which falls back to initials.
         */
        internal fun DownloadState.toDrawable() = when (this) {
            is DownloadState.DOWNLOAD_AVAILABLE -> null
            is DownloadState.DOWNLOADING -> null
            is DownloadState.DOWNLOADED -> Drawable.createFromPath(filePath)
            is DownloadState.UPDATE_AVAILABLE -> Drawable.createFromPath(filePath)
        }

        /**
         * Returns a cached, downloaded, or fallback bitmap for the given member (with optional presence),
         * using an asynchronous coroutine collection.
         *
         * @param view The AvatarView that the function will provide the new bitmap updates.
         * @param member The member to provide a thumbnail for
         * @param memberPresence The current presence state of the member.
         * If supplied, a placeholder thumbnail will include a connection indicator.
         */
        private suspend fun getCachedBitmap(
            view: AvatarView,
            member: Member,
            memberPresence: MemberPresence? = null,
        ): StateFlow<Bitmap> {
            val downloader = KoinInjector.koin().get<ResponderFileTransferMediator>().memberThumbnailDownloader

            val downloadState = downloader.downloadState(member)

            // A download is started only when one is available or an update exists. Downloading
            // and downloaded states are left alone.
            if (downloadState.value.run { this is DownloadState.DOWNLOAD_AVAILABLE || this is DownloadState.UPDATE_AVAILABLE }) {
                downloader.download(member)
            }

            // Returns the cached avatar for the download state, creating and caching it when missing
            fun getBitmap(state: DownloadState, thumbnail: Drawable?): Bitmap {
                // The key has the form userName_CODE_STATE_TYPE, for example
                // "user1_THUMBNAIL_AVAILABLE_SERVER", so each presence combination is cached
                // separately.
                val key = getCacheKey(member, toThumbnailCode(state), memberPresence)
                return bitmapCache[key] ?: getAvatarBitmap(view.context, member, memberPresence, thumbnail).also {
                    bitmapCache.put(key, it)
                }
            }

            // The current state is rendered synchronously, so the caller gets a usable first value
            // before any download finishes.
            val bitmap = MutableStateFlow(getBitmap(downloadState.value, downloadState.value.toDrawable()))
            // Later download states replace the value. This collector ends when parentJob is
            // cancelled.
            view.parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                downloadState.collect { state ->
                    bitmap.value = getBitmap(state, state.toDrawable())
                }
            }
            return bitmap
        }

        /**
         * Returns a cached, downloaded, or fallback bitmap for the given team,
         * using an asynchronous coroutine collection.
         *
         * @param view The AvatarView that the function will provide the new bitmap updates.
         * @param team The team to provide a thumbnail for
         */
        private fun getCachedBitmap(
            view: AvatarView,
            team: Team,
        ): StateFlow<Bitmap> {
            val downloader =
                KoinInjector.koin().get<ResponderFileTransferMediator>().teamThumbnailDownloader

            val downloadState = downloader.downloadState(team)

            if (downloadState.value.run { this is DownloadState.DOWNLOAD_AVAILABLE || this is DownloadState.UPDATE_AVAILABLE }) {
                downloader.download(team)
            }

            // Returns the cached avatar for the download state, creating and caching it when missing
            fun getBitmap(state: DownloadState, thumbnail: Drawable?): Bitmap {
                val key = getCacheKey(team, toThumbnailCode(state))
                return bitmapCache[key] ?: getAvatarBitmap(view.context, team, thumbnail).also {
                    bitmapCache.put(key, it)
                }
            }

            val bitmap = MutableStateFlow(getBitmap(downloadState.value, downloadState.value.toDrawable()))
            view.parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                downloadState.collect { state ->
                    bitmap.value = getBitmap(state, state.toDrawable())
                }
            }
            return bitmap
        }

        /**
         * Returns a cached bitmap for the given non team
         *
         * @param view The AvatarView that the function will provide the new bitmap updates.
         * @param nonTeam The non team to provide a thumbnail for
         */
        private fun getCachedBitmap(view: AvatarView, nonTeam: TeamInfo): StateFlow<Bitmap> {
            // Non-team avatars never change, so a single-value flow is enough.
            val key = getCacheKey(nonTeam)
            val bitmap = bitmapCache[key] ?: getAvatarBitmap(
                view.context,
                nonTeam.title,
                nonTeam.id
            ).also {
                bitmapCache.put(key, it)
            }
            return MutableStateFlow(bitmap)
        }

        /**
         * Returns a cached bitmap for the given non team member
         *
         * @param view The AvatarView that the function will provide the new bitmap updates.
         * @param nonMember The non team member to provide a thumbnail for
         */
        private fun getCachedBitmap(view: AvatarView, nonMember: String, colorCodeId: String): StateFlow<Bitmap> {
            // Both the initials and the colour come from the non-member string.
            val key = getCacheKey(nonMember)
            val bitmap = bitmapCache[key] ?: getAvatarBitmap(
                view.context,
                nonMember,
                colorCodeId
            ).also {
                bitmapCache.put(key, it)
            }
            return MutableStateFlow(bitmap)
        }

        /**
         * Returns a composite bitmap for four or less of the supplied members,
         * teams and non team conferees using an asynchronous coroutine collection.
         *
         * @param view The AvatarView that the function will provide the new composite bitmap updates.
         * @param members The members to base the composite image's thumbnails on
         * @param teams The teams to base the composite image's thumbnails on
         * @param nonMembers the non region members to base the composite image's thumbnails on
         * @param nonTeams the non team conferees to base the composite image's thumbnails on
         */
        private suspend fun getCachedBitmap(
            view: AvatarView,
            members: Collection<Member>,
            teams: Collection<Team>,
            nonMembers: Collection<String>,
            nonTeams: Collection<TeamInfo>,
        ): StateFlow<Bitmap> {
            // Participants are capped at four in priority order: teams, members, non-teams,
            // non-members. For example, 3 teams and 5 members gives 3 teams plus 1 member.
            val boundedTeams = teams.take(4)
            val boundedMembers = members.take(4 - boundedTeams.size)
            val boundedNonTeams = nonTeams.take(4 - boundedTeams.size - boundedMembers.size)
            val boundedNonMembers = nonMembers.take(4 - boundedTeams.size - boundedMembers.size - boundedNonTeams.size)

            // Create a single thumbnail for a single member, team, or non team
            // or a composite thumbnail for four or less of them
            return when {
                // Exactly one participant in total gets its own avatar instead of a composite.
                boundedMembers.size == 1 && boundedTeams.isEmpty() && boundedNonTeams.isEmpty() && boundedNonMembers.isEmpty() ->
                    getCachedBitmap(view, boundedMembers.first())
                boundedTeams.size == 1 && boundedMembers.isEmpty() && boundedNonTeams.isEmpty() && boundedNonMembers.isEmpty() ->
                    getCachedBitmap(view, teams.first())
                boundedNonTeams.size == 1 && boundedTeams.isEmpty() && boundedMembers.isEmpty() && boundedNonMembers.isEmpty() ->
                    getCachedBitmap(view, boundedNonTeams.first())
                // The name also serves as the colour id, so equal names share a colour.
                boundedNonMembers.size == 1 && boundedTeams.isEmpty() && boundedMembers.isEmpty() && boundedNonTeams.isEmpty() ->
                    getCachedBitmap(
                        view,
                        nonMembers.first(),
                        nonMembers.first()
                    )
                else -> {
                    // Build the composite from the individual thumbnails and keep it updated as they change
                    val key = getCacheKey(
                        boundedMembers,
                        boundedTeams,
                        boundedNonTeams,
                        boundedNonMembers
                    )

                    // Each composite is stored under a key built from the individual keys at the
                    // time of this call.
                    fun getCompositeBitmap(bitmaps: List<Bitmap>): Bitmap =
                        view.getCompositeImage(bitmaps).also { bitmapCache.put(key, it) }

                    // Sorting fixes each participant's tile position regardless of input order.
                    // The flows below must use the same order.
                    val bitmaps =
                        boundedTeams.sortedBy { it.id }.map { getCachedBitmap(view, it).value } +
                                boundedMembers.sortedBy { it.userName }
                                    .map { getCachedBitmap(view, it).value } +
                                boundedNonTeams.sortedBy { it.id }
                                    .map { getCachedBitmap(view, it).value } +
                                boundedNonMembers.sorted()
                                    .map { getCachedBitmap(view, it, it).value }

                    val bitmap = MutableStateFlow(getCompositeBitmap(bitmaps))
                    // Built in the same team, member, non-team, non-member order as the bitmaps
                    // above, so combined updates keep tiles in place.
                    val flows = mutableListOf<Flow<Bitmap>>()
                    if (boundedTeams.isNotEmpty()) {
                        flows += boundedTeams.sortedBy { it.id }.map { team ->
                            getCachedBitmap(view, team).transform { emit(it) }
                        }
                    }
                    if (boundedMembers.isNotEmpty()) {
                        flows += boundedMembers.sortedBy { it.userName }.map { member ->
                            getCachedBitmap(view, member).transform { emit(it) }
                        }
                    }
                    if (boundedNonTeams.isNotEmpty()) {
                        flows += boundedNonTeams.sortedBy { it.id }.map { nonTeam ->
                            getCachedBitmap(view, nonTeam).transform { emit(it) }
                        }
                    }
                    if (boundedNonMembers.isNotEmpty()) {
                        flows += boundedNonMembers.sorted().map { nonMember ->
                            getCachedBitmap(view, nonMember, nonMember).transform { emit(it) }
                        }
                    }
                    // combine emits once every flow has a value. StateFlows have one immediately,
                    // so the composite is redrawn from current values right away.
                    val flow = combine(flows) { view.getCompositeImage(it.toList()) }
                    // Composite rebuilding runs on parentJob and stops with it.
                    view.parentJob.scope(CoroutineDispatchers.NETWORK).launch {
                        flow.collect { bitmap.value = it }
                    }
                    bitmap
                }
            }
        }

        /**
         * Returns a key used for the bitmap cache based on a specific member
         */
        internal fun getCacheKey(member: Member, thumbnailCode: ThumbnailCode, memberPresence: MemberPresence?) =
            member.run { "${userName}_${thumbnailCode}_${memberPresence?.memberState?.name ?: MemberPresence.MemberState.NONE}_${memberPresence?.memberConnectionType?.name ?: MemberPresence.MemberConnectionType.NONE}" }

        /**
         * Returns a key used for the bitmap cache based on a specific team
         */
        internal fun getCacheKey(team: Team, thumbnailCode: ThumbnailCode) = team.run { "${id}_${thumbnailCode}" }

        /**
         * Returns a key used for the bitmap cache based on a specific non team
         */
        private fun getCacheKey(nonTeam: TeamInfo) = nonTeam.run { "${id}_NONTEAM" }

        /**
         * Returns a key used for the bitmap cache based on a specific non member
         */
        private fun getCacheKey(nonMember: String) = nonMember.run { "${nonMember}_NONMEMBER" }

        /**
         * Returns a key used for the bitmap cache based on a combined set of members and teams
         *
         * @param members that each key will pertain to
         * @param teams that each key will pertain to
         */
        private fun getCacheKey(
            members: Collection<Member>,
            teams: Collection<Team>,
            nonTeams: Collection<TeamInfo>,
            nonMembers: Collection<String>,
        ): String {
            val memberDownloader = KoinInjector.koin().get<ResponderFileTransferMediator>().memberThumbnailDownloader
            val teamDownloader = KoinInjector.koin().get<ResponderFileTransferMediator>().teamThumbnailDownloader
            // Key order must follow the tile order used by the caller, so the same participants
            // always give the same key.
            val compositeKeys = mutableListOf<String>()
            compositeKeys += teams.sortedBy { it.id }.map { team ->
                getCacheKey(team, toThumbnailCode(teamDownloader.downloadState(team).value))
            }
            // Member parts use a presence built only from userName, so live presence does not vary
            // the composite key.
            compositeKeys += members.sortedBy { it.userName }.map { member ->
                getCacheKey(
                    member,
                    toThumbnailCode(memberDownloader.downloadState(member).value),
                    MemberPresence(memberUserName = member.userName)
                )
            }
            compositeKeys += nonTeams.sortedBy { it.id }.map { nonTeam ->
                getCacheKey(nonTeam)
            }
            compositeKeys += nonMembers.sorted().map { nonMember ->
                getCacheKey(nonMember)
            }
            // The parts are joined with commas, for example "t1_THUMBNAIL,user1_EMPTY_NONE_NONE".
            return compositeKeys.joinToString(",")
        }

        /**
         * Converts the DownloadState to a thumbnail code
         */
        internal fun DownloadState.toThumbnailCode() = toThumbnailCode(this)

        private fun toThumbnailCode(downloadState: DownloadState) = when (downloadState) {
            is DownloadState.DOWNLOADED -> ThumbnailCode.THUMBNAIL

            is DownloadState.DOWNLOADING -> ThumbnailCode.EMPTY

            is DownloadState.DOWNLOAD_AVAILABLE -> ThumbnailCode.EMPTY

            is DownloadState.UPDATE_AVAILABLE -> ThumbnailCode.STALE_THUMBNAIL
        }
    }
}
