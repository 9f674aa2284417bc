// Stand-in for Facebook Audience Network's AdSettings: addTestDevice(String) names a test device, which changes
// nothing when no ad is ever served.
package com.facebook.ads;

public class AdSettings {

    public static void addTestDevice(String deviceId) {
    }
}
