/*
 * Turns key/value request strings into ad-list XML documents and queues ad reports. ADAgentUtil
 * holds the shared state: server settings, the activation flag and a cache of mid-roll results
 * keyed by break time. requestAds runs requestAdsImpl on a worker thread under a time limit.
 * requestAdsImpl parses the parameters, decides whether the server may be asked, and serves or
 * fills the mid-roll cache. ADAgentControlUtil.requestAds fetches and parses the server reply,
 * records frequency limits and rebuilds the response, and requestAds substitutes an empty ad list
 * whenever no document comes back.
 */
package com.priralio.iptv3.adagent;

import android.os.RemoteException;

import com.priralio.iptv3.adagent.parser.ADInfo;
import com.priralio.iptv3.adagent.parser.ADInfoGetAds;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * 광고 요청 및 리포트 처리
 * 광고에 대한 Frequency 설정 (로컬 저장소에서 관리)
 */
public class ADAgentControlImpl implements ADAgentControl, Runnable{

	/**
	 * Returns the single instance created when the class loads; the private constructor keeps
	 * other code from making more.
	 */
	public static ADAgentControlImpl getInstance() {
		return sharedInstance;
	}
	
	private ADAgentControlImpl() {
		// nothing to do
	}
	
	/**
	 *
	 * @param adInfo Property 형태의 parameter 목록 -
	 *              광고 정보를 얻기 위한 서버에 전송할 데이터 키/값 쌍
	 * @return XML Document
	 */
	public static Document requestAds(final String adInfo) throws RemoteException {
		// Runs the request on a worker thread and waits at most getReturnTimeLimit(). If the
		// worker has not finished by then, or ended with no document, an empty ad list is returned.
		// Each call keeps its own result, so an earlier or overlapping request's document is never
		// returned.
		ADAgentUtil.checkBuildDate();

		ADAgentUtil.log("requestAds Start!");

		ADAgentUtil.logEnter("===== requestAds111. adInfo: " + adInfo);

		// A one-element array lets the anonymous thread hand its document back, since a captured
		// local variable must be effectively final.
		final Document[] result = new Document[1];
		Thread thMain = new Thread(){
			public void run(){
				try {
					result[0] = requestAdsImpl(adInfo);				    
					
				} catch (Throwable e) {
					ADAgentUtil.log(e);
				}
			}
		};
		thMain.start();
		try {
			thMain.join(ADAgentUtil.getReturnTimeLimit());
			// join waits up to the limit, and interrupt then asks a still-running worker to stop;
			// once this method returns, result[0] is not read again.
			thMain.interrupt();

		} catch (Throwable e) {
			ADAgentUtil.log(e);
		}
		
		return result[0] != null ? result[0] : ADAgentUtil.convertStringToXMLDocument(ADAgentUtil.adsListEmpty());
	}

