/*
 * Carries one account's settings row: four on/off switches, two long time values and a wallpaper
 * id, all passed positionally to the constructor. Only the message-blocking switch, the rest-eyes
 * switch and the protect-eyes time can be changed afterwards through setters. The anti-blue-ray
 * switch, the charge-protection switch, the last start time and the wallpaper id keep their
 * constructed values.
 */
package com.ralsalia.kidsmode.kidsmode.data.dao;

public class AccountSettingsDbItem {
    private boolean blockMsgSwitch;
    private boolean restEyesSwitch;
    private boolean antiBlueRaySwitch;
    private boolean chargeProtectionSwitch;
    private long protectEyesTime;
    private long lastProEyeStartTime;
    private int wallpaperId;

    /**
     * Four booleans in a row are followed by two longs, so a swapped argument still compiles and
     * silently lands in the wrong field; the parameter order matches the field order above.
     */
    public AccountSettingsDbItem(boolean blockMsgSwitch, boolean restEyesSwitch, boolean antiBlueRaySwitch,
                                 boolean chargeProtectionSwitch, long protectEyesTime, long lastProEyeStartTime,
                                 int wallpaperId) {
        this.blockMsgSwitch = blockMsgSwitch;
        this.restEyesSwitch = restEyesSwitch;
        this.antiBlueRaySwitch = antiBlueRaySwitch;
        this.chargeProtectionSwitch = chargeProtectionSwitch;
        this.protectEyesTime = protectEyesTime;
        this.lastProEyeStartTime = lastProEyeStartTime;
        this.wallpaperId = wallpaperId;
    }

    public boolean isBlockMsgSwitch() {
        return blockMsgSwitch;
    }

    public void setBlockMsgSwitch(boolean blockMsgSwitch) {
        this.blockMsgSwitch = blockMsgSwitch;
    }

    public boolean isRestEyesSwitch() {
        return restEyesSwitch;
    }

    public void setRestEyesSwitch(boolean restEyesSwitch) {
        this.restEyesSwitch = restEyesSwitch;
    }

    public long getProtectEyesTime() {
        return protectEyesTime;
    }

    public void setProtectEyesTime(long protectEyesTime) {
        this.protectEyesTime = protectEyesTime;
    }

    public long getLastProEyeStartTime() {
        return lastProEyeStartTime;
    }

    public boolean isAntiBlueRaySwitch() {
        return antiBlueRaySwitch;
    }

    public boolean isChargeProtectionSwitch() {
        return chargeProtectionSwitch;
    }

    public int getWallpaperId() {
        return wallpaperId;
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        // Lists the values in constructor order without field names, for example
        // "AccountSettingsDbItem[true,false,false,true,1200,0,2]", so reading the output depends
        // on knowing that order.
        sb.append("AccountSettingsDbItem[")
                .append(blockMsgSwitch).append(",")
                .append(restEyesSwitch).append(",")
                .append(antiBlueRaySwitch).append(",")
                .append(chargeProtectionSwitch).append(",")
                .append(protectEyesTime).append(",")
                .append(lastProEyeStartTime).append(",")
                .append(wallpaperId).append("]");
        return sb.toString();
    }
}
