package pl.seldarel.shared.models

/**
 * A station group as the API serves it. rawStations is a copy of stations that MainModelManager
 * makes once the model arrives.
 */
class MainModel(
    var stations: List<Station> = listOf(),
    var rawStations: MutableList<Station>? = null
) {
    fun stationWithId(id: Int): Station? = stations.firstOrNull { it.id == id }
}