	private static ADAgentControlImpl sharedInstance = new ADAgentControlImpl();

	
	/**
	 * Builds a fixed sample document chosen by the first letter of classId: "V" gives two VL slots
	 * with break times and "M" gives one ML slot. A null classId or any other prefix leaves
	 * contents empty.
	 */
	private static Document getDummy( String classId ){

		String contents = "";
		ADAgentUtil.log("GET DUMMY  "+classId);
		if(classId!= null && classId.startsWith("V")){
			ADAgentUtil.log("DUMMY_1");
			contents = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><adsInfo adsCount=\"1\" cdnIp=\"203.0.113.40,203.0.113.10\"    cdnPrefix=\"I\" contingency=\"\" contingencyTime=\"\" version=\"20210809\"     adbreaktime=\"600,1800,3000\">    <uplus adClass=\"VL\" adsNo=\"285646\"        contentsName=\"&quot;C012186496PVS0000111.mp4&quot;\" frequency=\"\"        frequencyPeriod=\"\" interactionType=\"1\" interactive=\"Y\"        redirectUrl=\"https://ad-landing.example/index.do\"        requestid=\"9239f467-69ad-47d7-8301-fc3b25980efb\" skipSec=\"6\" slot=\"1\"/>    <uplus adClass=\"VL\" adsNo=\"285640\"        contentsName=\"&quot;C012183456PVS0000111.mp4&quot;\" frequency=\"\"        frequencyPeriod=\"\" interactionType=\"0\" interactive=\"N\"        redirectUrl=\"\" requestid=\"ff66bb26-fdcb-423b-91c5-ea6a3057a78a\"        skipSec=\"0\" slot=\"2\"/>    <google uri=\"\"/></adsInfo>";			
		}else if(classId != null && classId.startsWith("M")){
			ADAgentUtil.log("DUMMY_2");
			contents = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><adsInfo adsCount=\"1\" cdnIp=\"203.0.113.40,203.0.113.10\"    cdnPrefix=\"I\" contingency=\"\" contingencyTime=\"\" version=\"20210809\"     adbreaktime=\"\">    <uplus adClass=\"ML\" adsNo=\"285647\"        contentsName=\"&quot;C012186497PVS0000111.mp4&quot;\" frequency=\"\"        frequencyPeriod=\"\" interactionType=\"0\" interactive=\"N\"\n" +
					"        redirectUrl=\"\" requestid=\"ff66bb26-fdcb-423b-91c5-ea6a3057a78a\"        skipSec=\"0\" slot=\"1\"/>    <google uri=\"\"/></adsInfo>";
		}
		
		ADAgentUtil.log("DuumyData : "+contents);
		return ADAgentUtil.convertStringToXMLDocument(contents);
	}

	/**
	 * Request Ad to ADS Server
	 * 
	 * @param adInfo
	 * @return Document ( gad 파라미터 조회를 위해 ad info structure )
	 * @throws TransformerException
	 */
	@SuppressWarnings("null")
	public static Document requestAdsImpl(String adInfo) throws RemoteException, TransformerException {

		ADAgentUtil.log("requestAdsImpl Start!");

		Document doc = null;

		try {
			ADAgentUtil.determineAdvertisingInfo();

			// Clears the Google ad URL left in the shared static by a previous request before this
			// one is processed.
			ADAgentUtil.google_ad_url = "";
			RequestInfo requestInfo = new RequestInfo(adInfo);
			ADAgentUtil.log("classID : " + requestInfo.paramMap.get(RequestInfo.PARAM_NAME_CLASSID));

			// The channel policy check applies only to VH requests; every other class counts as
			// allowed.
			boolean chplcy = true;
			if ("VH".equals(requestInfo.paramMap.get(RequestInfo.PARAM_NAME_CLASSID))) {
				chplcy = ADAgentUtil.checkChplcy();
			}
			ADAgentUtil.log("!ADAgentUtil.config.checkContingency() : " + !ADAgentUtil.config.checkContingency());
			ADAgentUtil.log("isChplcyOk : " + chplcy);
			ADAgentUtil.log("!ADAgentUtil.vn.equals(\"0\") : " + !ADAgentUtil.vn.equals("0"));

			String adbreaktime = requestInfo.paramMap.get(RequestInfo.PARAM_NAME_ADBREAKTIME);
			boolean isClassML = "ML".equals(requestInfo.paramMap.get(RequestInfo.PARAM_NAME_CLASSID));
			// Mid-roll cache for ML with adbreaktime "600": the first call finds no key, stores a
			// null placeholder, asks the server and stores the resulting document further down. A
			// later ML call with "600" finds a non-null entry and returns it with no server
			// request. A placeholder that is still null, because an earlier call threw before
			// storing, lets the request go ahead again.
			if(isClassML) {
				if(adbreaktime != null) {
					if(ADAgentUtil.adBreakTimeMap.containsKey(adbreaktime)) {
						if(ADAgentUtil.adBreakTimeMap.get(adbreaktime) != null) {
							ADAgentUtil.log("Return Saved MidRoll AdInfo...");
							return ADAgentUtil.adBreakTimeMap.get(adbreaktime);
						}
					}
					else {
						ADAgentUtil.adBreakTimeMap.put(adbreaktime, null);
						ADAgentUtil.log("adBreakTimeMap: " + ADAgentUtil.adBreakTimeMap);
					}
				}
			}else {
				// Any non-ML request clears the cache, so saved mid-roll results last only through
				// a run of consecutive ML requests.
				ADAgentUtil.log("Clear adBreakTimeMap");
				ADAgentUtil.adBreakTimeMap.clear();
			}

			// The server is asked only when contingency mode is off, the policy check passed and
			// vn is not "0"; otherwise doc stays null and becomes the empty list below.
			if (ADAgentUtil.config.checkContingency() == false && chplcy && !ADAgentUtil.vn.equals("0")) {
				doc = ADAgentControlUtil.requestAds(requestInfo);
			}

			// Filling in the empty list before caching means an ML break that got no ads is cached
			// as an empty list and is not requested again.
			if (doc == null) {
				doc = ADAgentUtil.convertStringToXMLDocument(ADAgentUtil.adsListEmpty());
			}
			// With a null adbreaktime the document is stored under the null key, which the lookup
			// above never reads because it skips null.
			if (isClassML) {
				ADAgentUtil.adBreakTimeMap.put(adbreaktime, doc);
				ADAgentUtil.log("adBreakTimeMap: " + ADAgentUtil.adBreakTimeMap);
			}
		} catch (Exception e) {
			ADAgentUtil.log(e);
		}

		// If anything above threw, doc may still be null here; requestAds then substitutes the
		// empty list.
		return doc;
	}

