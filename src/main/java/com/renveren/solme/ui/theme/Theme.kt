/*
 * SolmeTheme decides between light and dark colors and wraps the app's content in them. It reads
 * the stored theme mode and the global font size from SharedPreferences into Compose state, and a
 * preference listener refreshes each one while the theme is in composition. For SYSTEM mode it
 * also uses ThemeManager.systemDark. A SideEffect then paints the status bar, navigation bar and
 * window background to match. Finally it provides MaterialTheme plus locals for the custom
 * palette, the dark flag and the font size.
 */
package com.renveren.solme.ui.theme

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import com.renveren.solme.ui.settings.ChatSettingsManager

/**
 * Only primary, secondary and tertiary are overridden, so every other role keeps the Material 3
 * light defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary = purple40,
    secondary = purpleGrey40,
    tertiary = pink40
)

/**
 * Every role is set explicitly here, so the dark theme depends on none of the library's dark
 * defaults.
 */
private val SolmeDarkColorScheme = darkColorScheme(
    primary = Color(0xFF6FA6F0),
    onPrimary = Color(0xFF0A1929),
    primaryContainer = Color(0xFF1C344F),
    onPrimaryContainer = Color(0xFFBAD4F5),
    secondary = Color(0xFFA9B8CC),
    onSecondary = Color(0xFF17202B),
    secondaryContainer = Color(0xFF27313E),
    onSecondaryContainer = Color(0xFFC6D2E2),
    tertiary = Color(0xFF8FC9A8),
    onTertiary = Color(0xFF0E2618),
    tertiaryContainer = Color(0xFF1B3A28),
    onTertiaryContainer = Color(0xFFB4E1C6),
    background = Color(0xFF111318),
    onBackground = Color(0xFFE4E7EC),
    surface = Color(0xFF16191F),
    onSurface = Color(0xFFE4E7EC),
    surfaceVariant = Color(0xFF23262D),
    onSurfaceVariant = Color(0xFFAAB2BD),
    error = Color(0xFFE57373),
    onError = Color(0xFF2B0E0E),
    errorContainer = Color(0xFF3A1A1A),
    onErrorContainer = Color(0xFFF2B8B8),
    outline = Color(0xFF4A505C),
    outlineVariant = Color(0xFF2A2E36),
    surfaceContainerLow = Color(0xFF1A1D23),
    surfaceContainer = Color(0xFF1E2126),
    surfaceContainerHigh = Color(0xFF262A32),
    surfaceContainerHighest = Color(0xFF2E333C),
    surfaceContainerLowest = Color(0xFF16191F)
)

/** 全局字号（从 SharedPreferences 读取，实时响应变化） */
val LocalGlobalFontSize = compositionLocalOf { 14f }

/**
 * Defaults to the light palette, so anything that reads it outside SolmeTheme gets light colors.
 */
val LocalSolmeColors = compositionLocalOf { solmeColorsLight }

/**
 * Defaults to false, which matches the light palette default of LocalSolmeColors.
 */
val LocalIsDarkTheme = compositionLocalOf { false }

@Composable
fun SolmeTheme(
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    // remember reads the stored mode only once, when this composable enters composition; later
    // changes arrive only through the listener below.
    var storedMode by remember { mutableStateOf(ThemeManager.getMode(context)) }

    // Keyed on Unit, so the listener is registered once per entry into composition and removed in
    // onDispose when the theme leaves.
    DisposableEffect(Unit) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "theme_mode") {
                storedMode = ThemeManager.getMode(context)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // systemDark is snapshot state, so reading it here recomposes the theme whenever
    // updateSystemDark changes it.
    val systemDark = ThemeManager.systemDark
    // For example, a stored SYSTEM mode with systemDark true gives darkTheme true, which selects
    // SolmeDarkColorScheme and solmeColorsDark; LIGHT and DARK ignore the system flag.
    val darkTheme = when (storedMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> systemDark
    }
    val colorScheme = if (darkTheme) SolmeDarkColorScheme else LightColorScheme
    val currentSolmeColors = if (darkTheme) solmeColorsDark else solmeColorsLight

    // 全局字号状态，监听 SharedPreferences 变化
    var globalFontSize by remember { mutableFloatStateOf(ChatSettingsManager.getGlobalFontSize(context).toFloat()) }
    // Uses the same register-and-dispose pattern as above, but on the "chat_settings" file, and
    // converts the stored size to Float for LocalGlobalFontSize.
    DisposableEffect(Unit) {
        val prefs = context.getSharedPreferences("chat_settings", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "global_font_size") {
                globalFontSize = ChatSettingsManager.getGlobalFontSize(context).toFloat()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // Skipped in edit mode, such as tool previews, where no Activity window can be changed.
    if (!view.isInEditMode) {
        // A SideEffect runs after every successful recomposition, so the window colors follow each
        // switch of darkTheme.
        SideEffect {
            val window = (view.context as Activity).window

            // 状态栏：透明，内容延伸到顶部
            window.statusBarColor = android.graphics.Color.TRANSPARENT

            // 导航栏：用主题对应的自定义颜色
            window.navigationBarColor = if (darkTheme) {
                // In dark mode the navigation bar color comes from the palette; in light mode it
                // is a fixed value.
                currentSolmeColors.navBarBg.toArgb()
            } else {
                // 浅色：灰白 #F7F7F7
                android.graphics.Color.rgb(247, 247, 247)
            }

            // 内容延伸到系统栏下方
            WindowCompat.setDecorFitsSystemWindows(window, false)

            // 设置 window 自身背景色
            window.setBackgroundDrawable(
                ColorDrawable(
                    if (darkTheme) {
                        // In dark mode the window background also comes from the palette, just
                        // like the navigation bar above.
                        currentSolmeColors.windowBg.toArgb()
                    } else {
                        android.graphics.Color.rgb(255, 251, 254) // #FFFBFE
                    }
                )
            )

            // The light-appearance flags are the inverse of darkTheme: a light theme gets dark
            // system-bar icons and a dark theme gets light ones.
            val insetsController = WindowCompat.getInsetsController(window, view)
            insetsController.isAppearanceLightStatusBars = !darkTheme
            insetsController.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography
    ) {
        // These locals are provided inside MaterialTheme, so content can read the palette, the
        // dark flag and the font size chosen above, and readers recompose when any of them
        // changes.
        CompositionLocalProvider(
            LocalSolmeColors provides currentSolmeColors,
            LocalIsDarkTheme provides darkTheme,
            LocalGlobalFontSize provides globalFontSize
        ) {
            content()
        }
    }
}
