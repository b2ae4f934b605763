package com.obleto.voicemate

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream

object IntentHandler {
    /**
     * Set only on a cold start, and kept until Flutter replies, so onFlutterChannelReady can still
     * find it after the activity that stored it has gone.
     */
    var cachedIntent: Intent? = null

    fun handleFileIntent(activity: Activity, intent: Intent?) {
        if (intent == null) return
        Log.d("FileImportDialogActivity", "handleFileIntent")

        // Any other action, or a null action, is ignored without logging.
        if (intent.action == Intent.ACTION_VIEW) {
           viewIntent(activity, intent)
        } else if (intent.action == Intent.ACTION_SEND) {
            sendIntent(activity, intent)
        }
    }

    private fun sendIntent(activity: Activity, intent: Intent) {
        Log.d("FileImportDialogActivity", "sendIntent：" + intent)
        // data is tried first; EXTRA_STREAM, where ACTION_SEND usually carries the shared file, is
        // the fallback.
        var streamUri = intent.data
        if (streamUri == null) {
            // The typed getParcelableExtra overload exists only from API 33, so older versions
            // need the deprecated untyped one.
            streamUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 及以上
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }
        }
        if (streamUri == null) return;
        Log.d("FileImportDialogActivity", "接收文件：" + streamUri)
        
        receiveFile(activity, streamUri, intent);
    }

    private fun viewIntent(activity: Activity, intent: Intent) {
        val uri = intent.getData()
        if (uri == null) return
        Log.d("FileImportDialogActivity", "viewIntent 接收文件：" + uri)
        receiveFile(activity, uri, intent);
    }

    private fun receiveFile(activity: Activity, fileUri: Uri, intent: Intent) {
        // Checked again here because the warm paths call in without knowing whether the engine is
        // still attached.
        if (AppMethodChannel.channel == null) {
            Log.d("FileImportDialogActivity", "Flutter 引擎未初始化，无法传递文件")
            return
        };
        Log.d("FileImportDialogActivity", "Flutter 引擎已初始化，传递文件")

        val filePath = when (fileUri.scheme) {
            "content" -> {
                // 处理 content:// 类型的 URI
                getFilePathFromContentUri(activity, fileUri)
            }
            "file" -> {
                // 处理 file:// 类型的 URI
                fileUri.path
            }
            else -> null
        }
        if (filePath == null) {
            Log.d("FileImportDialogActivity", "中转文件位置为null")
            return
        }

        // The reply comes back asynchronously, and until then the import dialog stays open.
        AppMethodChannel.channel?.invokeMethod(
            "onFileReceived",
            mapOf(
                "filePath" to filePath,
            ),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // Clearing this before the broadcast stops a later onFlutterChannelReady from
                    // importing the same file again.
                    cachedIntent = null

                    Log.d("FileImportDialogActivity", "Native receive flutter result: $result")

                    FileImportDialogActivity.notifyDismissProgress(activity)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.d("FileImportDialogActivity", "Native receive flutter error: $errorMessage")
                    
                    cachedIntent = null
                    FileImportDialogActivity.notifyDismissProgress(activity)
                }

                override fun notImplemented() {
                }
            }
        )
    }

    /**
     * Returns a path under filesDir/importCache named after the Uri's last path segment, or null
     * if any step throws.
     */
    private fun getFilePathFromContentUri(activity: Activity, uri: Uri): String? {
        try {
            // 创建临时目录
            val tempDir = File(activity.filesDir, "importCache")
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }

            // 创建临时文件，只取文件名部分，避免路径穿越
            val tempFile = File(tempDir, File(uri.lastPathSegment ?: "").name)

            // 检查文件是否存在，如果存在则删除
            if (tempFile.exists()) {
                // An earlier copy with the same name is replaced; for example, two shares whose
                // Uris both end in report.pdf both map to importCache/report.pdf, which ends up
                // holding the newer content.
                Log.d("FileImportDialogActivity", "中转文件存在，先删除")
                tempFile.delete()
            }
            Log.d("FileImportDialogActivity", "中转文件位置: " + tempFile.path)

            // 从 URI 中读取并写入临时文件
            activity.contentResolver.openInputStream(uri)?.use { inputStream ->
                FileOutputStream(tempFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }

            Log.d("FileImportDialogActivity", "中转文件结果: " + tempFile.exists())

            return tempFile.path
        } catch (e: Exception) {
            Log.d("FileImportDialogActivity", "中转文件处理出错 " + e)
            // 处理错误
            return null
        }
    }
}
