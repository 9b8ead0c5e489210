/*
 * Shows a full-screen crop editor for an image at a content URI and hands a cropped Bitmap to a
 * callback. The composable decodes the image with a growing sample size, then keeps zoom scale and
 * pan offsets as state that pinch and drag gestures change within limits. Three stacked canvases
 * draw the moved image, a dim layer with a hole, and a white frame outline, all centered on the
 * same point. Once the area size is known, an effect sets the starting and minimum scale; until
 * then the defaults 1 and 0.1 apply. The check button passes the current scale and offsets to
 * cropBitmap, which maps the centered frame back to source pixels and draws that region into an
 * output of fixed size.
 */
package com.renveren.solme.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Path as AndroidPath
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.Check
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import com.renveren.solme.R
import com.renveren.solme.util.SolmeLog

/**
 * Full-screen image crop.
 * aspectRatio: null = produce 512×512 avatar, else photoW = photoH * aspectRatio.
 */
@Composable
fun ImageCropScreen(
    imageUri: Uri,
    onCropConfirmed: (Bitmap) -> Unit,
    onBack: () -> Unit,
    aspectRatio: Float? = null
) {
    val context = LocalContext.current
    // Density turns the dp frame sizes into pixels, so the frame and the gesture limits share the
    // image's pixel units.
    val density = LocalDensity.current

    // Load the bitmap; result is (bitmap, error message)
    val loadResult by produceState<Pair<Bitmap?, String?>>(
        initialValue = null to null,
        key1 = imageUri
    ) {
        // Any Exception not caught inside, such as a failure opening the stream, becomes a (null,
        // "ClassName: message") pair, and the error branch below shows it.
        value = try {
            val cr = context.contentResolver
            // takePersistableUriPermission throws SecurityException when the URI has no
            // persistable grant; it is swallowed, so decoding still goes ahead with whatever read
            // access the caller already has.
            try { cr.takePersistableUriPermission(
                imageUri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            ) } catch (_: SecurityException) {}

            var bmp: Bitmap? = null
            var err: String? = null
            // Try inSampleSize 1,2,4,... until decode succeeds (OOM safety)
            var sampleSize = 1
            // At most six attempts, with sample sizes 1, 2, 4, 8, 16 and 32; sampleSize becomes 64
            // after the last one and the loop ends. Each attempt opens a new stream because
            // decodeStream uses up the one it reads. If every attempt fails, err keeps the message
            // from the last one.
            while (bmp == null && sampleSize <= 32) {
                try {
                    val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                    val stream = cr.openInputStream(imageUri)
                    // A null stream from the resolver leaves bmp null, so it counts as a failed
                    // attempt and the next sample size is tried.
                    bmp = if (stream != null) {
                        stream.use { BitmapFactory.decodeStream(it, null, opts) }
                    } else null
                    // A null decode does not stop the loop; it records the message and goes on to
                    // the next sample size like an OOM does.
                    if (bmp == null) {
                        err = "decodeStream returned null (sampleSize=$sampleSize)"
                    }
                } catch (e: OutOfMemoryError) {
                    // OutOfMemoryError is an Error, not an Exception, so only this catch handles
                    // it; the outer catch would let it through.
                    err = "OOM at sampleSize=$sampleSize: ${e.message}"
                }
                sampleSize *= 2
            }
            // Once any sample size succeeds, the recorded error is dropped.
            bmp to (if (bmp != null) null else err)
        } catch (e: Exception) {
            SolmeLog.e("ImageCropScreen", "Failed to load image", e)
            null to "${e.javaClass.simpleName}: ${e.message}"
        }
    }
    // The starting (null, null) means still loading, and (null, message) means failure; the branch
    // below tells these apart by loadError.
    val sourceBitmap = loadResult.first
    val loadError = loadResult.second

    // This early return means the state and remember calls below only start after a bitmap exists,
    // and they run on that bitmap's size.
    if (sourceBitmap == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                if (loadError == null) {
                    CircularProgressIndicator()
                } else {
                    Text(stringResource(R.string.crop_failed), color = MaterialTheme.colorScheme.error)
                    Text(
                        loadError,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        fontSize = 11.sp,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
        return
    }

    // These are the size of the decoded and possibly subsampled bitmap, so all scale and crop
    // numbers are in its pixels.
    val imgW = sourceBitmap.width.toFloat()
    val imgH = sourceBitmap.height.toFloat()

    // Crop frame size in px
    val frameW = with(density) { (if (aspectRatio == null) 280f else 320f).dp.toPx() }
    // With density 3 and aspectRatio 16/9: frameW = 960 px and frameH = 960 / 1.777 = 540 px. The
    // 40 dp floor only applies to very wide ratios. The avatar frame is a 280 dp square.
    val frameH = (frameW / (aspectRatio ?: 1f)).coerceAtLeast(with(density) { 40.dp.toPx() })

    // scale is screen pixels per source pixel; offsetX and offsetY move the image center away from
    // the area center, in screen pixels.
    var scale        by remember { mutableFloatStateOf(1f) }
    var offsetX      by remember { mutableFloatStateOf(0f) }
    var offsetY      by remember { mutableFloatStateOf(0f) }
    // initialScale holds the fit-to-area scale, and the gesture handler caps zoom at five times
    // it.
    var initialScale by remember { mutableFloatStateOf(1f) }
    var minScale     by remember { mutableFloatStateOf(0.1f) }
    var initialized  by remember { mutableStateOf(false) }

    // Crop & confirm
    val doCrop = remember(sourceBitmap, frameW, frameH, aspectRatio, onCropConfirmed) {
        {
            val out = cropBitmap(
                sourceBitmap, scale, offsetX, offsetY, frameW, frameH, aspectRatio
            )
            // On a null result nothing happens and the screen stays open.
            if (out != null) {
                // The full source bitmap is stored in CropRequestHolder.OriginalHolder before the
                // callback runs, so it is already set when the callback reads it.
                CropRequestHolder.OriginalHolder.original = sourceBitmap
                onCropConfirmed(out)
            }
        }
    }

    // Full-screen Scaffold with a custom top bar
    Scaffold(
        containerColor = MaterialTheme.colorScheme.surface,
        contentWindowInsets = WindowInsets.navigationBars,
        topBar = {
            Surface(
                color = MaterialTheme.colorScheme.surface,
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .height(44.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
                        Icon(
                            Lucide.ChevronLeft,
                            contentDescription = stringResource(R.string.back),
                            tint = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Text(
                        stringResource(R.string.crop_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The check button runs doCrop.
                    IconButton(onClick = doCrop, modifier = Modifier.size(40.dp)) {
                        Icon(
                            Lucide.Check,
                            contentDescription = stringResource(R.string.confirm),
                            tint = MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color.Black)
                .pointerInput(Unit) {
                    // The upper zoom bound is maxOf(minScale, initialScale * 5), so the range is
                    // never empty when the minimum is above five times fit. The most the image can
                    // pan is half of how far it overflows the frame. For example, with imgW 2000,
                    // scale 1 and frameW 840, maxOff is 580, so an image edge can reach the frame
                    // edge but not pass it. Offsets are clamped again after every zoom step.
                    detectTransformGestures { _, pan, zoom, _ ->
                        val newScale = (scale * zoom).coerceIn(minScale, maxOf(minScale, initialScale * 5f))
                        scale = newScale

                        val drawnW = imgW * newScale
                        val drawnH = imgH * newScale
                        val maxOff = ((drawnW - frameW) / 2f).coerceAtLeast(0f)
                        val maxOffY = ((drawnH - frameH) / 2f).coerceAtLeast(0f)
                        offsetX = (offsetX + pan.x).coerceIn(-maxOff, maxOff)
                        offsetY = (offsetY + pan.y).coerceIn(-maxOffY, maxOffY)
                    }
                },
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false
        ) {
            // The area size in pixels is used only for the starting fit scale.
            val cAreaW = with(density) { maxWidth.toPx() }
            val cAreaH = with(density) { maxHeight.toPx() }

            // LaunchedEffect lives inside BoxWithConstraints so cAreaW/cAreaH are in scope
            LaunchedEffect(cAreaW, cAreaH, imgW, imgH) {
                if (!initialized && cAreaW > 0f && cAreaH > 0f) {
                    // fit shows the whole image in the area; minRequired is the smallest scale at
                    // which the image covers the frame on both axes. The start is at least that, so
                    // the frame shows what a confirm at once crops.
                    val fit = minOf(cAreaW / imgW, cAreaH / imgH)
                    initialScale = fit
                    // For a 4000×3000 image in a 1080×1800 area with an 840 px square frame: fit =
                    // min(0.27, 0.6) = 0.27 and minRequired = max(0.21, 0.28) = 0.28, so scale
                    // starts at 0.28.
                    val minRequired = maxOf(frameW / imgW, frameH / imgH)
                    minScale = minRequired
                    scale = maxOf(initialScale, minRequired)
                    initialized = true
                }
            }

            // ── Draw source bitmap with current transform ─────────────────────
            Canvas(modifier = Modifier.fillMaxSize()) {
                val drawnW = imgW * scale
                val drawnH = imgH * scale
                // dx and dy put the image's top-left so that its center sits at the area center
                // plus the offset; cropBitmap undoes this same mapping.
                val dx = (size.width - drawnW) / 2f + offsetX
                val dy = (size.height - drawnH) / 2f + offsetY
                val drawScope = this
                // The draw context size is put back after restore, together with the canvas
                // matrix, so later drawing in this scope sees the original size.
                val savedSize = drawScope.size  // save before
                drawScope.drawContext.canvas.save()
                try {
                    drawScope.drawContext.transform.translate(dx, dy)
                    drawScope.drawContext.transform.scale(scale, scale, Offset.Zero)
                    drawImage(sourceBitmap.asImageBitmap(), Offset.Zero)
                } finally {
                    drawScope.drawContext.canvas.restore()
                    drawScope.drawContext.size = savedSize  // restore after
                }
            }

            // ── Dim overlay: punch a hole with BlendMode.Clear on a separate layer ──
            // CompositingStrategy.Offscreen keeps the Clear blend from affecting the image below.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            ) {
                val centerX = size.width / 2f
                val centerY = size.height / 2f
                // The whole area is dimmed, then a hole the size of the frame is cleared: a circle
                // for the avatar, a rectangle otherwise.
                drawRect(Color.Black.copy(alpha = 0.6f))
                if (aspectRatio == null) {
                    drawCircle(Color.Transparent, frameW / 2f, Offset(centerX, centerY), blendMode = BlendMode.Clear)
                } else {
                    drawRect(
                        Color.Transparent,
                        topLeft = Offset(centerX - frameW / 2f, centerY - frameH / 2f),
                        size = androidx.compose.ui.geometry.Size(frameW, frameH),
                        blendMode = BlendMode.Clear
                    )
                }
            }

            // ── Crop frame ring ───────────────────────────────────────────────
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The 2 dp outline has the same center and size as the hole, so it marks exactly
                // the region that gets cropped.
                val centerX = size.width / 2f; val centerY = size.height / 2f
                if (aspectRatio == null) {
                    drawCircle(Color.White, frameW / 2f, Offset(centerX, centerY), style = Stroke(2.dp.toPx()))
                } else {
                    drawRect(
                        Color.White,
                        topLeft = Offset(centerX - frameW / 2f, centerY - frameH / 2f),
                        size = androidx.compose.ui.geometry.Size(frameW, frameH),
                        style = Stroke(2.dp.toPx())
                    )
                }
            }

            // ── Hint text ─────────────────────────────────────────────────────
            Text(
                stringResource(R.string.crop_hint),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = MaterialTheme.typography.bodySmall.fontSize,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp)
            )
        }
    }
}

/**
 * Crops the visible region from [bitmap] based on the current [scale], [offsetX]/[offsetY]
 * and the crop frame size. Returns a 512×512 circle-clipped bitmap, or a 1920 px wide one
 * when [aspectRatio] is set; null on failure.
 *
 * The crop frame is centered on the original image initially; scale/offset reposition it.
 */
private fun cropBitmap(
    bitmap: Bitmap,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
    frameW: Float,
    frameH: Float,
    aspectRatio: Float?
): Bitmap? {
    // Any Exception while building the output returns null, and doCrop then ignores the tap.
    return try {
        val outW = if (aspectRatio == null) 512 else 1920
        // A 16/9 ratio gives a 1920×1080 output; the floor of 1 keeps createBitmap from getting a
        // zero height.
        val outH = if (aspectRatio == null) 512 else (1920f / aspectRatio!!).toInt().coerceAtLeast(1)
        val result = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val canvas = AndroidCanvas(result)
        // For the avatar the clip is a circle inscribed in the square, so drawing outside it is
        // discarded; otherwise it covers the whole output.
        val clipPath = AndroidPath().apply {
            if (aspectRatio == null) {
                addCircle(outW / 2f, outH / 2f, outW / 2f, AndroidPath.Direction.CW)
            } else {
                addRect(0f, 0f, outW.toFloat(), outH.toFloat(), AndroidPath.Direction.CW)
            }
        }
        canvas.clipPath(clipPath)

        val imgCx = bitmap.width  / 2f
        val imgCy = bitmap.height / 2f

        // Screen pixels divided by scale give source pixels. For a 4000×3000 bitmap at scale 0.28,
        // offsetX 56 and frameW 840: halfFrameW = 1500 and offsetX/scale = 200, so srcLeft = 2000
        // − 200 − 1500 = 300 and srcRight = 3300. The offset is subtracted because moving the
        // image right brings content further left under the frame.
        val halfFrameW = frameW / 2f / scale
        val halfFrameH = frameH / 2f / scale
        // Each edge is clamped to the bitmap bounds, and the clamped rectangle is still drawn into
        // the full output rectangle.
        val srcLeft   = (imgCx - offsetX / scale - halfFrameW).coerceIn(0f, bitmap.width.toFloat())
        val srcTop    = (imgCy - offsetY / scale - halfFrameH).coerceIn(0f, bitmap.height.toFloat())
        val srcRight  = (imgCx - offsetX / scale + halfFrameW).coerceIn(0f, bitmap.width.toFloat())
        val srcBottom = (imgCy - offsetY / scale + halfFrameH).coerceIn(0f, bitmap.height.toFloat())

        // toInt truncates each edge toward zero.
        val srcRect = Rect(srcLeft.toInt(), srcTop.toInt(), srcRight.toInt(), srcBottom.toInt())
        // An empty region, such as one fully clamped away, returns null instead of drawing
        // nothing.
        if (srcRect.width() <= 0 || srcRect.height() <= 0) return null

        val dstRect = RectF(0f, 0f, outW.toFloat(), outH.toFloat())
        // drawBitmap scales srcRect to fill dstRect, so the output size stays the same at any
        // zoom.
        canvas.drawBitmap(bitmap, srcRect, dstRect, null)
        result
    } catch (_: Exception) { null }
}
