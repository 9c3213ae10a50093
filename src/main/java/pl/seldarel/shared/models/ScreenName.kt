/*
 * Screens reported to analytics through AnalyticsManager.sendScreen, each with a fixed
 * slash-separated screen name.
 */
package pl.seldarel.shared.models

enum class ScreenName(val screenName: String) {
    RADIO("ekran/radio"),
    PODCASTS_LIST("ekran/lista_podcastow"),
    PODCASTS_GROUP("ekran/grupa_podcastu"),
    NEWS("ekran/news"),
    DONT_MISS_IT("ekran/nie_przegap"),
    CONTEST("ekran/konkursy"),
    WHAT_WAS_PLAYED("ekran/co_bylo_grane"),
    SETTINGS("ekran/ustawienia"),
    LICENCES("ekran/licencje"),
    CMP("ekran/cmp")
}
