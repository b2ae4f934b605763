package com.obleto.voicemate

import io.flutter.plugin.common.MethodChannel

object AppMethodChannel {
    /**
     * Null until MainActivity configures the Flutter engine and again once it cleans the engine up,
     * so null here means a cold start.
     */
    @Volatile
    var channel: MethodChannel? = null
}
