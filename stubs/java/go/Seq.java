/*
 * Stand-in for go.Seq, the binding runtime that the generated classes expect; the real one is
 * not served by any registry here. It loads the native stand-in library and counts handles.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public abstract class Seq {
    private static final Map<Integer, Integer> handles = new HashMap<>();

    static {
        System.loadLibrary("gojni");
    }

    private Seq() {
    }

    /** Only forces the class initialisation above. */
    public static void touch() {
    }

    /** A Java object that stands for a native one, identified by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    /** Counts a new Java handle on the native object refnum. */
    public static synchronized void trackGoRef(int refnum, Object obj) {
        handles.merge(refnum, 1, Integer::sum);
    }

    /** Counts one more reference to refnum, handed out by obj. */
    public static synchronized void incGoRef(int refnum, Object obj) {
        handles.merge(refnum, 1, Integer::sum);
    }
}
