// Stand-in for Firebase Analytics' Kotlin extension on the real Firebase object.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val instance = FirebaseAnalytics()

val Firebase.analytics get() = instance
