// Stand-in for Firebase Cloud Messaging, which needs Google's servers: only its auto-init setting.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    var isAutoInitEnabled = false

    companion object {
        private val instance = FirebaseMessaging()
        fun getInstance() = instance
    }
}
