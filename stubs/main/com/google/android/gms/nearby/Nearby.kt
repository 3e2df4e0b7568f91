// Stand-in for Google Nearby Connections (play-services-nearby is not on Maven Central): an
// in-process medium. Every ConnectionsClient is one phone; they find each other by service id and
// connect, exchange byte payloads and disconnect through it. Callbacks arrive on the main looper.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
  fun getConnectionsClient(context: Context): ConnectionsClient = ConnectionsClient.open()
}
