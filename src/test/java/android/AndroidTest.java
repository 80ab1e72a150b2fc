/*
 * Exercises the static Android binding end to end through its public calls: flowline fetching,
 * caching and verification, VPN start and stop, the SOCKS tunnel, time zone and network identity.
 * Before each test, the progress listener and crash callback are pointed at this instance's lists.
 * After each test, everything is stopped and the listeners, verbose logging and cache directory
 * are reset, because the binding keeps that state statically across tests. With order annotations,
 * the one test that has an order runs before all unannotated ones, so it sees the binding
 * untouched.
 */
package android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AndroidTest {
    /**
     * Descriptor 2 is standard error, which is open in any test process, so it can pass for a TUN
     * descriptor.
     */
    private static final long OPEN_FD = 2;

    /**
     * JUnit creates a new instance per test by default, so both lists start empty in every test.
     */
    private final List<String> steps = new ArrayList<>();
    private final List<String[]> crashes = new ArrayList<>();

    @BeforeEach
    void listen() {
        Android.setProgressListener(steps::add);
        Android.setCrashCallback((type, exception, log) -> crashes.add(new String[] {type, exception, log}));
    }

    @AfterEach
    void reset() {
        Android.stop();
        Android.setProgressListener(null);
        Android.setCrashCallback(null);
        Android.setVerboseLogging(false);
        // An empty directory means no caching, as the rejection test relies on.
        Android.setCacheDir("");
    }

    @Test
    @Order(1)
    void startsEmpty() {
        assertEquals("", Android.getAsnName());
        assertEquals("", Android.getCachedFlowLine());
        assertEquals(-1, Android.measurePing());
        assertFalse(Android.stop());
    }

    @Test
    void eachClientHandleHasItsOwnRefnum() {
        AndroidWarpClient a = new AndroidWarpClient();
        AndroidWarpClient b = new AndroidWarpClient();
        // Refnums differ per handle, yet equality ignores them.
        assertNotEquals(a.incRefnum(), b.incRefnum());
        assertEquals(a, b);
    }

    @Test
    void flowlineIsServedCachedAndVerified(@TempDir Path cache) throws Exception {
        Android.setCacheDir(cache.toString());
        String flowline = Android.getFlowLine(false);
        String served = Files.readString(Path.of(System.getenv("STUB_FLOWLINE_FILE")));
        assertEquals(served, Android.decodeAndVerifyFlowline(flowline));
        assertEquals(flowline, Android.getCachedFlowLine());
        assertEquals(flowline, Android.getFlowLine(false));
        // Only the first call fetched and cached; the second was served from the cache without
        // reporting steps.
        assertEquals(List.of("fetching flowline", "caching flowline"), steps);
        // Forcing a refetch repeats both steps, giving four in total.
        assertEquals(flowline, Android.getFlowLine(true));
        assertEquals(4, steps.size());
    }

    @Test
    void alteredOrForeignFlowlineIsRejected() {
        Android.setCacheDir("");
        String flowline = Android.getFlowLine(true);
        char last = flowline.charAt(flowline.length() - 1);
        // A dropped first character, a flipped last digit, a short numeric string and arbitrary
        // text must all decode to the empty string.
        assertEquals("", Android.decodeAndVerifyFlowline(flowline.substring(1)));
        assertEquals("", Android.decodeAndVerifyFlowline(
                flowline.substring(0, flowline.length() - 1) + (last == '0' ? '1' : '0')));
        assertEquals("", Android.decodeAndVerifyFlowline("78.00000000"));
        assertEquals("", Android.decodeAndVerifyFlowline("no flowline"));
        // With no cache directory, even the successful fetch above leaves nothing cached.
        assertEquals("", Android.getCachedFlowLine());
    }

    @Test
    void vpnStartsReportsStepsAndStops() {
        Android.startVPN("tun0", "1.1.1.1", "2606:4700::1111", true);
        assertEquals("VPN started", steps.get(steps.size() - 1));
        assertTrue(crashes.isEmpty());
        assertTrue(Android.stopVPN());
        assertFalse(Android.stopVPN());
    }

    @Test
    void vpnWithBadSettingsReportsCrashAndStaysDown() {
        Android.log("before the crash");
        Android.startVPN("", "1.1.1.1", "8.8.8.8", false);
        Android.startVPN("tun0", "1.1.1.1", "2606:4700::1111", false);
        Android.startVPN("tun0", "dns.example", "8.8.8.8", true);
        // The causes are an empty adapter, an IPv6 secondary without the IPv6 flag, and a hostname
        // as primary; each crash message starts with the offending value and a space.
        assertEquals(3, crashes.size());
        assertEquals("startVPN", crashes.get(0)[0]);
        assertEquals("no network adapter given", crashes.get(0)[1]);
        // The crash log carries earlier log lines followed by the error.
        assertTrue(crashes.get(0)[2].contains("before the crash\nno network adapter given"));
        assertTrue(crashes.get(1)[1].startsWith("2606:4700::1111 "));
        assertTrue(crashes.get(2)[1].startsWith("dns.example "));
        assertFalse(Android.stopVPN());
    }

    @Test
    void verboseLoggingLogsProgressSteps() {
        Android.setVerboseLogging(true);
        Android.startVPN("", "1.1.1.1", "8.8.8.8", false);
        // Verbose mode writes progress steps such as "checking settings" into the log ahead of the
        // error.
        assertTrue(crashes.get(0)[2].endsWith("checking settings\nno network adapter given\n"));
    }

    @Test
    void clearedProgressListenerHearsNothing() {
        Android.setProgressListener(null);
        Android.startVPN("tun0", "1.1.1.1", "8.8.8.8", false);
        assertTrue(steps.isEmpty());
    }

    @Test
    void tunnelConnectsToSocksAndIsPinged() throws Exception {
        // The kernel completes connections into the backlog without accept(), so connecting to
        // this socket succeeds.
        try (ServerSocket socks = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String address = "127.0.0.1:" + socks.getLocalPort();
            assertTrue(Android.startT2S(OPEN_FD, address));
            assertTrue(Android.measurePing() >= 0);
            Android.stopT2S();
            assertEquals(-1, Android.measurePing());
            // This variant returns nothing, so success is checked through stop() returning true
            // once.
            Android.startTun2socks(OPEN_FD, address);
            assertTrue(Android.stop());
            assertFalse(Android.stop());
        }
    }

    @Test
    void tunnelFailsOnClosedDescriptorOrUnreachableSocks() throws Exception {
        String address;
        try (ServerSocket socks = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            address = "127.0.0.1:" + socks.getLocalPort();
            // An unopened descriptor makes the start fail even with a reachable SOCKS server.
            assertFalse(Android.startT2S(987654, address));
            assertTrue(Android.startT2S(OPEN_FD, address));
        }
        // The listener is closed here, so the running tunnel can no longer measure a ping.
        assertEquals(-1, Android.measurePing());
        Android.stopTun2socks();
        assertFalse(Android.startT2S(OPEN_FD, address));
        // Unlike startT2S, this variant throws, with a message starting with the address.
        Exception e = assertThrows(Exception.class, () -> Android.startTun2socks(OPEN_FD, address));
        assertTrue(e.getMessage().startsWith(address + ": connect failed"));
        assertFalse(Android.startT2S(OPEN_FD, "no port"));
        assertFalse(Android.stop());
    }

    @Test
    void timeZoneIsKeptWithinRange() {
        // Offsets from -12 to 14 inclusive are accepted; anything past either end is refused.
        assertTrue(Android.setTimeZone(-12));
        assertTrue(Android.setTimeZone(14));
        assertFalse(Android.setTimeZone(-12.5f));
        assertFalse(Android.setTimeZone(14.25f));
    }

    @Test
    void networkIdentityComesFromLookup() {
        Android.setAsnName();
        assertEquals(System.getenv("STUB_ASN_NAME"), Android.getAsnName());
        assertEquals("DE", Android.getFlag());
    }
}
