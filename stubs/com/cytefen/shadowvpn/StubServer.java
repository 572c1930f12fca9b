package com.cytefen.shadowvpn;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * Stand-in for the VPN server, which can't be had here; not part of the app. It listens on loopback,
 * opens each datagram with ShadowVPN's own protocol code, prints one line per packet, answers an
 * ICMP echo request with its echo reply sealed back to the sender, and drops the rest.
 * Usage: StubServer PORT PASSWORD
 */
public class StubServer implements Runnable {
    final DatagramSocket socket;
    private final byte[] key;

    public StubServer(int port, String password) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        key = ShadowVPN.key(password);
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("listening on " + server.socket.getLocalSocketAddress());
        server.run();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65536];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        while (!socket.isClosed()) {
            try {
                socket.receive(datagram);
                byte[] packet = ShadowVPN.open(key, buffer, datagram.getLength());
                if (packet == null || packet.length < 20) {
                    continue;
                }
                int protocol = packet[9] & 0xff;
                System.out.println(address(packet, 12) + " > " + address(packet, 16) + " protocol " + protocol
                        + " length " + packet.length);
                int icmp = (packet[0] & 0x0f) * 4;
                if (protocol == 1 && packet.length >= icmp + 4 && packet[icmp] == 8) {
                    // The IP header checksum stays right when the addresses swap.
                    byte[] source = Arrays.copyOfRange(packet, 12, 16);
                    System.arraycopy(packet, 16, packet, 12, 4);
                    System.arraycopy(source, 0, packet, 16, 4);
                    packet[icmp] = 0;
                    packet[icmp + 2] = 0;
                    packet[icmp + 3] = 0;
                    int sum = checksum(packet, icmp);
                    packet[icmp + 2] = (byte) (sum >> 8);
                    packet[icmp + 3] = (byte) sum;
                    byte[] reply = ShadowVPN.seal(key, packet, packet.length);
                    socket.send(new DatagramPacket(reply, reply.length, datagram.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String address(byte[] packet, int offset) throws IOException {
        return InetAddress.getByAddress(Arrays.copyOfRange(packet, offset, offset + 4)).getHostAddress();
    }

    /** The Internet checksum of packet from offset on. */
    private static int checksum(byte[] packet, int offset) {
        int sum = 0;
        for (int i = offset; i < packet.length; i += 2) {
            sum += (packet[i] & 0xff) << 8 | (i + 1 < packet.length ? packet[i + 1] & 0xff : 0);
        }
        while (sum >> 16 != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return ~sum & 0xffff;
    }
}
