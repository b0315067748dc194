/*
 * Logs the Audience Network initialization result message under the FBAudienceNetwork tag.
 */
package ads.facebook.init

import android.util.Log
import com.facebook.ads.AudienceNetworkAds

class FacebookInitListener : AudienceNetworkAds.InitListener {
    override fun onInitialized(result: AudienceNetworkAds.InitResult) {
        Log.d("FBAudienceNetwork", result.message)
    }
}
