package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity

/**
 * Runtime permissions other than RECORD_AUDIO (which MainActivity asks for with its own dialog):
 * from Android 13 the service's notification needs POST_NOTIFICATIONS.
 */
object PermissionHelper {
    const val REQUEST_NOTIFICATIONS = 0x51

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun checkPermissions(activity: Activity) {
        if (Build.VERSION.SDK_INT >= 33 && !hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS
            )
        }
    }

    /** Once granted, the service shows its notification again. */
    @JvmStatic
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        if (requestCode == REQUEST_NOTIFICATIONS && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            (activity as? MainActivity)?.refreshService()
        }
    }

    /** True for a result of the notification request that left the permission granted. */
    @JvmStatic
    fun handleActivityResult(activity: Activity, requestCode: Int): Boolean =
        requestCode == REQUEST_NOTIFICATIONS && (Build.VERSION.SDK_INT < 33
                || hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS))
}
