// Stand-in for Google Mobile Ads' AdRequest and its Builder: a request with nothing in it.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
