// Stand-in for the TapAd (Dirichlet) ad SDK's settings (an ad network is not rebuilt here):
// nothing here reads them back.
package com.tapsdk.tapad.group;

public class DirichletAdConfig {
    public static class Builder {
        public Builder withMediaId(long mediaId) {
            return this;
        }

        public Builder withMediaName(String mediaName) {
            return this;
        }

        public Builder withMediaKey(String mediaKey) {
            return this;
        }

        public Builder withCustomController(DirichletAdCustomController controller) {
            return this;
        }

        public Builder withData(String data) {
            return this;
        }

        public Builder enableDebug(boolean debug) {
            return this;
        }

        public DirichletAdConfig build() {
            return new DirichletAdConfig();
        }
    }
}
