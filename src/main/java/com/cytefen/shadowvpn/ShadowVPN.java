package com.cytefen.shadowvpn;

import android.os.ParcelFileDescriptor;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * One tunnel session. Packets read from the VPN interface go sealed in one UDP datagram each to the
 * server; datagrams from the server are checked, opened and written to the interface.
 * Each datagram is an 8-byte nonce, a 16-byte Poly1305 tag and the packet encrypted with Salsa20/8,
 * as in NaCl's secretbox, under the BLAKE2b-256 digest of the password.
 */
public class ShadowVPN {
    private static final int NONCE_SIZE = 8;
    private static final int TAG_SIZE = 16;
    private static final int HEADER_SIZE = NONCE_SIZE + TAG_SIZE;
    private static final int IDLE_SLEEP_MS = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ParcelFileDescriptor mFd;
    private final String mPassword;
    private final String mServerIP;
    private final int mPort;
    private final int mMtu;
    private byte[] mKey;
    private InetSocketAddress mServer;
    private DatagramChannel mChannel;
    // Wraps the socket's own descriptor; collecting it would close the socket.
    private ParcelFileDescriptor mSockFd;
    private volatile boolean mShouldStop = false;
    private volatile boolean mRunning = false;

    public ShadowVPN(ParcelFileDescriptor fd, String password, String serverIP, int port, int mtu) {
        mFd = fd;
        mPassword = password;
        mServerIP = serverIP;
        mPort = port;
        mMtu = mtu;
    }

    public void init() throws IOException {
        mKey = key(mPassword);
        mServer = new InetSocketAddress(InetAddress.getByName(mServerIP), mPort);
        mChannel = DatagramChannel.open();
        mChannel.configureBlocking(false);
    }

    public int getSockFileDescriptor() {
        mSockFd = ParcelFileDescriptor.fromDatagramSocket(mChannel.socket());
        return mSockFd.getFd();
    }

    /**
     * Runs the tunnel until shouldStop() or an I/O error, then closes the socket and the
     * interface. Reads from the non-blocking interface give 0 (or -1) when no packet waits.
     */
    public void start() {
        mRunning = true;
        ByteBuffer packet = ByteBuffer.allocate(mMtu);
        ByteBuffer datagram = ByteBuffer.allocate(HEADER_SIZE + mMtu);
        try (FileChannel in = new FileInputStream(mFd.getFileDescriptor()).getChannel();
             FileChannel out = new FileOutputStream(mFd.getFileDescriptor()).getChannel()) {
            while (!mShouldStop) {
                boolean idle = true;
                packet.clear();
                int length = in.read(packet);
                if (length > 0) {
                    mChannel.send(ByteBuffer.wrap(seal(mKey, packet.array(), length)), mServer);
                    idle = false;
                }
                datagram.clear();
                if (mChannel.receive(datagram) != null) {
                    // A datagram that fails the check is dropped.
                    byte[] plain = open(mKey, datagram.array(), datagram.position());
                    if (plain != null) {
                        out.write(ByteBuffer.wrap(plain));
                    }
                    idle = false;
                }
                if (idle) {
                    Thread.sleep(IDLE_SLEEP_MS);
                }
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            close();
            mRunning = false;
        }
    }

    public void shouldStop() {
        mShouldStop = true;
    }

    public boolean isRunning() {
        return mRunning;
    }

    private void close() {
        try {
            mFd.close();
            // The wrapper goes before the channel, so that the channel leaves it no descriptor to close again.
            if (mSockFd != null) {
                mSockFd.close();
            }
            mChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static byte[] key(String password) {
        Blake2bDigest digest = new Blake2bDigest(256);
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        digest.update(bytes, 0, bytes.length);
        byte[] key = new byte[32];
        digest.doFinal(key, 0);
        return key;
    }

    /** Returns nonce, tag and ciphertext of the first length bytes of packet. */
    static byte[] seal(byte[] key, byte[] packet, int length) {
        byte[] nonce = new byte[NONCE_SIZE];
        RANDOM.nextBytes(nonce);
        byte[] out = new byte[HEADER_SIZE + length];
        System.arraycopy(nonce, 0, out, 0, NONCE_SIZE);
        Salsa20Engine cipher = cipher(key, nonce);
        Poly1305 mac = mac(cipher);
        cipher.processBytes(packet, 0, length, out, HEADER_SIZE);
        mac.update(out, HEADER_SIZE, length);
        mac.doFinal(out, NONCE_SIZE);
        return out;
    }

    /** Returns the packet in the first length bytes of datagram, or null when the check fails. */
    static byte[] open(byte[] key, byte[] datagram, int length) {
        if (length < HEADER_SIZE) {
            return null;
        }
        Salsa20Engine cipher = cipher(key, datagram);
        Poly1305 mac = mac(cipher);
        mac.update(datagram, HEADER_SIZE, length - HEADER_SIZE);
        byte[] tag = new byte[TAG_SIZE];
        mac.doFinal(tag, 0);
        if (!MessageDigest.isEqual(tag, Arrays.copyOfRange(datagram, NONCE_SIZE, HEADER_SIZE))) {
            return null;
        }
        byte[] plain = new byte[length - HEADER_SIZE];
        cipher.processBytes(datagram, HEADER_SIZE, plain.length, plain, 0);
        return plain;
    }

    /** Salsa20/8 under key and the nonce that starts data. */
    private static Salsa20Engine cipher(byte[] key, byte[] data) {
        Salsa20Engine cipher = new Salsa20Engine(8);
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), data, 0, NONCE_SIZE));
        return cipher;
    }

    /** Poly1305 keyed by the first 32 bytes of the key stream, as in secretbox. */
    private static Poly1305 mac(Salsa20Engine cipher) {
        byte[] macKey = new byte[32];
        cipher.processBytes(macKey, 0, macKey.length, macKey, 0);
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(macKey));
        return mac;
    }
}
