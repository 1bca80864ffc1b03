// Stands in for Firebase's RemoteMessage: an optional notification block and the data map.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
