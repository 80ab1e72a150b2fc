/*
 * Declares the Java side of a Go binding built on go.Seq. Every public static method except touch
 * is native and implemented in the loaded Go library. The static initializer must run before any
 * of them is called. The two nested proxy classes wrap listener objects that live on the Go side,
 * keyed by an int refnum, so Go can hand them to Java as ProgressListener or CrashListener.
 */
package android;

import go.Seq;

public abstract class Android {
    private Android() {
    }

    public static native String getFlowLine(boolean b);

    public static native void log(String err);

    public static native boolean startT2S(long fd, String socksAddr);

    public static native void stopT2S();

    public static native void startTun2socks(long fd, String socksAddr) throws Exception;

    public static native void stopTun2socks();

    public static native boolean setTimeZone(float tz);

    public static native void startVPN(String netAdapter, String dnsPrimary, String dnsSecondary, boolean ipv6);

    public static native boolean stopVPN();

    public static native boolean stop();

    public static native String decodeAndVerifyFlowline(String flowline);

    public static native String getCachedFlowLine();

    public static native String getFlag();

    public static native void setCacheDir(String path);

    public static native void setAsnName();

    public static native String getAsnName();

    public static native long measurePing();

    public static native void setCrashCallback(CrashListener listener);

    public static native void setProgressListener(ProgressListener listener);

    public static native void setVerboseLogging(boolean enable);

    static {
        // Seq.touch runs first so that Seq's own static setup has happened before the native _init
        // call that follows.
        Seq.touch();
        _init();
    }

    private static native void _init();

    /**
     * Left empty on purpose: calling it only forces the static initializer above, as
     * AndroidWarpClient's static block does.
     */
    public static void touch() {
    }

    /**
     * Stands for a Go-side listener identified by refnum, so each onProgress call goes back into
     * native code.
     */
    private static final class proxyProgressListener implements Seq.Proxy, ProgressListener {
        private final int refnum;

        @Override
        public final int incRefnum() {
            // Adds one Go reference so the object stays alive while handed back to Go, then
            // returns the same refnum.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyProgressListener(int refnum) {
            this.refnum = refnum;
            // Ties the Go reference to this Java object's lifetime.
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void onProgress(String task);
    }

    /**
     * Same refnum scheme as proxyProgressListener, forwarding onCrash to the Go side.
     */
    private static final class proxyCrashListener implements Seq.Proxy, CrashListener {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyCrashListener(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public native void onCrash(String crashType, String exception, String crashLog);
    }
}
