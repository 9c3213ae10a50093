// Stand-in for the Gemius SDK's BaseEvent (the SDK is not served here): the event type shared by
// audience events.
package com.gemius.sdk.audience

abstract class BaseEvent {

    enum class EventType {
        FULL_PAGEVIEW,
        PARTIAL_PAGEVIEW
    }

    var eventType: EventType = EventType.FULL_PAGEVIEW
}
