/*
 * Tests, under Robolectric, how MainActivity and FileImportDialogActivity pass shared files and
 * app events to the Dart side over one channel, with the test playing Dart on the engine's
 * messenger. launchMain creates MainActivity, takes its messenger and puts a recording Dart
 * handler on it before start and resume, so even the first onResume call is caught. fromDart sends
 * Dart's calls into Android and turns the answer into a string. AppMethodChannel.channel and
 * IntentHandler.cachedIntent are set through objects and cleared before each test, while
 * dartCalls, dartAnswer and messenger belong to the test instance.
 */
package com.obleto.voicemate

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VoiceMateTest {
    private val channelName = "voice_mate/native_bridge"
    private val app: Application = RuntimeEnvironment.getApplication()

    /** What the Dart side got, and how it answers: success unless a test says otherwise. */
    private val dartCalls = mutableListOf<MethodCall>()
    private var dartAnswer: (MethodChannel.Result) -> Unit = { it.success(null) }
    private lateinit var messenger: BinaryMessenger

    /** What Android answered a call from the Dart side: "success:…", "error:CODE" or "notImplemented". */
    private fun fromDart(method: String, arguments: Any?): String {
        // Stays empty if no Result method is called before invokeFromDart returns, since the
        // messenger calls the handler on the spot.
        var answer = ""
        messenger.invokeFromDart(channelName, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success:$result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error:$errorCode" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    private fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // Read after create, because the engine only exists once onCreate has run.
        messenger = main.get().flutterEngine.dartExecutor.binaryMessenger
        // Each call is recorded, then answered by dartAnswer, which a test can swap for an error
        // or notImplemented.
        messenger.setDartHandler(channelName) { call, result -> dartCalls.add(call); dartAnswer(result) }
        return main.start().resume()
    }

    private fun dialog(intent: Intent) = Robolectric.buildActivity(FileImportDialogActivity::class.java, intent).setup()

    /**
     * The filePath of each onFileReceived call, in the order they came; the cast fails if the
     * arguments are not a map.
     */
    private fun receivedPaths() = dartCalls.filter { it.method == "onFileReceived" }.map { (it.arguments as Map<*, *>)["filePath"] }

    /** A cold-start share: the dialog, MainActivity as the task starts it, then Dart's onFlutterChannelReady. */
    private fun coldImport(beforeReady: () -> Unit = {}): ActivityController<FileImportDialogActivity> {
        // The intent has no type or data and carries the URI only in EXTRA_STREAM.
        val send = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, share(app, "notes.txt", "line one\nline two"))
        val dialog = dialog(send)
        // The dialog keeps this very intent object until the channel is ready.
        assertSame(send, IntentHandler.cachedIntent)
        // nextStartedActivity removes the start from the queue, so later checks see only newer
        // ones.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        launchMain(started)
        // Runs with MainActivity resumed but before Dart reports ready, so a test can check that
        // nothing was sent yet.
        beforeReady()
        fromDart("onFlutterChannelReady", null)
        // Runs the main-looper work posted during the ready call before the caller looks at the
        // dialog.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Before
    fun reset() {
        // Without this, a channel left by an earlier test could still point at an old messenger.
        AppMethodChannel.channel = null
        IntentHandler.cachedIntent = null
    }

    @Test
    fun start_launcherOpensMainActivityWithChannel_unknownMethodNotImplemented() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        launchMain(launch)
        assertNotNull(AppMethodChannel.channel)
        assertEquals("notImplemented", fromDart("noSuchMethod", null))
    }

    @Test
    fun sendDataToNative_mapNamesItsKeys_otherDataIsInvalid() {
        launchMain()
        val answer = fromDart("sendDataToNative", mapOf("text" to "hi", "lang" to "en"))
        // The keys are joined with ", " in map order after some digits; here text then lang gives
        // "text, lang".
        assertTrue(answer, Regex("success:Android processed: Processed at \\d+: text, lang").matches(answer))
        // A plain string instead of a map is refused.
        assertEquals("error:INVALID_DATA", fromDart("sendDataToNative", "hi"))
    }

    @Test
    fun onResume_sendsAppStateChanged() {
        launchMain()
        // single() fails if a plain launch sends Dart anything besides this one call.
        val call = dartCalls.single()
        assertEquals("onAppStateChanged", call.method)
        assertEquals(mapOf("type" to "app_state_changed", "state" to "onResume"), call.arguments)
    }

    @Test
    fun coldStart_keepsIntentStartsMainAndReplaysOnChannelReady() {
        // A MainActivity that the user closed earlier leaves no channel behind.
        launchMain().pause().stop().destroy()
        // Nothing is sent before onFlutterChannelReady.
        coldImport { assertTrue(receivedPaths().isEmpty()) }
        val path = receivedPaths().single() as String
        // Here the copy is named after the URI's last segment.
        assertEquals(File(app.filesDir, "importCache/notes.txt").path, path)
        assertEquals("line one\nline two", File(path).readText())
    }

    @Test
    fun warmStart_handsFileOnAtOnce_fileUriAsPath_otherSchemesSendNothing() {
        launchMain()
        val dialog = dialog(Intent(Intent.ACTION_VIEW, share(app, "report.txt", "a report")))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        val flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Only these two bits are compared; other flags may be set.
        assertEquals(flags, started.flags and flags)
        // With MainActivity already running, the file arrives without any onFlutterChannelReady.
        assertEquals(listOf(File(app.filesDir, "importCache/report.txt").path), receivedPaths())

        // A new intent into the open dialog: SEND with the file in its data URI.
        dialog.newIntent(Intent(Intent.ACTION_SEND, share(app, "second.txt", "two")))
        // Going through newIntent, a SEND with the URI in its data also reaches Dart.
        assertEquals(File(app.filesDir, "importCache/second.txt").path, receivedPaths().last())

        dialog(Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/memo.txt")))
        // A file URI's path is sent as it is, with no copy into importCache.
        assertEquals("/sdcard/Download/memo.txt", receivedPaths().last())

        dialog(Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/memo.txt")))
        dialog(Intent(Intent.ACTION_SEND))
        // An http URI and a SEND with no URI add nothing, so the count stays at 3.
        assertEquals(3, receivedPaths().size)
    }

    @Test
    fun closing_successOrErrorClearsIntentAndFinishesDialog_notImplementedLeavesBoth() {
        val dialog = coldImport()
        assertNull(IntentHandler.cachedIntent)
        assertTrue(dialog.get().isFinishing)
        dialog.pause().stop().destroy()
        // After destroy the dialog leaves no receiver registered.
        assertTrue(shadowOf(app).registeredReceivers.isEmpty())

        // Clears the objects' state between the cold imports; dartCalls keeps the earlier calls.
        reset()
        dartAnswer = { it.error("SAVE_FAILED", "disk full", null) }
        assertTrue(coldImport().get().isFinishing)
        assertNull(IntentHandler.cachedIntent)

        reset()
        dartAnswer = { it.notImplemented() }
        val kept = coldImport()
        // With notImplemented the dialog stays open and the intent stays cached.
        assertFalse(kept.get().isFinishing)
        assertNotNull(IntentHandler.cachedIntent)
    }
}
