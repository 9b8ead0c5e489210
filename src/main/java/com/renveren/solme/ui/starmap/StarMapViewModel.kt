/*
 * Reads dated daily and dream markdown files from a workspace's memory and dreams folders and
 * turns each date into one or two 3D star points. It publishes the result through StateFlows along
 * with a loading flag. loadStarMap runs on the IO dispatcher under a mutex: loadEntries gathers
 * the entries, one of three layout builders places the stars through addStarPair, and buildBgStars
 * adds decorative background points. Each day's placement, highlight and twinkle come from a
 * generator seeded by its date and layout, so a day keeps its look across reloads. Background
 * points draw from a generator seeded by conversation and layout. Entries dated more than 90 days
 * before the newest entry are dimmed.
 */
package com.renveren.solme.ui.starmap

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Loads per-TA star-map snapshots from the workspace.
 *
 * Builds one star per day (daily note). Principle: more memory = more stars.
 * Dreams sit right next to their day's star.
 * Dimmed points live on the same arm (not in a separate viewport).
 */
class StarMapViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context is what the DataStore and WorkspaceManager calls receive, so holding
     * it here does not tie the view model to an activity.
     */
    private val context = application.applicationContext

    /**
     * Starts empty and is replaced as a whole after each load; a failed load resets it to empty.
     */
    private val _starMapData = MutableStateFlow(StarMapData.empty())
    val starMapData: StateFlow<StarMapData> = _starMapData.asStateFlow()

    /**
     * Starts true so observers see loading before the first loadStarMap call finishes; the finally
     * block in loadStarMap clears it.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Together with cachedConversationId this is a one-slot cache keyed only by conversation id,
     * so files changed on disk are not reread until a different conversation is loaded.
     */
    private var cachedEntries: List<MemoryEntry>? = null
    private var cachedConversationId: String? = null
    /**
     * Filled alongside cachedEntries and reused on cache hits, so it stays in step with the cached
     * entries.
     */
    private var cachedMemoryMd: String = ""
    /**
     * Recomputed on every load before the builders run, because dayIndexOf reads it while stars
     * are added.
     */
    private var startDate: LocalDate? = null
    /**
     * Serialises loads so quick successive calls, such as a layout switch, cannot interleave
     * writes to the cache fields or startDate; later calls wait their turn and then run in order.
     */
    private val loadMutex = Mutex()

    companion object {
        // The cutoff is the newest entry's date minus this many days; entries strictly before it
        // are dimmed.
        private const val DIM_AFTER_DAYS = 90L
        // The golden angle in radians; stepping month centers by it keeps neighbouring months from
        // lining up around the sphere.
        private const val GOLDEN_ANGLE = 2.399963f
        // Hues are in degrees; daily stars shift from 215 toward 225 as t grows, dreams use 285
        // and dimmed daily stars use 222.
        private const val HUE_DAILY = 215f
        private const val HUE_DREAM = 285f
        private const val HUE_DUST = 222f
    }

    fun loadStarMap(conversationId: String, layout: StarLayout) {
        viewModelScope.launch(Dispatchers.IO) {
            loadMutex.lock()
            _isLoading.value = true
            try {
                val entries = loadEntries(conversationId)
                val totalDays = entries.size
                // Null when there are no entries or the newest date does not parse, and in that
                // case nothing is dimmed.
                val dimBeforeDate = entries.lastOrNull()?.let {
                    runCatching { LocalDate.parse(it.date).minusDays(DIM_AFTER_DAYS) }.getOrNull()
                }

                // The Int hash times a Long promotes to Long, so the seed does not wrap at Int
                // range; the same conversation and layout always give the same background.
                val rng = Random(conversationId.hashCode() * 31L + layout.ordinal * 1000003L)
                val stars = mutableListOf<StarPoint>()
                val links = mutableListOf<StarLink>()
                // Day indices count days since the earliest date that gets a star, the start date
                // the index panel adds them to.
                startDate = entries.filter { it.daily != null || it.dream != null }
                    .mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }
                    .minOrNull()

                // Each builder appends to the same stars and links lists, so link indices refer to
                // positions in the stars list.
                when (layout) {
                    StarLayout.GALAXY -> buildGalaxy(entries, dimBeforeDate, rng, stars, links)
                    StarLayout.MILKY_WAY -> buildMilkyWay(entries, dimBeforeDate, rng, stars, links)
                    StarLayout.CONSTELLATION -> buildConstellation(entries, dimBeforeDate, rng, stars, links)
                }

                // totalDays counts every dated file, including blank ones. With 10 days the core
                // is 15 + 4 = 19; from 50 days it caps at 35. The glow is 80 + 30 = 110 at 10 days
                // and reaches its 250 cap at 57 days.
                val coreSize = (15f + totalDays * 0.4f).coerceIn(15f, 35f)
                val glowRadius = (80f + totalDays * 3f).coerceIn(80f, 250f)
                // The galaxy and Milky Way builders each take one draw from rng first, so the
                // background sequence differs from the constellation layout even for the same
                // seed.
                val bgStars = buildBgStars(layout, totalDays, rng)

                SolmeLog.d("StarMapVM", "layout=$layout stars=${stars.size} dimmed=${stars.count { it.dimmed }}")

                _starMapData.value = StarMapData(
                    stars = stars,
                    memoryMd = cachedMemoryMd,
                    coreSize = coreSize,
                    glowRadius = glowRadius,
                    bgStars = bgStars,
                    layout = layout,
                    links = links,
                )
            } catch (e: Exception) {
                // The cache fields may already have been updated before the failure; only the
                // published data is reset.
                SolmeLog.e("StarMapVM", "Failed to load star map", e)
                _starMapData.value = StarMapData.empty()
            } finally {
                _isLoading.value = false
                loadMutex.unlock()
            }
        }
    }

    /**
     * daily and dream are null when the file is missing, unreadable or blank, so an entry can
     * exist with both null and still count toward totalDays.
     */
    private data class MemoryEntry(val date: String, val daily: String?, val dream: String?)

    /**
     * On a cache miss this resolves the workspace folder, reads both folders and MEMORY content,
     * and rebuilds the cache; on a hit it returns the cached list unchanged.
     */
    private fun loadEntries(conversationId: String): List<MemoryEntry> {
        /**
         * The cache is only reused for the same conversation id; the layout plays no part in it.
         */
        if (conversationId == cachedConversationId && cachedEntries != null) return cachedEntries!!
        val conv = DataStore.getConversationById(context, conversationId)
        val taId = conv?.taId?.takeIf { it.isNotBlank() }
        val ta = taId?.let { DataStore.getTAById(context, it) }
        /**
         * Folder fallback order: the TA's workspace folder, then the conversation title, then the
         * raw conversation id.
         */
        val wsFolder = ta?.workspaceFolder?.takeIf { it.isNotBlank() }
            ?: conv?.title?.takeIf { it.isNotBlank() }
            ?: conversationId
        val memoryDir = WorkspaceManager.getMemoryDir(context, wsFolder)
        val dreamsDir = WorkspaceManager.getDreamsDir(context, wsFolder)
        val dailyFiles = collectDatedFiles(memoryDir)
        val dreamFiles = collectDatedFiles(dreamsDir)
        cachedMemoryMd = WorkspaceManager.readMemoryMd(context, wsFolder)
        /**
         * Keys are yyyy-MM-dd strings, so lexical sorting is date order; the set union gives one
         * entry per date even when both a daily and a dream file exist.
         */
        val allDates = (dailyFiles.keys + dreamFiles.keys).sorted()
        cachedEntries = allDates.map { date ->
            MemoryEntry(
                date = date,
                daily = dailyFiles[date]?.let { runCatching { it.readText() }.getOrDefault("").trim().takeIf { t -> t.isNotEmpty() } },
                dream = dreamFiles[date]?.let { runCatching { it.readText() }.getOrDefault("").trim().takeIf { t -> t.isNotEmpty() } },
            )
        }
        /**
         * The id is stored only after the entries are built, so a failure part-way leaves the id
         * unmatched and forces a reread next time.
         */
        cachedConversationId = conversationId
        return cachedEntries!!
    }

    private fun collectDatedFiles(dir: File): Map<String, File> {
        if (!dir.exists()) return emptyMap()
        // listFiles returns null on an I/O error, which maps to an empty result. The regex checks
        // only the shape of the name, not that it is a real date.
        val files = dir.listFiles { f -> f.isFile && Regex("\\d{4}-\\d{2}-\\d{2}\\.md").matches(f.name) } ?: return emptyMap()
        // The key drops the .md extension, leaving the date string used to pair daily and dream
        // files.
        return files.associateBy { it.nameWithoutExtension }
    }

    // ── RNG helpers ───────────────────────────────────────────────────

    private fun starRng(date: String, layout: StarLayout): Random =
        Random(date.hashCode() * 1000033L + layout.ordinal * 7L)

    /**
     * Returns the number of days from startDate. It returns 0 when startDate is unset or the date
     * does not parse, so those stars share index 0 with the first day.
     */
    private fun dayIndexOf(date: String): Int {
        val start = startDate ?: return 0
        val d = runCatching { LocalDate.parse(date) }.getOrNull() ?: return 0
        return ChronoUnit.DAYS.between(start, d).toInt()
    }

    /**
     * The comparison is strict, so an entry exactly on the cutoff stays bright; unparseable dates
     * are never dimmed.
     */
    private fun isDimmed(date: String, dimBefore: LocalDate?): Boolean {
        if (dimBefore == null) return false
        val d = runCatching { LocalDate.parse(date) }.getOrNull() ?: return false
        return d.isBefore(dimBefore)
    }

    // ── Shared: add the twin stars for one entry ──────────────────────

    private fun addStarPair(
        stars: MutableList<StarPoint>,
        links: MutableList<StarLink>,
        e: MemoryEntry,
        dailyPos: Triple<Float, Float, Float>,
        dreamPos: Triple<Float, Float, Float>?,
        t: Float,
        dimmed: Boolean,
        rng: Random,
    ): Int {
        // Returns the index of the daily star in stars, or -1 when the entry has no daily text; a
        // dream-only entry still adds its dream star.
        val dailyIdx = if (e.daily != null) {
            // About 18% of non-dimmed daily stars are highlighted
            val bright = !dimmed && rng.nextFloat() < 0.18f
            val twinkleAmp = when {
                dimmed -> 0f
                bright -> 0.28f
                // Drawn only when the entry is neither dimmed nor highlighted, so the number of
                // draws per star varies and later twinkle values depend on this order.
                rng.nextFloat() < 0.35f -> 0f
                else -> 0.12f
            }
            // t runs from 0 toward 1, so a normal daily star grows from 3 to just under 3.6, and a
            // highlighted one is 1.3 times that.
            stars.add(StarPoint(
                x = dailyPos.first, y = dailyPos.second, z = dailyPos.third,
                size = if (dimmed) 1.4f else (3f + 0.6f * t) * (if (bright) 1.3f else 1f),
                hue = if (dimmed) HUE_DUST else HUE_DAILY + 10f * t,
                dayIndex = dayIndexOf(e.date), date = e.date, content = e.daily, hasDaily = true,
                hasDream = e.dream != null, dream = e.dream,
                twinklePhase = rng.nextFloat() * 6.2831853f,
                twinkleAmp = twinkleAmp,
                twinkleFreq = 0.0008f + rng.nextFloat() * 0.0014f,
                bright = bright, dimmed = dimmed,
            ))
            stars.size - 1
        } else -1

        if (e.dream != null && dreamPos != null) {
            // Dream stars carry empty content and hasDaily false, so a dream-only date is shown
            // through its dream field alone.
            stars.add(StarPoint(
                x = dreamPos.first, y = dreamPos.second, z = dreamPos.third,
                size = if (dimmed) 1.2f else 2.2f + 0.3f * t,
                hue = HUE_DREAM,
                dayIndex = dayIndexOf(e.date), date = e.date, content = "", hasDaily = false,
                hasDream = true, dream = e.dream,
                twinklePhase = rng.nextFloat() * 6.2831853f,
                twinkleAmp = if (dimmed) 0f else 0.1f,
                twinkleFreq = 0.001f + rng.nextFloat() * 0.001f,
                bright = false, dimmed = dimmed,
            ))
            // The pair is linked only when both stars were added; dimmed pairs get a fainter 0.08
            // link.
            if (dailyIdx >= 0) {
                links.add(StarLink(dailyIdx, stars.size - 1, if (dimmed) 0.08f else 0.24f, HUE_DREAM))
            }
        }
        return dailyIdx
    }

    // ── Galaxy: two-armed swirl disc ──────────────────────────────────

    private fun buildGalaxy(
        entries: List<MemoryEntry>, dimBefore: LocalDate?, rng: Random,
        stars: MutableList<StarPoint>, links: MutableList<StarLink>,
    ) {
        // Clamped to at least 1 so t never divides by zero.
        val n = entries.size.coerceAtLeast(1)
        // Two arms; winding grows with the number of days.
        val winds = (n / 120f).coerceIn(0.4f, 1f) * (3f * Math.PI.toFloat())
        // Arms and t follow entry order, which is date order, so later days sit further out along
        // the spiral.
        entries.forEachIndexed { i, e ->
            val t = i / n.toFloat()
            val dimmed = isDimmed(e.date, dimBefore)
            val rng2 = starRng(e.date, StarLayout.GALAXY)
            // Even indices go on one arm and odd indices on the arm half a turn away, so
            // consecutive days alternate arms.
            val arm = if (i % 2 == 0) 0f else Math.PI.toFloat()
            // Dimmed points stay on the same arm, just at low t
            val wt = if (dimmed) t * 0.3f else t
            // The jitter is at most 0.06 rad either way, which keeps a star visibly on its arm.
            val angle = arm + wt * winds + (rng2.nextFloat() - 0.5f) * 0.12f
            // The base radius runs from 55 to 285 and is jittered by up to 9 units either way; for
            // dimmed stars wt stays below 0.3, so they keep close to the center.
            val r = 55f + wt * 230f + (rng2.nextFloat() - 0.5f) * 18f
            // The inner 15% of entries form a thicker bulge of 36 units; beyond that the thickness
            // drops from 20 toward 10 at the rim.
            val thickness = if (t < 0.15f) 36f else 20f * (1f - t * 0.5f)
            val y = (rng2.nextFloat() - 0.5f) * thickness
            val dailyPos = Triple(r * cos(angle), y, r * sin(angle))
            // Dream sits just outside its daily star, slightly further along the arm.
            val dreamPos = if (e.dream != null) {
                // The dream sits 9 to 13 units further out and 0.025 rad ahead, close enough to
                // read as the same day.
                val r2 = r + 9f + rng2.nextFloat() * 4f
                val a2 = angle + 0.025f
                Triple(r2 * cos(a2), y + (rng2.nextFloat() - 0.5f) * 6f, r2 * sin(a2))
            } else null
            addStarPair(stars, links, e, dailyPos, dreamPos, t, dimmed, rng2)
        }
        // Advances the shared generator by one draw before buildBgStars uses it; removing it would
        // shift every background star in this layout.
        rng.nextInt()
    }

    // ── Milky Way: wide spiral band ───────────────────────────────────

    private fun buildMilkyWay(
        entries: List<MemoryEntry>, dimBefore: LocalDate?, rng: Random,
        stars: MutableList<StarPoint>, links: MutableList<StarLink>,
    ) {
        // Clamped to at least 1 so t never divides by zero.
        val n = entries.size.coerceAtLeast(1)
        // Total winding grows with the number of days.
        val totalAngle = (n / 180f).coerceIn(0.2f, 1f) * (Math.PI.toFloat() * 10f)
        entries.forEachIndexed { i, e ->
            val t = i / n.toFloat()
            val dimmed = isDimmed(e.date, dimBefore)
            val rng2 = starRng(e.date, StarLayout.MILKY_WAY)
            // Dimmed points shrink toward the center along the same arm.
            val progress = if (dimmed) t * 0.35f else t
            val angle = progress * totalAngle + (rng2.nextFloat() - 0.5f) * 0.2f
            // The base radius runs from 75 to 260 with up to 7 units of jitter, and the height
            // stays within 15 units of the plane.
            val r = 75f + progress * 185f + (rng2.nextFloat() - 0.5f) * 14f
            val y = (rng2.nextFloat() - 0.5f) * 30f
            val dailyPos = Triple(r * cos(angle), y, r * sin(angle))
            val dreamPos = if (e.dream != null) {
                // The dream sits a fixed 8 units further out and 0.03 rad ahead of its daily star.
                val r2 = r + 8f
                val a2 = angle + 0.03f
                Triple(r2 * cos(a2), y + (rng2.nextFloat() - 0.5f) * 5f, r2 * sin(a2))
            } else null
            addStarPair(stars, links, e, dailyPos, dreamPos, t, dimmed, rng2)
        }
        // Advances the shared generator by one draw before buildBgStars, matching the galaxy
        // layout.
        rng.nextInt()
    }

    // ── Constellation: filled sphere, clusters by month ──────────────

    private fun buildConstellation(
        entries: List<MemoryEntry>, dimBefore: LocalDate?, rng: Random,
        stars: MutableList<StarPoint>, links: MutableList<StarLink>,
    ) {
        // take(7) yields the yyyy-MM prefix, and sorting those keys puts months in calendar order.
        val months = entries.map { it.date.take(7) }.distinct().sorted()
        val monthCount = months.size.coerceAtLeast(1)
        // Month centers on a sphere (golden-angle)
        val centers = months.mapIndexed { mi, _ ->
            val y = 1f - (mi + 0.5f) * 2f / monthCount
            val r = sqrt((1f - y * y).coerceAtLeast(0f))
            val theta = GOLDEN_ANGLE * mi.toFloat()
            // The scale grows from 130 toward 260, so later months sit on larger shells than
            // earlier ones.
            val R = 130f + (mi.toFloat() / monthCount) * 130f
            Triple(r * cos(theta) * R, y * R, r * sin(theta) * R)
        }
        val lastInMonth = mutableMapOf<String, Int>()
        val n = entries.size.coerceAtLeast(1)
        entries.forEachIndexed { i, e ->
            val t = i / n.toFloat()
            val dimmed = isDimmed(e.date, dimBefore)
            val rng2 = starRng(e.date, StarLayout.CONSTELLATION)
            val monthKey = e.date.take(7)
            // indexOf always finds the key because months comes from the same entries; the clamp
            // only guards against -1.
            val center = centers[months.indexOf(monthKey).coerceIn(0, centers.size - 1)]
            // Dimmed ones stay close to the center
            val spread = if (dimmed) 18f else 46f
            // Each coordinate is jittered within plus or minus spread, giving a cube of side 92
            // around the month center, or 36 when dimmed.
            val dailyPos = Triple(
                center.first + (rng2.nextFloat() - 0.5f) * spread * 2f,
                center.second + (rng2.nextFloat() - 0.5f) * spread * 2f,
                center.third + (rng2.nextFloat() - 0.5f) * spread * 2f,
            )
            val dreamPos = if (e.dream != null) {
                val spread2 = 14f
                Triple(
                    dailyPos.first + (rng2.nextFloat() - 0.5f) * spread2,
                    dailyPos.second + (rng2.nextFloat() - 0.5f) * spread2,
                    dailyPos.third + (rng2.nextFloat() - 0.5f) * spread2,
                )
            } else null
            val prevStarCount = stars.size
            val dailyIdx = addStarPair(stars, links, e, dailyPos, dreamPos, t, dimmed, rng2)
            // Same-month sequence links, accumulating inside one cluster.
            val prev = lastInMonth[monthKey]
            // Links join consecutive daily stars of the same month into a chain; dream-only
            // entries return -1 and neither add a link nor break the chain.
            if (prev != null && prev != dailyIdx && dailyIdx >= 0) {
                links.add(StarLink(prev, dailyIdx, if (dimmed) 0.1f else 0.3f, HUE_DAILY))
            }
            if (dailyIdx >= 0) lastInMonth[monthKey] = dailyIdx
        }
    }

    // ── Background stars ────────────────────────────────────────────

    private fun buildBgStars(layout: StarLayout, totalDays: Int, rng: Random): List<BgStar> {
        // Star counts depend on layout. At 100 days the galaxy gets 140 disc dots plus 48 more,
        // and the Milky Way gets 190 plus 38. The constellation always gets 80.
        val out = mutableListOf<BgStar>()
        when (layout) {
            StarLayout.GALAXY -> {
                val winds = (totalDays / 120f).coerceIn(0.4f, 1f) * (3f * Math.PI.toFloat())
                val n = totalDays / 2 + 90
                repeat(n) {
                    val r = 55f + rng.nextFloat() * 240f
                    // Maps the radius onto the same 0 to 1 range as buildGalaxy's t, so the dust
                    // winds along the galaxy's arms.
                    val t = ((r - 55f) / 230f).coerceIn(0f, 1f)
                    val angle = (if (rng.nextFloat() < 0.5f) 0f else Math.PI.toFloat()) + t * winds +
                        (rng.nextFloat() - 0.5f) * 0.55f
                    // Dust within radius 110 spreads over 30 units of height and outer dust over
                    // 12, echoing the galaxy's thicker center.
                    val y = (rng.nextFloat() - 0.5f) * (if (r < 110f) 30f else 12f)
                    out.add(bgDot(r * cos(angle), y, r * sin(angle), rng))
                }
                repeat(40) { out.add(bgFarDot(rng)) }
                repeat(8) { out.add(bgBrightDot(rng, true)) }
            }
            StarLayout.MILKY_WAY -> {
                val n = totalDays / 2 + 140
                repeat(n) {
                    val angle = rng.nextFloat() * 6.2831853f
                    val r = 60f + rng.nextFloat() * 210f
                    out.add(bgDot(r * cos(angle), (rng.nextFloat() - 0.5f) * 36f, r * sin(angle), rng))
                }
                repeat(30) { out.add(bgFarDot(rng)) }
                repeat(8) { out.add(bgBrightDot(rng, true)) }
            }
            StarLayout.CONSTELLATION -> {
                // Scattered far-field dust, leaving the filled-sphere center clear
                repeat(70) { out.add(bgFarDot(rng)) }
                repeat(10) { out.add(bgBrightDot(rng, false)) }
            }
        }
        return out
    }

    /**
     * Sizes run from 1.2 to 2.4, hues from 210 to 250 and alpha from 0.15 to 0.4, keeping dust
     * fainter than memory stars.
     */
    private fun bgDot(x: Float, y: Float, z: Float, rng: Random) = BgStar(
        x, y, z, 1.2f + rng.nextFloat() * 1.2f,
        hue = 210f + rng.nextFloat() * 40f,
        baseAlpha = 0.15f + rng.nextFloat() * 0.25f,
        bright = false,
    )

    private fun bgFarDot(rng: Random): BgStar {
        // Taking acos of a value uniform in -1 to 1 spreads points evenly over the sphere instead
        // of bunching them at the poles.
        val phi = kotlin.math.acos(rng.nextDouble() * 2 - 1)
        val theta = rng.nextDouble() * Math.PI * 2
        // The shell from 300 to 440 lies outside the disc layouts' radii, so these dots form a
        // distant backdrop.
        val radius = 300f + rng.nextFloat() * 140f
        return BgStar(
            (radius * sin(phi) * cos(theta)).toFloat(),
            (radius * sin(phi) * kotlin.math.sin(theta)).toFloat(),
            (radius * cos(phi)).toFloat(),
            size = 1.0f + rng.nextFloat() * 1.2f,
            hue = 205f + rng.nextFloat() * 60f,
            baseAlpha = 0.12f + rng.nextFloat() * 0.25f,
            bright = false,
        )
    }

    private fun bgBrightDot(rng: Random, onDisc: Boolean): BgStar {
        // Disc bright dots scatter in the disc plane within 12 units of height; the others sit on
        // a far spherical shell.
        return if (onDisc) {
            val angle = rng.nextFloat() * 6.2831853f
            val r = 70f + rng.nextFloat() * 230f
            BgStar(
                r * cos(angle), (rng.nextFloat() - 0.5f) * 24f, r * sin(angle),
                2.0f + rng.nextFloat() * 0.6f,
                hue = if (rng.nextFloat() < 0.3f) 40f else 210f + rng.nextFloat() * 40f,
                baseAlpha = 0.38f, bright = true,
            )
        } else {
            val phi = kotlin.math.acos(rng.nextDouble() * 2 - 1)
            val theta = rng.nextDouble() * Math.PI * 2
            // This shell, from 260 to 430, begins just beyond the outermost month centers, which
            // stay under a radius of 260.
            val radius = 260f + rng.nextFloat() * 170f
            BgStar(
                (radius * sin(phi) * cos(theta)).toFloat(),
                (radius * sin(phi) * kotlin.math.sin(theta)).toFloat(),
                (radius * cos(phi)).toFloat(),
                2.0f + rng.nextFloat() * 0.6f,
                hue = if (rng.nextFloat() < 0.35f) 40f else 205f + rng.nextFloat() * 50f,
                baseAlpha = 0.38f, bright = true,
            )
        }
    }
}
