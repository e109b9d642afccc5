/*
 * Declares seven private static final int constants, named ca1 through ca7, and no other members.
 */
package com.se.cpodmini.utils;

public class ResourceMapper {

    private static final int ca1 = 2131230832;
    private static final int ca2 = 2131230867;
    private static final int ca3 = 2131231303;
    private static final int ca4 = 2131230835;
    private static final int ca5 = 2131231359;
    private static final int ca6 = 2131230813;
    private static final int ca7 = 2131230871;

}
