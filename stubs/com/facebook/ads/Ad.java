// Stand-in for Facebook Audience Network's Ad: the type of an ad handed to its listener.
package com.facebook.ads;

public interface Ad {
}
