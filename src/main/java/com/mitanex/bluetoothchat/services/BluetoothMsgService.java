package com.mitanex.bluetoothchat.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mitanex.bluetoothchat.utils.BluetoothChatConstants;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs the RFCOMM link for BluetoothManager: one thread listens for an incoming link, one connects
 * out, and one reads from the connected socket. At most one of them runs at a time. Every state
 * change and event goes to the handler under the BluetoothChatConstants message codes.
 */
public class BluetoothMsgService {

    // Name and UUID of the service record; both phones listen and connect with the same UUID.
    private static final String NAME = "BluetoothChat";
    private static final UUID MY_UUID = UUID.fromString("0b117416-28ac-490e-b590-d1db7761fade");

    // Connection states, returned by getState and sent as arg1 of MESSAGE_STATE_CHANGE
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private BluetoothDevice mConnectedDevice;
    private int mState = STATE_NONE;

    public BluetoothMsgService(Handler handler) {
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(BluetoothChatConstants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Ends any link or attempt and listens for an incoming link; state 0 if listening fails.
     */
    public synchronized void start() {
        cancelThreads();
        try {
            mAcceptThread = new AcceptThread(BluetoothAdapter.getDefaultAdapter()
                    .listenUsingRfcommWithServiceRecord(NAME, MY_UUID));
        } catch (IOException e) {
            setState(STATE_NONE);
            return;
        }
        mAcceptThread.start();
        setState(STATE_LISTEN);
    }

    public synchronized void connect(BluetoothDevice device) {
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * Ends the link to that device, which is then reported lost and listening starts again.
     */
    public synchronized void disconnect(BluetoothDevice device) {
        if (mConnectedThread != null && mConnectedDevice.equals(device)) {
            mConnectedThread.cancel();
        }
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    public void write(byte[] out) {
        ConnectedThread connectedThread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            connectedThread = mConnectedThread;
        }
        connectedThread.write(out);
    }

    /**
     * Ends every thread and socket; a thread found missing from its field afterwards reports
     * nothing.
     */
    private void cancelThreads() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(Thread caller, BluetoothSocket socket, BluetoothDevice device) {
        if (caller == mConnectThread) {
            // Its socket is now the link, so it is not cancelled with the others.
            mConnectThread = null;
        } else if (caller != mAcceptThread) {
            close(socket);
            return;
        }
        cancelThreads();
        mConnectedDevice = device;

        Message msg = mHandler.obtainMessage(BluetoothChatConstants.MESSAGE_DEVICE_CONNECTED_INFO);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothChatConstants.EXTRA_DEVICE_NAME, device.getName());
        bundle.putString(BluetoothChatConstants.EXTRA_DEVICE_ADDRESS, device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        setState(STATE_CONNECTED);
    }

    /**
     * Sends MESSAGE_CONNECTION_FAILED or MESSAGE_CONNECTION_LOST and listens again, unless the
     * caller was cancelled in the meantime.
     */
    private synchronized void linkEnded(Thread caller, int what, String toast) {
        if (caller != mConnectThread && caller != mConnectedThread) {
            return;
        }
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothChatConstants.TOAST, toast);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        start();
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing more to end
        }
    }

    /**
     * Waits for one incoming link. Closing the server socket ends the wait.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mmServerSocket;

        AcceptThread(BluetoothServerSocket serverSocket) {
            mmServerSocket = serverSocket;
        }

        public void run() {
            try {
                BluetoothSocket socket = mmServerSocket.accept();
                connected(this, socket, socket.getRemoteDevice());
            } catch (IOException e) {
                // cancelled
            }
        }

        void cancel() {
            close(mmServerSocket);
            interrupt();
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;
        private BluetoothSocket mmSocket;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            // Discovery slows a connection down, so it is cancelled first.
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            try {
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID);
                mmSocket.connect();
            } catch (IOException e) {
                if (mmSocket != null) {
                    close(mmSocket);
                }
                linkEnded(this, BluetoothChatConstants.MESSAGE_CONNECTION_FAILED, "Unable to connect device");
                return;
            }
            connected(this, mmSocket, mmDevice);
        }

        void cancel() {
            if (mmSocket != null) {
                close(mmSocket);
            }
            interrupt();
        }
    }

    /**
     * Reads from the connected socket until the link breaks or is cancelled.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
        }

        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = mmSocket.getInputStream();
                int bytes;
                while ((bytes = in.read(buffer)) != -1) {
                    // A copy, since the buffer is read again before the handler runs.
                    mHandler.obtainMessage(BluetoothChatConstants.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                // the link broke or was cancelled
            }
            linkEnded(this, BluetoothChatConstants.MESSAGE_CONNECTION_LOST, "Device connection was lost");
        }

        void write(byte[] buffer) {
            try {
                mmSocket.getOutputStream().write(buffer);
                mHandler.obtainMessage(BluetoothChatConstants.MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                // the read in run reports the broken link
            }
        }

        void cancel() {
            close(mmSocket);
            interrupt();
        }
    }
}
