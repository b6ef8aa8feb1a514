/*
 * Bean that ties a device serial number and device name to an application id, with a getter and
 * setter for each.
 */
package com.chinamobile.iot.smarthome.model;

public class DeviceAppID {
    private String mSn;
    private String mDevName;
    private String mApplicationId;
    
    /**
     * The parameter order is sn, applicationId, devName; swapping the last two Strings still
     * compiles, so callers must keep this order.
     */
    public DeviceAppID(String sn, String applicationId,String devName) {
        mSn = sn;
        mApplicationId = applicationId;
        mDevName = devName;
    }
    
    public void setSn(String sn) {
        mSn = sn;
    }
    
    public String getSn() {
        return mSn;
    }

    public void setDevName(String devName) {
        mDevName = devName;
    }
    
    public String getDevName() {

        return mDevName;
    }
    
    public void setApplicationId(String applicationId) {
        mApplicationId = applicationId;
    }
    
    public String getApplicationId() {
        return mApplicationId;
    }
}
