/*
 * Shows one conversation's star map. StarMapViewModel loads StarMapData for the conversation and
 * the chosen layout, and a single StarMapRenderer draws it on a Canvas. A frame loop gives the
 * renderer the frame time and, after a star is picked in the index panel, eases rotation and zoom
 * towards that star. Writing frameMs after each frame is what makes the Canvas redraw. Selection
 * is an index into the current star list plus a flag for the core, and both are reset whenever new
 * data arrives. A card at the bottom shows the selected star's daily note and dream, or MEMORY.md
 * when showCore is set.
 */
package com.renveren.solme.ui.starmap

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Network
import com.composables.icons.lucide.Orbit
import com.composables.icons.lucide.Waves
import com.renveren.solme.R
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * A TA's memory galaxy: one star per day of daily notes and dreams around the core of its
 * long-term memory. Drag rotates, pinch zooms; tapping a star or the core opens its text.
 */
@Composable
fun StarMapScreen(conversationId: String, onBack: () -> Unit) {
    val viewModel: StarMapViewModel = viewModel()
    // Saved across configuration changes, so the chosen layout survives a rotation. Changing it
    // re-keys the effect below, which reloads the map.
    var layout by rememberSaveable { mutableStateOf(StarLayout.GALAXY) }
    // Runs again whenever the conversation or the layout changes.
    LaunchedEffect(conversationId, layout) { viewModel.loadStarMap(conversationId, layout) }

    // Kept as a State rather than unwrapped, because the tap handler receives the holder. Its
    // pointerInput is keyed only on the renderer, so it has to read the latest data through the
    // holder.
    val data = viewModel.starMapData.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // One renderer per screen. It holds rotation, zoom and ripples, and the pointer handlers and
    // the frame loop are all keyed on it.
    val renderer = remember { StarMapRenderer() }
    // -1 means no star is selected, the same value the renderer's hitTest returns for a miss.
    val selectedIndex = remember { mutableIntStateOf(-1) }
    val showCore = remember { mutableStateOf(false) }
    // Non-null only while the view is gliding towards a star picked in the index panel.
    var navTarget by remember { mutableStateOf<NavTarget?>(null) }
    // Written once per frame. Its only reader is the Canvas draw block.
    val frameMs = remember { mutableLongStateOf(0L) }

    // A new layout or map drops the selection, whose index belonged to the old star list.
    LaunchedEffect(data.value) {
        // Keyed on the StarMapData value, so this also runs once on the first composition.
        selectedIndex.intValue = -1
        showCore.value = false
    }
    // Twinkle, ripples and the glide towards a star picked in the index panel.
    LaunchedEffect(renderer) {
        // Loops until the effect is cancelled when the screen leaves composition. Each call
        // suspends until the next frame.
        while (true) {
            withInfiniteAnimationFrameMillis { ms ->
                renderer.timeMs = ms
                navTarget?.let { t ->
                    renderer.rotY += (t.targetRotY - renderer.rotY) * 0.12f
                    renderer.rotX += (t.targetRotX - renderer.rotX) * 0.12f
                    renderer.zoom += (t.targetZoom - renderer.zoom) * 0.12f
                    // Only rotY and zoom are checked here. rotX is aimed at the value it had when
                    // the glide began. Once both are close enough, the target is cleared and the
                    // easing stops.
                    if (abs(t.targetRotY - renderer.rotY) < 0.002f && abs(t.targetZoom - renderer.zoom) < 0.002f) {
                        navTarget = null
                    }
                }
                // Set after the renderer is updated, so the redraw it triggers sees the new time
                // and angles.
                frameMs.longValue = ms
            }
        }
    }

    // Read through data.value, so this composable recomposes when the data changes.
    val stars = data.value.stars
    // Day indices count from the earliest star's date.
    val startDate = remember(stars) {
        // Dates that fail to parse are skipped. If none parse, or the list is empty, today is
        // used.
        stars.mapNotNull { runCatching { LocalDate.parse(it.date) }.getOrNull() }.minOrNull() ?: LocalDate.now()
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF05060F))) {
        // Transforms and taps are two separate pointerInput blocks, both keyed on the renderer, so
        // recomposition does not restart them. The tap handler is given the selection holders to
        // write into.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .testTag("starmap_canvas")
                .pointerInput(renderer) { detectStarMapTransforms(renderer) }
                .pointerInput(renderer) { detectStarMapTaps(renderer, data, selectedIndex, showCore) }
        ) {
            // Read so that every frame redraws.
            frameMs.longValue
            // Draws with the latest data and selection. The renderer also takes its density from
            // this DrawScope on each draw.
            renderer.draw(this, data.value, selectedIndex.intValue)
        }

        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // backIcon is the shared lambda from StarMapScreenComposables.
            IconButton(onClick = onBack, content = StarMapScreenComposables.backIcon)
            Spacer(Modifier.weight(1f))
            // Tapping an icon only sets layout; the reload comes from the LaunchedEffect keyed on
            // it. The active layout's icon is tinted blue.
            listOf(
                StarLayout.GALAXY to Lucide.Orbit,
                StarLayout.MILKY_WAY to Lucide.Waves,
                StarLayout.CONSTELLATION to Lucide.Network
            ).forEach { (l, icon) ->
                IconButton(onClick = { layout = l }) {
                    Icon(
                        icon,
                        contentDescription = l.name,
                        tint = if (layout == l) Color(0xFF7AAFFF) else Color(0xFF6A6A8A),
                        modifier = Modifier.size(20.dp)
                    )
                }
            }
        }

        // The index panel appears only once loading has finished and there are stars. With no
        // stars, only the hint bubble is shown.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color(0xFF7AAFFF))
        } else if (stars.isEmpty()) {
            // Nothing remembered yet: only the core and the hint.
            Surface(
                modifier = Modifier.align(Alignment.Center).padding(top = 120.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color(0x33FFFFFF),
                contentColor = Color(0xFFAABBCC)
            ) {
                Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                    StarMapScreenComposables.bubbleText()
                }
            }
        } else {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 56.dp, end = 12.dp)
                    .width(150.dp),
                shape = RoundedCornerShape(8.dp),
                color = Color(0x99101425)
            ) {
                Box(Modifier.padding(4.dp)) {
                    // currentDayIndex is null when nothing is selected, because getOrNull(-1)
                    // returns null.
                    StarIndexPanel(
                        allStars = stars,
                        currentDayIndex = stars.getOrNull(selectedIndex.intValue)?.dayIndex,
                        startDate = startDate,
                        onNavigate = { dayIndex ->
                            val index = stars.indexOfFirst { it.dayIndex == dayIndex }
                            if (index >= 0) {
                                // Picks the first star with that day index, closes the core card
                                // and sets a glide target. A day with no star changes nothing.
                                selectedIndex.intValue = index
                                showCore.value = false
                                navTarget = navTargetFor(index, stars[index], renderer)
                            }
                        }
                    )
                }
            }
        }

        // A selected star wins over the core, so at most one card is shown. Tapping a card clears
        // whichever selection opened it.
        val selected = stars.getOrNull(selectedIndex.intValue)
        if (selected != null) {
            StarTextCard(
                modifier = Modifier.align(Alignment.BottomCenter),
                onClick = { selectedIndex.intValue = -1 }
            ) {
                Text(selected.date, color = Color(0xFFAABBCC), fontSize = 12.sp)
                // The daily section appears only when the star has a daily note, and the dream
                // section only when dream is non-null. A day with only a dream shows just the date
                // and the dream.
                if (selected.hasDaily) {
                    CardLabel(stringResource(R.string.starmap_daily_memory), Color(0xFF7AAFFF))
                    Text(selected.content, color = Color(0xFFE4E7EC), fontSize = 13.sp)
                }
                selected.dream?.let { dream ->
                    CardLabel(stringResource(R.string.starmap_dream), Color(0xFFCC88AA))
                    Text(dream, color = Color(0xFFE4E7EC), fontSize = 13.sp)
                }
            }
        } else if (showCore.value) {
            StarTextCard(
                modifier = Modifier.align(Alignment.BottomCenter),
                onClick = { showCore.value = false }
            ) {
                CardLabel("MEMORY.md", Color(0xFFFFD89A))
                // memoryMd is shown as plain text.
                Text(data.value.memoryMd, color = Color(0xFFE4E7EC), fontSize = 13.sp)
            }
        }
    }
}

