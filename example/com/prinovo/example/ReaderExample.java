package com.prinovo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.lantafen.track.Terminal;
import com.prinovo.controller.Packet;
import com.prinovo.controller.PrinoVoController;
import com.prinovo.controller.PrinoVoControllerListener;
import com.prinovo.controller.TransactionType;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInReader;

/**
 * What an app does with the library, run under Robolectric with the stand-in reader from stubs/
 * at the other end of the socket. It asserts nothing: it prints what the library reports.
 * Run it with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

    PrinoVoControllerListener listener = (PrinoVoControllerListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] { PrinoVoControllerListener.class },
        (proxy, method, args) -> {
          System.out.println("listener: " + method.getName()
              + (args == null ? "" : Arrays.toString(args)));
          return null;
        });
    PrinoVoController controller = PrinoVoController.getInstance(app, listener);

    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
        UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    StandInReader reader = StandInReader.onSocket(socket);
    controller.startBluetoothV2(device, socket);
    settle();

    controller.startTransaction("12.50", "", "840", TransactionType.GOODS, null);
    print("reader received", reader.nextPacket());
    reader.requestAmount();
    print("reader received the amount record", reader.nextPacket());
    reader.reply(0x04, 0x00);
    settle();

    controller.checkCard();
    print("reader received", reader.nextPacket());
    reader.reply(0x7e, 0x00);
    settle();

    boolean accepted = controller.startTransaction("12.5.0", "", "840", TransactionType.GOODS, null);
    System.out.println("startTransaction(\"12.5.0\") accepted: " + accepted);
    settle();

    // A track frame of layout 0x54 with a masked PAN, its expiry date and service code.
    byte[] frame = { 0x54, 0x00, (byte) 0xc8, 16, 0x41, 0x11, 0x11, 0x12, 0x34, 0x27, 0x01,
        0x02, 0x01 };
    Terminal terminal = new Terminal(error -> System.out.println("track error: " + error));
    System.out.println("decoded track: " + new TreeMap<Object, Object>(terminal.decode(frame)));

    controller.stopBluetoothV2();
    settle();
  }

  private static void print(String what, Packet packet) {
    StringBuilder hex = new StringBuilder();
    for (byte b : packet.getData()) {
      hex.append(String.format("%02x", b));
    }
    System.out.printf("%s: command 0x%02x, data %s%n", what, packet.getCommand(), hex);
  }

  /** Lets the link's thread and the main looper, where the listener is called, catch up. */
  private static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }
}
