/*
 * Collects ad playback and error events into two queues held by NonVolatileADInfoTable and sends
 * them to the ad server as HTTP GET query strings. queueReport parses a message and, by its ict
 * value, hands it to queueStatusReport or queueErrorReport. Each of these starts a thread that,
 * while holding statusLock or errorLock, builds a Report, enqueues it, and calls statusReport or
 * errorReport to send and clear that queue. A status response whose VN value differs from
 * ADAgentUtil.vn makes reportStatusToServer reload ads and wake both locks through
 * triggerReporter.
 */
package com.priralio.iptv3.adagent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class Reporter{
    
    /**
     * Keys looked up in the map from ADAgentUtil.parseParams. HashMap lookups are case-sensitive,
     * so RESULTCODE must arrive in upper case.
     */
    static final String PARAM_NAME_OS = "os";
    static final String PARAM_NAME_ADSNO = "adsNo";
    static final String PARAM_NAME_CLASSID = "classID";
    static final String PARAM_NAME_PG = "pg";
    static final String PARAM_NAME_PI = "pi";
    static final String PARAM_NAME_RSM = "rsm";
    static final String PARAM_NAME_PL = "pl";
    static final String PARAM_NAME_ICT = "ict";
    static final String PARAM_NAME_PPV = "ppv";
    static final String PARAM_NAME_SKIPSEC = "skipSec";
    static final String PARAM_NAME_PLAYTIME = "playTime";
    static final String PARAM_NAME_SLOT = "slot";
    static final String PARAM_NAME_REQUESTID = "requestid";
    static final String PARAM_NAME_APP = "app";
    static final String PARAM_NAME_INTERACTIVE = "interactive";
    static final String PARAM_NAME_INTERACTIONTYPE = "interactionType";
    static final String PARAM_NAME_REDIRECTURL = "redirectUrl";
    static final String PARAM_NAME_PAYCODE = "paycode";
    static final String PARAM_NAME_PAYNAME = "payname";
    static final String PARAM_NAME_ADBREAKTIME = "adbreaktime";
    static final String PARAM_NAME_RESULTCODE = "RESULTCODE";
    static final String PARAM_NAME_CT = "ct";
    static final String PARAM_NAME_CONTENTSNAME = "contentsName";
    static final String PARAM_NAME_CONNECT_TIMEOUT = "connect_timeout";
    
    /**
     * Monitors that serialize the queue threads, one per queue: status threads enqueue and send
     * while holding statusLock, and error threads do the same on errorLock.
     */
    static Object statusLock = new Object();
    static Object errorLock = new Object();
    
    /**
     * Replaces both monitors. Threads that start after this synchronize on the new objects, while
     * a thread already inside a synchronized block keeps the old one.
     */
    public static void startReporting(){
    	statusLock = new Object();
    	errorLock = new Object();
    }
    
    /**
     * Sends the pending status entries as one request, then empties the status queue. Every
     * throwable is caught and logged, so callers never see a failure.
     */
    public static void statusReport(){
        try{
            if(!NonVolatileADInfoTable.isStatusQEmpty()){
            	String statusString = NonVolatileADInfoTable.get5ReportsFromStatusQ();
            	// A null or empty batch still clears the queue, so those entries are dropped
            	// rather than kept for a later call.
            	if(statusString == null || statusString.length() == 0){
            		NonVolatileADInfoTable.clearStatusQ();
            		ADAgentUtil.log(">>>>>>>>>> selected status string is empty, so don't send a status report to the server.");
            		return;
            	}
                // StringTokenizer skips empty tokens, so the rejoin drops blank entries: "a||b|"
                // becomes "a|b", with two entries numbered in reportLst.
                StringTokenizer tokenizer = new StringTokenizer(statusString, "|");
                StringBuffer reportAD = new StringBuffer("");
                int i = 0;
                LinkedList<Integer> reportLst = new LinkedList<Integer>();
                LinkedList<Integer> reportLstNotSent = new LinkedList<Integer>();
                try{
                    while(tokenizer.hasMoreTokens()){
                        if(reportAD.toString().length() > 0)
                            reportAD.append("|");
                        reportAD.append(tokenizer.nextToken());
                        reportLst.add(Integer.valueOf(i++));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                ADAgentUtil.log("reportAD.toString() : " + reportAD.toString());
                if(reportLst.size() > 0)
                    if(((reportAD.toString()).length() > 0) && reportStatusToServer(reportAD.toString()))
                        reportLstNotSent.addAll(reportLst);
                // The queue is cleared after the attempt whatever its outcome, so a failed send
                // leaves nothing for the next call.
                NonVolatileADInfoTable.clearStatusQ();
            }
        }catch (IllegalMonitorStateException e) {
        	ADAgentUtil.warn(e.toString());
        }catch(Throwable t){
        	ADAgentUtil.log(t);
        }
    }
    
    /**
     * Same flow as statusReport, applied to the error queue. The batch string is passed to
     * reportErrorToServer unchanged, and the queue is cleared whether it was sent or found empty.
     */
    public static void errorReport(){
        try{
            if(!NonVolatileADInfoTable.isErrorQEmpty()){
            	
            	String errorString = NonVolatileADInfoTable.get5ReportsFromErrorQ();
            	
            	if(errorString != null && errorString.length() != 0) {
            		ADAgentUtil.log("Error Report : " + errorString);
                    reportErrorToServer(errorString);
            	} else {
            		ADAgentUtil.log(">>>>>>>>>> selected error string is empty, so don't send an error report to the server.");
            	}
                
                NonVolatileADInfoTable.clearErrorQ();
            }
        }catch (IllegalMonitorStateException e) {
        	ADAgentUtil.warn(e.toString());
        }catch(Throwable t){
        	ADAgentUtil.log(t);
        }
    }
    
    /**
     * adMsg is a list of key=value pairs split by '*', read by ADAgentUtil.parseParams.
     */
    public static void queueReport(String adMsg){
        // Example: "ict=9*adsNo=3" is queued as an error report, and any other numeric ict as a
        // status report. A missing or non-numeric ict makes parseInt throw; the throwable is
        // logged and nothing is queued.
        try{
        	HashMap<String,String> paramMap = ADAgentUtil.parseParams(adMsg);
        	
        	if(Integer.parseInt(paramMap.get(PARAM_NAME_ICT)) == 9)  // error report
        		queueErrorReport(paramMap);
        	else
        		queueStatusReport(paramMap);
        	
        }catch(Throwable t){
        	ADAgentUtil.log(t);
        }
    }
    
    /**
     * Runs on a new thread so the caller does not wait for the network. Holding statusLock across
     * createReport, enqueueToStatusQ and statusReport keeps concurrent reports from interleaving
     * their enqueue and send.
     */
    public static  void queueStatusReport(final HashMap<String,String> paramMap){
        (new Thread(){
            public void run(){
                synchronized(statusLock){
                    Report r = Report.createReport(paramMap);
                        if(r != null){
                            NonVolatileADInfoTable.enqueueToStatusQ(r);
                            statusReport();
                        }
                        // If more than ADAgentUtil.rpt_cnt entries remain, this wakes one thread
                        // waiting on statusLock, if any. The call is legal only because the
                        // monitor is held here.
                        if(NonVolatileADInfoTable.getSizeOfStatusQ() > ADAgentUtil.rpt_cnt)
                            statusLock.notify();
                }
            }
        }).start();
    }
    
    public static  void queueErrorReport(final HashMap<String,String> paramMap){
        (new Thread(){
            public void run(){
                synchronized(errorLock){
                    Report r = Report.createErrorReport(paramMap);
                        if(r != null){
                            NonVolatileADInfoTable.enqueueToErrorQ(r);
                            errorReport();
                        }
                        // The threshold here is fixed: five or more queued errors wake one waiter
                        // on errorLock.
                        if(NonVolatileADInfoTable.getSizeOfErrorQ() > 4)
                            errorLock.notify();
                }
            }
        }).start();
    }

	/**
	 * Being static synchronized, this locks the Reporter class, so status sends never overlap
	 * whichever statusLock object their threads hold. The buffer is appended to serverAddress plus
	 * "/v3/m/report.ads" unchanged, so it must already carry the '?'-led query that Report fields
	 * begin with.
	 */
	private static synchronized boolean reportStatusToServer(String buffer){
    	boolean sendSucc =false;
        try{
            StringBuffer honeyAdsURL = new StringBuffer(30);
            honeyAdsURL.append(ADAgentUtil.serverAddress());
            // The URL is also stored in ADAgentUtil.URL_REPORT_TEMPLATE, overwriting that value on
            // every call.
            ADAgentUtil.URL_REPORT_TEMPLATE = new StringBuffer(honeyAdsURL.toString()).append("/v3/m/report.ads").toString();
            HttpUrlConn httpClient =new HttpUrlConn();
            String reportRetVal = httpClient.getFromUrl(ADAgentUtil.URL_REPORT_TEMPLATE + buffer);
            ADAgentUtil.log("server response reportRetVal : " + reportRetVal);
            if(reportRetVal != null){
            	StringTokenizer tokenizer = new StringTokenizer(reportRetVal,"&");
            	String vn = "";
                while(tokenizer.hasMoreTokens()){
                	String token = tokenizer.nextToken();
                	// The response is '&'-separated NAME=value pairs. Tokens under three
                	// characters are skipped so substring(3) cannot fail. For "RC=0&VN=12", vn
                	// becomes "12"; with no VN token, vn stays empty.
                	if(token.length() < 3)
                		continue;
                	String paramOnly = token.substring(3,token.length());
                	if(token.startsWith("VN="))
                		vn = paramOnly;
                }
                
                // A changed version triggers readyAds and wakes both queues, unless
                // checkContingency() returns true.
                if(!ADAgentUtil.vn.equals(vn) && !ADAgentUtil.config.checkContingency()){
                    ADAgentUtil.readyAds();
                    triggerReporter();
                }
            }
        }catch(Exception ex){
        	ADAgentUtil.log(ex);
        }
        return sendSucc;
    }
    
    /**
     * Uses the same URL pattern as status reports, but on the "/v2/m/error.ads" path, and stores
     * it in ADAgentUtil.URL_ERROR_TEMPLATE.
     */
    public static boolean reportErrorToServer(String buffer){
    	boolean sendSucc = false;
    	String errorRetVal = "";
        try{
        	StringBuffer honeyAdsURL = new StringBuffer();
        	honeyAdsURL.append(ADAgentUtil.serverAddress());
        	ADAgentUtil.URL_ERROR_TEMPLATE = new StringBuffer(honeyAdsURL.toString()).append("/v2/m/error.ads").toString();
        	HttpUrlConn httpClient = new HttpUrlConn();
        	
            errorRetVal = httpClient.getFromUrl(ADAgentUtil.URL_ERROR_TEMPLATE + buffer);
            ADAgentUtil.log("Error Report Response : "+errorRetVal);
            // Success means a non-empty response whose first character is not '1'. For example,
            // "0" returns true, while "1", an empty response or a thrown error returns false.
            if(errorRetVal != null && errorRetVal.length() > 0 && errorRetVal.charAt(0) != '1')
                sendSucc = true;
            
        }catch(Throwable t){
        	ADAgentUtil.log(t);
        }
        return sendSucc;
    }
    
    /**
     * Wakes one waiter on each lock from a separate thread. Each notify sits inside its own
     * synchronized block, because notifying without owning the monitor throws
     * IllegalMonitorStateException. statusLock is released before errorLock is taken, so the two
     * are never held together.
     */
    static void triggerReporter(){
        (new Thread(){
            public void run(){
                synchronized(statusLock){
                    statusLock.notify();
                }
                synchronized(errorLock){
                    errorLock.notify();
                }
            }
        }).start();
    }

    
    /**
     * One queued event, stored as ready-made query pieces: os starts with "?os=" and the others
     * with "&name=", so joining them after the report URL forms a query. A key missing from the
     * map yields an empty value, e.g. no pg gives "&pg=".
     */
    public static class Report implements Serializable{
        public String os="";
        public String adsNo="";
        public String oaid="";
        public String classID="";
        public String pg="";
        public String pi="";
        public String rsm="";
        public String pl="";
        public String ict="";
        public String ppv="";
        public String skipSec="";
        public String playTime="";
        public String slot="";
        public String requestid="";
        public String app="";
        public String interactive="";
        public String interactionType="";
        public String paycode="";
        public String payname="";
        public String adbreaktime="";
        /**
         * Holds a raw timestamp with no "&name=" prefix, and is null until the constructor sets
         * it.
         */
        public String eventOccuredTime;
        
        /**
         * Error-only fields, filled by ErrorReport and left empty in a plain Report. idfv starts
         * as a bare key with no value.
         */
        public String error = "";
        public String time = "";
        public String ads_no = "";
        public String errorcode = "";
        public String idfv = "&idfv=";
        
        protected String getParamData(String value) {
        	return (value == null) ? "" : value;
        }

        public Report(HashMap<String,String> paramMap){
            ADAgentUtil.log("applType: "+getParamData(paramMap.get(PARAM_NAME_APP)));
            os = "?os="+getParamData(paramMap.get(PARAM_NAME_OS));
            adsNo = "&adsNo="+getParamData(paramMap.get(PARAM_NAME_ADSNO));
            oaid = "&oaid="+ADAgentUtil.oa_id;
            classID = "&classID="+getParamData(paramMap.get(PARAM_NAME_CLASSID));
            pg = "&pg="+getParamData(paramMap.get(PARAM_NAME_PG));
            pi = "&pi="+getParamData(paramMap.get(PARAM_NAME_PI));
            rsm = "&rsm="+getParamData(paramMap.get(PARAM_NAME_RSM));
            pl = "&pl="+getParamData(paramMap.get(PARAM_NAME_PL));
            ict = "&ict="+getParamData(paramMap.get(PARAM_NAME_ICT));
            ppv = "&ppv="+getParamData(paramMap.get(PARAM_NAME_PPV));
            skipSec = "&skipSec="+getParamData(paramMap.get(PARAM_NAME_SKIPSEC));
            playTime = "&playTime="+getParamData(paramMap.get(PARAM_NAME_PLAYTIME));
            slot = "&slot="+getParamData(paramMap.get(PARAM_NAME_SLOT));
            requestid= "&requestid="+getParamData(paramMap.get(PARAM_NAME_REQUESTID));
            app = "&app="+getParamData(paramMap.get(PARAM_NAME_APP));
            interactive = "&interactive="+getParamData(paramMap.get(PARAM_NAME_INTERACTIVE));
            // The interactionType value goes out under the query key "interactiveType".
            interactionType = "&interactiveType="+getParamData(paramMap.get(PARAM_NAME_INTERACTIONTYPE));
            paycode = "&paycode="+getParamData(paramMap.get(PARAM_NAME_PAYCODE));
            payname = "&payname="+getParamData(paramMap.get(PARAM_NAME_PAYNAME));
            adbreaktime = "&adbreaktime="+getParamData(paramMap.get(PARAM_NAME_ADBREAKTIME));
            eventOccuredTime = ADAgentUtil.getCurrentDateLongString();
            ADAgentUtil.log("eventTime: "+eventOccuredTime);
        }
        
        public static Report createReport(HashMap<String,String> paramMap){
        	ADAgentUtil.log("createReport");
        	return new Report(paramMap);
        }
        
        public static Report createErrorReport(HashMap<String,String> paramMap){
        	return new ErrorReport(paramMap);
        }
    }
    
    /**
     * Carries every status field plus error, time, errorcode and ads_no. Its private constructor
     * is reachable from Report.createErrorReport because both classes are nested in Reporter.
     */
    static class ErrorReport extends Report {
    	
    	private ErrorReport(HashMap<String,String> paramMap){
    		super(paramMap);
    		 ADAgentUtil.log("applType: "+getParamData(paramMap.get(PARAM_NAME_APP)));
    		 // The error value comes from the upper-case RESULTCODE key. ads_no repeats the adsNo
    		 // value under a second key.
    		 error = "&error="+getParamData(paramMap.get(PARAM_NAME_RESULTCODE));
    		 time= "&time="+ADAgentUtil.getCurrentDateLongString();
    		 errorcode = "&errorcode="; // always sent without a value
    		 ads_no = "&ads_no="+getParamData(paramMap.get(PARAM_NAME_ADSNO));
    	}
    }
    
}
