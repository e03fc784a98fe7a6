/*
 * Wraps a connected Bluetooth socket as a ConnectSession that exchanges length-prefixed messages.
 * startReading runs readTask on the shared executor, which opens the socket's streams, reports the
 * outcome through strategy.onConnectResult, then reads chunks, reassembles them and hands each
 * whole message to strategy.onDataReceived. write frames a payload with a 4-byte length and sends
 * it under a lock. close stops the read loop, tells the strategy, then closes the streams and the
 * socket on the executor. Both streams stay null until readTask has opened them.
 */
package com.fendedex.model;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BluetoothConnection implements ConnectSession {

    private static final Logger log = LoggerFactory.getLogger(BluetoothConnection.class);

    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;

    private BluetoothConnectStrategy strategy;

    /**
     * Guards write so that two frames from different threads never interleave on the output
     * stream.
     */
    private final Object writeLock = new Object();
    /**
     * Set by readTask once the streams are open and cleared by close; the loop checks it only
     * after each read returns.
     */
    private boolean running;
    /**
     * Value passed in at construction and returned unchanged by isHost.
     */
    private boolean host;

    public BluetoothConnection(BluetoothSocket socket, BluetoothConnectStrategy strategy, boolean host) {
        super();
        this.socket = socket;
        this.host = host;

        this.strategy = strategy;
    }

    @Override
    public final boolean isHost() {
        return host;
    }

    /**
     * Reports false when there is no socket or when asking the socket throws.
     */
    @Override
    public final boolean isConnected() {
        boolean res = false;
        if (socket != null) {
            try {
                res = socket.isConnected();
            } catch (Exception e) {
                log.warn("Exception", e);
            }
        }
        return res;
    }

    private Runnable readTask = new Runnable() {
        @Override
        public final void run() {
            // A missing socket is reported with a second flag of false, while a stream failure
            // below passes true.
            if (socket == null) {
                strategy.onConnectResult(false, false);
                return;
            }
            try {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                log.warn("Exception", e);
                // On stream failure the socket is closed before the failure is reported, so the
                // strategy never receives a half-open link.
                try {
                    socket.close();
                } catch (IOException e1) {
                    log.warn("Exception", e);
                }
                strategy.onConnectResult(false, true);
                return;
            }

            running = true;
            strategy.onConnectResult(true, true);
            log.info("bluetooth isConnect:{}", socket.isConnected());
            // buffer carries bytes left over from earlier reads that do not yet form a whole
            // message.
            byte[] cache = null;
            ByteBuffer buffer = null;
            // 每条消息以 4 字节长度开头，按长度拆包
            while (running) {
                long t = System.currentTimeMillis();
                log.info("bluetooth reading");
                try {
                    // A fresh 1024-byte array for each read, so one read yields at most 1024
                    // bytes.
                    cache = new byte[1024];
                    int readLen = inputStream.read(cache);
                    log.info("bluetooth read done:{}", System.currentTimeMillis() - t);
                    // A read of -1 at end of stream, or 0, adds nothing to the buffer.
                    if (readLen > 0) {
                        // With nothing left over, the new buffer is exactly readLen; otherwise
                        // leftover bytes are copied to the front of a larger one, e.g. 3 leftover
                        // bytes plus a 10-byte read give a 13-byte buffer.
                        if (buffer == null || buffer.remaining() == 0) {
                            buffer = ByteBuffer.allocate(readLen);
                        } else {
                            byte[] tmp = new byte[buffer.remaining()];
                            buffer.get(tmp);
                            buffer = ByteBuffer.allocate(readLen + tmp.length);
                            buffer.put(tmp);
                        }
                        buffer.put(cache, 0, readLen);
                        // Switches the buffer from filling to draining so position starts at 0 and
                        // limit marks the bytes held.
                        buffer.flip();
                        // The length is peeked with an absolute getInt that leaves position
                        // unmoved; a message is taken only when its header and full payload are
                        // present, e.g. 00 00 00 05 followed by 5 bytes is 9 remaining, 9 >= 5 +
                        // 4, so it is delivered, while 8 bytes wait for the next read.
                        while (buffer.remaining() > 4 && buffer.remaining() >= buffer.getInt(buffer.position()) + 4) {
                            cache = new byte[buffer.getInt()];
                            buffer.get(cache);
                            log.info("bluetooth read post_pre:{}", System.currentTimeMillis() - t);
                            strategy.onDataReceived(cache);
                            log.info("bluetooth read post:{}", System.currentTimeMillis() - t);
                        }
                    }
                    log.info("bluetooth reading loop:{}", System.currentTimeMillis() - t);
                } catch (IOException e) {
                    log.warn("bluetooth Exception", e);
                    BluetoothConnection.this.close();
                }
            }

        }
    };

    /**
     * Any queued, not yet started run of readTask is removed first so the same task is not queued
     * twice.
     */
    protected final void startReading() {
        AppUtils.getExecutor().remove(readTask);
        AppUtils.getExecutor().execute(readTask);
    }

    @Override
    public final void write(byte[] data) {
        synchronized (writeLock) {
            try {
                // Frame layout is a 4-byte length in ByteBuffer's default big-endian order, then
                // the payload: a 5-byte payload goes out as 9 bytes beginning 00 00 00 05.
                ByteBuffer buffer = ByteBuffer.allocate(4 + data.length);
                buffer.putInt(data.length);
                buffer.put(data);
                buffer.flip();
                data = new byte[buffer.remaining()];
                buffer.get(data);
                log.info("test bluetooth write....:{}", data.length);
                outputStream.write(data);
            } catch (Exception e) {
                log.warn("bluetooth Exception", e);
                close();
            }
        }
    }

    @Override
    public final void close() {
        // running is cleared first so the read loop exits at its next check, and the strategy
        // hears of the disconnect before the streams are actually closed.
        running = false;
        strategy.onDisconnected();
        // Closing runs on the executor so the caller never waits on it; each close sits in its own
        // try, so one failure does not skip the rest.
        AppUtils.getExecutor().execute(new Runnable() {

            @Override
            public final void run() {
                try {
                    inputStream.close();
                } catch (Throwable e) {
                    log.warn("Exception", e);
                }
                try {
                    outputStream.close();
                } catch (Throwable e) {
                    log.warn("Exception", e);
                }
                try {
                    socket.close();
                } catch (Throwable e) {
                    log.warn("Exception", e);
                }
            }
        });
    }

}
