/*
 * Gives Gson the full List<Alarm> type, which this subclass keeps at runtime.
 */
package com.se.cpodmini

import com.google.gson.reflect.TypeToken
import com.se.cpodmini.model.Alarm

class AlarmListType : TypeToken<List<Alarm>>(){
}
