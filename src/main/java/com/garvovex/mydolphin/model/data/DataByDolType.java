/*
 * Maps an integer doltype code to lookup data for a device: a map of which named modes are
 * enabled, a list of three numeric hour values, and a display name string. Each method is its own
 * chain of if tests on the code and they share no state, so the three can be called in any order.
 * A code that no test matches yields an empty map, an empty list or "Unknown".
 */
package com.garvovex.mydolphin.model.data;

import java.util.ArrayList;
import java.util.HashMap;

public class DataByDolType{
    /**
     * Builds a new map on each call. Codes 4000 and 0 enable all five keys, and 3016 differs only
     * in setting "fast" to false. Any other code returns an empty map, so a caller's get on any
     * key then returns null rather than false.
     */
    public HashMap<String,Boolean> getModes(int doltype){
        HashMap<String,Boolean> modes = new HashMap<String,Boolean>();
        if(doltype == 4000) {
            modes.put("regular",true);
            modes.put("fast",true);
            modes.put("floor",true);
            modes.put("water",true);
            modes.put("ultra",true);
        }
        if(doltype == 3016){
            modes.put("regular",true);
            modes.put("fast",false);
            modes.put("floor",true);
            modes.put("water",true);
            modes.put("ultra",true);
        }
        if(doltype == 0){
            modes.put("regular",true);
            modes.put("fast",true);
            modes.put("floor",true);
            modes.put("water",true);
            modes.put("ultra",true);
        }
        return modes;
    }

    /**
     * Each known code gives three ascending values: 4000 or 0 gives [90.0, 120.0, 150.0], and 3016
     * gives [90.0, 150.0, 210.0]. Any other code gives an empty list, so callers that index into
     * it must check its size first.
     */
    public ArrayList<Double> getHours(int doltype){
        ArrayList<Double> hours = new ArrayList<Double>();
        if(doltype == 4000 || doltype == 0) {
            hours.add(90.0);
            hours.add(120.0);
            hours.add(150.0);
        }
        if(doltype == 3016){
            hours.add(90.0);
            hours.add(150.0);
            hours.add(210.0);
        }
        return hours;
    }

    /**
     * Each listed code appears in one test only, so at most one assignment fires and its string
     * replaces the "Unknown" default: 3016 returns "M5 gyro BLE", while 5000 returns "Unknown".
     * The tests are independent ifs rather than else-ifs, so a repeated code added further down
     * would win over the earlier one. Some codes share a string, such as 2001, 3001 and 3010.
     */
    public String getName(int doltype){
        String name = "Unknown";
        if (901 == doltype) {
            name = "EVERBLUE - S";
        }
        if (902 == doltype) {
            name = "DIAGNOSTIC SCP";
        }
        if (903 == doltype) {
            name = "EVERBLUE - M";
        }

        if (908 == doltype) {
            name = "SELECT";
        }

        if (2001 == doltype) {
            name = "DIAGONSTIC";
        }

        if (2002 == doltype)  {
            name = "DYNAMIC";
        }
        if (2005 == doltype) {
            name = "DIAGONSTIC AC - S";
        }

        if (2007 == doltype) {
            name = "WIZARD";
        }

        if (2008 == doltype) {
            name = "MAGIC";
        }

        if (2009 == doltype) {
            name = "MAGIC LUMINOUS";
        }

        if (2021 == doltype) {
            name = "OEM";
        }

        if (2022 == doltype)  {
            name = "SUPER SUCTION";
        }

        if (2101 == doltype) {
            name = "DIAGNOSTIC 1H-3H";
        }

        if (2222 == doltype) {
            name = "2X2 - L";
        }

        if (3001 == doltype) {
            name = "DIAGONSTIC";
        }

        if (3002 == doltype) {
            name = "DYNAMIC";
        }

        if (3003 == doltype) {
            name = "DYNAMIC PLUS, M4";
        }

        if (3004 == doltype) {
            name = "DYNAMIC PRO";
        }

        if (3005 == doltype) {
            name = "DIAGONSTIC AC - M";
        }

        if (3006 == doltype) {
            name = "DYNAMIC VIRTUOSO";
        }

        if (3007 == doltype) {
            name = "NATURAL BIO";
        }

        if (3008 == doltype) {
            name = "DB 4";
        }

        if (3009 == doltype) {
            name = "Diagnostic Basic";
        }

        if (3010 == doltype) {
            name = "DIAGONSTIC";
        }

        if (3011 == doltype) {
            name = "DB AC";
        }

        if (3012 == doltype) {
            name = "Diagnoastic 2009";
        }

        if (3013 == doltype) {
            name = "Dynamic 2009";
        }

        if (3014 == doltype) {
            name = "DB KATAR";
        }

        if (3015 == doltype) {
            name = "DB KATAR AC";
        }

        if (3016 == doltype) {
            name = "M5 gyro BLE";
        }

        if (3333 == doltype) {
            name = "Wave";
        }

        if (3334 == doltype) {
            name = "Wave 200";
        }

        if (3335 == doltype) {
            name = "Wave 150";
        }

        if (4000 == doltype) {
            name = "M2";
        }

        if (4001 == doltype) {
            name = "M1";
        }

        if (4002 == doltype) {
            name = "PLUSBATTERY-";
        }
        if (4003 == doltype) {
            name = "PROX - BATTERY";
        }
        return name;
    }
}
