package com.mitanex.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

import com.mitanex.bluetoothchat.interfaces.BluetoothChatInterface;
import com.mitanex.bluetoothchat.interfaces.BluetoothDevicesConnectionInterface;
import com.mitanex.bluetoothchat.manager.BluetoothManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth link (BluetoothManager over BluetoothMsgService) as its listeners see it.
 */
public class BluetoothManagerTest extends AppTestSupport {

    private final List<String> events = new ArrayList<>();
    private BluetoothManager manager;
    private BluetoothDevice peer;

    private class Listener implements BluetoothChatInterface, BluetoothDevicesConnectionInterface {
        public void chatReceived(String message) { events.add("read " + message); }
        public void sendNotification(String message) { events.add("notify " + message); }
        public void deviceConnected() { events.add("connected"); }
        public void deviceDisconnected() { events.add("disconnected " + manager.getConnectedDeviceAddress()); }
        public void connectionStateChanged(int newState) { }
        public void connectedTo(BluetoothDevice device) { events.add("to " + device.getAddress()); }
        public void showToast(String message) { events.add("toast " + message); }
    }

    @Before
    public void listen() {
        manager = BluetoothManager.getInstance();
        Listener listener = new Listener();
        manager.registerChatInterface(listener);
        manager.registerConnectionInterface(listener);
        manager.startChatService();
        peer = device(PEER_ADDRESS, "Peer");
    }

    @Test
    public void connectExchangeMessagesAndDisconnectThenListenAgain() throws Exception {
        ShadowBluetoothSocket socket = outgoingSocket(peer);
        connectTo(peer);
        assertTrue(events.contains("to " + PEER_ADDRESS));
        assertTrue(events.contains("connected"));
        assertEquals("Peer", manager.getConnectedDeviceName());

        peerSends(socket, "ping");
        idleUntil(() -> events.contains("read ping"));
        assertTrue(events.indexOf("notify ping") < events.indexOf("read ping"));
        manager.write("pong");
        assertEquals("pong", peerReceived(socket));

        manager.disconnectFromDevice(peer);
        idleUntil(() -> manager.getConnectedDeviceAddress() == null);
        assertTrue(events.contains("disconnected " + PEER_ADDRESS));
        assertEquals(1, service().getState());
    }

    @Test
    public void readWhileChatScreenIsVisibleSendsNoNotification() throws Exception {
        ShadowBluetoothSocket socket = outgoingSocket(peer);
        connectTo(peer);
        manager.indvidualChatActivityResumed();

        peerSends(socket, "seen");
        idleUntil(() -> events.contains("read seen"));
        assertFalse(events.contains("notify seen"));
    }

    @Test
    public void failedConnectShowsToastReachesDeviceDisconnectedAndListensAgain() throws Exception {
        peerRefuses(peer);
        manager.connectToDevice(peer);
        idleUntil(() -> events.contains("toast Unable to connect device"));
        assertTrue(events.contains("disconnected null"));
        assertEquals(1, service().getState());
    }

    @Test
    public void peerHangingUpIsALostLinkThatClearsTheConnectedDevice() throws Exception {
        ShadowBluetoothSocket socket = outgoingSocket(peer);
        connectTo(peer);

        socket.getInputStreamFeeder().close();
        idleUntil(() -> events.contains("toast Device connection was lost"));
        assertTrue(events.contains("disconnected " + PEER_ADDRESS));
        assertNull(manager.getConnectedDeviceAddress());
        assertEquals(1, service().getState());
    }

    @Test
    public void incomingLinkIsAcceptedWhileListening() throws Exception {
        ShadowBluetoothSocket socket = peerConnectsIn(peer);
        idleUntil(() -> manager.isDeviceConnectedFor(PEER_ADDRESS));
        assertTrue(events.contains("to " + PEER_ADDRESS));

        peerSends(socket, "hi from peer");
        idleUntil(() -> events.contains("read hi from peer"));
    }

    @Test
    public void storedConnectedDeviceKeepsItsNameForANamelessDeviceAndNullClearsBoth() {
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("BCAppPref", 0);
        manager.storeConnectedDeviceInSharedPref(peer, RuntimeEnvironment.getApplication());
        manager.storeConnectedDeviceInSharedPref(device("AA:AA:AA:AA:AA:03", null), RuntimeEnvironment.getApplication());
        assertEquals("Peer", pref.getString("to_device_name", null));
        assertEquals("AA:AA:AA:AA:AA:03", pref.getString("to_device_address", null));

        manager.storeConnectedDeviceInSharedPref(null, RuntimeEnvironment.getApplication());
        assertFalse(pref.contains("to_device_name"));
        assertFalse(pref.contains("to_device_address"));
    }
}
