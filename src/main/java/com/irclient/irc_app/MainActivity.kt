/*
 * Hosts the native method channel, whose calls go to a ChannelHandler bound to this activity. A
 * permission request waits in pendingPermissionResult until the platform returns its result.
 */
package com.irclient.irc_app

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle

import app.channel.ChannelHandler

import messaging.MethodChannel

import results.SafeResult

class MainActivity : Activity() {
    val channelId = "globalchat_connection"
    val permissionRequestCode = 1001
    var pendingPermissionResult: SafeResult? = null
    lateinit var channel: MethodChannel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channel = MethodChannel("com.irclient.irc_app/native")
        channel.handler = ChannelHandler(0, this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes leave the pending answer waiting.
        if (requestCode == permissionRequestCode) {
            // The waiting request gets the answer once; later requests may then ask again.
            pendingPermissionResult?.success(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            pendingPermissionResult = null
        }
    }
}
