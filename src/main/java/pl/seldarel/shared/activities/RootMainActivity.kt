package pl.seldarel.shared.activities

import androidx.appcompat.app.AppCompatActivity
import pl.seldarel.shared.cast.CastManager
import pl.seldarel.shared.player.StreamPlayer

interface MainActivityInterface {
    fun playerBinded(player: StreamPlayer)
}

/**
 * Base of the app's main activity: holds the cast device the player sends to when it plays
 * remotely.
 */
abstract class RootMainActivity : AppCompatActivity() {
    val castManager: CastManager? = CastManager()
}
