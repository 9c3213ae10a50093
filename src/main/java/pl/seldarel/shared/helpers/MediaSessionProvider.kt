package pl.seldarel.shared.helpers

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import pl.seldarel.shared.player.StreamPlayer

/**
 * One media session for the process, shared by the player and the media button receiver.
 */
class MediaSessionProvider {

    private var session: MediaSessionCompat? = null

    fun getSession(context: Context): MediaSessionCompat =
        session ?: MediaSessionCompat(
            context.applicationContext, "StreamPlayer",
            ComponentName(context, StreamPlayer.LaunchPlayerBroadcastReceiver::class.java), null
        ).also { session = it }

    companion object {
        private val instance = MediaSessionProvider()

        fun getInstance(): MediaSessionProvider = instance
    }
}
