/*
 * Holds the onboarding screens' titles, subtitles, placeholders, icons and button labels as
 * composable lambdas stored in one singleton object. Each lambda is created once, when the object
 * is first used, so a screen that passes one into a slot hands over the same instance on every
 * recomposition. Lambdas with a RowScope receiver fit button content slots, and the ColumnScope
 * one fits a column-like container. Every lambda reads stringResource and MaterialTheme when it is
 * composed, so the language and colors follow the caller's context.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.ChevronRight
import com.composables.icons.lucide.FileText
import com.composables.icons.lucide.Lucide
import com.renveren.solme.R

/**
 * Singleton lambda instances for Jetpack Compose.
 */
@Suppress("ClassName")
object OnboardingScreenComposables {

  // Welcome — title
  @JvmField
  val welcomeTitle: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_welcome_title),
      fontSize = 32.sp,
      fontWeight = FontWeight.Bold,
      color = MaterialTheme.colorScheme.onSurface,
      textAlign = TextAlign.Center
    )
  }

  // Welcome — subtitle
  @JvmField
  val welcomeSubtitle: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_welcome_subtitle),
      fontSize = 15.sp,
      color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
      textAlign = TextAlign.Center,
      lineHeight = 22.sp
    )
  }

  // Welcome — begin button
  @JvmField
  val beginButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_begin), fontSize = 17.sp, fontWeight = FontWeight.Bold)
  }

  // ── Back icon ──────────────────────────────────────────────────────

  val backIcon: @Composable () -> Unit = {
    Icon(Lucide.ChevronLeft, stringResource(R.string.back), Modifier.size(24.dp), MaterialTheme.colorScheme.onSurface)
  }

  // ── Basic info placeholders ────────────────────────────────────────

  @JvmField
  val nicknamePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.onboarding_nickname_placeholder))
  }

  /**
   * Has no styling of its own, so it takes whatever text style and color the hosting text field
   * supplies to its placeholder slot.
   */
  @JvmField
  val realnamePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.onboarding_realname_placeholder))
  }

  /**
   * Also unstyled, so its look depends entirely on the slot it is placed in.
   */
  @JvmField
  val realnameHint: @Composable () -> Unit = {
    Text(stringResource(R.string.onboarding_realname_hint))
  }

  /**
   * The ColumnScope receiver lets this be passed straight as a column-like container's content,
   * though the body never uses the receiver. It handles no clicks, so the caller's container must
   * make the row tappable.
   */
  @JvmField
  val personaEntryCard: @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // A null content description marks the icon as decorative, so screen readers skip it and
      // read the two texts instead.
      Icon(Lucide.FileText, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
      // A fixed 12dp gap separates the icon from the text column.
      Spacer(Modifier.width(12.dp))
      // weight(1f) gives the text column all width left after the fixed 20dp icon, 12dp gap and
      // 18dp chevron, so long text wraps instead of pushing the chevron out. For example, a
      // 360dp-wide row loses 32dp to horizontal padding, leaving 328 - 20 - 12 - 18 = 278dp for
      // the text.
      Column(Modifier.weight(1f)) {
        // The bold 14sp title is the larger of the two lines.
        Text(
          stringResource(R.string.onboarding_persona_entry_title),
          fontSize = 14.sp,
          fontWeight = FontWeight.Bold,
          color = MaterialTheme.colorScheme.onSurface
        )
        // The 2dp gap keeps the title and the description visually paired.
        Spacer(Modifier.height(2.dp))
        // The description is 11sp with a 15sp line height, in the muted onSurfaceVariant color.
        Text(
          stringResource(R.string.onboarding_persona_entry_desc),
          fontSize = 11.sp,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          lineHeight = 15.sp
        )
      }
      // The trailing chevron is also decorative and uses the muted color, so it does not compete
      // with the title.
      Icon(Lucide.ChevronRight, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
  }

  /**
   * Unstyled like the other placeholders, so the hosting field decides its look.
   */
  @JvmField
  val signaturePlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.onboarding_signature_placeholder))
  }

  // ── Next button ────────────────────────────────────────────────────

  @JvmField
  val nextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_next), fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

  // ── API Key ────────────────────────────────────────────────────────

  @JvmField
  val apiKeyTitle: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_api_key_title),
      fontSize = 32.sp,
      fontWeight = FontWeight.Bold,
      color = MaterialTheme.colorScheme.onSurface,
      textAlign = TextAlign.Center
    )
  }

  /**
   * Matches the welcome subtitle: 15sp, a 22sp line height, and onBackground at 65% alpha. copy
   * changes only the alpha, so the hue still follows the theme.
   */
  @JvmField
  val apiKeySubtitle: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_api_key_subtitle),
      fontSize = 15.sp,
      color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
      textAlign = TextAlign.Center,
      lineHeight = 22.sp
    )
  }

  /**
   * Uses the same 17sp bold style as the begin label, so the primary action looks alike on both
   * screens.
   */
  @JvmField
  val configureButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_api_configure), fontSize = 17.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * At 50% alpha it is dimmer than the 65% subtitles, and it sets no size, so it takes the
   * button's default text size.
   */
  @JvmField val skipButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_skip), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f))
  }

  // ── Keepalive ──────────────────────────────────────────────────────

  val keepaliveBackIcon: @Composable () -> Unit = {
    Icon(Lucide.ChevronLeft, stringResource(R.string.back), Modifier.size(24.dp), MaterialTheme.colorScheme.onSurface)
  }

  /**
   * At 28sp this title is smaller than the 32sp welcome and API key titles.
   */
  @JvmField
  val keepaliveTitle: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_keepalive_title),
      fontSize = 28.sp,
      fontWeight = FontWeight.Bold,
      color = MaterialTheme.colorScheme.onSurface,
      textAlign = TextAlign.Center
    )
  }

  /**
   * A 14sp font with a 21sp line height gives 1.5× spacing, slightly tighter than the 15sp/22sp of
   * the earlier subtitles.
   */
  @JvmField
  val keepaliveSubtitle: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_keepalive_subtitle),
      fontSize = 14.sp,
      color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
      textAlign = TextAlign.Center,
      lineHeight = 21.sp
    )
  }

  /**
   * Uses the same string and style as nextButtonLabel but is held in its own field.
   */
  @JvmField
  val keepaliveNextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_next), fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Uses the same string and style as skipButtonLabel.
   */
  @JvmField
  val keepaliveSkipButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_skip), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f))
  }

  // ── Keepalive confirm dialog ───────────────────────────────────────

  @JvmField
  val keepaliveConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.onboarding_keepalive_confirm_title))
  }

  /**
   * Unstyled, so the hosting dialog's text slot decides its look.
   */
  @JvmField
  val keepaliveConfirmDesc: @Composable () -> Unit = {
    Text(stringResource(R.string.onboarding_keepalive_confirm_desc))
  }

  /**
   * A plain label with no size or weight, so the hosting button's defaults apply.
   */
  @JvmField
  val keepaliveDoneButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_keepalive_done))
  }

  /**
   * Reads the shared cancel string rather than one with the onboarding_ prefix.
   */
  @JvmField
  val cancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  // ── Background ────────────────────────────────────────────────────

  val bgBackIcon: @Composable () -> Unit = {
    Icon(Lucide.ChevronLeft, stringResource(R.string.back), Modifier.size(24.dp), MaterialTheme.colorScheme.onSurface)
  }

  /**
   * Uses the same 28sp bold centered style as the keepalive title.
   */
  @JvmField
  val bgTitle: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_bg_title),
      fontSize = 28.sp,
      fontWeight = FontWeight.Bold,
      color = MaterialTheme.colorScheme.onSurface,
      textAlign = TextAlign.Center
    )
  }

  /**
   * Uses the same 14sp/21sp, 65% alpha style as the keepalive subtitle.
   */
  @JvmField
  val bgSubtitle: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_bg_subtitle),
      fontSize = 14.sp,
      color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
      textAlign = TextAlign.Center,
      lineHeight = 21.sp
    )
  }

  /**
   * Color.White is fixed rather than taken from the theme, so it stays white in both light and
   * dark themes. The padding is inside the Text, so any background the caller draws behind it
   * extends 14dp past the text on each side and 6dp above and below.
   */
  @JvmField
  val bgChangeText: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_bg_change),
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
      color = Color.White,
      fontSize = 12.sp
    )
  }

  /**
   * A small 12sp hint at 50% alpha, dimmer than the subtitle.
   */
  @JvmField
  val bgHintText: @Composable () -> Unit = {
    Text(
      stringResource(R.string.onboarding_bg_hint),
      color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
      fontSize = 12.sp
    )
  }

  /**
   * Uses the same 16sp bold style as the next labels.
   */
  @JvmField
  val enterButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_enter), fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Uses the same string and style as the other skip labels, held in its own field.
   */
  @JvmField
  val enterSkipButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_skip), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f))
  }
}
