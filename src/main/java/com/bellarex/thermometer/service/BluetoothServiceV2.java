/*
 * Declares an empty class with no fields or methods in the service package.
 */
package com.bellarex.thermometer.service;

public class BluetoothServiceV2 {
}
