/*
 * Holds public, mutable UUID strings for GATT lookups, some full 128-bit forms and some
 * eight-digit prefixes, plus lookup, which returns the part of a UUID string before its first
 * hyphen.
 */
package com.bellarex.thermometer.service;

/**
 * GATT UUID constants and a helper that returns the first segment of a UUID string.
 */
public class GattAttributes {
    public static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static String WRITE_CHARACTERISTIC_CONFIG = "00002901-0000-1000-8000-00805f9b34fb";
    public static String BATTERY_UUID = "0000180f";
    public static String[] BATTERY_HANDLER_UUID = new String[]{"00002a19"};
    public static String TEMPERATURE_UUID = "0000ffa0";
    public static String[] TEMPERATURE_HANDLER_UUID = new String[]{"0000ffa1","0000ffa3"};
    public static String ALARM_UUID = "00001802";
    public static String[] ALARM__HANDLER_UUID = new String[]{"00002a06"};

    /**
     * Example: 00002902-0000-1000-8000-00805f9b34fb gives 00002902, the prefix form; a string
     * without hyphens comes back whole.
     */
    public static String lookup(String uuid) {
        String[] spilits = uuid.split("-");
        return spilits!=null&&spilits.length>0?spilits[0]:null;
    }
}
