// Stand-in for the showcase library's config (obfuscated "l"): the delay before each item of a sequence shows.
package com.b.a.a;

public class l {
    long delay;

    public void a(long delay) {
        this.delay = delay;
    }
}
