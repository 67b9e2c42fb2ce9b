/*
 * Drives a client-mode SSLEngine by hand over a blocking SocketChannel. unwrapStep reads
 * ciphertext into netIn and decrypts it into appIn, wrapStep encrypts into netOut and writes all
 * of it, and afterOp runs delegated tasks and sends any handshake records that either step asks
 * for. Calls go create, then handshake, then read and write, then close. Every wrap runs under
 * writeLock, including wraps triggered from the read side, so a reader may take writeLock while
 * holding readLock, but the write side never takes readLock.
 */
package tls;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

/**
 * A blocking TLS client channel over a connected, blocking SocketChannel. One thread may read while
 * another writes: the unwrap side and the wrap side each have their own lock.
 */
public class SslSocketChannel implements Closeable {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
    private final SocketChannel channel;
    private final SSLEngine engine;
    private final Object readLock = new Object();
    private final ReentrantLock writeLock = new ReentrantLock();
    /* netIn and appIn are kept ready for reading; netOut is filled by each wrap */
    private ByteBuffer netIn, appIn, netOut;
    private volatile boolean closed;

    private SslSocketChannel(SocketChannel channel, SSLEngine engine) {
        this.channel = channel;
        this.engine = engine;
        // The network buffers start at the session's packet size, which fits one full record;
        // netIn and appIn grow later if the engine needs more room.
        int packet = engine.getSession().getPacketBufferSize();
        netIn = ByteBuffer.allocate(packet);
        netIn.flip();
        appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        appIn.flip();
        netOut = ByteBuffer.allocate(packet);
    }

    public static SslSocketChannel create(SocketChannel channel, SSLContext ctx) {
        SSLEngine engine = ctx.createSSLEngine();
        engine.setUseClientMode(true);
        return new SslSocketChannel(channel, engine);
    }

    /** Runs the TLS handshake. */
    public SslSocketChannel handshake() throws IOException {
        synchronized (readLock) {
            engine.beginHandshake();
            afterOp(engine.getHandshakeStatus());
            // Loops only while the engine waits for peer data; the afterOp inside unwrapStep
            // handles tasks and outgoing records.
            while (engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
                if (unwrapStep() < 0) {
                    throw new TlsException("connection closed during the TLS handshake");
                }
            }
        }
        return this;
    }

    /** Reads decrypted bytes into dst, blocking until at least one arrives; -1 at end of stream. */
    public int read(ByteBuffer dst) throws ClosedChannelException, SSLException, TlsException {
        synchronized (readLock) {
            if (!dst.hasRemaining()) {
                return 0;
            }
            try {
                while (!appIn.hasRemaining()) {
                    if (closed) {
                        throw new ClosedChannelException();
                    }
                    if (unwrapStep() < 0) {
                        return -1;
                    }
                }
            } catch (ClosedChannelException | SSLException | TlsException e) {
                throw e;
            } catch (IOException e) {
                throw new TlsException("TLS read failed", e);
            }
            // Narrowing appIn's limit copies at most dst.remaining() bytes. For example, with 10
            // bytes buffered and room for 4, it copies 4 and leaves 6 for the next read.
            int n = Math.min(dst.remaining(), appIn.remaining());
            int limit = appIn.limit();
            appIn.limit(appIn.position() + n);
            dst.put(appIn);
            appIn.limit(limit);
            return n;
        }
    }

    /** Encrypts and writes all of src. */
    public int write(ByteBuffer src) throws IOException {
        writeLock.lock();
        try {
            int n = src.remaining();
            while (src.hasRemaining()) {
                if (closed) {
                    throw new ClosedChannelException();
                }
                SSLEngineResult r = wrapStep(src);
                if (r.bytesConsumed() == 0 && r.bytesProduced() == 0) {
                    Thread.yield(); // a handshake message from the peer is pending on the read side
                }
                // A wrap may leave tasks to run or records to send; afterOp re-enters writeLock,
                // which is reentrant.
                afterOp(r.getHandshakeStatus());
            }
            return n;
        } finally {
            writeLock.unlock();
        }
    }

