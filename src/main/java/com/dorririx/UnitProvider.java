/*
 * The one connection to the unit, shared by every screen. It speaks over TCP to the address in the
 * settings and runs one request at a time on a worker thread. A request is a command byte, a payload
 * length byte and the payload; the unit answers with a two-byte big-endian length and that many
 * bytes, except for a written value, which gets no answer. Each answer reaches the active screen's
 * handler as a Message whose what is the request's call-back code and whose Bundle holds the bytes
 * under "data". A failed or unanswered request comes back as what 3 with the code under
 * "callBack"; a bank change is answered as 150, and each change of state as STATE_CHANGED.
 */
package com.dorririx;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UnitProvider {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int STATE_CHANGED = 1;
    public static final int REQUEST_FAILED = 3;
    public static final int BANK_CHANGED = 150;

    private static final int TIMEOUT = 2000;

    private static final UnitProvider instance = new UnitProvider();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile Handler handler;
    private volatile int state = STATE_NONE;
    private Socket socket;

    public static UnitProvider getInstance() {
        return instance;
    }

    /** The handler of the active screen, which receives every answer from now on. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public int getState() {
        return state;
    }

    public void connect(final String ip, final int port, final int callBack) {
        setState(STATE_CONNECTING);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
                    socket.setSoTimeout(TIMEOUT);
                    setState(STATE_CONNECTED);
                } catch (IOException e) {
                    close();
                    fail(callBack);
                }
            }
        });
    }

    public void disconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    public void getSerial(int callBack) {
        request('S', new byte[0], callBack);
    }

    public void getProfile(int callBack) {
        request('P', new byte[0], callBack);
    }

    public void getDiagnostic(int callBack) {
        request('D', new byte[0], callBack);
    }

    public void getFunctionValue(int callBack) {
        request('F', new byte[0], callBack);
    }

    public void getLog(int callBack) {
        request('L', new byte[0], callBack);
    }

    public void setFailSafe(int callBack) {
        request('X', new byte[0], callBack);
    }

    public void getGeoLinkStat(int callBack) {
        request('G', new byte[0], callBack);
    }

    public void getGeoLinkHW(int callBack) {
        request('H', new byte[0], callBack);
    }

    public void getGeoLinkSen(int callBack) {
        request('N', new byte[0], callBack);
    }

    public void getGeoLinkCal(int callBack) {
        request('C', new byte[0], callBack);
    }

    /** Makes the given bank the unit's active one; the answer comes as BANK_CHANGED. */
    public void changeBank(int bank) {
        request('B', new byte[] {(byte) bank}, BANK_CHANGED);
    }

    /** Writes the item's value at its position in the unit's profile. */
    public void sendDataNoWaitForResponce(DstabiProfile.ProfileItem item) {
        request('W', new byte[] {(byte) item.getPosition(), (byte) item.getValueInteger()}, -1);
    }

    private void request(final char command, final byte[] payload, final int callBack) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (state != STATE_CONNECTED) {
                    fail(callBack);
                    return;
                }
                try {
                    // drops a late answer to a request that timed out
                    InputStream raw = socket.getInputStream();
                    raw.skip(raw.available());
                    OutputStream out = socket.getOutputStream();
                    out.write(command);
                    out.write(payload.length);
                    out.write(payload);
                    out.flush();
                    if (callBack < 0) {
                        return;
                    }
                    DataInputStream in = new DataInputStream(raw);
                    byte[] data = new byte[in.readUnsignedShort()];
                    in.readFully(data);
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("data", data);
                    send(callBack, bundle);
                } catch (SocketTimeoutException e) {
                    fail(callBack);
                } catch (IOException e) {
                    close();
                    fail(callBack);
                }
            }
        });
    }

    private void fail(int callBack) {
        Bundle bundle = new Bundle();
        bundle.putInt("callBack", callBack);
        send(REQUEST_FAILED, bundle);
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // the socket is gone either way
        }
        socket = null;
        setState(STATE_NONE);
    }

    private void setState(int newState) {
        state = newState;
        Message msg = Message.obtain();
        msg.what = STATE_CHANGED;
        msg.arg1 = newState;
        send(msg);
    }

    private void send(int what, Bundle bundle) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.setData(bundle);
        send(msg);
    }

    private void send(Message msg) {
        Handler target = handler;
        if (target != null) {
            target.sendMessage(msg);
        }
    }
}
