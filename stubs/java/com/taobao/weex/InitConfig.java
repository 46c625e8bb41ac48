// Stand-in for the Weex SDK (com.taobao.weex): engine options; this stand-in has none.
package com.taobao.weex;

public class InitConfig {
    public static class Builder {
        public InitConfig build() {
            return new InitConfig();
        }
    }
}
