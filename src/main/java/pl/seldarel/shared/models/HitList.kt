package pl.seldarel.shared.models

class HitList(var id: String = "", var items: List<HitListItem> = listOf())

/**
 * balance is the move since the last edition: above 0 up, 0 steady, below 0 down.
 */
class HitListItem(var position: Int = 0, var song: Song = Song(), var balance: Int = 0)
