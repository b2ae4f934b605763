/*
 * Hosts the Flutter UI and owns the native side of the voice_mate/native_bridge channel.
 * configureFlutterEngine publishes the channel in AppMethodChannel and cleanUpFlutterEngine
 * withdraws it. Flutter calls sendDataToNative and onFlutterChannelReady over the channel, and the
 * second replays any intent that FileImportDialogActivity cached during a cold start. A cold-start
 * import therefore waits for Flutter to announce itself rather than for the engine to exist. In
 * the other direction, onResume sends onAppStateChanged each time the activity returns to the
 * foreground.
 */
package com.obleto.voicemate

import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private var isFlutterChannelReady = false;

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Log.d("FileImportDialogActivity", "configureFlutterEngine")

        // Publishing the channel here is what sends later imports in FileImportDialogActivity down
        // the warm path.
        AppMethodChannel.channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "voice_mate/native_bridge"
        )

        // 设置MethodChannel用于与Flutter通信
        AppMethodChannel.channel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "sendDataToNative" -> sendDataToNative(call, result)
                "onFlutterChannelReady" -> onFlutterChannelReady(call, result)
                else -> result.notImplemented()
            }
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)
        // The engine goes with this activity, so a later import must take the cold path.
        AppMethodChannel.channel = null
    }

    private fun sendDataToNative(call: MethodCall, result: MethodChannel.Result) {
        // 处理从Flutter发送过来的数据
        try {
            // Any argument that is not a map, including null, becomes null through the safe cast
            // and is answered with INVALID_DATA instead of throwing.
            val data = call.arguments as? Map<*, *>

            data?.let {
                // 处理数据逻辑
                println("Android received data from Flutter: $it")

                // 返回处理结果给Flutter
                val response = "Processed at ${System.currentTimeMillis()}: ${it.keys.joinToString(", ")}"
                // The reply lists only the map's keys; for example, {a: 1, b: 2} gives "Android
                // processed: Processed at <millis>: a, b".
                result.success("Android processed: $response")
            } ?: run {
                result.error("INVALID_DATA", "Data is null or invalid", null)
            }
        } catch (e: Exception) {
            // Anything thrown while building the reply is reported as PROCESSING_ERROR with the
            // exception's message.
            result.error("PROCESSING_ERROR", e.message, null)
        }
    }

    /**
     * Replaying here rather than in configureFlutterEngine waits until the Dart side has announced
     * itself on the channel.
     */
    private fun onFlutterChannelReady(call: MethodCall, result: MethodChannel.Result) {
        isFlutterChannelReady = true;
        IntentHandler.cachedIntent?.let {
            Log.d("FileImportDialogActivity", "onFlutterChannelReady：处理缓存的 intent")
            IntentHandler.handleFileIntent(this, it);
        }
        // Replies at once; the import's own outcome arrives later through receiveFile's callback.
        result.success(null)
    }

    /**
     * 当Activity重新获得焦点时调用此函数
     * 用于通知Flutter端应用已切换到前台状态
     */
    override fun onResume() {
        // The channel is null before the engine is configured and after cleanup, and the safe call
        // skips the notification in those cases.
        super.onResume()

        // 通过MethodChannel向Flutter端发送应用状态变更通知
        AppMethodChannel.channel?.invokeMethod("onAppStateChanged", mapOf(
            "type" to "app_state_changed",
            "state" to "onResume"
        ), object : MethodChannel.Result {
            override fun success(result: Any?) {
                println("Native receive flutter result: $result")
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                println("App state notification error: $errorCode - $errorMessage")
            }

            override fun notImplemented() {
                println("App state notification not implemented")
            }
        })
    }
}
