/*
 * Starts the ad agent from an init string and an Android Context. initSDK parses release, os and
 * app values into ADAgentUtil statics, stores the Context, then runs onStartADAgent on a daemon
 * thread. That thread loads configuration, starts reporting and fetches ad setup data.
 * Configuration is saved through DataStoreManager when setup succeeds and read back from it when
 * setup fails.
 */
package com.priralio.iptv3.adagent;

import android.content.Context;

import java.util.StringTokenizer;

/**
 * 광고정보 획득 로직 구현
 *
 */
public class ADAgentService {
	/**
	 * Returns before setup finishes, and the daemon thread does not keep the process alive.
	 * Parsing runs on the caller's thread before the worker starts, so the parsed values are
	 * already set by then.
	 */
	public void initSDK( String adInfo, Context context ){

		ADAgentUtil.checkBuildDate();

		ADAgentUtil.log("initSDK Start!");
		try{
			parseInfo(adInfo);
			ADAgentUtil.context = context;
		    Thread th = new Thread(new Runnable(){
		        public void run(){
		            onStartADAgent();
		    	}
		    });
		    th.setDaemon(true);
		    th.start();
		}catch(Throwable e){
			ADAgentUtil.log(e);
		}
	}

	/**
	 * @param adInfo
	 *            SDK 초기화를 위해 서버에 전송할 데이터 key/value 쌍
	 */
	private static void parseInfo(String adInfo) {
		ADAgentUtil.logEnter("parseInfo START");

		String token;
		try{
			// Entries are separated by "*" and each is "key=value": "release=STG*os=x" sets ip to
			// the STG host and os to "x". A key with no value makes nextToken throw; the catch
			// below logs it, and the remaining entries are not parsed.
			StringTokenizer st = new StringTokenizer(adInfo, "*");
			StringTokenizer st2;
			String key;
		
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				st2 = new StringTokenizer(token, "=");
				key = st2.nextToken();
		
				/* key 값이 있으면 데이터 저장 */
				if (key != null && key.length() > 0) {
					switch (key) {
					case "release":
						String server = st2.nextToken();
						if(server.equalsIgnoreCase("DEV")) {
							ADAgentUtil.ip = "adserver-dev.example";
						} else if (server.equalsIgnoreCase("STG")) {
							ADAgentUtil.ip = "adserver-stg.example";
						} else {
							ADAgentUtil.ip = "adserver.example";
						}
						ADAgentUtil.log("server : " + server + " (" + ADAgentUtil.ip + ")");
						break;
		
					case "os":
						ADAgentUtil.os = st2.nextToken();
						ADAgentUtil.log("os : " + ADAgentUtil.os);
						break;
		
					case "app":
						ADAgentUtil.app = st2.nextToken();
						ADAgentUtil.log("app : " + ADAgentUtil.app);
						break;
		
					default:
						break;
					}
				}
			}
		}catch(Throwable e){
			ADAgentUtil.log(e);
		}
		
		ADAgentUtil.logEnter("parseInfo End");
	}


	/**
	 * The service is marked inactive and config is initialised before reporting starts and
	 * readyAds runs. On success the service is activated and setConfig is called. On failure the
	 * stored config is loaded through getConfig, and the early return skips the exit log.
	 */
	void onStartADAgent() {

		ADAgentUtil.log( "onStartADAgent() called." );
		try {
			ADAgentUtil.setAdServiceActivated(false);
			
			ADAgentUtil.config.initConfig();

			// Report 시작하기
			Reporter.startReporting();
			
			// 광고 설정 정보 가져 오기.
			boolean ready = ADAgentUtil.readyAds();
			if( ready ){
				ADAgentUtil.log("active> data retrieved from the server");
				ADAgentUtil.setAdServiceActivated(true);
				DataStoreManager.getInstance().setConfig();
			} else {
				// active failed
				ADAgentUtil.log("active> data retrieving has failed.");
				DataStoreManager.getInstance().getConfig();
				return;
			}
		} catch( Throwable t ) {
			ADAgentUtil.log(t);
		}
		ADAgentUtil.logExit( "onStartADAgent() Ended" );
	}
}
