/*
 * Application subclass that adds nothing to the default startup.
 */
package com.obleto.voicemate

import android.app.Application

class MyApplication: Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
