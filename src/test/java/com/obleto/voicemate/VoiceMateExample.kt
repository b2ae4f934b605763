package com.obleto.voicemate

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayInputStream
import java.io.File

/** The other app: offers a file with these contents at a content URI. */
fun share(app: Application, name: String, text: String): Uri {
    val uri = Uri.parse("content://com.example.notes.files/shared/$name")
    shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
    return uri
}

/**
 * Runs the app under Robolectric and plays only its hosts, each step printed. The
 * launcher and the Android task (it launches the activity that the app asked to start), another
 * app that shares files through content URIs, and the Flutter app's Dart side on the channel
 * voice_mate/native_bridge, in place of Flutter's engine (a stand-in in stubs/).
 * Run it with `mvn test -Dtest=VoiceMateExample`.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceMateExample {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Dart's part: prints each call it gets from Android and answers it with success. */
    private val dart = MethodChannel.MethodCallHandler { call, result ->
        println("Dart got ${call.method} ${call.arguments}")
        if (call.method == "onFileReceived") {
            val path = (call.arguments as Map<*, *>)["filePath"] as String
            println("Dart reads $path: ${File(path).readText()}")
        }
        result.success("ok")
    }

    /** Dart's calls to Android: prints what comes back. */
    private fun printAnswer(method: String) = object : MethodChannel.Result {
        override fun success(result: Any?) = println("Dart: $method answered $result")
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("Dart: $method failed $errorCode $errorMessage")
        override fun notImplemented() = println("Dart: $method not implemented")
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val channel = "voice_mate/native_bridge"
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
        println("The launcher's entry: ${launcher?.component?.className}")

        println("== Another app shares notes.txt while Flutter is not running")
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, share(app, "notes.txt", "first line\nsecond line\nthird line"))
        val dialog = Robolectric.buildActivity(FileImportDialogActivity::class.java, send).setup()
        val started = shadowOf(app).nextStartedActivity
        println("The dialog asked to start ${started.component?.className}")

        println("== The task launches it; Flutter's engine starts")
        val main = Robolectric.buildActivity(MainActivity::class.java, started).create()
        val messenger = main.get().flutterEngine.dartExecutor.binaryMessenger
        messenger.setDartHandler(channel, dart)
        main.start().resume()

        println("== Dart's handler is ready")
        messenger.invokeFromDart(channel, "onFlutterChannelReady", null, printAnswer("onFlutterChannelReady"))
        shadowOf(Looper.getMainLooper()).idle()
        println("Dialog finished: ${dialog.get().isFinishing}")
        if (dialog.get().isFinishing) dialog.pause().stop().destroy()

        println("== Dart sends data to Android")
        messenger.invokeFromDart(channel, "sendDataToNative", mapOf("text" to "hello", "lang" to "en"),
            printAnswer("sendDataToNative"))

        println("== The user leaves; another app opens report.txt")
        main.pause().stop()
        val view = Intent(Intent.ACTION_VIEW, share(app, "report.txt", "a report"))
        val warmDialog = Robolectric.buildActivity(FileImportDialogActivity::class.java, view).setup()
        shadowOf(Looper.getMainLooper()).idle()
        println("Dialog finished: ${warmDialog.get().isFinishing}")
        if (warmDialog.get().isFinishing) warmDialog.pause().stop().destroy()

        println("== The task brings ${shadowOf(app).nextStartedActivity.component?.className} forward")
        main.restart().resume()
    }
}
