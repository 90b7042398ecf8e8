package com.mitanex.bluetoothchat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.mitanex.bluetoothchat.manager.BluetoothManager;
import com.mitanex.bluetoothchat.services.BluetoothMsgService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: a fresh BluetoothManager with Bluetooth on, and the remote phone played
 * through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected static final String PEER_ADDRESS = "00:11:22:33:44:55";

    protected BluetoothAdapter adapter;

    @Before
    public void freshManager() {
        ReflectionHelpers.setStaticField(BluetoothManager.class, "mManager", null);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // As MainActivity does at start; the manager takes its adapter from this check.
        BluetoothManager.getInstance().isBluetoothEnabled();
    }

    @After
    public void stopLink() {
        BluetoothManager.getInstance().stopChatService();
    }

    protected BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    protected BluetoothMsgService service() {
        return BluetoothManager.getInstance().getChatService();
    }

    /** The socket that any outgoing connect gets; the peer's end of the link. */
    protected ShadowBluetoothSocket outgoingSocket(BluetoothDevice device) throws IOException {
        return Shadow.extract(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    /** Makes the next outgoing connect fail: the shared socket is closed before it connects. */
    protected void peerRefuses(BluetoothDevice device) throws IOException {
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
    }

    /** The peer connecting in to the listening service. */
    protected ShadowBluetoothSocket peerConnectsIn(BluetoothDevice device) {
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service(), "mAcceptThread"), "mmServerSocket");
        ShadowBluetoothServerSocket shadow = Shadow.extract(serverSocket);
        return Shadow.extract(shadow.deviceConnected(device));
    }

    protected void peerSends(ShadowBluetoothSocket socket, String text) throws IOException {
        socket.getInputStreamFeeder().write(text.getBytes());
        socket.getInputStreamFeeder().flush();
    }

    protected String peerReceived(ShadowBluetoothSocket socket) throws IOException {
        byte[] buffer = new byte[socket.getOutputStreamSink().available()];
        socket.getOutputStreamSink().read(buffer);
        return new String(buffer);
    }

    /** Runs the main looper until what the service's threads post there makes the condition true. */
    protected void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                break;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected void connectTo(BluetoothDevice device) throws InterruptedException {
        BluetoothManager.getInstance().connectToDevice(device);
        idleUntil(() -> BluetoothManager.getInstance().isDeviceConnectedFor(device.getAddress()));
    }
}
