package com.se.cpodmini.model;

/**
 * Element type of ResultList.userIdNameUsers. Nothing in the app reads its fields.
 */
public class UserIdNameUser {
}
