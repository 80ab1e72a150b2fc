import android.Android;

import java.nio.file.Files;
import java.util.TimeZone;

/**
 * Uses the binding as the app does. Arguments: adapter, primary DNS, secondary DNS, and
 * optionally a SOCKS address host:port to tunnel to.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Android.setCacheDir(Files.createTempDirectory("cache").toString());
        Android.setProgressListener(task -> System.out.println("progress: " + task));
        Android.setCrashCallback((type, exception, log) ->
                System.out.println("crash in " + type + ": " + exception + "\nrecent log:\n" + log));

        String flowline = Android.getFlowLine(true);
        System.out.println("flowline: " + flowline);
        System.out.println("decoded: " + Android.decodeAndVerifyFlowline(flowline));

        Android.setTimeZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f);
        Android.setAsnName();
        System.out.println("ASN: " + Android.getAsnName() + ", flag: " + Android.getFlag());

        Android.startVPN(args[0], args[1], args[2], args[1].contains(":") || args[2].contains(":"));
        System.out.println("stopVPN: " + Android.stopVPN());

        if (args.length > 3) {
            // Standard output stands for the TUN device's descriptor, which the app would pass.
            System.out.println("startT2S: " + Android.startT2S(1, args[3]));
            System.out.println("ping ms: " + Android.measurePing());
            Android.stopT2S();
        }
    }
}
