package com.priralio.iptv3.adagent;

/**
 * 광고 결과 코드.
 * 
 */
public interface ADAgentControl {
	/** 오류 코드 일반 정의 */
	public static int ADS_RESULT_UNKNOWN                = 0x30000000;
	
	/** 0x4000 0000 : 사용자가 취소한 경우 */
	public static int ADS_RESULT_USER_EXIT              = 0x40000000;
	/** 0x2001 0000 : 로컬 영상이 없는 경우 */
	public static int ADS_RESULT_LOCAL_FILE_NOT_FOUND   = 0x20010000;
	/** 0x2004 0000 : 서버와 통신을 하였으나 응답값이 없거나 비 정상적인 경우(응답값 없음) */
	public static int ADS_RESULT_SERVER_ERROR           = 0x20040000;
	/** 0x2002 0000 : 서버와 통신은 할 수 있으나 CDN에 파일이 없는 경우 */
	public static int ADS_RESULT_MAIN_CDN_FILE_NOT_FOUND= 0x20020000;
	/** 0x2005 0000 : 네트워크 오류 */
	public static int ADS_RESULT_NETWORK_ERROR          = 0x20050000;
	
	/** 1000 0000 : 정상인데 광고리스트가 있는 경우 */
	public static int ADS_RESULT_OK_LIST                = 10000000;
	/** 1002 0000 : 정상인데 광고리스트가 없는 경우 */
	public static int ADS_RESULT_OK_NO_LIST             = 10020000;
}
