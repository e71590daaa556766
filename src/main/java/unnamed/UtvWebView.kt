/*
 * Wraps an Android WebView as a Flutter platform view and carries messages both ways on one method
 * channel. Flutter calls "setUrl" to load a page, and calls two seamless-confirm actions that run
 * the page's NativeInvoker function. Page script calls methods on the "Native" object, and each
 * call is reposted to the main thread and forwarded to Flutter under the same method name with its
 * string parameter. Creation sets mIsOpenExternalScreen on the application object when that object
 * is MyApplication, and dispose clears it.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.fensatra.musicshow.MyApplication
import com.fensatra.musicshow.utilities.Constants
import com.fensatra.musicshow.utilities.MLogger

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

class UtvWebView(
    context: Context,
    messenger: BinaryMessenger,
    id: Int
) : PlatformView,  MethodChannel.MethodCallHandler {

    /**
     * getView returns this one instance and dispose destroys it, so the view cannot be used after
     * dispose.
     */
    private val webView = WebView(context)
    private val methodChannel : MethodChannel

    /**
     * Page script reaches the bridge object under this name, for example
     * Native.RequestQuit(param).
     */
    private val interfaceName = "Native"
    /**
     * The page must define this global JavaScript function, because the confirm actions call it by
     * name.
     */
    private val invoker = "NativeInvoker"
    private val ACTION_CONFIRM_CONN = "ConfirmConnected"
    private val ACTION_CONFIRM_DISCONN = "ConfirmDisconnected"

    init {
        with(webView.settings) {
            // JavaScript is needed both for the "Native" bridge and for the evaluateJavascript
            // calls.
            javaScriptEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(false)
            loadWithOverviewMode = true
            builtInZoomControls = false
            useWideViewPort = true
            domStorageEnabled = true
            textZoom = 100
            databaseEnabled = true
        }

        // Methods marked @JavascriptInterface run on a WebView background thread, which is why
        // each one goes through nativeCallback and is not sent to the channel directly.
        webView.addJavascriptInterface(object :Any() {
            @JavascriptInterface
            fun RequestQuit(param : String) {
                Log.d("test", "RequestQuit param:: $param")
                nativeCallback("RequestQuit", param)
            }

            @JavascriptInterface
            fun RequestToastMsg(param : String) {
                Log.d("test", "RequestToastMsg param:: $param")
                nativeCallback("RequestToastMsg", param)
            }

            @JavascriptInterface
            fun RequestUserActionLog(param: String) {
                Log.d("test", "RequestUserActionLog param:: $param")
                nativeCallback("RequestUserActionLog", param)

            }
        }, interfaceName)

        // With a plain WebViewClient set, link navigation stays inside this view and is not handed
        // to an external browser.
        webView.webViewClient = WebViewClient()

        methodChannel = MethodChannel(messenger, "com.fensatra.musicshow.utv.webview.methodchannel")
        // The handler is registered during construction, so Flutter calls made right after the
        // view is created are answered.
        methodChannel.setMethodCallHandler(this)
        MLogger.i("flutter", "BBB : Utv Web 생성")
        (context.applicationContext as? MyApplication)?.mIsOpenExternalScreen = true
    }

    override fun getView(): View {
        return webView
    }

    override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
        when (methodCall.method) {
            "setUrl" -> {
                setUrl(methodCall)
                result.success(null)
            }
            Constants.MethodChannelAction.ACTION_SEAMLESS_CONFIRM_CONNECTED -> {
                // This evaluates NativeInvoker('ConfirmConnected', {serviceType: 'C'}). The
                // script's return value is ignored, and Flutter gets success(null) at once.
                webView.evaluateJavascript("$invoker('$ACTION_CONFIRM_CONN', {serviceType: 'C'})", null)
                result.success(null)
            }
            Constants.MethodChannelAction.ACTION_SEAMLESS_CONFIRM_DISCONNECTED -> {
                webView.evaluateJavascript("$invoker('$ACTION_CONFIRM_DISCONN', {serviceType: 'C'})", null)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun setUrl(methodCall: MethodCall) {
        // The channel argument must be a String; any other type makes this cast throw.
        val url = methodCall.arguments as String
        webView.loadUrl(url)
    }

    private fun nativeCallback(type: String, param : String) {
        // Flutter channel calls have to be made on the platform main thread, so the call is posted
        // to the main looper.
        Handler(Looper.getMainLooper()).post {
            methodChannel.invokeMethod(type, param)
        }
    }

    /**
     * After destroy, the context of the same WebView object is still used to reach the application
     * and clear the flag.
     */
    override fun dispose() {
        webView.destroy()
        MLogger.i("flutter", "BBB : Utv Web 종료")
        (webView.context.applicationContext as? MyApplication)?.mIsOpenExternalScreen = false
    }

}
