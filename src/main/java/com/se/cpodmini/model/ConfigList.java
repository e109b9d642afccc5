/*
 * Wraps a list of ConfigParam entries that starts empty and is returned directly, so callers
 * change it in place.
 */
package com.se.cpodmini.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigList {
    private List<ConfigParam> resultList = new ArrayList<>();
    public List<ConfigParam> getConfigParam() {
        return resultList;
    }
    public void setResultList(List<ConfigParam> resultList) {
        this.resultList = resultList;
    }
}
