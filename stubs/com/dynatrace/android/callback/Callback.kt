// Stand-in for the Dynatrace monitoring callback: no monitoring. openConnection only marks a connection
// for monitoring; the other calls pass on to the connection itself.
package com.dynatrace.android.callback

import android.app.Application
import java.io.InputStream
import java.net.URLConnection
import java.net.HttpURLConnection

object Callback {
    @JvmStatic
    fun onCreate(application: Application) {}

    @JvmStatic
    fun openConnection(connection: URLConnection) {}

    @JvmStatic
    fun getResponseCode(connection: HttpURLConnection): Int = connection.responseCode

    @JvmStatic
    fun getInputStream(connection: URLConnection): InputStream = connection.getInputStream()
}
