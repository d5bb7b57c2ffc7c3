/*
 * Reads app and device details from an Android Context for analytics properties. Each helper
 * catches every exception and returns fixed placeholder text instead of throwing. getVersionName
 * and getVersionCode look up package info through getPackageName, and an SDK check picks the
 * package manager overload that suits the running API level.
 */
package io.renreria.sdk.analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.renreria.sdk.BIDLog

internal class AppInfo {
    companion object {
        val TAG = "BIDApplication"
        val helper = Helper()
    }

    internal class Helper {
        val tag = TAG

        fun getPackageName(context: Context) :String {
            var bundleId = "Error get bundleId"
            try {
                bundleId = context.packageName
            } catch (e: Exception) {
                BIDLog.d(tag, "Error get name")
            }
            return bundleId
        }

        fun getAppName(context: Context): String {
            var appName = "Error get name"
            try {
                val stringId = context.applicationInfo.labelRes
                // A labelRes of 0 means the label is not a string resource, so the plain
                // nonLocalizedLabel is used instead.
                appName = if (stringId == 0) context.applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
            } catch (e: Exception) {
                BIDLog.d(tag, "Error get name")
            }
            return appName
        }

        fun getVersionName(context: Context): String {
            var appVersionName = "-1"
            try {
                // On API 33 and above the PackageInfoFlags overload is used, while older releases
                // take the int flags form. A null versionName makes the !! throw, which leaves
                // "-1".
                appVersionName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(getPackageName(context), PackageManager.PackageInfoFlags.of(0)).versionName!!
                } else {
                    context.packageManager.getPackageInfo(getPackageName(context), 0).versionName!!
                }
            } catch (e: Exception) {
                BIDLog.d(tag, "Error get version name")
            }
            return appVersionName
        }

        fun getAdvertisingId(context: Context): String {
            var id = "null"
            try {
                // This Play services call blocks and is documented as not for the main thread. Any
                // failure, including missing services, keeps the text "null" rather than a Kotlin
                // null.
                val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                id = info.id.toString()
            } catch (e: Exception) {
                // advertising id unavailable, keep the "null" placeholder
            }
            return id
        }

        fun getVersionCode(context: Context): String {
            var appVersionCode = "-1"
            try {
                appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // longVersionCode also carries the major version bits, while the older branch
                    // reads only the int versionCode.
                    context.packageManager.getPackageInfo(getPackageName(context), PackageManager.PackageInfoFlags.of(0)).longVersionCode.toString()
                } else {
                    context.packageManager.getPackageInfo(getPackageName(context), 0).versionCode.toString()
                }
            } catch (e: Exception) {
                BIDLog.d(tag, "Error get version code")
            }
            return appVersionCode
        }
    }
}
