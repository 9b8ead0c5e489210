/*
 * Renders one moment as a padded column of three texts: the author, the body and the posting time,
 * with the author and time lines drawn at lower alpha than the body. The class is itself a
 * composable lambda, so a caller builds one instance per moment and invokes it inside its own
 * card.
 */
package com.renveren.solme.ui.circle

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 动态卡片内容，显示作者、正文和时间。
 */
internal class CircleScreenMomentContent(
    private val moment: Moment
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(14.dp)) {
            // When authorType is USER, a localized resource label is shown in place of the stored
            // authorName; every other author type shows authorName as it is.
            Text(
                text = if (moment.authorType == AuthorType.USER) stringResource(R.string.circle_author_user) else moment.authorName,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(6.dp))
            // The body is capped at four lines and longer text ends in an ellipsis, so a long
            // moment cannot stretch the card.
            Text(
                text = moment.content,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(6.dp))
            // createdAt is read as epoch milliseconds by Date, and a fresh formatter in the
            // device's default locale is built on each recomposition, giving minute precision.
            Text(
                text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(moment.createdAt)),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                fontSize = 11.sp
            )
        }
    }
}
