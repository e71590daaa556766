/*
 * Holds the attributes of one ad read from an XML element. g_parse fills a new instance from the
 * element, clone copies every field into a fresh instance, and toString formats the fields for the
 * log. ADInfoGetAds stores these instances keyed by adNo.
 */
package com.priralio.iptv3.adagent.parser;

import com.priralio.iptv3.adagent.ADAgentUtil;

import org.w3c.dom.Node;

public class ADInfo{
    public Integer adNo;

	public String contentName;
	public String classID;
	public String skipSec;
	public String slot;
	public String requestid;
	public String interactive;
	public String interactionType;
	/**
	 * These three start as empty strings; the other fields stay null until set.
	 */
	public String redirectUrl = "";
	public String frequencyPeriod = "";
	public String frequency = "";
    
    public ADInfo(){}
    public ADInfo(Integer no, String adcontentName){
    	adNo = no;
    	contentName = adcontentName;
    }

    /**
     * "$" maps to 0, and anything else goes to Integer.parseInt: "12" gives 12, while null or
     * "abc" throws NumberFormatException.
     */
    public static int convertStrToInt(String inputVal){
        if("$".equals(inputVal))
            return 0;
        return Integer.parseInt(inputVal);
    }

    /**
     * Every listed attribute is required. A missing one makes getNamedItem return null, so
     * getNodeValue throws NullPointerException; the method logs it and returns null, as it also
     * does when adsNo is not an integer.
     */
    public static ADInfo g_parse(Node uplusNode){
		ADAgentUtil.log("g_parse Start");
    	try{
	    	ADInfo adInfo = new ADInfo();
	        adInfo.adNo = Integer.valueOf(uplusNode.getAttributes().getNamedItem("adsNo").getNodeValue());
	        adInfo.classID = uplusNode.getAttributes().getNamedItem("adClass").getNodeValue();
	        adInfo.skipSec = uplusNode.getAttributes().getNamedItem("skipSec").getNodeValue();
			adInfo.contentName = uplusNode.getAttributes().getNamedItem("contentsName").getNodeValue();
			adInfo.slot = uplusNode.getAttributes().getNamedItem("slot").getNodeValue();
			adInfo.requestid = uplusNode.getAttributes().getNamedItem("requestid").getNodeValue();
			adInfo.interactive = uplusNode.getAttributes().getNamedItem("interactive").getNodeValue();
			adInfo.interactionType = uplusNode.getAttributes().getNamedItem("interactionType").getNodeValue();
			adInfo.redirectUrl = uplusNode.getAttributes().getNamedItem("redirectUrl").getNodeValue();
			adInfo.frequencyPeriod = uplusNode.getAttributes().getNamedItem("frequencyPeriod").getNodeValue();
			adInfo.frequency = uplusNode.getAttributes().getNamedItem("frequency").getNodeValue();

			ADAgentUtil.log("ADInfo : "+adInfo.toString());
			return adInfo;
    	}catch (Throwable e) {
    		ADAgentUtil.log(e.getClass()+", "+e.getMessage());
    		e.printStackTrace();
		}
    	return null;
    }



    public String toString(){
        StringBuffer result = new StringBuffer("\n===================== ADInfo =====================");
        result.append("\n====== adNo: " + adNo);
        result.append("\n====== adClass: " + classID);
        result.append("\n====== skipSec: " + skipSec);
        result.append("\n====== contentName: " + contentName);
        result.append("\n====== requestid: " + requestid);
        result.append("\n====== slot: " + slot);
        result.append("\n====== interactive: " + interactive);
        result.append("\n====== interactionType: " + interactionType);
        result.append("\n====== redirectUrl: " + redirectUrl);
        result.append("\n==================================================");
        return result.toString();
    }
    
	/**
	 * Builds the copy directly instead of calling Object.clone, so no Cloneable check applies. The
	 * Strings and Integer copied are immutable, so the copy can be changed without affecting the
	 * original.
	 */
	public Object clone(){
		ADInfo newObj = new ADInfo();
        newObj.adNo =adNo;
        newObj.classID = classID;
        newObj.skipSec = skipSec;
        newObj.contentName = contentName;
        newObj.slot=slot;
        newObj.requestid=requestid;
        newObj.interactive=interactive;
        newObj.interactionType=interactionType;
        newObj.redirectUrl=redirectUrl;
        newObj.frequency = frequency;
        newObj.frequencyPeriod = frequencyPeriod;
        return newObj;
    }

}
