/*
 * Shows a white full-screen splash and, after a brief wait, reports completion through the
 * callback.
 */
package com.renveren.solme.ui.splash

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.renveren.solme.R
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onSplashFinished: () -> Unit) {
    // A constant key means this runs once on entering composition, not on recomposition; leaving
    // composition cancels it, so the callback is skipped.
    LaunchedEffect(true) {
        delay(200)
        onSplashFinished()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // Below SDK 31 (Android 12) the launch image is drawn here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Fit keeps the image's aspect ratio inside the screen, so white background can show
            // at its edges.
            Image(
                painter = painterResource(id = R.drawable.bg_start),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
    }
}
