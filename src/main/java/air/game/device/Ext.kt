/*
 * Top-level Android helpers that report the usable screen width and height in pixels, read the
 * app's version name and log a Bluetooth GATT device's service tree for debugging. The functions
 * are independent and share no state. The GATT dump logs nothing until service discovery has
 * filled the service list.
 */
package air.game.device

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowInsets

class Ext

fun getScreenWidth(activity: Activity): Int {
    // On API 30 and later, the system-bar insets are subtracted from the window bounds whether or
    // not the bars are shown; older releases read the default display's metrics instead.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = activity.windowManager.currentWindowMetrics
        val displayCutout = windowMetrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        // For example, bounds 2400 wide with a 126-pixel navigation bar on the right and no left
        // inset give 2274.
        windowMetrics.bounds.width() - displayCutout.left - displayCutout.right
    } else {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.widthPixels
    }

}

fun getAppVersionName(context: Context): String {
    val versionName = context.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
    // If the package manager or package info yields no version name, the empty string is returned.
    return versionName ?: ""
}

fun getScreenHeight(activity: Activity): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = activity.windowManager.currentWindowMetrics
        val displayCutout = windowMetrics.windowInsets
            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
        // For example, 2400 tall minus an 80-pixel status bar and a 48-pixel navigation bar gives
        // 2272.
        windowMetrics.bounds.height() - displayCutout.top - displayCutout.bottom
    } else {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.heightPixels
    }
}

/**
 * The lint permission check is suppressed, so any Bluetooth permission must be held by the caller.
 */
@SuppressLint("MissingPermission")
fun printBtGatt(gatt: BluetoothGatt) {
    gatt.services.forEach {
        val uuid = it.uuid
        val instanceId = it.instanceId
        val type = it.type
        // The 1>, 2>>>>> and 3>>>>>>>>> prefixes mark service, characteristic and descriptor
        // depth, so the log reads as a tree.
        Log.d("Jorin:|", "1> UUID: $uuid , instanceId: $instanceId , type: $type")
        it.characteristics.forEach { characteristic ->
            val uuid = characteristic.uuid
            val instanceId = characteristic.instanceId
            val writeType = characteristic.writeType
            val permissions = characteristic.permissions
            val properties = characteristic.properties
            // A value that was never read is logged as null; bytes print as a list such as [1, 0].
            val value = characteristic.value?.contentToString()

            Log.d(
                "Jorin:|",
                "2>>>>> UUID: $uuid , instanceId: $instanceId , writeType: $writeType , " +
                        "permissions: $permissions , properties: $properties , value: $value"
            )
            characteristic.descriptors.forEach { descriptor ->
                val uuid = descriptor.uuid
                val permissions = descriptor.permissions
                val value = descriptor.value?.contentToString()
                Log.d(
                    "Jorin:|", "3>>>>>>>>> UUID: $uuid , permissions: $permissions , " +
                            "value: $value"
                )
            }
        }
    }
}
