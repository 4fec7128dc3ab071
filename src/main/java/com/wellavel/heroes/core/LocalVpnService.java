/*
 * Runs a VPN that captures all IPv4 traffic on a TUN interface and relays it through a Shadowsocks
 * server, encrypting with AES in CFB mode. run parses ProxyUrl, derives the key, checks that the
 * server answers, establishes the interface, then starts readTun and acceptConnections. readTun
 * rewrites each TCP packet so the kernel delivers the connection to the local ServerSocket and
 * records the real destination in sessions under the client's port; relay looks that port up when
 * the connection is accepted. UDP queries to port 53 are resolved each on its own thread and
 * answered with packets built from scratch. The static IsRunning flag ties the threads together:
 * clearing it, or a failure in readTun, ends the status loop in run, which tears everything down.
 */
package com.wellavel.heroes.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.wellavel.heroes.socks.R;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sends the phone's traffic through the Shadowsocks server that ProxyUrl names
 * (ss://method:password@host:port). Each outgoing TCP packet read from the TUN interface is
 * rewritten so that the kernel hands the connection to the local TCP server, which finds the
 * original destination by the client's port and relays the connection through the Shadowsocks
 * server; replies are rewritten back. DNS queries (UDP to port 53) go through the same tunnel as
 * DNS over TCP, and the answer is written back as a UDP packet.
 */
public class LocalVpnService extends VpnService implements Runnable {
    public static LocalVpnService Instance;
    /**
     * Read once at the start of run; a null value becomes the text "null" through String.valueOf,
     * which fails the pattern and ends the start with "Invalid ProxyUrl".
     */
    public static String ProxyUrl;
    /**
     * Shared by every thread here and by the activity: onStartCommand sets it, and clearing it
     * from anywhere ends the status loop in run and the readTun loop at its next packet.
     */
    public static boolean IsRunning = false;

    // A set, since a fragment registers again each time its view is made anew.
    private static final Set<onStatusChangedListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * The position of the method in this list sets the key length in run: 16 + 8 × index, so 16,
     * 24 or 32 bytes.
     */
    private static final List<String> METHODS = Arrays.asList("aes-128-cfb", "aes-192-cfb", "aes-256-cfb");
    /**
     * Address of the TUN interface; each rewritten TCP packet is addressed to it so that the
     * kernel delivers it to tcpServer.
     */
    private static final byte[] LOCAL_IP = {10, 8, 0, 2};

    private final SecureRandom random = new SecureRandom();
    /** The original destination of each TCP connection, by the client's port. */
    private final Map<Integer, InetSocketAddress> sessions = new ConcurrentHashMap<>();
    /**
     * Bytes passed from the server to clients and from clients to the server; run samples both
     * once a second to report rates.
     */
    private final AtomicLong received = new AtomicLong(), sent = new AtomicLong();
    /**
     * Bound to the main looper, so listeners are always called on the main thread.
     */
    private Handler handler;
    private InetSocketAddress server;
    private byte[] key;
    private ServerSocket tcpServer;
    private ParcelFileDescriptor tun;
    private FileChannel tunIn;
    private FileOutputStream tunOut;

    /**
     * Status text is empty for the periodic rate updates; the two rates are bytes per second.
     */
    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning, long inBytesSec, long outBytesSec);

        void onLogReceived(String logString);
    }

    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the thread starts, so the status loop in run keeps going once setup is done.
        IsRunning = true;
        startThread(this);
        // After the process is killed the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    /** Sets the VPN up, reports the traffic every second while IsRunning, then takes it down. */
    @Override
    public void run() {
        try {
            Matcher url = Pattern.compile("ss://([^:]+):(.*)@([^@:]+):(\\d+)").matcher(String.valueOf(ProxyUrl));
            if (!url.matches()) throw new IOException("Invalid ProxyUrl");
            int method = METHODS.indexOf(url.group(1));
            if (method < 0) throw new IOException("Unsupported method: " + url.group(1));
            // For aes-256-cfb the index is 2, so the key is 16 + 16 = 32 bytes.
            key = bytesToKey(url.group(2), 16 + 8 * method);
            String address = url.group(3) + ":" + url.group(4);
            try {
                server = new InetSocketAddress(InetAddress.getByName(url.group(3)), Integer.parseInt(url.group(4)));
                // One protected connection is opened and closed at once, so an unreachable server
                // fails here, before any interface exists.
                connectServer().close();
            } catch (Exception e) {
                throw new IOException("Server " + address + " unreachable: " + e);
            }
            // Port 0 lets the system pick a free port; onPacket reads it back to steer every TCP
            // connection here.
            tcpServer = new ServerSocket(0);
            tun = new Builder().setSession(getString(R.string.app_name)).setMtu(1500)
                    .addAddress(InetAddress.getByAddress(LOCAL_IP), 32)
                    .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                    .addDnsServer(InetAddress.getByAddress(new byte[] {8, 8, 8, 8}))
                    .establish();
            // establish gives null when the app has no VPN consent.
            if (tun == null) throw new IOException("The VPN interface could not be established");
            tunIn = new FileInputStream(tun.getFileDescriptor()).getChannel();
            tunOut = new FileOutputStream(tun.getFileDescriptor());
            // Both threads use tcpServer, tunIn and tunOut, so they start only after all three are
            // set.
            startThread(this::acceptConnections);
            startThread(this::readTun);
            writeLog("Shadowsocks server " + address + " (" + url.group(1) + ")");
            postStatus("Connected", true, 0, 0);
            while (IsRunning) {
                // Counters read before and after a one-second sleep give bytes per second: 5000
                // then 9000 reports 4000.
                long in = received.get(), out = sent.get();
                Thread.sleep(1000);
                postStatus("", true, received.get() - in, sent.get() - out);
            }
        } catch (Exception e) {
            writeLog(e.getMessage());
        } finally {
            // Reached on every exit, including a setup failure, so listeners always see
            // Disconnected and the service stops itself.
            disconnectVPN();
            postStatus("Disconnected", false, 0, 0);
            stopSelf();
        }
    }

    /**
     * Closing tcpServer makes accept throw, which ends acceptConnections; a null entry is skipped
     * when setup stopped early.
     */
    public void disconnectVPN() {
        IsRunning = false;
        // Closing the channel wakes the thread that is blocked reading the interface.
        for (Closeable closeable : new Closeable[] {tcpServer, tunIn, tun}) {
            try {
                if (closeable != null) closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void readTun() {
        // One buffer for this thread: onPacket rewrites it in place and writes it out before the
        // next read, and DNS packets are copied before they leave the thread.
        byte[] packet = new byte[65535];
        try {
            while (IsRunning) {
                onPacket(packet, tunIn.read(ByteBuffer.wrap(packet)));
            }
        } catch (Exception e) {
            // An exception once IsRunning is false comes from the close in disconnectVPN and is
            // not logged.
            if (IsRunning) writeLog("The VPN interface failed: " + e);
        }
        // Clearing the flag after any failure ends the status loop in run, which then tears the
        // VPN down.
        IsRunning = false;
    }

    private void onPacket(byte[] p, int n) throws IOException {
        // Drops anything shorter than a minimal IPv4 header or of another IP version.
        if (n < 20 || (p[0] >> 4) != 4) return;
        // Header length in 32-bit words is the low nibble of the first byte: 0x45 gives 5 × 4 = 20
        // bytes.
        int ihl = (p[0] & 15) * 4;
        if (p[9] == 6) {
            int srcPort = u16(p, ihl), port = tcpServer.getLocalPort();
            if (srcPort == port) {
                // A reply of the local TCP server: it comes back from the original destination.
                InetSocketAddress destination = sessions.get(u16(p, ihl + 2));
                if (destination == null) return;
                putU16(p, ihl, destination.getPort());
            } else {
                // Byte 13 of the TCP header holds the flags and bit 2 is SYN, so only the opening
                // packet records where the connection was going, before its destination port is
                // overwritten.
                if ((p[ihl + 13] & 2) != 0) {
                    byte[] ip = Arrays.copyOfRange(p, 16, 20);
                    sessions.put(srcPort, new InetSocketAddress(InetAddress.getByAddress(ip), u16(p, ihl + 2)));
                }
                // The source port is kept, so the accepted socket's remote port equals the session
                // key that relay looks up.
                putU16(p, ihl + 2, port);
            }
            // Either way the packet now comes from the address it went to, and goes to the TUN address.
            System.arraycopy(p, 16, p, 12, 4);
            System.arraycopy(LOCAL_IP, 0, p, 16, 4);
            // Addresses and a port changed, so both checksums are recomputed before the kernel
            // sees the packet.
            setChecksums(p, ihl, n);
            writeTun(p, n);
        } else if (p[9] == 17 && u16(p, ihl + 2) == 53) {
            // Copied because the shared buffer is overwritten by the next read while the query
            // runs on its own thread.
            byte[] query = Arrays.copyOf(p, n);
            startThread(() -> resolve(query, ihl));
        }
    }

    /** Sends a DNS query through the tunnel as DNS over TCP and writes the answer back as UDP. */
    private void resolve(byte[] p, int ihl) {
        try (SocketChannel remote = connectServer()) {
            // UDP payload is the packet minus both headers: a 58-byte packet with a 20-byte IP
            // header leaves 58 - 20 - 8 = 30 bytes.
            int length = p.length - ihl - 8;
            // DNS over TCP prefixes the message with its 2-byte length.
            byte[] query = ByteBuffer.allocate(2 + length).putShort((short) length).put(p, ihl + 8, length).array();
            InetAddress dns = InetAddress.getByAddress(Arrays.copyOfRange(p, 16, 20));
            send(remote.socket().getOutputStream(), new InetSocketAddress(dns, 53), query);
            DataInputStream in = new DataInputStream(remote.socket().getInputStream());
            // The reply stream starts with the server's own IV in plain, read before the first
            // encrypted byte.
            Cfb decrypt = new Cfb(key, readIv(in), false);
            byte[] answer = new byte[2];
            in.readFully(answer);
            decrypt.update(answer, 0, 2);
            // The decrypted 2-byte prefix gives the answer size.
            answer = new byte[u16(answer, 0)];
            in.readFully(answer);
            decrypt.update(answer, 0, answer.length);
            // A 20-byte header with no options (0x45), TTL 64 and protocol 17, then an 8-byte UDP
            // header: a 100-byte answer makes a 128-byte packet with UDP length 108.
            byte[] r = new byte[28 + answer.length];
            r[0] = 0x45;
            putU16(r, 2, r.length);
            r[8] = 64;
            r[9] = 17;
            // Source and destination are swapped, so the reply comes from the DNS server the query
            // named.
            System.arraycopy(p, 16, r, 12, 4);
            System.arraycopy(p, 12, r, 16, 4);
            putU16(r, 20, 53);
            System.arraycopy(p, ihl, r, 22, 2);
            putU16(r, 24, 8 + answer.length);
            System.arraycopy(answer, 0, r, 28, answer.length);
            // Only the IP checksum is set; the UDP checksum stays zero, which in IPv4 means none.
            setChecksums(r, 20, r.length);
            writeTun(r, r.length);
        } catch (Exception e) {
            writeLog("DNS query failed: " + e);
        }
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket client = tcpServer.accept();
                // One thread per connection, so a slow connection never holds up accept.
                startThread(() -> relay(client));
            }
        } catch (IOException closed) {
        }
    }

    private void relay(Socket client) {
        // When the downstream pump ends, closing both sockets also makes the upstream pump's read
        // or write fail, ending it.
        try (Socket local = client; SocketChannel remote = connectServer()) {
            OutputStream toServer = remote.socket().getOutputStream();
            // The header goes out with no data; the returned cipher keeps its position, so the
            // upstream pump continues the same CFB stream.
            Cfb encrypt = send(toServer, sessions.get(local.getPort()), new byte[0]);
            InputStream fromClient = local.getInputStream();
            startThread(() -> pump(fromClient, toServer, encrypt, sent));
            DataInputStream fromServer = new DataInputStream(remote.socket().getInputStream());
            pump(fromServer, local.getOutputStream(), new Cfb(key, readIv(fromServer), false), received);
        } catch (Exception ignored) {
        }
    }

    /**
     * Each chunk is encrypted or decrypted in place, written, then counted; the loop ends at end
     * of stream or on any I/O error.
     */
    private static void pump(InputStream in, OutputStream out, Cfb cipher, AtomicLong bytes) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0; bytes.addAndGet(n)) {
                cipher.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        } catch (IOException ignored) {
        }
    }

    private SocketChannel connectServer() throws IOException {
        SocketChannel channel = SocketChannel.open();
        // protect keeps this socket outside the VPN; otherwise the connection to the server would
        // itself be routed into the tunnel.
        protect(channel.socket());
        channel.socket().connect(server, 10000);
        return channel;
    }

    /** Opens a Shadowsocks stream: a random IV, then the target address [1][IPv4][port] and data. */
    private Cfb send(OutputStream out, InetSocketAddress target, byte[] data) throws Exception {
        // A fresh random IV for each stream, sent in plain ahead of the encrypted header.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cfb cipher = new Cfb(key, iv, true);
        // Seven header bytes: type 1 for IPv4, four address bytes, two port bytes, so a target on
        // port 80 ends in 0x00 0x50.
        byte[] request = ByteBuffer.allocate(7 + data.length).put((byte) 1)
                .put(target.getAddress().getAddress()).putShort((short) target.getPort()).put(data).array();
        cipher.update(request, 0, request.length);
        out.write(iv);
        out.write(request);
        return cipher;
    }

    private static byte[] readIv(DataInputStream in) throws IOException {
        byte[] iv = new byte[16];
        in.readFully(iv);
        return iv;
    }

    /** EVP_BytesToKey with MD5 and one round: D(i) = MD5(D(i-1) + password). */
    private static byte[] bytesToKey(String password, int length) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = new byte[length], digest = new byte[0];
        for (int i = 0; i < length; i += 16) {
            // digest() resets the MD5 state, so feeding the previous digest then the password
            // gives MD5(previous + password); the first round feeds an empty array.
            md5.update(digest);
            digest = md5.digest(password.getBytes(StandardCharsets.UTF_8));
            // A 24-byte key takes all 16 bytes of the first round and only 8 of the second.
            System.arraycopy(digest, 0, key, i, Math.min(16, length - i));
        }
        return key;
    }

    /** AES in 128-bit CFB mode, one byte at a time, so that no byte waits for a full block. */
    private static final class Cfb {
        /**
         * ECB on a single block is the bare block cipher, used to turn the register into 16
         * keystream bytes.
         */
        private final Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        private final byte[] register;
        private final boolean encrypt;
        private byte[] stream;
        private int position;

        Cfb(byte[] key, byte[] iv, boolean encrypt) throws GeneralSecurityException {
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Cloned because the register changes as bytes pass through.
            register = iv.clone();
            this.encrypt = encrypt;
        }

        void update(byte[] b, int offset, int length) {
            for (int i = offset; i < offset + length; i++) {
                // A new keystream block once the last is used up, encrypted from the register,
                // which by then holds the previous 16 ciphertext bytes.
                if (position == 0) stream = aes.update(register);
                byte in = b[i];
                b[i] ^= stream[position];
                // The register always takes the ciphertext byte (the output when encrypting, the
                // input when decrypting), so both ends derive the same keystream.
                register[position] = encrypt ? b[i] : in;
                position = (position + 1) & 15;
            }
        }
    }

    private static void setChecksums(byte[] p, int ihl, int n) {
        // Zeroed first so the old checksum does not enter the sum.
        putU16(p, 10, 0);
        putU16(p, 10, checksum(sum(p, 0, ihl)));
        if (p[9] == 6) {
            putU16(p, ihl + 16, 0);
            // Pseudo-header: both addresses (8 bytes from offset 12), protocol 6 and the TCP
            // length n - ihl, added to the sum of the segment.
            putU16(p, ihl + 16, checksum(sum(p, 12, 8) + 6 + n - ihl + sum(p, ihl, n - ihl)));
        }
    }

    private static long sum(byte[] b, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            // Big-endian 16-bit words; an odd last byte is padded with a zero low byte.
            sum += ((b[offset + i] & 255) << 8) | (i + 1 < length ? b[offset + i + 1] & 255 : 0);
        }
        return sum;
    }

    private static int checksum(long sum) {
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) ~sum & 0xffff;
    }

    private static int u16(byte[] b, int offset) {
        return ((b[offset] & 255) << 8) | (b[offset + 1] & 255);
    }

    private static void putU16(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 8);
        b[offset + 1] = (byte) value;
    }

    /**
     * readTun and DNS threads both write, so each packet goes out in one uninterrupted write.
     */
    private synchronized void writeTun(byte[] p, int n) throws IOException {
        tunOut.write(p, 0, n);
    }

    private void postStatus(String status, boolean isRunning, long in, long out) {
        handler.post(() -> {
            for (onStatusChangedListener listener : listeners) listener.onStatusChanged(status, isRunning, in, out);
        });
    }

    private void writeLog(String line) {
        handler.post(() -> {
            for (onStatusChangedListener listener : listeners) listener.onLogReceived(line);
        });
    }

    /**
     * Plain threads with no pool: one per start, per connection direction and per DNS query.
     */
    private static void startThread(Runnable runnable) {
        new Thread(runnable).start();
    }
}
