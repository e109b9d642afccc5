/*
 * Holds an alarm's type string and its enabled, triggered, inactive and visible flags, all false
 * until set. The enabled, triggered and inactive flags each have both a get and an is accessor
 * that read the same field, while visible has only isVisible.
 */
package com.se.cpodmini.model;

public class Alarm {

    private boolean enabled;
    private boolean triggered;

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getTriggered() {
        return triggered;
    }

    public boolean getInactive() {
        return inactive;
    }

    public String getType() {
        return type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public void setType(String type) {
        this.type = type;
    }

    private boolean inactive;
    private String type;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public boolean isInactive() {
        return inactive;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private boolean visible;

}
