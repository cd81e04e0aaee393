// Stand-in for the TapAd (Dirichlet) ad SDK's ad request (an ad network is not rebuilt here).
package com.tapsdk.tapad.group;

public class DirichletAdRequest {
    public static class Builder {
        public Builder withSpaceId(long spaceId) {
            return this;
        }

        public DirichletAdRequest build() {
            return new DirichletAdRequest();
        }
    }
}
