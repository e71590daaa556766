/*
 * Connects the app to the ad agent library in three ways. initSDK receives a config string.
 * Reports go out fire-and-forget on daemon threads. An ad request returns a DOM document, which is
 * serialized to an XML string for the caller.
 */
package com.fensatra.musicshow.utilities

import android.content.Context
import android.os.RemoteException
import com.priralio.iptv3.adagent.ADAgentControlImpl
import com.priralio.iptv3.adagent.ADAgentService
import java.io.StringWriter
import javax.xml.transform.OutputKeys
import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document

object AdManager {

    fun initAdSdk(context: Context, server: String) {
        // Fields are key=value pairs joined by '*'; for server "dev" the result is
        // "release=dev*os=android*app=IL".
        val info = "release=${server}*os=android*app=IL"
        MLogger.d("flutter", "광고 init info = ${info}")
        val adService = ADAgentService()
        adService.initSDK(info, context)
    }

    fun sendReport(adReport: String) {
        // An empty report is dropped without starting a thread.
        if (adReport.isNotEmpty()) {
            val thread = Thread {
                try {
                    MLogger.v("flutter", "광고 Report : adReport = ${adReport}")
                    ADAgentControlImpl.reportAd(adReport)
                } catch (e: RemoteException) { }
            }
            // The daemon flag keeps the thread from holding the JVM open; a RemoteException inside
            // it is swallowed, so the caller never learns of a failure.
            thread.isDaemon = true
            thread.start()
        }
    }

    fun requestAdsInfo(adInfo: String): String {
        try {
            // Runs on the calling thread, and only RemoteException is caught, so an exception from
            // the XML transform reaches the caller.
            val returnDoc = ADAgentControlImpl.requestAds(adInfo)
            return printXmlToString(returnDoc)
        } catch (e: RemoteException) {
            MLogger.e("JDH", "광고 : error = $e")
        }

        return ""
    }

    private fun printXmlToString(doc: Document): String {
        val tf: Transformer = TransformerFactory.newInstance().newTransformer()
        // A transformer made without a stylesheet copies the tree unchanged; with the declaration
        // omitted, the output starts at the root element.
        tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
        val sw = StringWriter()
        tf.transform(DOMSource(doc), StreamResult(sw))
        val output: String = sw.buffer.toString()
        MLogger.i("JDH", "광고 : xml 파싱 :: output = $output")
        return output
    }
}
