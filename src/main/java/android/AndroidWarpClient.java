/*
 * Wraps a Go-side client object by its refnum. The public constructor asks __New for a fresh
 * object, while the package-private one adopts an existing reference. Its static block runs
 * Android's initializer first, so the native code is ready before __New is called.
 */
package android;

import go.Seq;

import java.util.Arrays;

public final class AndroidWarpClient implements Seq.Proxy {
    static {
        Android.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    AndroidWarpClient(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public AndroidWarpClient() {
        // trackGoRef must follow __New so the new Go reference is tracked with this object.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    @Override
    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof AndroidWarpClient)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("AndroidWarpClient").append("{");
        return b.append("}").toString();
    }
}
