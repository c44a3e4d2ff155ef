// Stand-in for the native helper XmErrCache (native SDK): writes the process-wide last error.
package com.nordaren.core.play;

import com.nordaren.stub.StandIn;

public class XmErrCache {
    public static void native_cacheErrData(int errId, int errCode, String msg) {
        StandIn.get().fail(errId, errCode, msg);
    }
}
