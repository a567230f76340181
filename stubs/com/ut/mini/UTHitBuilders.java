// Stand-in for the UT analytics hit builders: collect fields into a map for UTTracker.send.
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class UTHitBuilders {

    public static class UTHitBuilder {

        protected final Map<String, String> mFields = new HashMap<String, String>();

        public Map<String, String> build() {
            return new HashMap<String, String>(mFields);
        }
    }

    public static class UTControlHitBuilder extends UTHitBuilder {

        public UTControlHitBuilder(String page, String control) {
            mFields.put("page", page);
            mFields.put("control", control);
        }
    }
}
