/*
 * Keeps ad-viewing history in a private SharedPreferences file, holding four insertion-ordered
 * maps in memory and rewriting the matching JSON entry after each change. The singleton loads the
 * maps once in init from Gson JSON. getLastViewTime returns a key's previous epoch-seconds stamp
 * and then records the current one, while setFrequencyData counts down a per-ad quota that
 * getFrequencyList reports once it is used up inside its day window. Each map is capped at thirty
 * entries by evicting its oldest insertion, and config strings plus a visit timestamp move between
 * the store and static fields of ADAgentUtil.
 */
package com.priralio.iptv3.adagent;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DataStoreManager {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DataStoreManager instance = null;

    private SharedPreferences pref = null;
    private static final String SHARED_PREFERENCE_NAME = "adagentservice";
    private static final String PREF_NAME_LAST_VIEW_TIME = "lastviewtime";
    private static final String PREF_NAME_LAST_VIEW_TIME_MIDROLL = "lastviewtimeMidroll";
    private static final String PREF_NAME_FREQUENCY_DATA = "frequencydata";
    private static final String PREF_NAME_MID_FREQUENCY_DATA = "frequencydatamid";
    private static final String PREF_NAME_LAST_VISIT_TIME = "lastVisitTime";

    private static final String PREF_NAME_CONFIG_VERSION = "version";
    private static final String PREF_NAME_CONFIG_CONTINGENCY = "contingency";
    private static final String PREF_NAME_CONFIG_CONTINGENCY_TIME = "contingencyTime";
    private static final String PREF_NAME_CONFIG_CHPLCY = "chplcy";

    /**
     * A map may reach 31 entries for an instant; the write path then drops the first key to return
     * to this cap.
     */
    private static final int LAST_VIEW_TIME_COUNT = 30;
    private static final int FREQUENCY_DATA_COUNT = 30;

    /**
     * Maps a key to an epoch-seconds string; iteration order is the order of last refresh, because
     * setLastViewTime removes a key before putting it back.
     */
    private LinkedHashMap<String, String> lastViewTimeMap = new LinkedHashMap<>();  //VL & VH
    private LinkedHashMap<String, String> midrollLastViewTimeMap = new LinkedHashMap<>();   //MIDROLL
    /**
     * Keyed by ad id; the value's id field repeats the key, which removeExpiredFrequency relies on
     * when it removes by fd.id.
     */
    private LinkedHashMap<Integer, FrequencyData> frequencyDataMap = new LinkedHashMap<>();    //VL
    private LinkedHashMap<Integer, FrequencyData> midFrequencyDataMap = new LinkedHashMap<>();  //ML

    /**
     * The synchronized factory makes sure only one instance is built; the instance methods
     * themselves are not synchronized.
     */
    public static synchronized DataStoreManager getInstance() {

        if (instance == null) {
            instance = new DataStoreManager();
        }

        return instance;
    }

    private DataStoreManager() {
        init();
    }

    /**
     * Reads ADAgentUtil.context, so that context must be set before the first getInstance. An
     * empty stored string keeps the current map. The two try blocks are separate so that bad
     * view-time JSON does not stop the frequency maps from loading.
     */
    public void init () {
        ADAgentUtil.log( "DataStoreManager init..");
        pref = ADAgentUtil.context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        final Gson gson = new Gson();

        String pref_lastviewtiem;
        String pref_lastviewtiemMidroll;
        try {
            pref_lastviewtiem = pref.getString(PREF_NAME_LAST_VIEW_TIME, "");
            pref_lastviewtiemMidroll = pref.getString(PREF_NAME_LAST_VIEW_TIME_MIDROLL, "");

            // One TypeToken serves both view-time maps because they share the same key and value
            // types.
            Type lastviewtiemToken = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
            if ( pref_lastviewtiem !=null && ! pref_lastviewtiem.isEmpty()) {
                lastViewTimeMap = gson.fromJson(pref_lastviewtiem, lastviewtiemToken);
            }
            
            if ( pref_lastviewtiemMidroll !=null && ! pref_lastviewtiemMidroll.isEmpty()) {
                midrollLastViewTimeMap = gson.fromJson(pref_lastviewtiemMidroll, lastviewtiemToken);
            }
        } catch ( Exception e ) {
            ADAgentUtil.log("Error - PREF_NAME_LAST_VIEW_TIME");
            e.printStackTrace();
        }

        try {
            String pref_frequencydata = pref.getString(PREF_NAME_FREQUENCY_DATA, "");
            Type frequencydataToken = new TypeToken<LinkedHashMap<Integer, FrequencyData>>(){}.getType();
            if ( pref_frequencydata !=null && ! pref_frequencydata.isEmpty()) {
                frequencyDataMap = gson.fromJson(pref_frequencydata, frequencydataToken);
            }

            pref_frequencydata = pref.getString(PREF_NAME_MID_FREQUENCY_DATA, "");
            if ( pref_frequencydata !=null && ! pref_frequencydata.isEmpty()) {
                midFrequencyDataMap = gson.fromJson(pref_frequencydata, frequencydataToken);
            }
        } catch ( Exception e ) {
            ADAgentUtil.log("Error - PREF_NAME_FREQUENCY_DATA");
            e.printStackTrace();
        }
    }

    /**
     * type is dereferenced, so it must not be null; a type other than VL, VH or ML records
     * nothing.
     */
    private void setLastViewTime(String inpk, String type) {

        if (null == inpk)
            return;

        // Whole seconds since the epoch, for example 12345678 ms becomes "12345".
        String epoch = String.valueOf(System.currentTimeMillis() / 1000L);

        if (type.equals("VL") || type.equals("VH")) {
            // Removing first moves a refreshed key to the end, because a plain put on an existing
            // key keeps its old position and would make it the next one evicted.
            lastViewTimeMap.remove(inpk);
            lastViewTimeMap.put(inpk,epoch);

            // On the 31st distinct key, the first key in iteration order (least recently
            // refreshed) is dropped before saving.
            if (lastViewTimeMap.size() > LAST_VIEW_TIME_COUNT) {
                lastViewTimeMap.remove(lastViewTimeMap.keySet().iterator().next());
            }
            final Gson gson = new Gson();
            String res = gson.toJson(lastViewTimeMap);
            pref.edit().putString(PREF_NAME_LAST_VIEW_TIME, res).apply();
            ADAgentUtil.log(type + " add : " + inpk);
            ADAgentUtil.log(type + " map : " + lastViewTimeMap);
        } else if (type.equals("ML")) {
            midrollLastViewTimeMap.remove(inpk);
            midrollLastViewTimeMap.put(inpk,epoch);

            if (midrollLastViewTimeMap.size() > LAST_VIEW_TIME_COUNT) {
                midrollLastViewTimeMap.remove(midrollLastViewTimeMap.keySet().iterator().next());
            }
            final Gson gson = new Gson();
            String res = gson.toJson(midrollLastViewTimeMap);
            pref.edit().putString(PREF_NAME_LAST_VIEW_TIME_MIDROLL, res).apply();
            ADAgentUtil.log(type + " add : " + inpk);
            ADAgentUtil.log(type + " map : " + midrollLastViewTimeMap);
        }
    }

    /**
     * Returns the stamp left by the previous call, or null on a key's first view or for an unknown
     * type. It then stores the current time, so a second call in the same second returns the stamp
     * just written.
     */
    public String getLastViewTime(String inpk, String type) {

        String res = null;

        if (type.equals("VL") || type.equals("VH")) {
            res = lastViewTimeMap.get(inpk);
        } else if (type.equals("ML")) {
            res = midrollLastViewTimeMap.get(inpk);
        }

        ADAgentUtil.log(type + " / " + inpk + " lastViewTime : " + res);

        setLastViewTime(inpk, type);

        return res;
    }

    /**
     * Frequency and period strings are parsed only when an ad is first seen, and a non-numeric
     * value throws NumberFormatException out of this method; later calls keep the stored values. A
     * classId other than VL or ML changes nothing.
     */
    public void setFrequencyData(int adId, String frequency, String frequencyPeriod, String classId) {

        ADAgentUtil.log("adId : " + adId);
        ADAgentUtil.log("frequency : " + frequency);
        ADAgentUtil.log("frequencyPeriod : " + frequencyPeriod);
        ADAgentUtil.log("classId : " + classId);

        final Gson gson = new Gson();

        LinkedHashMap<Integer, FrequencyData> frequencyMap = null;
        String prefName = null;

        if ("VL".equals(classId)) {
            frequencyMap = frequencyDataMap;
            prefName = PREF_NAME_FREQUENCY_DATA;
        } else if ("ML".equals(classId)) {
            frequencyMap = midFrequencyDataMap;
            prefName = PREF_NAME_MID_FREQUENCY_DATA;
        } else {
            return;
        }

        FrequencyData fd = frequencyMap.get(adId);
        if (null == fd) {
            ADAgentUtil.log("Create New FrequencyData");
            fd = new FrequencyData(adId, frequency, frequencyPeriod);
        } else {
            ADAgentUtil.log("Exist FrequencyData.. last count : " + fd.count);
        }

        fd.setCount();
        // Re-putting an existing ad keeps its place, so eviction drops the earliest-created ad
        // rather than the least recently shown one.
        frequencyMap.put(adId, fd);

        if (frequencyMap.size() > FREQUENCY_DATA_COUNT) {
            frequencyMap.remove(frequencyMap.keySet().iterator().next());
        }

        String res = gson.toJson(frequencyMap);
        pref.edit().putString(prefName, res).apply();
        ADAgentUtil.log("Save FrequencyData : " + res);
    }

    /**
     * Builds a comma-separated list of ad ids whose quota is spent (count at most 0) while their
     * window is still open, e.g. ids 7 and 12 give "7,12". Returns an empty string when none match
     * or the class is unknown.
     */
    public String getFrequencyList(String classId) {

        String ff = "";

        LinkedHashMap<Integer, FrequencyData> frequencyMap;
        if ("VL".equals(classId)) {
            frequencyMap = frequencyDataMap;
        } else if ("ML".equals(classId)) {
            frequencyMap = midFrequencyDataMap;
        } else {
            return ff;
        }

        // Days since the epoch in UTC, by integer division.
        long today = ((System.currentTimeMillis() / 1000L) / 60L) / 60L / 24L;
        ArrayList<Integer> idList = new ArrayList<>();
        for (FrequencyData fd : frequencyMap.values()) {
            if (fd.count <= 0 && fd.limitDate >= today) {
                idList.add(fd.id);
            }
        }

        if (idList.size() > 0) {
            for (int id : idList) {
                ff += String.valueOf(id);
                ff += ",";
            }
            // Trims the trailing comma left by the loop.
            ff = ff.substring(0, ff.length() - 1);
        }

        ADAgentUtil.log("ff : " + ff);

        return ff;
    }


    /**
     * Per-ad quota that Gson serializes through its fields: count is the showings left and
     * limitDate is the last epoch day of the current window.
     */
    public static class FrequencyData {
        int id;
        int frequency;
        int frequencyPeriod;

        int count;
        long limitDate;

        /**
         * Example: frequency "3", period "2" on day 100 gives limitDate 102 and count 3.
         */
        public FrequencyData (int id, String frequency, String frequencyPeriod) {
            this.id = id;
            this.frequencyPeriod = Integer.parseInt(frequencyPeriod);

            final long today = ((System.currentTimeMillis() / 1000L) / 60L) / 60L / 24L;
            this.limitDate = today + this.frequencyPeriod;

            this.frequency = Integer.parseInt(frequency);
            this.count = this.frequency;
        }

        /**
         * Once today is past limitDate, starts a fresh window before decrementing, and count never
         * goes below zero. Continuing the example: three calls on day 100 leave 2, 1, 0, and a
         * fourth leaves 0. A call on day 103 resets to 3, sets limitDate 105, and leaves 2.
         */
        public void setCount () {
            final long today = ((System.currentTimeMillis() / 1000L) / 60L) / 60L / 24L;

            if (limitDate < today) {
                resetCount(today);
            }
            if (this.count > 0)
                this.count--;
        }

        private void resetCount(long today) {
            this.count = this.frequency;
            this.limitDate = today + this.frequencyPeriod;

            ADAgentUtil.log("reset limitDate & count.");
        }
    }

    /**
     * Walks a copy because removing from a LinkedHashMap while iterating its own values throws
     * ConcurrentModificationException. Removals change only memory; the store is rewritten the
     * next time setFrequencyData saves that class.
     */
    public void removeExpiredFrequency() {

        LinkedHashMap<Integer, FrequencyData> orignFDMap = new LinkedHashMap<>(frequencyDataMap);
        long today = ((System.currentTimeMillis() / 1000L) / 60L) / 60L / 24L;
        for (FrequencyData fd : orignFDMap.values()) {
            if (fd.limitDate < today) {
                frequencyDataMap.remove(fd.id);
            }
        }
        ADAgentUtil.log("frequencyDataMap size : " + orignFDMap.size() + " -> " + frequencyDataMap.size());


        orignFDMap = new LinkedHashMap<>(midFrequencyDataMap);
        for (FrequencyData fd : orignFDMap.values()) {
            if (fd.limitDate < today) {
                midFrequencyDataMap.remove(fd.id);
            }
        }
        ADAgentUtil.log("midFrequencyDataMap size : " + orignFDMap.size() + " -> " + midFrequencyDataMap.size());
    }

    /**
     * Each value goes through its own editor and apply, so the four keys are written separately
     * rather than as one batch.
     */
    public void setConfig () {
        ADAgentUtil.log("Save Config : " + ADAgentUtil.vn + " / " + ADAgentUtil.contingency + " / " + ADAgentUtil.contingencyTime + " / " + ADAgentUtil.chplcy);
        pref.edit().putString(PREF_NAME_CONFIG_VERSION, ADAgentUtil.vn).apply();
        pref.edit().putString(PREF_NAME_CONFIG_CONTINGENCY, ADAgentUtil.contingency).apply();
        pref.edit().putString(PREF_NAME_CONFIG_CONTINGENCY_TIME, ADAgentUtil.contingencyTime).apply();
        pref.edit().putString(PREF_NAME_CONFIG_CHPLCY, ADAgentUtil.chplcy).apply();
    }

    /**
     * Overwrites the static fields, falling back to "0", "$", "$" and an empty string for keys
     * never saved.
     */
    public void getConfig () {
        ADAgentUtil.vn = pref.getString(PREF_NAME_CONFIG_VERSION, "0");
        ADAgentUtil.contingency = pref.getString(PREF_NAME_CONFIG_CONTINGENCY, "$");
        ADAgentUtil.contingencyTime = pref.getString(PREF_NAME_CONFIG_CONTINGENCY_TIME, "$");
        ADAgentUtil.chplcy = pref.getString(PREF_NAME_CONFIG_CHPLCY, "");

        ADAgentUtil.log("Load Config : " + ADAgentUtil.vn + " / " + ADAgentUtil.contingency + " / " + ADAgentUtil.contingencyTime + " / " + ADAgentUtil.chplcy);
    }

    /**
     * Checks the stored contingency, not the static field, so the result depends on the last
     * setConfig. The stamp is in milliseconds, unlike the second-based view times.
     */
    public void setLastVisitTime () {
        String vn = pref.getString(PREF_NAME_CONFIG_CONTINGENCY, "$");
        ADAgentUtil.log("contingency : " + vn);

        if (!vn.equals("$")) {
            pref.edit().putString(PREF_NAME_LAST_VISIT_TIME, String.valueOf(System.currentTimeMillis())).apply();
        }
    }
}
