/*
 * Renders one model name as a single padded 13sp line that ends in an ellipsis when it is wider
 * than the space available.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ModelNameText(
    model: String
) {
    Text(
        text = model,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
