/*
 * Receives file-import intents in a separate activity, brings MainActivity to the front, and stays
 * open until a dismiss broadcast closes it. When AppMethodChannel.channel is null, the intent is
 * cached in IntentHandler for MainActivity to replay once Flutter reports that its channel is
 * ready. Otherwise the intent goes to IntentHandler at once, and so do later intents that arrive
 * through onNewIntent. IntentHandler's reply callback calls notifyDismissProgress, and the
 * receiver registered in onCreate and unregistered in onDestroy then finishes this activity.
 */
package com.obleto.voicemate

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log

/**
 * The sender and the receiver's filter share this action; if they did not match, the dismissal
 * would never reach the activity.
 */
const val ACTION_DISMISS_PROGRESS = "com.obleto.voicemate.DISMISS_PROGRESS"

class FileImportDialogActivity : Activity() {

    companion object {
        /**
         * Limiting the broadcast to this app's own package keeps it to receivers inside the app,
         * such as the one registered below.
         */
        fun notifyDismissProgress(context: Context) {
            val intent = Intent(ACTION_DISMISS_PROGRESS)
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        }
    }
    /**
     * Non-null only while a receiver is registered, which lets register skip a second registration
     * and unregister skip when nothing is registered.
     */
    private var dismissReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("FileImportDialogActivity", "onCreate")

        registerDismissReceiver(this)
        
        // Checked before MainActivity is started here, so the choice reflects whether an engine
        // already existed.
        if (AppMethodChannel.channel == null) {
            Log.d("FileImportDialogActivity", "冷启动，保存intent，调起 MainActivity")
            // 冷启动，保存intent，调起 MainActivity
            IntentHandler.cachedIntent = intent
            // The cached intent waits for MainActivity's onFlutterChannelReady to replay it,
            // because handling it now would reach a null channel and drop the file.
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mainIntent)
        } else {
            Log.d("FileImportDialogActivity", "热启动，直接处理intent，并唤醒 MainActivity")
            // 热启动，直接处理intent，并唤醒 MainActivity
            val mainIntent = Intent(this, MainActivity::class.java)
            // SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity on top of the
            // task instead of recreating it, so the running engine and channel survive.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mainIntent)
            // The file goes over the existing channel straight from this activity's intent, and
            // the reply's dismiss broadcast then closes this activity.
            IntentHandler.handleFileIntent(this, this.intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("FileImportDialogActivity", "onDestroy")
        unregisterDismissReceiver(this)
    }

    /**
     * A repeat import while this activity is alive arrives here instead of onCreate and always
     * takes the warm path; receiveFile returns early if the channel is null.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        Log.d("FileImportDialogActivity", "onNewIntent")
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(mainIntent)
        IntentHandler.handleFileIntent(this, newIntent)
    }

    private fun registerDismissReceiver(activity: Activity) {
        if (dismissReceiver != null) return
        dismissReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == ACTION_DISMISS_PROGRESS) {
                    Log.d("FileImportDialogActivity", "结束 FileImportDialogActivity")
                    finish()
                }
            }
        }
        // RECEIVER_NOT_EXPORTED is only available from Android 13, where it limits the receiver to
        // broadcasts from inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(
                dismissReceiver,
                IntentFilter(ACTION_DISMISS_PROGRESS),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            activity.registerReceiver(dismissReceiver, IntentFilter(ACTION_DISMISS_PROGRESS))
        }
    }

    private fun unregisterDismissReceiver(activity: Activity) {
        // Clearing the field afterwards lets a later register call create a fresh receiver.
        dismissReceiver?.let {
            activity.unregisterReceiver(it)
            dismissReceiver = null
        }
    }
}
