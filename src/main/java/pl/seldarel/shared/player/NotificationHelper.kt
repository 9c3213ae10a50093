/*
 * Builds and posts the app's one media notification and owns the channel it goes to.
 * setupNotificationChannel has to run first: it stores the NotificationManager that
 * showPlaybackNotification posts through and that getNotificationManager hands out. Until then the
 * stored manager is null and nothing is posted. Each showPlaybackNotification call replaces the
 * shown notification under the same id. Its single button is pause or play, chosen from the player
 * state, and it carries a media button pending intent built by MediaButtonReceiver.
 */
package pl.seldarel.shared.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

/**
 * The media notification: title, subtitle, artwork and one play/pause action that goes to the
 * media session.
 */
object NotificationHelper {

    const val CHANNEL_ID = "player"
    /**
     * Fixed id, so posting again replaces the shown notification instead of adding another; tests
     * look the notification up by this id.
     */
    const val NOTIFICATION_ID = 1

    /**
     * Null until setupNotificationChannel runs, and every notify goes through it.
     */
    private var notificationManager: NotificationManager? = null

    fun setupNotificationChannel(context: Context) {
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Odtwarzacz", NotificationManager.IMPORTANCE_LOW)
        )
    }

    fun getNotificationManager(): NotificationManager? = notificationManager

    /**
     * imageUrl is what the image came from; only the bitmap is shown.
     */
    fun showPlaybackNotification(state: PlayerState, context: Context, session: MediaSessionCompat, title: String,
                                 subtitle: String, image: Bitmap?, imageUrl: String?, contentIntent: PendingIntent?,
                                 item: StreamPlayerItem?) {
        // BUFFERING and WAITING_FOR_ADS_END count as playing. BUFFERING gives the pause action and
        // an ongoing notification, while STOPPED or UNKNOWN give play and a notification that can
        // be swiped away.
        val playing = state == PlayerState.PLAYING || state == PlayerState.BUFFERING || state == PlayerState.WAITING_FOR_ADS_END
        val action = if (playing)
            NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pauza",
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE))
        else
            NotificationCompat.Action(android.R.drawable.ic_media_play, "Graj",
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY))
        // The small icon is always the play glyph and only the action switches. Compact view index
        // 0 points at the single action added, and the session token ties the notification to the
        // media session.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(subtitle)
            .setLargeIcon(image)
            .setContentIntent(contentIntent)
            .setOngoing(playing)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(action)
            .setStyle(MediaStyle().setMediaSession(session.sessionToken).setShowActionsInCompactView(0))
            .build()
        // Posts nothing if the channel was never set up.
        notificationManager?.notify(NOTIFICATION_ID, notification)
    }
}
