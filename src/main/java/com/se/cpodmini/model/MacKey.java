package com.se.cpodmini.model;

/**
 * Element type of the "macKeys" preference list, stored with Gson. No fields are read or written
 * anywhere in the app.
 */
public class MacKey {
}
