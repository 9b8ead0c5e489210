/*
 * Sets up the notification channel for proactive messages and posts a test notification so
 * delivery can be checked by hand. The channel is created silent, and the system default
 * notification sound is played separately through MediaPlayer. Android keeps an existing channel's
 * importance and sound once created, so resetNotificationChannel deletes the channel and its
 * legacy IDs and then recreates it. sendTestNotification removes only the legacy IDs and creates
 * the channel only when it is missing, so an existing channel keeps whatever settings it already
 * has.
 */
package com.renveren.solme.data.proactive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.renveren.solme.R
import com.renveren.solme.util.SolmeLog

object NotificationTestHelper {

    private const val TAG = "SolmeNotifTest"
    /**
     * Public so other code can post to the same channel; the builder at 79 and the channel at 112
     * must use the same ID.
     */
    const val CHANNEL_ID = "proactive_messages"
    /**
     * A fixed ID means each new test notification replaces the previous one instead of stacking.
     */
    private const val TEST_NOTIFICATION_ID = 9999

    /**
     * Delete the old notification channels and create the channel again with the current settings.
     */
    fun resetNotificationChannel(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Delete old channels to force recreation with new settings
        val oldChannelIds = listOf(CHANNEL_ID, "${CHANNEL_ID}_v2", "${CHANNEL_ID}_v3")
        // Deleting an ID that does not exist is harmless, so all three are deleted
        // unconditionally.
        oldChannelIds.forEach { id ->
            notificationManager.deleteNotificationChannel(id)
        }
        SolmeLog.d(TAG, "Old notification channels deleted")

        // Recreating right after deleting is the only way the new importance, lights and silent
        // sound take effect on a device that already had the channel.
        val newChannel = createAndRegisterChannel(context, notificationManager)
        SolmeLog.d(TAG, "Notification channel recreated: $CHANNEL_ID, importance=${newChannel.importance}, sound=${newChannel.sound}, vibration=${newChannel.shouldVibrate()}")
    }

    /**
     * Send a high-importance test notification to verify push works.
     * Deletes the old channel IDs (v2, v3) and creates the channel if it is missing.
     */
    fun sendTestNotification(context: Context, displayName: String) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Always delete old channel IDs first (v2, v3)
        val staleChannelIds = listOf("${CHANNEL_ID}_v2", "${CHANNEL_ID}_v3")
        staleChannelIds.forEach { id ->
            notificationManager.deleteNotificationChannel(id)
        }

        // Check current channel state
        val existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID)
        // An existing channel is left untouched, so stale settings survive here; only the reset
        // path replaces them.
        if (existingChannel == null) {
            // Channel doesn't exist, create it
            val newChannel = createAndRegisterChannel(context, notificationManager)
            SolmeLog.d(TAG, "Channel created: $CHANNEL_ID, importance=${newChannel.importance}")
        } else {
            SolmeLog.d(TAG, "Channel exists: $CHANNEL_ID, importance=${existingChannel.importance}, sound=${existingChannel.sound}, vibration=${existingChannel.shouldVibrate()}")
            // Warn if the channel still has a sound
            if (existingChannel.sound != null) {
                // Settings of an existing channel cannot be updated in place, which is why the log
                // points to the reset action.
                SolmeLog.w(TAG, "Channel has sound=${existingChannel.sound}, please click 'reset notification channel' to fix")
            }
        }

        val contentText = context.getString(R.string.notification_test_content)
        // PRIORITY_MAX only matters below Android O; from O onward the channel importance decides
        // how the notification is shown.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(displayName)
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setTicker("$displayName: $contentText")

        notificationManager.notify(
            TEST_NOTIFICATION_ID,
            builder.build(),
        )
        SolmeLog.d(TAG, "Test notification sent: id=$TEST_NOTIFICATION_ID, channel=$CHANNEL_ID")

        // Play system default notification sound directly via MediaPlayer
        playNotificationSound(context)

        // Log channel state after sending
        val verifyChannel = notificationManager.getNotificationChannel(CHANNEL_ID)
        // Safe calls are used because the channel lookup returns null if the channel was deleted
        // in the meantime.
        SolmeLog.d(TAG, "Current channel state: importance=${verifyChannel?.importance}, lockscreenVisibility=${verifyChannel?.lockscreenVisibility}, shouldVibrate=${verifyChannel?.shouldVibrate()}, shouldShowLights=${verifyChannel?.shouldShowLights()}, sound=${verifyChannel?.sound}")
    }

    /**
     * Builds the channel with high importance, vibration, lights, public lockscreen visibility and
     * no sound, registers it, and returns it so callers can log its settings.
     */
    internal fun createAndRegisterChannel(
        context: Context,
        notificationManager: NotificationManager,
    ): NotificationChannel {
        val channelName = context.getString(R.string.notification_channel_proactive)
        val channelDescription = context.getString(R.string.notification_channel_proactive_desc)

        val newChannel = NotificationChannel(
            CHANNEL_ID,
            channelName,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = channelDescription
            enableVibration(true)
            enableLights(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            // Channel has NO sound; the system default notification sound is played via MediaPlayer
            setSound(null, null)
            setBypassDnd(true)
            setShowBadge(true)
        }
        notificationManager.createNotificationChannel(newChannel)
        return newChannel
    }

    /**
     * Play the system default notification sound directly via MediaPlayer.
     */
    internal fun playNotificationSound(context: Context) {
        // Declared outside the try so the catch can release a player that failed partway through
        // setup.
        var player: MediaPlayer? = null
        try {
            // Falls back to the generic default notification URI when no actual default is set.
            val soundUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)
                ?: Settings.System.DEFAULT_NOTIFICATION_URI
            val mediaPlayer = MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(context, soundUri)
                // Each player releases itself when playback ends, so nothing has to keep a
                // reference to it.
                setOnCompletionListener { mp -> mp.release() }
                setOnErrorListener { mp, _, _ -> mp.release(); false }
                // prepare() is synchronous and blocks the calling thread until the source is
                // ready.
                prepare()
                start()
            }
            SolmeLog.d(TAG, "Notification sound played: $soundUri")
        } catch (e: Exception) {
            // A failure to play the sound is only logged and never affects the notification that
            // was already posted.
            SolmeLog.w(TAG, "Failed to play notification sound", e)
            player?.release()
        }
    }
}
