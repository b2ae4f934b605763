package com.obleto.voicemate

import io.flutter.plugin.common.MethodChannel

object AppMethodChannel {
    /**
     * Null until MainActivity configures the Flutter engine, so null here means a cold start.
     */
    @Volatile
    var channel: MethodChannel? = null
}
