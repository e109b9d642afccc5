/*
 * Builds a numeric tracker id from a decimal major and minor by joining the major's 16 zero-padded
 * bits with the top 8 bits of the minor.
 */
package com.se.cpodmini.utils;

import android.util.Log;

public class TrackerIdGenerator {

	public TrackerIdGenerator() {
		
	}
	
	/**
	 * For major "1" and minor "256", 0000000000000001 followed by 00000001 gives binary 257. For
	 * 16-bit inputs this equals major*256 plus minor/256 rounded down.
	 */
	public static  String generateTrackerId(String major,String minor){
		int part1 = Integer.parseInt(major);
		int part2 = Integer.parseInt(minor);
	
		String id = "";
		String id1 = Integer.toBinaryString(part1);
		String id2 = Integer.toBinaryString(part2);
		
		if(id1.length() < 16){
			id1 = reminingByteAppender(id1);
		}
		if(id2.length() < 16){
			id2 = reminingByteAppender(id2);
		}
		
		// only the upper half of the minor's 16 bits is used
		String id2Half = id2.substring(0, (id2.length() / 2));
		Log.i("major --->", major);
		Log.i("minor --->", id2);
		Log.i("id part1 --->", id1);
		Log.i("id part2 1 --->", id2);
		Log.i("id part2 --->", id2Half);
		id = id1+id2Half;
		
		id = Integer.toString(Integer.parseInt(id, 2));

		return id;
	}
	
	/**
	 * Left-pads a binary string with zeros to 16 characters; a string of 16 or more characters is
	 * returned unchanged.
	 */
	private static String reminingByteAppender(String id) {
		String result = "";
		String append_string = "";
		int no_of_zeroes = 0;
		no_of_zeroes = 16 - id.length(); 
		
		for(int i=1;i<=no_of_zeroes;i++){
			append_string += "0";
		}
		
		result = append_string+id;
		return result;

	}
}
