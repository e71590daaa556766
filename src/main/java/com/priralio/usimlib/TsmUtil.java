/*
 * Checks whether the agent package named by TSM_PROXY_PKG_NAME is current by asking a version
 * server, and also holds logging and hex helpers. requestVersionCheck starts a
 * VersionCheckAsyncTask, which builds the request URL from the static server type and the
 * installed version and downloads the reply off the main thread. In onPostExecute it compares the
 * server's dotted version with the installed one. It then hands the listener a JSONObject with a
 * resultCode, plus a resultMsg on errors. The log level, log tag and server type are static and
 * shared, so a setter affects every later log call or URL build.
 */
package com.priralio.usimlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dynatrace.android.callback.Callback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TsmUtil {

    /**
     * The default Log.ASSERT sits above every level the wrappers pass (VERBOSE through ERROR), so
     * nothing is logged until setLogLevel lowers it. For example, setLogLevel(Log.DEBUG) enables
     * debug, info, warn and error entries.
     */
    static int LOG_LEVEL = Log.ASSERT;
    static String LOG_TAG = "UsimLib";

    /**
     * Filters by level but always writes at verbose priority under LOG_TAG, with the caller's tag
     * prefixed as "tag, msg".
     */
    static void log(int level, String tag, String msg) {
        if (level >= LOG_LEVEL) {
            Log.v(LOG_TAG, tag + ", " + msg);
        }
    }
    static void log(int level, String tag, String msg, Throwable tr) {
        if (level >= LOG_LEVEL) {
            Log.v(LOG_TAG, tag + ", " + msg, tr);
        }
    }
    /**
     * Each wrapper only fixes the level handed to log; the Throwable variants add the stack trace
     * to the entry.
     */
    static void logv(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }
    static void logv(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }
    static void logd(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }
    static void logd(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }
    static void logi(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }
    static void logi(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }
    static void logw(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }
    static void logw(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }
    static void loge(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }
    static void loge(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    /**
     * Replaces the tag for all later entries written by these helpers.
     */
    public static void setLogTag(String tag) {
        LOG_TAG = tag;
    }
    public static void setLogLevel(int level) {
        LOG_LEVEL = level;
    }

    /*
        버전 조회 결과 코드
     */
    public static final int VERSION_CODE_ERROR = 1000; // 버전 조회 에러
    /**
     * These values go into the resultCode field given to VersionCheckListener; only
     * VERSION_CODE_ERROR results also carry resultMsg.
     */
    public static final int VERSION_CODE_LATEST = 1001; // 최신 버전 정상 설치
    public static final int VERSION_CODE_REQUIRE = 1002; // 신규 버전 설치 필요
    public static final int VERSION_CODE_SELECTION = 1003; // 신규버전 설치 선택사항
    public static final int VERSION_CODE_NOT_INSTALLED = 1004; // USIM Agent 미설치

    /*
        USIMAgent 서버
        PROD = 0 : 운영
         VERIFY = 1 : 검증
         DEV = 2 : 개발
     */
    public static final int SERVER_PRODUCTION = 0;
    public static final int SERVER_VERIFICATION = 1;
    public static final int SERVER_DEVELOPMENT = 2;

    /**
     * Read by getServerVersionCheckUrl when the task runs, not when requestVersionCheck is called;
     * unknown values fall back to production.
     */
    private static int mServerType = SERVER_PRODUCTION;
    /**
     * This package's installed version is checked, and it is also the target of the store link and
     * the source of the agent_version query value.
     */
    static final String TSM_PROXY_PKG_NAME = "com.priralio.tsmproxy";

    /*
     * 16진수 표기에 쓰는 문자
     */
    static final char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /*
     * 바이트 배열을 문자열로 변환
     * 예시: bytesToHex(new byte[] {(byte)0xA1, 0x01, 0x23, 0x45}, 2, 2); // "2345"
     */
    static String bytesToHex(byte[] buffer, int offset, int len) {
        // A null buffer gives an empty string rather than an exception.
        if (buffer == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(len * 2);
        // len becomes the exclusive end index, so the loop covers buffer[offset] through
        // buffer[offset + len - 1].
        len += offset;
        for (int i = offset; i < len; i++) {
            // Masking with 0xFF before the unsigned shift stops sign extension: (byte)0xA1 is -95,
            // masked to 161, and 161 >>> 4 = 10 gives 'A'; the next line's 161 & 0xF = 1 gives
            // '1'.
            sb.append(hexDigits[(buffer[i] & 0x000000FF) >>> 4]);
            sb.append(hexDigits[buffer[i] & 0x0000000F]);
        }
        return sb.toString();
    }

    /*
     * 바이트 배열을 문자열로 변환
     * 예시: bytesToHex(new byte[] {(byte)0xA1, 0x01, 0x23, 0x45}); // "A1012345"
     */
    static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    /*
     * 문자열을 바이트 배열로 변환
     * hexToBytes("37E025B9"); // 길이: 4, 값: 0x37 0xe0 0x25 0xb9
     */
    static byte[] hexToBytes(String hex) {
        char[] chars = hex.toCharArray();
        // Sized for input with no whitespace at two digits per byte, so an odd length rounds down.
        byte[] res = new byte[chars.length / 2];
        int off = 0;
        int i = 0;
        for (int len = chars.length; i < len; ) {
            int hexPairH = 0;
            int hexPairL = 0;
            {
                int c = chars[i++];
                // Whitespace where a pair would start is skipped without writing a byte, so "0a
                // ff" (6 chars, res length 3) yields two bytes.
                if (c == ' ' || c == '\t' || c == '\n') {
                    continue;
                }
                // Digits map to 0–15 without regard to case: 'b' becomes 1 + 10 = 11. Anything
                // else, such as 'g', throws RuntimeException.
                if ('0' <= c && c <= '9') {
                    c -= '0';
                } else if ('a' <= c && c <= 'f') {
                    c -= 'a';
                    c += 10;
                } else if ('A' <= c && c <= 'F') {
                    c -= 'A';
                    c += 10;
                } else {
                    throw new RuntimeException("invalid digit");
                }
                hexPairH = c;
            }
            {
                int c = chars[i++];
                if (c == ' ' || c == '\t' || c == '\n') {
                    continue;
                }
                if ('0' <= c && c <= '9') {
                    c -= '0';
                } else if ('a' <= c && c <= 'f') {
                    c -= 'a';
                    c += 10;
                } else if ('A' <= c && c <= 'F') {
                    c -= 'A';
                    c += 10;
                } else {
                    throw new RuntimeException("invalid digit");
                }
                hexPairL = c;
            }
            // The high digit fills the upper four bits: '3','7' gives 3 << 4 | 7 = 0x37.
            res[off++] = (byte) (hexPairH << 4 | hexPairL);
        }
        // Trims to the bytes actually written, since skipped whitespace leaves res longer than
        // needed.
        final byte[] out = new byte[off];
        System.arraycopy(res, 0, out, 0, off);
        return out;
    }

    /**
     * Called from onPostExecute, so on the main thread, with the object holding resultCode and,
     * for errors, resultMsg.
     */
    public interface VersionCheckListener {
        void onVersionCheck(JSONObject result);
    }

    /**
     * Raw AsyncTask: params must be [Context, VersionCheckListener] in that order, as
     * requestVersionCheck passes them. The Object result is the reply body as a String.
     */
    static class VersionCheckAsyncTask extends AsyncTask {

        /**
         * Both fields are set in doInBackground and read back in onPostExecute, which AsyncTask
         * runs after doInBackground returns.
         */
        Context mContext;
        VersionCheckListener mVersionCheckListener;

        @Override
        protected Object doInBackground(Object[] params) {
            HttpURLConnection connection = null;
            InputStream is = null;
            BufferedReader br = null;
            // Stays null if any step below throws; the JSON parse in onPostExecute then fails and
            // reports VERSION_CODE_ERROR.
            String result = null;

            try {
                mContext = (Context) params[0];
                mVersionCheckListener = (VersionCheckListener) params[1];

                String url = getServerVersionCheckUrl(mContext);
                logd(LOG_TAG, "model: " + Build.MODEL);
                logd(LOG_TAG, "version: " + Build.VERSION.RELEASE);
                logd(LOG_TAG, "url: " + url);

                // The opened connection is passed to Callback.openConnection, and the response
                // code and body stream are also read through Callback.
                URLConnection urlConnection = new URL(url).openConnection();
                Callback.openConnection(urlConnection);
                connection = (HttpURLConnection) urlConnection;
                connection.setRequestMethod("GET");

                StringBuilder sb = new StringBuilder();
                // Only an HTTP 200 reply is read. Any other status leaves the body empty, which
                // fails parsing later and becomes VERSION_CODE_ERROR.
                if (Callback.getResponseCode(connection) == HttpURLConnection.HTTP_OK) {
                    is = Callback.getInputStream(connection);
                    br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Line breaks are dropped when joining, which JSON parsing does not need.
                        sb.append(line);
                    }
                }
                result = sb.toString();
            }
            catch (Exception e) {
                // Failures are only logged here; the listener is still called afterwards with an
                // error code.
                loge(LOG_TAG, "error: " + e.getMessage(), e);
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Each close has its own try, and its errors are ignored, so one failing close
                // does not skip the others.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            // o is null after a failed download, and new JSONObject then throws into the catch
            // below.
            String res = (String)o;
            logd(LOG_TAG, "res: " + res);

            JSONObject versionCheckResult = new JSONObject();
            try {
                JSONObject obj = new JSONObject(res);
                // An empty version name means the package is not installed. That case is reported
                // before the server reply is examined.
                String currVer = getPackageVersionName(mContext, TsmUtil.TSM_PROXY_PKG_NAME);
                if (currVer.isEmpty()) {    // 미설치 상태 return
                    versionCheckResult.put("resultCode", VERSION_CODE_NOT_INSTALLED);
                }
                else {
                    // Expected shape: {header:{result_code:"0000"}, body:{agent_version:"x.y.z"}}.
                    // A missing key gives VERSION_CODE_ERROR with "require value empty".
                    if (obj.has("header") && obj.has("body")) {
                        JSONObject header = (JSONObject) obj.get("header");
                        JSONObject body = (JSONObject) obj.get("body");
                        if (header.has("result_code") && body.has("agent_version")) {
                            String code = header.getString("result_code");
                            if (code.equals("0000")) {
                                // Parts are compared as integers, left to right. A higher major
                                // part on the server gives REQUIRE, a higher minor or patch part
                                // gives SELECTION, anything else LATEST. E.g. server 2.0.0 vs
                                // installed 1.9.9 gives REQUIRE, 1.3.0 vs 1.2.9 gives SELECTION,
                                // 1.2.3 vs 1.2.4 gives LATEST. Reaching a missing or non-numeric
                                // part throws and ends in VERSION_CODE_ERROR.
                                String serverVer = body.getString("agent_version");

                                // 서버의 첫 번째 자리 버전이 더 높을 때
                                if(Integer.parseInt(serverVer.split("\\.")[0]) > Integer.parseInt(currVer.split("\\.")[0])) {
                                    versionCheckResult.put("resultCode", VERSION_CODE_REQUIRE);
                                } else if(Integer.parseInt(serverVer.split("\\.")[0]) < Integer.parseInt(currVer.split("\\.")[0])) {
                                    versionCheckResult.put("resultCode", VERSION_CODE_LATEST);
                                } else {
                                    // 서버의 두 번째 자리 버전이 더 높을 때
                                    if(Integer.parseInt(serverVer.split("\\.")[1]) > Integer.parseInt(currVer.split("\\.")[1])) {
                                        versionCheckResult.put("resultCode", VERSION_CODE_SELECTION);
                                    } else if(Integer.parseInt(serverVer.split("\\.")[1]) < Integer.parseInt(currVer.split("\\.")[1])) {
                                        versionCheckResult.put("resultCode", VERSION_CODE_LATEST);
                                    } else {
                                        // 서버의 세 번째 자리 버전이 더 높을 때
                                        if(Integer.parseInt(serverVer.split("\\.")[2]) > Integer.parseInt(currVer.split("\\.")[2])) {
                                            versionCheckResult.put("resultCode", VERSION_CODE_SELECTION);
                                        } else {
                                            // 그 외에는 최신 버전으로 설정.
                                            versionCheckResult.put("resultCode", VERSION_CODE_LATEST);
                                        }
                                    }
                                }
                            }
                            else {
                                // Any result_code other than "0000" is reported with that code in
                                // resultMsg.
                                versionCheckResult.put("resultCode", VERSION_CODE_ERROR);
                                versionCheckResult.put("resultMsg", "server result code: " + code);
                            }
                        }
                        else {
                            versionCheckResult.put("resultCode", VERSION_CODE_ERROR);
                            versionCheckResult.put("resultMsg", "require value empty");
                        }
                    }
                    else {
                        versionCheckResult.put("resultCode", VERSION_CODE_ERROR);
                        versionCheckResult.put("resultMsg", "require value empty");
                    }
                }
            }
            catch (Exception e) {
                // Catches failures to parse null or empty replies and bad version strings; the
                // listener is still called below.
                loge(LOG_TAG, "version check failed: " + e.getMessage(), e);
                try {
                    versionCheckResult.put("resultCode", VERSION_CODE_ERROR);
                    versionCheckResult.put("resultMsg", e.getMessage());
                }
                catch (JSONException ee) {
                    loge(LOG_TAG, "version check failed: " + ee.getMessage(), e);
                }
            }
            // Reached after both the try and the catch, so error outcomes are delivered too.
            mVersionCheckListener.onVersionCheck(versionCheckResult);
        }
    }

    /**
     * Affects checks whose task builds its URL afterwards; values other than SERVER_VERIFICATION
     * and SERVER_DEVELOPMENT mean production.
     */
    public static void setVersionCheckServerType(int type) {
        mServerType = type;
    }

    /*
        서버 Version 조회
    */
    public static void requestVersionCheck(Context context, VersionCheckListener listener) {
        // Returns at once; the result arrives later through the listener. Each call needs a new
        // task, because an AsyncTask can execute only once.
        new VersionCheckAsyncTask().execute(context, listener);
    }

    /*
        USIM Agent 설치창
    */
    public static void installUsimAgent(Context context) {
        // Opens the store details page for the agent package. startActivity throws
        // ActivityNotFoundException if nothing handles market: URIs.
        final String proxy_download_link = "market://details?id=" + TSM_PROXY_PKG_NAME;

        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(proxy_download_link)));
    }

    /*
        서버 URL 형식
     */
    private static String getServerVersionCheckUrl(Context context) {
        String channelUrl = null;
        switch (mServerType) {
            case SERVER_DEVELOPMENT:
                channelUrl = "http://203.0.113.10:12443";
                break;

            case SERVER_VERIFICATION:
                channelUrl = "https://203.0.113.20:13443";
                break;

            case SERVER_PRODUCTION:
            default:
                channelUrl = "https://tsm.example:13443";
                break;
        }
        // The tsm.server.url setting (a system property) points the check at another server.
        channelUrl = System.getProperty("tsm.server.url", channelUrl);
        StringBuilder builder = new StringBuilder();
        builder.append(channelUrl);
        builder.append("/tsm/common/version");
        builder.append("?tsm_agent=PHONE;9999;com.priralio.tsmlibtest;TSM_AGENT_KEY");
        // The installed version goes in with its dots removed, e.g. 1.2.3 becomes 123, and the
        // value is empty when the package is absent.
        builder.append("&agent_version=".concat(getPackageVersionName(context, TSM_PROXY_PKG_NAME).replace(".","")));

        return builder.toString();
    }

    /*
        패키지 Info
    */
    private static PackageInfo getPackageInfo(Context context, String pkgName) {
        try {
            // Flags 0 asks only for basic package data such as versionName.
            return context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged and reported as null rather than thrown.
            loge(LOG_TAG, "NameNotFoundException", e);
        }
        return null;
    }

    /*
        패키지 버전
    */
    private static String getPackageVersionName(Context context, String pkgName) {
        // An empty string is the not-installed signal that onPostExecute checks and that empties
        // the agent_version query value.
        String result = "";
        PackageInfo info = getPackageInfo(context, pkgName);
        if (info != null) {
            result = info.versionName;
        }
        return result;
    }
}
