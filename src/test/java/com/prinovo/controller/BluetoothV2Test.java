/*
 * Drives the controller over a Robolectric Bluetooth socket against StandInReader, which takes the
 * packets the controller writes and sends replies back. setUp builds a new singleton controller,
 * starts the v2 link on the socket and waits for the connect report. Each test then checks packet
 * bytes on the reader side or listener calls recorded by Calls. Commands go one at a time: after
 * each reply a test waits in awaitReplyTaken before the next command, since a command sent while
 * one is pending gets DEVICE_BUSY.
 */
package com.prinovo.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInReader;

/** The controller and the stand-in reader over a Bluetooth v2 socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothV2Test {
  private final Calls calls = new Calls();
  private PrinoVoController controller;
  private BluetoothDevice device;
  private StandInReader reader;

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    // The controller is a static singleton, so it is cleared here to make getInstance build a new
    // one bound to this test's listener.
    PrinoVoController.instance = null;
    controller = PrinoVoController.getInstance(app, calls.listener);
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    // The UUID is the standard Serial Port Profile one.
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
        UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    // The reader is bound to the socket before the controller starts on it.
    reader = StandInReader.onSocket(socket);
    controller.startBluetoothV2(device, socket);
    calls.await("onDeviceConnected[" + device + "]");
  }

  @After
  public void tearDown() {
    // startAndStop stops the link itself, so stopping is done only while the mode is still
    // BLUETOOTH_2.
    if (PrinoVoController.getCurrentMode() == ControllerMode.BLUETOOTH_2) {
      controller.stopBluetoothV2();
    }
  }

  /** Waits until the link has taken the reader's reply and no command waits. */
  private static void awaitReplyTaken() throws InterruptedException {
    // Polls every 2 ms and fails after 2500 tries, at least five seconds, while the link still
    // holds a pending command.
    for (int i = 0; PrinoVoController.bluetoothLink.getPendingCommand() != PacketTracker.NONE; i++) {
      assertTrue("The link took no reply", i < 2500);
      Thread.sleep(2);
    }
  }

  private void assertPacket(int command, String data) throws Exception {
    Packet packet = reader.nextPacket();
    // Masking with 0xff compares the command unsigned, so 0x80 matches the byte -128.
    assertEquals(command, packet.getCommand() & 0xff);
    assertEquals(data, hex(packet.getData()));
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      // With a Byte argument, %02x prints the unsigned value, so -1 becomes ff.
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  @Test
  public void startAndStop() throws Exception {
    assertEquals(ControllerMode.BLUETOOTH_2, PrinoVoController.getCurrentMode());
    controller.startBluetoothV2(device, null);
    calls.await("onReturnError[BTV2_ALREADY_STARTED]");
    controller.startBluetoothV4(null, null, null, null);
    // Even with null arguments, a Bluetooth LE start in v2 mode is refused for the mode.
    calls.await("onReturnError[INVALID_FUNCTION_IN_CURRENT_MODE]");
    controller.stopBluetoothV2();
    calls.await("onDisconnected");
    assertEquals(ControllerMode.NONE, PrinoVoController.getCurrentMode());
    // With the mode back to NONE there is no link, so checkCard reports COMM_LINK_UNINITIALIZED.
    controller.checkCard();
    calls.await("onReturnError[COMM_LINK_UNINITIALIZED]");
  }

  @Test
  public void transactionSendsTheAmountRecordWhenTheReaderAsks() throws Exception {
    assertTrue(controller.startTransaction("12.50", "", "840", TransactionType.GOODS, null));
    // The transaction first sends command 0x7c; the amount record goes out only after the reader
    // asks for it.
    assertPacket(0x7c, "10");
    reader.requestAmount();
    // Amount 12.50 loses its point and is padded to 12 digits, empty cashback gives twelve zeros,
    // currency 840 becomes 0840, and GOODS becomes 04.
    assertPacket(0x04, "000000001250" + "000000000000" + "0840" + "04");
  }

  @Test
  public void amountAskedBeforeTheTransactionGoesOutAtOnce() throws Exception {
    reader.requestAmount();
    calls.await("onRequestAmount");
    // The reader asked first, so the next packet is the 0x04 record with no 0x7c before it. Amount
    // 7 gives 000000000007, and SERVICES gives 08.
    assertTrue(controller.startTransaction("7", "", "392", TransactionType.SERVICES, null));
    assertPacket(0x04, "000000000007" + "000000000000" + "0392" + "08");
  }

  @Test
  public void commandsReachTheReader() throws Exception {
    controller.checkCard();
    assertPacket(0x7a, "10");
    reader.reply(0x7a, 0x00);
    awaitReplyTaken();
    controller.resetDevice();
    assertPacket(0x0c, "00");
    reader.reply(0x0c, 0x00);
    awaitReplyTaken();
    controller.sendDeviceNumber("123456789012");
    // Each pair of digits goes as one binary byte, so twelve digits give six bytes: 12 becomes 0c,
    // 34 becomes 22.
    assertPacket(0x80, "0c22384e5a0c");
    reader.reply(0x80, 0x00);
    awaitReplyTaken();
    controller.setDisplayEnabled(true);
    assertPacket(0x44, "00");
    reader.reply(0x44, 0x00);
    awaitReplyTaken();
    controller.setDisplayEnabled(false);
    // true sends 00 and false sends 01.
    assertPacket(0x44, "01");
  }

  @Test
  public void secondCommandBeforeTheReplyIsBusy() throws Exception {
    controller.checkCard();
    // resetDevice is called while the checkCard reply is still pending.
    controller.resetDevice();
    calls.await("onReturnError[DEVICE_BUSY]");
    assertPacket(0x7a, "10");
    // Even status 0xf0 ends the wait, so the later resetDevice goes out.
    reader.reply(0x7a, 0xf0);
    awaitReplyTaken();
    controller.resetDevice();
    assertPacket(0x0c, "00");
  }

  @Test
  public void encryptedDataGoesInChunksAfterEachAcknowledgement() throws Exception {
    byte[] data = new byte[496];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    controller.sendEncryptedData(hex(data));
    int offset = 0;
    // The 496 bytes go as chunks of 240, 240 and 16, each sent only after the reader answers the
    // one before.
    for (int size : new int[] { 240, 240, 16 }) {
      Packet chunk = reader.nextPacket();
      assertEquals(ChunkSendTask.COMMAND, chunk.getCommand());
      assertArrayEquals(Arrays.copyOfRange(data, offset, offset + size), chunk.getData());
      offset += size;
      reader.reply(ChunkSendTask.COMMAND, 0xf0);
    }
    awaitReplyTaken();
    // Three packets in all: the last reply sends nothing more.
    assertEquals(3, reader.received().size());
  }

  @Test
  public void repliesReachTheListener() throws Exception {
    controller.checkCard();
    reader.nextPacket();
    // A "no" is taken only for the command that waits; this one waits for 0x7a.
    reader.reply(0x7e, 0xf1);
    // For the waiting command, status 0xf1 reports CMD_NOT_AVAILABLE.
    reader.reply(0x7a, 0xf1);
    calls.await("onReturnError[CMD_NOT_AVAILABLE]");
    reader.reply(0x7e, 0x00);
    calls.await("onCardDetected[true]");
    reader.reply(0x5c, 0x00);
    calls.await("onSwipeFlag[true]");
    // Status f3 on 0x7e reports TIMEOUT, while f5 and f6 report battery levels on 0x5c and on
    // command 0x00.
    reader.reply(0x7e, 0xf3);
    calls.await("onReturnError[TIMEOUT]");
    reader.reply(0x5c, 0xf5);
    calls.await("onBatteryLevel[LOW]");
    reader.reply(0x00, 0xf6);
    calls.await("onBatteryLevel[CRITICALLY_LOW]");
    // The early 0x7e reply, sent while 0x7a waited, must not have produced a card-not-detected
    // report.
    assertFalse(calls.seen.contains("onCardDetected[false]"));
  }
}
