/*
 * Wraps a single boolean visibility flag in an event object.
 */
package com.chinamobile.iot.smarthome.event;

public class IsTabVisibleEvent {
    public boolean visible;

    public IsTabVisibleEvent(boolean visible) {
        this.visible = visible;
    }
}
