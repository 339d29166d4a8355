package plugin

import messaging.MethodChannel

/**
 * Calls made while channel is null are dropped, not kept for later.
 */
class ChannelPlugin {
    // Null until the plugin is attached to the app's channel.
    var channel: MethodChannel? = null
}
