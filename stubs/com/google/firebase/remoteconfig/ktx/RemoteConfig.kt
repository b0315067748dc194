// Stand-in for the Firebase Remote Config KTX extension (not served here): Firebase.remoteConfig gives the stand-in FirebaseRemoteConfig singleton.
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
