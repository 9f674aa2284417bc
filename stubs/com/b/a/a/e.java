// Stand-in for the showcase library's listener (obfuscated "e"): a(g) when an overlay shows, b(g) when it is dismissed.
package com.b.a.a;

public interface e {

    void a(g showcaseView);

    void b(g showcaseView);
}