	/**
	 * 광고 리포트를 전송 큐에 등록
	 * 
	 * @param adInfo
	 */
	public static void reportAd(String adInfo) throws RemoteException { 
		try {
			ADAgentUtil.checkBuildDate();

			// Reports are dropped while vn is "0", the same value that blocks ad requests in
			// requestAdsImpl.
			if (ADAgentUtil.vn.equals("0")) {
				ADAgentUtil.log("Not init...");
				return;
			}
			if (adInfo == null) {
				ADAgentUtil.log("===== reportAd: invalid report, ignored.");
				return;
			}

			ADAgentUtil.log("adInfo: " + adInfo);

			// The limit of -1 keeps trailing empty fields, so "a||b|" yields four tokens; the
			// tokens are only logged, and the unsplit string is what gets queued.
			String[] strTokens = adInfo.split("\\|", -1);

			for(int i=0;i<strTokens.length ;i++){
				ADAgentUtil.log("strTokens["+i+"]  :       "+strTokens[i]);
			}

			Reporter.queueReport(adInfo);

		} catch (Exception e) {
			ADAgentUtil.log(e);
		}
	}

	/**
	 * Re-runs ad setup while holding the ADAgentUtil class lock, so runs of this method do not
	 * overlap. The service is marked inactive during retrieval and reactivated only if readyAds
	 * succeeds, so a failure leaves it inactive.
	 */
	public void run() {
		synchronized(ADAgentUtil.class){
			try{
				ADAgentUtil.setAdServiceActivated(false);
	
				boolean ready = ADAgentUtil.readyAds();
				if(ready){
					ADAgentUtil.log("active> data retrieved from the server");
					ADAgentUtil.setAdServiceActivated(true);
				}else{
					ADAgentUtil.log("active> data retrieving has failed.");
				}
			}catch(Throwable e){
				ADAgentUtil.log(e);
			}
		}
	}
	
	/**
	 * Fetches the server reply for one parsed request and rebuilds it as the document handed back
	 * to requestAdsImpl.
	 */
	static class ADAgentControlUtil {