    /** Sends close_notify unless a write is in progress, then closes the socket. */
    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        // Set first, so readers that find nothing buffered and writers starting their next record
        // throw ClosedChannelException.
        closed = true;
        try {
            engine.closeOutbound();
            // If a writer holds writeLock, close_notify is skipped rather than waited for, and the
            // socket is still closed below.
            if (writeLock.tryLock()) {
                try {
                    wrapStep(EMPTY);
                } finally {
                    writeLock.unlock();
                }
            }
        } catch (IOException ignored) {
        } finally {
            channel.close();
        }
    }

    /** One unwrap; returns the bytes of data it produced, or -1 at end of stream. */
    private int unwrapStep() throws IOException {
        // compact puts appIn into writing mode after any unread data; the finally flips it back to
        // reading mode even when unwrap throws.
        appIn.compact();
        SSLEngineResult r;
        try {
            r = engine.unwrap(netIn, appIn);
        } finally {
            appIn.flip();
        }
        switch (r.getStatus()) {
            case BUFFER_OVERFLOW:
                appIn = grow(appIn, engine.getSession().getApplicationBufferSize());
                break;
            case BUFFER_UNDERFLOW:
                // A full netIn that still underflows holds a record larger than the buffer, so the
                // buffer is enlarged before more is read.
                if (netIn.remaining() == netIn.capacity()) {
                    netIn = grow(netIn, engine.getSession().getPacketBufferSize());
                }
                netIn.compact();
                int n;
                try {
                    n = channel.read(netIn);
                } finally {
                    netIn.flip();
                }
                if (n < 0) {
                    return -1;
                }
                break;
            case CLOSED:
                return -1;
            default:
        }
        afterOp(r.getHandshakeStatus());
        // Zero does not mean end of stream: underflow, overflow and handshake records all produce
        // no data, and callers loop.
        return r.bytesProduced();
    }

    /** Wraps src into one record and writes it out; the caller holds writeLock. */
    private SSLEngineResult wrapStep(ByteBuffer src) throws IOException {
        SSLEngineResult r;
        while (true) {
            netOut.clear();
            r = engine.wrap(src, netOut);
            if (r.getStatus() != Status.BUFFER_OVERFLOW) {
                break;
            }
            // On overflow the engine consumed nothing from src, so the wrap is retried with a
            // doubled buffer and no data is lost.
            netOut = ByteBuffer.allocate(netOut.capacity() * 2);
        }
        netOut.flip();
        // Loops until netOut is drained, so each record is written whole before the next.
        while (netOut.hasRemaining()) {
            channel.write(netOut);
        }
        // After closeOutbound the engine accepts no more data, and any unsent bytes in src turn
        // into ClosedChannelException.
        if (r.getStatus() == Status.CLOSED && src.hasRemaining()) {
            throw new ClosedChannelException();
        }
        return r;
    }

    /** Runs delegated tasks and sends handshake records the engine asks for, from either side. */
    private void afterOp(HandshakeStatus hs) throws IOException {
        while (true) {
            if (hs == HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) {
                    task.run();
                }
                hs = engine.getHandshakeStatus();
            } else if (hs == HandshakeStatus.NEED_WRAP) {
                // Handshake records are written under writeLock, so they never interleave on the
                // socket with an application write.
                writeLock.lock();
                try {
                    hs = wrapStep(EMPTY).getHandshakeStatus();
                } finally {
                    writeLock.unlock();
                }
            } else {
                return;
            }
        }
    }

    private static ByteBuffer grow(ByteBuffer b, int extra) {
        // For example, 30 unread bytes with extra 100 give a 130-byte buffer holding those 30
        // bytes first, ready for reading.
        ByteBuffer bigger = ByteBuffer.allocate(b.remaining() + extra);
        bigger.put(b);
        bigger.flip();
        return bigger;
    }
}
