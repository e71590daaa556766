/*
 * Static helpers for an ad agent. They build ad-server URLs, fetch and parse XML replies, and
 * assemble the adsInfo XML handed back to callers. Shared settings are kept in public static
 * fields. readyAds drives startup: it starts a background advertising-ID lookup, skips network
 * work while ConfigData reports contingency mode, otherwise fetches the config document and passes
 * it to ADInfoGetAds.config_parse, and then records the visit time. retrieveAdsData later builds a
 * request URL from the caller's parameters plus oa_id, frequency data and the last view time, and
 * fetches it through retrieveAdsForGoogle.
 */
package com.priralio.iptv3.adagent;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.priralio.iptv3.adagent.parser.ADInfo;
import com.priralio.iptv3.adagent.parser.ADInfoGetAds;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ADAgentUtil {

	/**
	 * While this is null, determineAdvertisingInfo returns without a lookup and
	 * ConfigData.checkContingency reports no contingency.
	 */
	public static Context context = null;

	public static String AD_BACKUP_DIR;

	/**
	 * SERVER_ADDRESS_PRD is a compile-time constant, so reading it here, above its declaration,
	 * still yields its value. serverAddress joins this host with the https prefix and port unless
	 * the ad.server.url system property is set.
	 */
	public static String ip = ADAgentUtil.SERVER_ADDRESS_PRD;
	public static final String port = "443";

	public static String URL_GET_LIST;
	public static String URL_REPORT_TEMPLATE;
	public static String URL_ERROR_TEMPLATE;


	public static boolean isInit = true;
	/**
	 * "$" marks a value as unset. setConfigDataToPref copies these three fields into preferences,
	 * and checkContingency treats "$" there as absent.
	 */
	public static String lastVisitTime = "$";
	public static String contingency = "$";
	public static String contingencyTime = "$";
	public static String initStr;
	public static String os = "android";
	public static String className = "VL";
	public static String app = "UM";
	public static String vn = "0";

	public static int MAX_ADS_REPORT_COUNT_IN_A_TIME = 1;
	public static int rpt_cnt = 1;
	public static int rpt_time = 1;

	/**
	 * Filled in by determineAdvertisingInfo's background task. It stays "" until that task
	 * succeeds, and retrieveAdsData sends whatever it holds at request time.
	 */
	public static String oa_id = "";
	public static String google_ad_url = "";
	/**
	 * Interval in seconds read by checkChplcy. Null or empty turns the check off.
	 */
	public static String chplcy = "";
	public static long lastChplcyTime = 0L;

	public static String buff = "off";


	/**
	 * retrieveAdsData overwrites this with the request's connect_timeout parameter. A missing key
	 * stores null.
	 */
	public static String connectTimeout = "500";

	public static int retryCnt = 0;

	/**
	 * Added to a fixed 3000 ms in getReturnTimeLimit.
	 */
	public static int delayMillisec = 0;

	private static final boolean releaseMode = true;
	private static long startTime;
	/**
	 * Each header buffer keeps its prefix. Writers reset a buffer to its saved initial length
	 * before appending, so the buffer is reused for every message without rebuilding the prefix.
	 */
	private static StringBuffer logHeaderStringBuffer = new StringBuffer(">>>AD_SDK>>>");
	private static int logHeaderStringBufferInitLength = logHeaderStringBuffer.length();
	private static StringBuffer tallyLogHeaderStringBuffer = new StringBuffer(logHeaderStringBuffer).append("tally> ");
	private static int infoLogHeaderStringBufferInitLength = tallyLogHeaderStringBuffer.length();
	private static StringBuffer commandLogHeaderStringBuffer = new StringBuffer(logHeaderStringBuffer).append("command> ");
	private static int commandLogHeaderStringBufferInitLength = commandLogHeaderStringBuffer.length();

	/**
	 * Used for a side effect. accept deletes any file whose name ends in .ad2 and returns false
	 * for every path, so File.listFiles with this filter returns an empty array while removing
	 * those files.
	 */
	public static ADFileFilter adFileFilter = new ADFileFilter();

	protected ADAgentUtil() {
	}

	/**
	 * Returns true when no interval is set, on the first call (which starts the clock), or when
	 * more than chplcy seconds have passed since the last true result. Every true result resets
	 * the clock. Example: with chplcy "60" and the clock at 1000, a call at 1061 gives 61 > 60, so
	 * true, while a call at 1060 gives false.
	 */
	public static boolean checkChplcy() {

		log("chplcy : " + chplcy);
		if (chplcy == null || chplcy.equals("")) {
			return true;
		}
		long nowTime = System.currentTimeMillis() / 1000L;
		log("lastChplcyTime : " + lastChplcyTime);
		if (lastChplcyTime == 0L) {
			lastChplcyTime = nowTime;
			return true;
		}
		// A non-numeric chplcy throws NumberFormatException here once the clock has started.
		long setChplcyTime = Long.parseLong(chplcy);
		log("nowTime - lastChplcyTime : " + (nowTime - lastChplcyTime));
		if ((nowTime - lastChplcyTime) > setChplcyTime) {
			lastChplcyTime = nowTime;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns at once. AsyncTask runs the lookup off the calling thread, and oa_id changes later,
	 * only if the lookup yields an ID.
	 */
	public static void determineAdvertisingInfo() {
		log("determineAdvertisingInfo Start");
		if (context == null) {
			log("determineAdvertisingInfo context is null");
			return;
		}

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				AdvertisingIdClient.Info adInfo = null;
				try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				String advertisingId = null;
				try {
					// If the lookup threw, adInfo is still null, and the NullPointerException
					// caught below leaves oa_id unchanged.
					advertisingId = adInfo.getId();

					oa_id = advertisingId;
					log("determineAdvertisingInfo oa_id : " + oa_id);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				return advertisingId;
			}

		};
		task.execute();
	}

	private static void baseLog(String msg) {
		Log.i("ADAgent", msg);
	}

	/**
	 * Formats a fixed epoch-millisecond value as yyyyMMdd and passes it to log.
	 */
	public static void checkBuildDate() {

        long buildDate = 1647249242057L;

		Date date = new Date(buildDate);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		String modifiedDate = simpleDateFormat.format(date);
		log("ADAgent BuildDate : " + modifiedDate);
	}

	// Logging is disabled in this build.
	public static void log(int timeInSec) {
	}

	public static void log(String message) {
	}

	public static void logEnter(String message) {
	}

	public static void logExit(String message) {
	}

	/**
	 * Writes through Log.i under the tag ADAgent: the header, then <yyyy-MM-dd HH:mm:ss>, a space,
	 * and the message.
	 */
	public static void warn(String message) {
		// Truncating to the saved length drops the previous message but keeps the prefix.
		logHeaderStringBuffer.setLength(logHeaderStringBufferInitLength);
		logHeaderStringBuffer.append('<');
		appendCurrentTimeFormalString(logHeaderStringBuffer);
		logHeaderStringBuffer.append("> ");
		logHeaderStringBuffer.append(message);
		baseLog(logHeaderStringBuffer.toString());
	}

	public static void log(Throwable e) {
	}

	/**
	 * Prints Runtime.maxMemory as the total and Runtime.freeMemory as the free amount to standard
	 * output, using the shared header buffer.
	 */
	private static void printMemoryInfo() {
		logHeaderStringBuffer.setLength(logHeaderStringBufferInitLength);
		logHeaderStringBuffer.append("total: ").append(Runtime.getRuntime().maxMemory());
		logHeaderStringBuffer.append("bytes, free: ").append(Runtime.getRuntime().freeMemory());
		logHeaderStringBuffer.append("bytes.");
		System.out.println(logHeaderStringBuffer.toString());
	}


	public static ConfigData config = new ConfigData();

    /**
     * Any parser failure propagates to the caller. retrieveAdsForGoogle catches it and returns
     * null.
     */
    private static Document parseXML(InputStream is) throws Exception {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db.parse(is);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Serializes the DOM with the default identity transformer into an in-memory string.
     */
    public static String toXmlString(Document doc) throws javax.xml.transform.TransformerException {
        javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
        javax.xml.transform.Transformer transformer = tf.newTransformer();
        javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(doc);
        java.io.StringWriter sw = new java.io.StringWriter();
        javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(sw);
        transformer.transform(source, result);
        return sw.getBuffer().toString();
    }

    /**
     * Returns null on any parse failure after printing the stack trace, so callers must check for
     * null.
     */
    public static Document convertStringToXMLDocument(String string) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        Document doc = null;

        try {
            builder = factory.newDocumentBuilder();
            doc = builder.parse(new InputSource(new StringReader(string)));

            return doc;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Always produces <adsInfo adsList="N"></adsInfo>, because the fixed text contains no & for
     * the escape pass to change.
     */
    public static String adsListEmpty() {
        String str = null;
        String xmlStr = "";
        StringBuffer adsStr = new StringBuffer("");
        try {
            adsStr.append("<adsInfo adsList=\"" + "N" + "\">");

            adsStr.append("</adsInfo>");
            xmlStr = adsStr.toString();
            xmlStr = xmlStr.replaceAll("\\&", "&amp;");
            str = xmlStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Splits key=value pairs joined by '*' into a map; for example, "ict=9*adsNo=12" becomes
     * {ict=9, adsNo=12}. A pair with no value maps to "". The value is everything after the first
     * '=', so "k=a=b" stores "a=b". A pair with no key, such as "=", is skipped.
     */
    static HashMap<String, String> parseParams(String message) {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        StringTokenizer tokenizer = new StringTokenizer(message, "*");
        while (tokenizer.hasMoreTokens()) {
            StringTokenizer pt = new StringTokenizer(tokenizer.nextToken(), "=");
            String key = pt.hasMoreTokens() ? pt.nextToken() : null;
            if (key == null || key.length() <= 0)
                continue;
            // nextToken("") sets the delimiter to nothing, so the rest of the pair comes back
            // whole, starting with the '=' that substring(1) removes.
            paramMap.put(key, pt.hasMoreTokens() ? pt.nextToken("").substring(1) : "");
            log(key + " : " + paramMap.get(key));
        }
        return paramMap;
    }

    /**
     * adsList is Y only when gads.count parses to a positive number. One uplus element follows for
     * each non-null ADInfo, and then a google element if google_ad_url is non-empty. Any
     * exception, such as a non-numeric count, is printed and null is returned.
     */
    public static String createGoogleAD(ArrayList<ADInfo> al, ADInfoGetAds gads) {
        ADAgentUtil.log("===== createGoogleAD Start.");
        String adsStr1 = null;
        String xmlStr1 = "";
        try {
            StringBuffer adsStr = new StringBuffer("");
            ADAgentUtil.log("===== createGoogleAD count." + Integer.parseInt(gads.count));
            int count = Integer.parseInt(gads.count);
            String adsList = "N";
            if (count > 0) {
                adsList = "Y";
            }

            adsStr.append("<adsInfo ");
            adsStr.append("adsList=\"" + adsList + "\" ");
            adsStr.append("cdnPrefix=\"" + gads.cdnPrefix + "\" ");
            adsStr.append("cdnIp=\"" + gads.cdnIp + "\" ");
            adsStr.append("adbreaktime=\"" + gads.adBreakTime + "\"");
            adsStr.append(">");
            for (int idx = 0; idx < al.size(); ++idx) {
                ADInfo item = al.get(idx);
                if (item != null) {
                    adsStr.append("<uplus ");
                    adsStr.append("classID=\"" + item.classID + "\" ");
                    adsStr.append("adsNo=\"" + item.adNo + "\" ");
                    adsStr.append("contentsName=" + item.contentName + " ");
                    adsStr.append("interactive=\"" + item.interactive + "\" ");
                    adsStr.append("interactionType=\"" + item.interactionType + "\" ");
                    adsStr.append("redirectUrl=\"" + item.redirectUrl + "\" ");
                    adsStr.append("skipSec=\"" + item.skipSec + "\" ");
                    adsStr.append("requestid=\"" + item.requestid + "\" ");
                    adsStr.append("slot=\"" + item.slot + "\" ");
                    adsStr.append("/>");
                }
            }
            if (gads.google_ad_url != null && !gads.google_ad_url.equals("")) {
                adsStr.append("<google uri=\"" + gads.google_ad_url + "\"");
                adsStr.append("/>");
            }
            adsStr.append("</adsInfo>");
            xmlStr1 = adsStr.toString();
            // Escapes every & in the assembled string, including those inside attribute values.
            // For example, redirectUrl a=1&b=2 becomes a=1&amp;b=2.
            xmlStr1 = xmlStr1.replaceAll("\\&", "&amp;");
            ADAgentUtil.log("===== createGoogleAD xmlStr." + xmlStr1);
            adsStr1 = xmlStr1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adsStr1;
    }

    /**
     * Returns null with no request while contingency mode holds, when the stream is null, and when
     * fetching or parsing throws, since all exceptions are caught here.
     */
    public static Document retrieveAdsForGoogle(String httpurl) {
        ADAgentUtil.log("retrieveAdsForGoogle Start()");
        Document doc = null;
        try {
            if (!ADAgentUtil.config.checkContingency()) {
                HttpUrlConn httpUrlConn = new HttpUrlConn();
                InputStream is = httpUrlConn.getResponseInputStream(httpurl);

                if (is == null || is.toString().equals("")) {
                    ;
                } else {
                    doc = parseXML(is);
                    if (doc == null) {
                        ADAgentUtil.log("doc is null");
                    }
                }
            }
            ADAgentUtil.log("retrieveAdsForGoogle Parse Complete!!");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return doc;
    }

	/**
	 * The method is synchronized on the class, so it shares one lock with
	 * retrieveNewListDataFromServer and setAdServiceActivated. Example: with paramMap {pi=7} and
	 * no stored view time, the URL becomes serverAddress +
	 * /v3/m/request.ads?pi=7&oaid=<oa_id>&ff=<ff>&last_view_time=$&idfv=.
	 */
	synchronized public static Document retrieveAdsData(ADAgentControlImpl.RequestInfo reqInfo) {
		ADAgentUtil.log("retrieveAdsData Start()");
		Document doc = null;
		DataStoreManager dataStoreMgr = DataStoreManager.getInstance();
		String last_view_time = dataStoreMgr.getLastViewTime(reqInfo.paramMap.get("pi"), reqInfo.paramMap.get("classID"));

		// "$" tells the server there is no stored view time for this pi and classID.
		if (last_view_time == null || last_view_time.isEmpty()) {
			last_view_time = "$";
		}

		String ff = dataStoreMgr.getFrequencyList(reqInfo.paramMap.get("classID"));
		try {
			StringBuffer requestPostAlExt = new StringBuffer(30);

            requestPostAlExt.append(ADAgentUtil.serverAddress());
            // buf copies the address. The capacity argument is only a starting size, because
            // StringBuffer grows as needed.
            StringBuffer buf = new StringBuffer(requestPostAlExt.capacity());
            String serverAddress = buf.append(requestPostAlExt).append(URL_REQUEST_PATH).toString();

            StringBuilder additionalParam = new StringBuilder("?");

            // Every caller parameter is appended as key=value&. The ordering follows paramMap's
            // key iteration, and the trailing & lets the fixed oaid parameter follow directly.
            for (String key : reqInfo.paramMap.keySet()) {
                additionalParam.append(key).append("=").append(reqInfo.paramMap.get(key)).append("&");
            }
			additionalParam.append("oaid=").append(oa_id).append("&ff=").append(ff).append("&last_view_time=").append(last_view_time)
					.append("&idfv=");

			requestPostAlExt = buf.append(additionalParam);
			String requestUrl = requestPostAlExt.toString();

			// Stored in the shared field before the fetch, replacing any earlier value.
			connectTimeout = reqInfo.paramMap.get("connect_timeout");
		    doc = retrieveAdsForGoogle(requestUrl);

		} catch (Exception e) {
			ADAgentUtil.log(e);
		}
		return doc;
	}

	/**
	 * With the default os and app, the URL is serverAddress + /v2/m/config.ads?os=android&app=UM.
	 * It is kept in URL_GET_LIST before the fetch, and any Throwable yields null.
	 */
	synchronized public static Document retrieveNewListDataFromServer() {
		if (ADAgentUtil.releaseMode)
			ADAgentUtil.log("START_retrieveNewListDataFromServer()");

		Document doc = null;
		try {
			StringBuffer requestPostAlExt = new StringBuffer(30);

            requestPostAlExt.append(ADAgentUtil.serverAddress());
            StringBuffer buf = new StringBuffer(requestPostAlExt.capacity());

			buf.append(requestPostAlExt).append(URL_CONFIG_PATH).append("?os=" + os + "&app=" + app);
			requestPostAlExt = buf;
			String requestUrl = requestPostAlExt.toString();
			URL_GET_LIST = requestUrl;

			doc = retrieveAdsForGoogle(URL_GET_LIST);

			if (ADAgentUtil.releaseMode)
				ADAgentUtil.log("END_retrieveNewListDataFromServer.");
		} catch (Throwable t) {
			ADAgentUtil.log(t);
		}
		return doc;
	}

	synchronized public static void setAdServiceActivated(boolean activated) {
		isAdServiceActivated = activated;
	}

	/**
	 * Written through setAdServiceActivated, which holds the class lock.
	 */
	public static boolean isAdServiceActivated = false;

	static class ADFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			ADAgentUtil.log("ADFileFilter: " + pathname.getAbsolutePath());
			if (pathname.getName().endsWith(".ad2")) {
				pathname.delete();
			}
			return false;
		}

	}

	public static final String SERVER_ADDRESS_PRD = "ads.example";
	public static final String SERVER_ADDRESS_STG = "ads-stg.example";
	public static final String SERVER_ADDRESS_DEV = "ads-dev.example";

	public static final String PARAM_RELEASE_PRD = "PRD";
	public static final String PARAM_RELEASE_STG = "STG";
	public static final String PARAM_RELEASE_DEV = "DEV";

	/** The ad server's address; the ad.server.url setting (a system property) points the agent at another one. */
	public static String serverAddress() {
		return System.getProperty("ad.server.url", httpsUrlProtocol + ip + ':' + port);
	}

	public static final String httpsUrlProtocol = "https://";
	public static final String httpUrlProtocol = "http://";
	public static final String URL_CONFIG_PATH = "/v2/m/config.ads";
	public static final String URL_REQUEST_PATH = "/v3/m/request.ads";
	public static final String URL_REPORT_PATH = "/v3/m/report.ads";
	public static final String URL_ERROR_HEADER = "/v2/m/error.ads";


	private static String getVCADString(String[] preTX) {
		return getPrerollCTLString(preTX);
	}

	private static String getPrerollCTLString(String[] preTX) {
		return ADAgentUtil.getCTLString(ADAgentUtil.className, preTX);
	}

	/**
	 * For className FF, zero, one or two properties give "$", the first property, or
	 * "first,second"; more than two leave just "FF". Any other class name is followed by -property
	 * for each entry. For example, VL with {$,$,$,$} gives VL-$-$-$-$.
	 */
	public static String getCTLString(String className, String[] properties) {
		StringBuffer sb = null;
		sb = new StringBuffer(className);
		if ("FF".equals(className)) {
			if (properties.length == 0) {
				sb = new StringBuffer();
				sb.append("$");
			} else if (properties.length == 1) {
				sb = new StringBuffer();
				sb.append(properties[0]);
			} else if (properties.length == 2) {
				sb = new StringBuffer();
				sb.append(properties[0]).append(",").append(properties[1]);
			}
		} else {
			for (int i = 0, il = properties.length; i < il; ++i) {
				sb.append('-').append(properties[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * The key is the decimal form of String.hashCode of the control string. Equal inputs always
	 * give equal keys, different inputs can collide, and the result may be negative.
	 */
	public static String toVCADKey(String[] preTX) {
		return Integer.toString(getVCADString(preTX).toString().hashCode());
	}

	/**
	 * Key for four "$" properties under the current className, e.g. the hash of VL-$-$-$-$ by
	 * default.
	 */
	public static String getTopVCADKey() {
		return toVCADKey(new String[] { "$", "$", "$", "$" });
	}

	private static Calendar currentDateLongCalendar = new GregorianCalendar();
	private static Calendar currentTimeCalendar = new GregorianCalendar();
	private static Calendar lastDateLongCalendar = new GregorianCalendar();

	/**
	 * Builds yyyyMMddHHmmss in the default time zone, zero-padding each field after the year. With
	 * month 3, day 2, hour 9, minute 5 and second 7, the digits after the year are 0302090507. The
	 * local calendar shadows the static field of the same name.
	 */
	public static String getCurrentDateLongString() {
		Calendar lastDateLongCalendar = new GregorianCalendar();
		lastDateLongCalendar.setTimeInMillis(System.currentTimeMillis());

		StringBuffer result = new StringBuffer(12);
		result.append(lastDateLongCalendar.get(Calendar.YEAR));
		int month = lastDateLongCalendar.get(Calendar.MONTH) + 1;
		result.append(month < 10 ? "0" : "").append(month);
		int date = lastDateLongCalendar.get(Calendar.DATE);
		result.append(date < 10 ? "0" : "").append(date);
		int hour = lastDateLongCalendar.get(Calendar.HOUR_OF_DAY);
		result.append(hour < 10 ? "0" : "").append(hour);
		int min = lastDateLongCalendar.get(Calendar.MINUTE);
		result.append(min < 10 ? "0" : "").append(min);
		int sec = lastDateLongCalendar.get(Calendar.SECOND);
		result.append(sec < 10 ? "0" : "").append(sec);

		return result.toString();
	}

	/**
	 * Appends yyyy-MM-dd HH:mm:ss in the default time zone to the caller's buffer. The hour branch
	 * also supplies the space that separates date and time.
	 */
	public static void appendCurrentTimeFormalString(StringBuffer sb) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		sb.append(cal.get(Calendar.YEAR));
		int month = cal.get(Calendar.MONTH) + 1;
		sb.append('-').append(month < 10 ? "0" : "").append(month);
		int date = cal.get(Calendar.DATE);
		sb.append('-').append(date < 10 ? "0" : "").append(date);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		sb.append(hour < 10 ? " 0" : " ").append(hour);
		int min = cal.get(Calendar.MINUTE);
		sb.append(':').append(min < 10 ? "0" : "").append(min);
		int sec = cal.get(Calendar.SECOND);
		sb.append(':').append(sec < 10 ? "0" : "").append(sec);
	}

	/**
	 * Returns the epoch milliseconds of 00:00:00.000 today in the default time zone, not the
	 * current instant.
	 */
	public static long getCurrentTimeMillis() {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * result is true only when a config document arrived and config_parse returned without
	 * throwing. setLastVisitTime runs after the try, so the visit is recorded even when
	 * contingency skipped the fetch or the fetch failed.
	 */
	public static boolean readyAds() throws TransformerException {
		ADAgentUtil.log("readyAds()_START");
		// The ID lookup is asynchronous, so oa_id may still be empty when the first ad request is
		// built.
		determineAdvertisingInfo();
		boolean result = false;
		try {
			if (!ADAgentUtil.config.checkContingency()) {
				DataStoreManager.getInstance().removeExpiredFrequency();
				Document doc = retrieveNewListDataFromServer();
				if (doc != null) {
					ADInfoGetAds.config_parse(doc);
					result = true;
				}
			}

			ADAgentUtil.log("END_readyAds.");
		} catch (Throwable t) {
			ADAgentUtil.log(t);
		}

		DataStoreManager.getInstance().setLastVisitTime();
		return result;
	}

	/**
	 * Example: delayMillisec 500 gives a limit of 3500 ms.
	 */
	public static long getReturnTimeLimit(){
        return  (long) (ADAgentUtil.delayMillisec + 3000);
    }

	public static HashMap<String,Document> adBreakTimeMap = new HashMap<String, Document>();
}
