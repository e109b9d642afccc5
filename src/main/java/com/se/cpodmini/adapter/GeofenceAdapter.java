/*
 * Declares an empty public class GeofenceAdapter, with no fields or methods.
 */
package com.se.cpodmini.adapter;

public class GeofenceAdapter {
}
