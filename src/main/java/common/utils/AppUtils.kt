package common.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Small helpers of the start and the ad gate: network state and version strings.
 */
object AppUtils {
    /** True while an active network is connected. */
    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val netInfo = cm?.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    /** A usable version string: dot-separated numbers, such as "1.2.10". */
    @JvmStatic
    fun isValidVersion(version: String?): Boolean =
        version != null && version.trim().matches(Regex("\\d+(\\.\\d+)*"))

    /** This app's version name, or "" when it cannot be read. */
    @JvmStatic
    fun getVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * A version string as a number that compares like the version: each of the first four parts
     * takes four digits, so "1.2" gives 1000200000000 and "1.10" gives 1001000000000. A string
     * that isValidVersion rejects gives 0.
     */
    @JvmStatic
    fun versionToNumber(version: String?): Long {
        if (!isValidVersion(version)) return 0
        val parts = version!!.trim().split(".").take(4)
        var number = 0L
        for (i in 0 until 4) {
            number = number * 10000 + (parts.getOrNull(i)?.toLong()?.coerceAtMost(9999) ?: 0)
        }
        return number
    }
}