		/**
		 * Request ad
		 * 
		 * @param requestInfo
		 * @return Document ( gad 파라미터 조회를 위해 ad info structure )
		 * @throws TransformerException
		 */
		private static Document requestAds(RequestInfo requestInfo) throws TransformerException {

			Document doc = null;
			// Only TransformerException is caught here; any other exception propagates to the
			// catch in requestAdsImpl, which logs it.
			try {
				ArrayList<ADInfo> resultAdsInfoList = new ArrayList<ADInfo>(); // 결과 리스트, response 데이터 !!!
				// 서버에 광고 요청
				Document receivedDoc = ADAgentUtil.retrieveAdsData(requestInfo);
				ADAgentUtil.log("receivedAdsFromServer : "+receivedDoc);

				String responseData;

				// There are three outcomes. No reply gives the empty list, and a reply that
				// gad_parse rejects gives a null response string. A parsed reply gives the output
				// of createGoogleAD, or the empty list when that returns null.
				if (receivedDoc != null) {
					ADInfoGetAds adsInfo = ADInfoGetAds.gad_parse(receivedDoc, requestInfo.paramMap.get(RequestInfo.PARAM_NAME_CLASSID));
					if (adsInfo != null) {
						ADAgentUtil.log("received data OK");
						// FREQ 검사
						DataStoreManager dsman = DataStoreManager.getInstance();
						ADInfo AInfo;
						// Ads are collected in the key-set order of adInfoAdNoMap, skipping null
						// entries. A frequency limit is recorded under the ad number only when
						// both frequency and period are set and neither is "$".
						for (Integer i : adsInfo.adInfoAdNoMap.keySet()) {
							AInfo = (adsInfo.adInfoAdNoMap.get(i));
							if (AInfo != null) {
								resultAdsInfoList.add(AInfo);
								String googleAdUrl = adsInfo.google_ad_url;
								if(!AInfo.frequency.equals("") &&
										!AInfo.frequency.equals("$") &&
										!AInfo.frequencyPeriod.equals("") &&
										!AInfo.frequencyPeriod.equals("$")){
									dsman.setFrequencyData(i, AInfo.frequency,AInfo.frequencyPeriod, AInfo.classID);
								}
							}
						}// for
						responseData = ADAgentUtil.createGoogleAD(resultAdsInfoList, adsInfo);
						if (responseData == null) {
							responseData = ADAgentUtil.adsListEmpty();
						}
					} else {
						responseData = null;
					}
				} else {
					ADAgentUtil.log("receivedAdsFromServer is null");
					responseData = ADAgentUtil.adsListEmpty();
				}

				doc = ADAgentUtil.convertStringToXMLDocument(responseData);
				ADAgentUtil.log("createGoogleAD toXmlString : "+ADAgentUtil.toXmlString(doc));
				ADAgentUtil.log("createGoogleAD Complete!!");
			} catch (TransformerException te) {
				ADAgentUtil.log(te);
			}

			
			
			return doc;
		}

	}
	
	/**
	 * Holds the request parameters parsed from the key/value string; other code reads them through
	 * the PARAM_NAME_ keys.
	 */
	static class RequestInfo {
		static final String PARAM_NAME_PG = "pg";
		static final String PARAM_NAME_PI = "pi";
		static final String PARAM_NAME_RSM  = "rsm";
		static final String PARAM_NAME_CT = "ct";
		static final String PARAM_NAME_NETTYPE = "nettype";
		static final String PARAM_NAME_CARRIER = "carrier";
		static final String PARAM_NAME_OS = "os";
		static final String PARAM_NAME_APP = "app";
		static final String PARAM_NAME_CONNECT_TIMEOUT = "connect_timeout";
		static final String PARAM_NAME_PAYCODE = "paycode";
		static final String PARAM_NAME_PL = "pl";
		static final String PARAM_NAME_PPV = "ppv";
		static final String PARAM_NAME_CLASSID = "classID";
		static final String PARAM_NAME_PAYNAME = "payname";
		static final String PARAM_NAME_ADBREAKTIME = "adbreaktime";

		/**
		 * Starts as an empty map, so if parseParams throws, lookups return null instead of
		 * failing.
		 */
		HashMap<String, String> paramMap = new HashMap<String, String>();

		/**
		 * Parsing request information parameter
		 * 
		 * @param strRequestInfo
		 *            광고 정보를 얻기 위한 서버에 전송할 데이터 키/값 쌍
		 */
		RequestInfo(String strRequestInfo) {

			try {
				paramMap = ADAgentUtil.parseParams(strRequestInfo);
			} catch (Throwable e) {
				ADAgentUtil.log(e);
			}

		}
	}

}