/** Faces the star towards the viewer and zooms in on it. */
private fun navTargetFor(index: Int, star: StarPoint, renderer: StarMapRenderer): NavTarget {
    // rotY = atan2(x, z) + PI brings the star in front of the core; the nearest equal angle is
    // taken so the map turns the short way round.
    var rotY = atan2(star.x, star.z) + PI.toFloat()
    // atan2 gives an angle in -PI..PI, so after adding PI the target can be up to 2*PI away from
    // the current rotY. The loops below bring it back within PI of the current value.
    val twoPi = 2f * PI.toFloat()
    // With renderer.rotY at 0 and a computed 4.0, one step gives 4.0 - 6.283 = -2.283. The map
    // then turns 2.283 the other way instead of 4.0.
    while (rotY - renderer.rotY > PI) rotY -= twoPi
    while (rotY - renderer.rotY < -PI) rotY += twoPi
    // The glide keeps the current rotX and ends at zoom 1.8. startIndex records the star being
    // approached.
    return NavTarget(startIndex = index, targetRotY = rotY, targetRotX = renderer.rotX, targetZoom = 1.8f)
}

@Composable
private fun StarTextCard(modifier: Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    // The card is capped at 280dp high and its column scrolls, so long notes do not cover the
    // whole map. clip comes before clickable so the touch feedback keeps the rounded shape. A tap
    // anywhere on the card calls onClick.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(16.dp)
            .heightIn(max = 280.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = Color(0xE6101425)
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) { content() }
    }
}

@Composable
private fun CardLabel(text: String, color: Color) {
    // A small medium-weight heading with space above it, used to separate the sections inside a
    // card.
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}
