/*
 * Mirrors ADAgentUtil's lastVisitTime, contingency and contingencyTime fields into the private
 * adagentservice SharedPreferences, and decides from the stored values whether contingency mode
 * holds. Preferences are opened by initConfig or by the first checkContingency call after
 * ADAgentUtil.context is set, and opening them immediately writes the current static values over
 * what was stored.
 */
package com.priralio.iptv3.adagent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigData {

    private SharedPreferences pref = null;
    private SharedPreferences.Editor editor = null;
    private Context context = null;

    /**
     * ADAgentUtil.context must be set first, because getSharedPreferences is called on it
     * directly.
     */
    public void initConfig() {
        context = ADAgentUtil.context;
        pref = context.getSharedPreferences("adagentservice", Context.MODE_PRIVATE);
        setConfigDataToPref();
    }

    // Contingency mode holds while the hours since the last visit do not exceed contingencyTime.
    public boolean checkContingency() {
        boolean result = false;

        if (ADAgentUtil.context == null) {
            return false;
        }

        if (pref == null) {
            context = ADAgentUtil.context;
            pref = context.getSharedPreferences("adagentservice", Context.MODE_PRIVATE);
            setConfigDataToPref();
        }

        ADAgentUtil.log("validateContingency Start : OK");

        String setlastVisitTime = pref.getString("lastVisitTime", "$");
        String setContingency = pref.getString("contingency", "$");
        String setContingencyTime = pref.getString("contingencyTime", "$");

        ADAgentUtil.log("lastVisitTime : " + setlastVisitTime);
        ADAgentUtil.log("contingency : " + setContingency);
        ADAgentUtil.log("contingencyTime : " + setContingencyTime);

        // Any unset value, or a contingency value other than VL, means no contingency.
        if (setlastVisitTime.equals("$") ||
                setContingency.equals("$") ||
                setContingencyTime.equals("$") ||
                !setContingency.equals("VL")) {
            return false;
        }

        // The value is compared with System.currentTimeMillis, so it must be epoch milliseconds.
        // Non-numeric text throws NumberFormatException.
        long setlastVisitTimeLong = Long.parseLong(setlastVisitTime);
        if (setlastVisitTimeLong <= 0) {
            return false;
        }

        long contingencyTm = Long.parseLong(setContingencyTime);
        long currentTime = System.currentTimeMillis();
        long preTime = setlastVisitTimeLong;
        long diffSec = (currentTime - preTime) / 1000;
        // Hours are whole and truncated. After 5 h 59 min with contingencyTime 5, diffTm is 5,
        // which is not above 5, so contingency still holds; at 6 h it ends.
        long diffTm = diffSec / 60 / 60;

        if (diffTm > contingencyTm) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public void setConfigDataToPref() {
        ADAgentUtil.log("setConfigDataToPref Start : OK");
        editor = pref.edit();
        editor.putString("lastVisitTime", ADAgentUtil.lastVisitTime);
        editor.putString("contingencyTime", ADAgentUtil.contingencyTime);
        editor.putString("contingency", ADAgentUtil.contingency);
        // commit writes synchronously, so a following checkContingency reads these values.
        editor.commit();
        ADAgentUtil.log("setConfigDataToPref End : OK");
    }

}
