package com.mitanex.bluetoothchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.os.Looper;

import com.mitanex.bluetoothchat.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTestSupport {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsBothPagesAndMenuAndListens() {
        MainActivity activity = start();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("Chats", pager.getAdapter().getPageTitle(0));
        assertEquals("Paired devices", pager.getAdapter().getPageTitle(1));
        assertNotNull(activity.findViewById(R.id.chats_list));
        assertNotNull(activity.findViewById(R.id.paired_devices_list));
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.discovery_mode));
        // The paired page adds its refresh item while it is the page in front.
        pager.setCurrentItem(1);
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertEquals(1, service().getState());
    }

    @Test
    public void bluetoothOffAsksToEnableAndGrantedResultListens() {
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = start();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(0, service().getState());

        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, service().getState());
    }
}
