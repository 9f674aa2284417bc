// Stand-in for Facebook Audience Network's ad settings (obfuscated "g"): a(String) names a test device, which
// changes nothing when no ad is ever served.
package com.facebook.ads;

public class g {

    public static void a(String deviceId) {
    }
}
