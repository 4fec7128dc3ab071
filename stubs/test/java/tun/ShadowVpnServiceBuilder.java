package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the TUN device, which Robolectric has not got: a shadow of VpnService.Builder whose
 * establish() hands the service one end of a connected UDP pair on loopback, one datagram a
 * packet. The test takes the other end, {@link #device}, and plays the kernel.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static DatagramChannel device;
    /** The service's end, held so that it is not collected while its descriptor is in use. */
    private static DatagramChannel service;

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetSocketAddress loopback = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        service = DatagramChannel.open().bind(loopback);
        device = DatagramChannel.open().bind(loopback);
        service.connect(device.getLocalAddress());
        device.connect(service.getLocalAddress());
        Field fd = service.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        return new ParcelFileDescriptor((FileDescriptor) fd.get(service));
    }
}
