/*
 * Turns ad-server XML documents into agent settings and per-request ad lists. config_parse copies
 * the adsInfo element's version, contingency and channel-policy attributes into ADAgentUtil static
 * fields. gad_parse builds an ADInfoGetAds from the same element, parsing each uplus child through
 * ADInfo.g_parse and reading the google child's uri. When the parsed version differs from
 * ADAgentUtil.vn, it starts a thread running the ADAgentControlImpl instance.
 */
package com.priralio.iptv3.adagent.parser;

import com.priralio.iptv3.adagent.ADAgentControlImpl;
import com.priralio.iptv3.adagent.ADAgentUtil;

import java.util.HashMap;
import java.util.Iterator;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ADInfoGetAds{
    public String count;
	public String ads;
	public String adBreakTime;

	public String google_ad_url = null;

	public String contingency, contingencyTime, cdnPrefix, cdnIp;
    public HashMap<Integer, ADInfo> adInfoAdNoMap = new HashMap<Integer, ADInfo>();
    
    /**
     * Package-private, so instances outside this package come from gad_parse.
     */
    ADInfoGetAds(){
    }

    /**
     * With several adsInfo elements, the last one's values win. A missing attribute throws
     * NullPointerException out of this method, and lastChplcyTime is reset to 0 each time an
     * element is read.
     */
    public static void config_parse(Document doc) throws TransformerException {
        ADAgentUtil.logEnter("config_parse parse START");
        ADAgentUtil.log("doc toXmlString : "+ADAgentUtil.toXmlString(doc));
        NodeList adsInfoNode = doc.getElementsByTagName("adsInfo");
        ADAgentUtil.log("config_parse.getLength() : "+adsInfoNode.getLength());
        for(int y = 0; y < adsInfoNode.getLength(); y++){
            Node uplusNode = adsInfoNode.item(y);
            if(uplusNode.getNodeType() == Node.ELEMENT_NODE && uplusNode.getNodeName().equalsIgnoreCase("adsInfo")){
            	ADAgentUtil.vn =  uplusNode.getAttributes().getNamedItem("version").getNodeValue();
            	ADAgentUtil.contingency = uplusNode.getAttributes().getNamedItem("contingency").getNodeValue();
            	ADAgentUtil.contingencyTime = uplusNode.getAttributes().getNamedItem("contingencyTime").getNodeValue();
            	ADAgentUtil.chplcy = uplusNode.getAttributes().getNamedItem("chplcy").getNodeValue();
            	ADAgentUtil.lastChplcyTime = 0;
            }
        }

        ADAgentUtil.logExit("parser, parsing is done.");
    }
    
    public static ADInfoGetAds gad_parse(Document doc, String adType) throws TransformerException{
        ADAgentUtil.logEnter("ADInfoGetAds parse START");
        ADInfoGetAds result = new ADInfoGetAds();
        ADAgentUtil.log("doc toXmlString : "+ADAgentUtil.toXmlString(doc));
        NodeList adsInfoNode = doc.getElementsByTagName("adsInfo");
        ADAgentUtil.log("adsInfoNode.getLength() : "+adsInfoNode.getLength());
        
        String vn = "";
        for(int y = 0; y < adsInfoNode.getLength(); y++){
            Node uplusNode = adsInfoNode.item(y);
            if(uplusNode.getNodeType() == Node.ELEMENT_NODE && uplusNode.getNodeName().equalsIgnoreCase("adsInfo")){
            	// The version is kept local; this method does not write it to ADAgentUtil.vn, and
            	// only compares against it at the end.
            	vn =  uplusNode.getAttributes().getNamedItem("version").getNodeValue();
            	result.contingency = uplusNode.getAttributes().getNamedItem("contingency").getNodeValue();
            	result.contingencyTime = uplusNode.getAttributes().getNamedItem("contingencyTime").getNodeValue();
            	result.cdnPrefix = uplusNode.getAttributes().getNamedItem("cdnPrefix").getNodeValue();
            	result.cdnIp = uplusNode.getAttributes().getNamedItem("cdnIp").getNodeValue();
            	
            	// For adType "VH", adBreakTime is set to empty without reading the attribute. A
            	// null adType throws here.
            	if(adType.equals("VH"))
            		result.adBreakTime = "";
            	else
            		result.adBreakTime = uplusNode.getAttributes().getNamedItem("adbreaktime").getNodeValue();

                result.count = uplusNode.getAttributes().getNamedItem("adsCount").getNodeValue();
                // adsCount is compared as text, so "0" skips the children and leaves the map
                // empty, while "00" still parses them.
                if(!result.count.equals("0")){
                    NodeList childNode = (uplusNode).getChildNodes();
                    ADAgentUtil.log("childNode.getLength() : "+childNode.getLength());
                    for(int i = 0; i < childNode.getLength(); i++){
                    	Node uplusORgoogleNode = childNode.item(i);
                        if(uplusORgoogleNode.getNodeType() == Node.ELEMENT_NODE){
                            if(uplusORgoogleNode.getNodeName().equalsIgnoreCase("uplus")){
                            	ADInfo adInfo = ADInfo.g_parse(uplusORgoogleNode);
                            	if(adInfo == null){
                            		ADAgentUtil.log("adInfo : null");
                            		continue;
                            	}
                            	ADAgentUtil.log("childNode.getLength() : ");
                                // A repeated adsNo replaces the earlier ADInfo in the map, and an
                                // element that g_parse rejects is skipped.
                                result.adInfoAdNoMap.put(adInfo.adNo, adInfo);
                            }
                            if(uplusORgoogleNode.getNodeName().equalsIgnoreCase("google")){
                            	// For adType "ML" the URL is forced to empty. Without any google
                            	// child, google_ad_url stays null.
                            	if(adType.equals("ML"))
                					result.google_ad_url = "";    	// no Google ad URL for this ad type
                            	else
                            		result.google_ad_url = uplusORgoogleNode.getAttributes().getNamedItem("uri").getNodeValue();
                            }
                        }
                    }
                    ADAgentUtil.log("google_ad_url : " + result.google_ad_url);
                }
            }
        }
        // With no adsInfo element, vn stays empty, so the thread starts whenever the stored
        // version is non-empty.
        if(!ADAgentUtil.vn.equals(vn))
            (new Thread(ADAgentControlImpl.getInstance())).start();

        ADAgentUtil.logExit("parser, parsing is done.");
        return result;
    }
    
    /**
     * Returns null for an unknown number; Integer keys match by value.
     */
    public ADInfo getADInfoByADNo(Integer adNo){
    	return adInfoAdNoMap.get(adNo);
    }
    
    public String toString(){
        StringBuffer buff = new StringBuffer("========= GetAdsADInfo =======");
        buff.append("\n====== ads:" + ads);
        buff.append("\n====== adInfo:");
        Iterator<Integer> itor = adInfoAdNoMap.keySet().iterator();
        while (itor.hasNext()) {
            buff.append(" " + itor.next());
		}
        buff.append("\n===========================");
        return buff.toString();
    }
}
