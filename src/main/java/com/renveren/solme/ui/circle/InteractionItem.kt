/*
 * Renders one entry of the interaction list as a single clickable row. On the left is a letter
 * avatar. On the right is a column with the actor's name, a phrase picked from the interaction
 * type, an unread dot, the actor's text, a one-line quote of the moment and the time.
 */
package com.renveren.solme.ui.circle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.data.model.CircleInteraction
import com.renveren.solme.data.model.CircleInteractionType

/**
 * 互动记录的一行：谁、做了什么（赞 / 评论 / 回复）、说了什么、原动态和时间；未读的带红点。
 */
@Composable
fun InteractionItem(interaction: CircleInteraction, onClick: () -> Unit) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    // This `when` has no else branch, so adding a constant to CircleInteractionType stops
    // compilation until a phrase is added here.
    val action = when (interaction.type) {
        CircleInteractionType.LIKE -> "赞了你的动态"
        CircleInteractionType.COMMENT -> "评论了你的动态"
        CircleInteractionType.REPLY -> "回复了你的评论"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The empty path makes CircleAvatar skip the image and show the first character of
        // actorName, so interaction rows never show a picture.
        CircleAvatar("", interaction.actorName, 40.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column whatever width is left after the 40dp avatar and 12dp
        // gap, so long text wraps instead of overflowing the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(interaction.actorName, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(6.dp))
                Text(action, color = onSurface.copy(alpha = 0.6f), fontSize = 13.sp)
                // The dot's spacer sits inside the same branch, so a read item leaves no trailing
                // gap after the phrase.
                if (!interaction.read) {
                    Spacer(Modifier.width(6.dp))
                    Box(Modifier.size(7.dp).clip(CircleShape).background(Color(0xFFE5484D)))
                }
            }
            // When interactionContent is empty, both the text and its 3dp spacer are skipped, and
            // the quote line sits right under the name row.
            if (interaction.interactionContent.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                Text(interaction.interactionContent, color = onSurface, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(3.dp))
            // The brackets are added unconditionally, so an empty momentContent still shows a pair
            // of empty brackets; longer text is cut to one line with an ellipsis.
            Text(
                "「" + interaction.momentContent + "」",
                color = onSurface.copy(alpha = 0.45f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(formatMomentTime(interaction.timestamp), color = onSurface.copy(alpha = 0.4f), fontSize = 11.sp)
        }
    }
}
