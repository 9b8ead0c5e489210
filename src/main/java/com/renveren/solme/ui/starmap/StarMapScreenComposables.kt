/*
 * Supplies two stored composable lambdas for the star map screen, a back chevron and a small
 * bubble caption, both with localized resource strings.
 */
package com.renveren.solme.ui.starmap

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import com.renveren.solme.R

object StarMapScreenComposables {
    val backIcon: @Composable (() -> Unit) = @Composable {
        // The content description gives screen readers the back label, and the tint is a fixed
        // colour, not taken from the theme.
        Icon(imageVector = Lucide.ChevronLeft, contentDescription = stringResource(R.string.chat_back), tint = Color(0xFF7AAFFF))
    }
    val bubbleText: @Composable (() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.starmap_bubble),
            fontSize = 11.sp
        )
    }

}
