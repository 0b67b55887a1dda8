/*
 * Drives a PrinoVoController through a whole Bluetooth LE session with a StandInReader on a
 * Robolectric GATT connection: start, mode checks, card check, transaction start, a chunked data
 * send and stop. The test thread plays the reader. It reads each packet the controller writes and
 * answers it, while Calls.await runs the main looper until the expected listener report arrives.
 */
package com.prinovo.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.pm.PackageManager;

import com.prinovo.reader.GattObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInReader;

/** The controller and the stand-in reader over Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothV4Test {
  private final Calls calls = new Calls();
  private PrinoVoController controller;
  private StandInReader reader;

  @Before
  public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    // Granting BLUETOOTH_CONNECT and declaring the LE feature is what sets this apart from
    // ControllerTest, where startBluetoothV4 reports BTV4_NOT_SUPPORTED.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    // Clears the singleton so that getInstance builds a controller bound to this test's listener.
    PrinoVoController.instance = null;
    controller = PrinoVoController.getInstance(app, calls.listener);
  }

  @Test
  public void requestsAndRepliesGoOverLe() throws Exception {
    GattObserver observer = new GattObserver();
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
    BluetoothGatt gatt = device.connectGatt(RuntimeEnvironment.getApplication(), false, observer);
    // The reader's service must be discoverable before discoverServices runs, or getService below
    // finds nothing.
    reader = StandInReader.onGatt(gatt);
    gatt.discoverServices();
    BluetoothGattCharacteristic characteristic = gatt.getService(StandInReader.SERVICE)
        .getCharacteristic(StandInReader.CHARACTERISTIC);
    controller.startBluetoothV4(gatt, characteristic, observer, new Object());
    calls.await("onDeviceReady");
    assertEquals(ControllerMode.BLUETOOTH_4, PrinoVoController.getCurrentMode());
    // Once in BLUETOOTH_4 mode, a second start and a Bluetooth V2 start are each refused with an
    // error report.
    controller.startBluetoothV4(null, null, null, null);
    calls.await("onReturnError[BTV4_ALREADY_STARTED]");
    controller.startBluetoothV2(null, null);
    calls.await("onReturnError[INVALID_FUNCTION_IN_CURRENT_MODE]");

    controller.checkCard();
    assertEquals(0x7a, reader.nextPacket().getCommand());
    reader.reply(0x7e, 0x00);
    calls.await("onCardDetected[true]");

    controller.startTransaction("1", "", "840", TransactionType.GOODS, null);
    assertEquals(0x7c, reader.nextPacket().getCommand());
    // The reader asks for the amount with command 4, the controller answers with a command 4
    // packet, and the reader acknowledges it.
    reader.requestAmount();
    assertEquals(4, reader.nextPacket().getCommand());
    reader.reply(0x04, 0x00);

    StringBuilder data = new StringBuilder();
    for (int i = 0; i < 176; i++) {
      data.append("5a");
    }
    controller.sendEncryptedData(data.toString());
    // The 176 bytes (352 hex digits) arrive as chunks of 80, 80 and 16. Each chunk is acknowledged
    // before the next is read, because over GATT nextPacket waits for a write it has not yet seen.
    for (int size : new int[] { 80, 80, 16 }) {
      assertEquals(size, reader.nextPacket().getData().length);
      reader.reply(ChunkSendTask.COMMAND, 0xf0);
    }

    controller.stopBluetoothV4();
    calls.await("onDisconnected");
    assertEquals(ControllerMode.NONE, PrinoVoController.getCurrentMode());
  }
}
