package com.renveren.solme.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renveren.solme.agent.ToolCallStatus

/**
 * 聊天列表中的工具执行状态气泡。
 *
 * 点击打开调用详情，长按在完整 / 迷你两种样式间切换；迷你样式只显示状态图标。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ToolStatusBubble(
    text: String,
    status: ToolCallStatus,
    isMini: Boolean,
    onClick: () -> Unit,
    onToggleMini: () -> Unit,
    isTranslucent: Boolean
) {
    val bg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (isTranslucent) 0.45f else 0.9f)
    val tint = when (status) {
        ToolCallStatus.RUNNING -> MaterialTheme.colorScheme.primary
        ToolCallStatus.SUCCESS -> Color(0xFF43A047)
        ToolCallStatus.FAILED -> MaterialTheme.colorScheme.error
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.Start
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(bg)
                .combinedClickable(onClick = onClick, onLongClick = onToggleMini)
                .padding(horizontal = if (isMini) 6.dp else 10.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            when (status) {
                ToolCallStatus.RUNNING -> CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    strokeWidth = 1.5.dp,
                    color = tint
                )
                ToolCallStatus.SUCCESS -> Icon(Icons.Default.CheckCircle, contentDescription = null, tint = tint, modifier = Modifier.size(14.dp))
                ToolCallStatus.FAILED -> Icon(Icons.Default.Error, contentDescription = null, tint = tint, modifier = Modifier.size(14.dp))
            }
            if (!isMini) {
                Spacer(Modifier.width(6.dp))
                Text(
                    text = text,
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
