/*
 * Runs the VPN service end to end under Robolectric against a real ss-server process started once
 * for the class with aes-256-cfb. Each test launches the activity, stores the password and port,
 * picks the second server and taps Connect, then builds the service from the intent the activity
 * started. Packets are written into and read from the shadow builder's device channel, playing the
 * kernel's side of the interface. After each test IsRunning is cleared and the test waits for the
 * service to stop itself, so one test's threads do not run into the next.
 */
package com.wellavel.heroes.core;

import static com.wellavel.heroes.socks.HeroesSSActivityTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.wellavel.heroes.socks.HeroesSSActivity;
import com.wellavel.heroes.socks.HeroesSSActivityTest;
import com.wellavel.heroes.socks.ProtectedBaseApplication;
import com.wellavel.heroes.socks.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import tun.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {
    private static final String PASSWORD = "heroes-secret";
    private static final byte[] TUN_IP = {10, 8, 0, 2};
    private static final byte[] LOOPBACK = {127, 0, 0, 1};
    /**
     * The ss-server process; it must be on the PATH for the class to run.
     */
    private static Process shadowsocks;
    private static int shadowsocksPort;

    private ActivityController<HeroesSSActivity> controller;
    private HeroesSSActivity activity;
    private LocalVpnService service;

    @BeforeClass
    public static void startShadowsocksServer() throws Exception {
        // A port found free now, which ss-server then binds.
        shadowsocksPort = freePort();
        shadowsocks = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", String.valueOf(shadowsocksPort),
                "-k", PASSWORD, "-m", "aes-256-cfb").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls at most 200 times at 50 ms, about ten seconds, and fails at once if the process
        // has died.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", shadowsocksPort)) {
                return;
            } catch (Exception notYet) {
                assertTrue("ss-server did not start", i < 200 && shadowsocks.isAlive());
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopShadowsocksServer() {
        shadowsocks.destroy();
    }

    @Before
    public void launch() throws Exception {
        controller = HeroesSSActivityTest.launch();
        activity = controller.get();
    }

    @After
    public void close() throws Exception {
        // Clearing the static flag ends the service's status loop; waiting for stopSelf keeps its
        // teardown from overlapping the next test.
        LocalVpnService.IsRunning = false;
        if (service != null) waitUntil(() -> shadowOf(service).isStoppedBySelf());
        // Delivers the last status posts before the activity is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    /** Sets the account, chooses a server and taps Connect; the consent dialog answers resultCode. */
    private void tapConnect(int port, String method, int resultCode) throws Exception {
        SharedPreferences preferences = ProtectedBaseApplication.getSharedPreferences();
        preferences.edit().putString("pass", PASSWORD).putInt("port", port).commit();
        ((Spinner) activity.findViewById(R.id.serverSpin)).setSelection(1);
        waitUntil(() -> "jp1.proxy-host.example".equals(preferences.getString("IP", "")));
        // Choosing a server stores its method, so an override has to come after the selection.
        if (method != null) preferences.edit().putString("Method", method).commit();
        activity.findViewById(R.id.switchButton).performClick();
        // The consent request is the next activity started for a result; answering it decides
        // whether the activity starts the service.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, resultCode, null);
    }

    /** Connects with consent granted and starts the service from the intent that Home sent. */
    private void connect(int port, String method) throws Exception {
        tapConnect(port, method, Activity.RESULT_OK);
        // The intent carries what the activity set up, so the service reads ProxyUrl as the app
        // would.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(LocalVpnService.class, start).create().startCommand(0, 1).get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String log() {
        ListView list = activity.findViewById(R.id.statusList);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) lines.append(list.getItemAtPosition(i)).append('\n');
        return lines.toString();
    }

    @Test
    public void connectRelaysTcpThroughShadowsocksAndDisconnectStopsIt() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = "hello through the tunnel".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try (Socket client = new Socket()) {
            connect(shadowsocksPort, null);
            waitUntil(() -> text(R.id.serverStatus).equals("Connected"));
            assertEquals("Disconnect", text(R.id.switchButton));
            assertTrue(log().contains("] Connected"));

            client.bind(new InetSocketAddress("127.0.0.1", 0));
            int port = client.getLocalPort();
            // A SYN from the interface address to the HTTP server, as the kernel would write it.
            ShadowVpnServiceBuilder.device.write(ByteBuffer.wrap(packet(6, TUN_IP, port, LOOPBACK, http.getAddress().getPort(), new byte[0])));
            byte[] rewritten = receive();
            // The rewritten destination port, bytes 22 and 23 (offset 2 of the TCP header), is the
            // local TCP server's port.
            int tcpServerPort = ((rewritten[22] & 255) << 8) | (rewritten[23] & 255);
            // The expected packet comes from the HTTP server's address to the interface address,
            // with checksums recomputed from scratch, so the service's checksums are checked too.
            assertArrayEquals(packet(6, LOOPBACK, port, TUN_IP, tcpServerPort, new byte[0]), rewritten);

            // The socket is already bound to the SYN's source port, so the port the service
            // accepts matches the session recorded from the SYN.
            client.connect(new InetSocketAddress("127.0.0.1", tcpServerPort));
            client.setSoTimeout(10000);
            byte[] request = "GET / HTTP/1.0\r\nHost: test\r\n\r\n".getBytes(StandardCharsets.UTF_8);
            client.getOutputStream().write(request);
            String response = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(response, response.startsWith("HTTP/1.1 200") && response.endsWith("hello through the tunnel"));
            // Rates below 1000 bytes/s read in bytes.
            waitUntil(() -> text(R.id.bytes_out).equals(request.length + " B"));
            waitUntil(() -> text(R.id.bytes_in).matches("[1-9]\\d* B"));

            activity.findViewById(R.id.switchButton).performClick();
            waitUntil(() -> text(R.id.serverStatus).equals("Disconnected"));
            assertEquals("Connect", text(R.id.switchButton));
            // Tapping the switch clears IsRunning, so the service stops itself without help from
            // close.
            waitUntil(() -> shadowOf(service).isStoppedBySelf());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void dnsQueryGoesThroughTheTunnelAsTcpAndComesBackAsUdp() throws Exception {
        byte[] dnsIp = {127, 0, 0, 2};
        // A plain TCP responder stands in for the DNS server the query names, since the service
        // forwards queries as DNS over TCP.
        try (ServerSocket responder = new ServerSocket(53, 1, InetAddress.getByAddress(dnsIp))) {
            new Thread(() -> {
                try (Socket socket = responder.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // Reads the 2-byte length and the query, then answers "answer:" plus the query
                    // behind a new length.
                    byte[] query = new byte[in.readUnsignedShort()];
                    in.readFully(query);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeShort(query.length + 7);
                    out.writeBytes("answer:");
                    out.write(query);
                } catch (Exception ignored) {
                }
            }).start();
            connect(shadowsocksPort, null);
            waitUntil(() -> text(R.id.serverStatus).equals("Connected"));
            byte[] query = "example query".getBytes(StandardCharsets.UTF_8);
            // A UDP datagram from port 5353 to port 53 of the responder's address; the payload is
            // opaque to the service.
            ShadowVpnServiceBuilder.device.write(ByteBuffer.wrap(packet(17, TUN_IP, 5353, dnsIp, 53, query)));
            byte[] answer = "answer:example query".getBytes(StandardCharsets.UTF_8);
            // The reply must swap addresses and ports and carry the decrypted answer with no UDP
            // checksum.
            assertArrayEquals(packet(17, dnsIp, 53, TUN_IP, 5353, answer), receive());
        }
    }

    @Test
    public void refusedConsentUnreachableServerAndUnsupportedMethodLeaveItDisconnected() throws Exception {
        // A refused consent leaves the button as it was and starts no service.
        tapConnect(shadowsocksPort, null, Activity.RESULT_CANCELED);
        assertEquals("Connect", text(R.id.switchButton));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A port found free has no listener, so the service's first connect fails.
        connect(freePort(), null);
        waitForFailure("Server jp1.proxy-host.example:\\d+ unreachable");
        // rc4-md5 is not among the service's methods, so the start stops before any connection.
        connect(shadowsocksPort, "rc4-md5");
        waitForFailure("Unsupported method: rc4-md5");
        assertFalse(log().contains("] Connected"));
    }

    /** Waits for the log line that tells why, then "Disconnected", and the service stopping itself. */
    private void waitForFailure(String reason) throws Exception {
        // The last line must be the timestamped Disconnected, coming after the line with the
        // reason.
        waitUntil(() -> log().matches("(?s).*] " + reason + ".*\n\\[\\d\\d:\\d\\d] Disconnected\n"));
        assertEquals("Disconnected", text(R.id.serverStatus));
        assertEquals("Connect", text(R.id.switchButton));
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void keepAliveHoldsAWakeLockWhileConnectedWhenChecked() throws Exception {
        // The keep-alive checkbox makes the activity also start KeepAliveService.
        activity.findViewById(R.id.ckkeep).performClick();
        connect(shadowsocksPort, null);
        waitUntil(() -> text(R.id.serverStatus).equals("Connected"));
        // connect already took the VPN service's intent, so the next started service is the
        // keeper's.
        Intent keepAlive = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), keepAlive.getComponent().getClassName());
        ServiceController<KeepAliveService> keeper = Robolectric.buildService(KeepAliveService.class, keepAlive).create().startCommand(0, 1);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        activity.findViewById(R.id.switchButton).performClick();
        waitUntil(() -> text(R.id.serverStatus).equals("Disconnected"));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(KeepAliveService.class.getName(), stopped.getComponent().getClassName());
        // Destroying the keeper is what releases the wake lock.
        keeper.destroy();
        assertFalse(wakeLock.isHeld());
    }

    private static int freePort() throws Exception {
        // The socket closes on return, so the port is free but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The next packet that the service writes into the device. */
    private static byte[] receive() throws Exception {
        // The device is a datagram channel, so each receive gets exactly one packet the service
        // wrote.
        DatagramSocket socket = ShadowVpnServiceBuilder.device.socket();
        socket.setSoTimeout(10000);
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** An IPv4 packet as the kernel writes it: a TCP SYN (protocol 6) or a UDP datagram (17, no checksum). */
    private static byte[] packet(int protocol, byte[] source, int sourcePort, byte[] destination, int destinationPort, byte[] data) {
        int length = 20 + (protocol == 6 ? 20 : 8) + data.length;
        // Header with TOS 0, identification and flags 0, TTL 64 and a zero checksum, filled in
        // below.
        ByteBuffer b = ByteBuffer.allocate(length).put((byte) 0x45).put((byte) 0).putShort((short) length).putInt(0)
                .put((byte) 64).put((byte) protocol).putShort((short) 0).put(source).put(destination)
                .putShort((short) sourcePort).putShort((short) destinationPort);
        if (protocol == 6) {
            // Sequence 1, data offset 0x50 for a 20-byte header, flags 2 (SYN), window 65535, zero
            // checksum and urgent pointer.
            b.putInt(1).putInt(0).put((byte) 0x50).put((byte) 2).putShort((short) 65535).putInt(0);
        } else {
            b.putShort((short) (8 + data.length)).putShort((short) 0);
        }
        b.put(data).putShort(10, checksum(b.array(), 0, 20, 0));
        // The TCP checksum at 36 = 20 + 16 adds the pseudo-header: both addresses, protocol 6 and
        // the TCP length.
        if (protocol == 6) b.putShort(36, checksum(b.array(), 20, length - 20, sum(b.array(), 12, 8) + 6 + length - 20));
        return b.array();
    }

    private static short checksum(byte[] p, int offset, int length, long sum) {
        sum += sum(p, offset, length);
        while (sum > 0xffff) sum = (sum & 0xffff) + (sum >> 16);
        return (short) ~sum;
    }

    private static long sum(byte[] p, int offset, int length) {
        long sum = 0;
        // Reads whole word pairs only; callers sum just the 20-byte header, the 8 address bytes
        // and a TCP segment with no data, all even in length.
        for (int i = 0; i < length; i += 2) sum += ((p[offset + i] & 255) << 8) | (p[offset + i + 1] & 255);
        return sum;
    }
}
