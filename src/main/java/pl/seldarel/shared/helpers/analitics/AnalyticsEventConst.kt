/*
 * Lists the analytics events the app can report, each paired with a key in the form group/action.
 * AnalyticsManager.sendEvent splits the key on the slash and joins its first two parts with an
 * underscore to build the Firebase event name, so every key needs at least one slash.
 */
package pl.seldarel.shared.helpers.analitics

enum class AnalyticsEventConst(val key: String) {

    /**
     * Keys are sent exactly as written, so renaming one changes the event name seen in Firebase,
     * and two constants sharing a key could not be told apart there.
     */
    ERROR_PLAYER("error/player"),
    ERROR_MAIN_API("error/mainApi"),
    SETTINGS_BUTTON_SELECT("ustawienia/klik"),
    SETTINGS_PUSH("ustawienia/push"),
    SETTINGS_PRIVACY_POLICY("ustawienia/politykaPrywatnosci"),
    SETTINGS_COOKIES_POLICY("ustawienia/politykaCookies"),
    SETTINGS_TERM("ustawienia/regulamin"),
    SETTINGS_LICENCES("ustawienia/licencje"),
    SETTINGS_ABOUT_APP("ustawienia/oAplikacji"),
    NEWS_SELECT_ITEM("newsy/klik"),
    CONTEST_SELECT_ITEM("konkursy/klik"),
    CONTEST_TERM_ITEM("konkursy/regulamin/klik"),
    APP_START("aplikacja/start"),
    APP_SONAR("aplikacja/sonar"),
    GLOBAL_SELECT_CITY("global/wybierzMiasto"),
    GAM_PREROLL_AUDIO("reklama/pre_roll_audio"),
    GAM_ERROR("reklama/error"),
    GAM_REQUEST("reklama/request"),
    AA_STREAM_PLAY("aaRadio/play"),
    AA_PODCAST_PLAY("aaPodcast/play"),
    PLAYER_STREAM_PLAY("playerRadio/play"),
    PLAYER_STREAM_PAUSE("playerRadio/pause"),
    PLAYER_STREAM_SWIPE("playerRadio/swipe"),
    PLAYER_STREAM_SHOW_ALL("playerRadio/coGrane"),
    PLAYER_PODCAST_PLAY("playerPodcast/play"),
    PLAYER_PODCAST_PAUSE("playerPodcast/pause"),
    PLAYER_PODCAST_SWIPE("playerPodcast/swipe"),
    PLAYER_PODCAST_SKIP_FORWARD("playerPodcast/przewinPrzod"),
    PLAYER_PODCAST_SKIP_BACKWARD("playerPodcast/przewinTyl"),
    PLAYER_PODCAST_NEXT_AUTO("playerPodcast/nastepnyAuto"),
    PLAYER_PODCAST_SHOW_ALL("playerPodcast/wszystkieOdcinki"),
    WWP_SEARCH("coByloGrane/szukaj"),
    SELECT_CITY("listaMiast/klik"),
    CAST_SESSION_START("cast/startSession"),

    /**
     * Every key in this group starts with ekran, so sendEvent would report SCREEN_RADIO as
     * ekran_radio.
     */
    SCREEN_NEWS("ekran/news"),
    SCREEN_RADIO("ekran/radio"),
    SCREEN_PODCAST("ekran/podcasty"),
    SCREEN_WWP("ekran/co_bylo_grane"),
    SCREEN_CONTEST("ekran/konkursy"),
    SCREEN_CONTACT("ekran/kontakt"),
    SCREEN_DMI("ekran/nie_przegap"),
    SCREEN_SETTINGS("ekran/ustawienia"),
    SCREEN_PODCASTS_LIST("ekran/lista_podcastow"),
    SCREEN_PODCASTS_GROUP("ekran/grupa_podcastu")
}
