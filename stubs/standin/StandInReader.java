package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import com.prinovo.controller.CommandPacket;
import com.prinovo.controller.Packet;
import com.prinovo.controller.ResponsePacket;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the card reader, a device that can't be had here; it is no part of the library.
 * It holds the reader's end of a Bluetooth socket (Robolectric's ShadowBluetoothSocket pipes) or
 * of a GATT connection (ShadowBluetoothGatt), reads the packets that the controller sends and
 * keeps them for its caller, and sends the reader's packets when its caller says: a reply with a
 * status, or the request for the amount. It answers nothing by itself.
 */
public final class StandInReader {
  /** The reader's service and its one characteristic, written to and notified from. */
  public static final UUID SERVICE = UUID.fromString("7e570000-0000-1000-8000-00805f9b34fb");
  public static final UUID CHARACTERISTIC = UUID.fromString("7e570001-0000-1000-8000-00805f9b34fb");

  private static final long WAIT_MILLIS = 5000;

  private final List<Packet> received = new ArrayList<>();
  private final InputStream fromApp;
  private final OutputStream toApp;
  private final BluetoothGatt gatt;
  private final BluetoothGattCharacteristic characteristic;
  private byte[] lastWritten;
  private long deadline;

  private StandInReader(InputStream sink, OutputStream toApp, BluetoothGatt gatt,
      BluetoothGattCharacteristic characteristic) {
    this.fromApp = sink == null ? null : new WaitingStream(sink);
    this.toApp = toApp;
    this.gatt = gatt;
    this.characteristic = characteristic;
  }

  /** The reader at the other end of the app's socket. */
  public static StandInReader onSocket(BluetoothSocket socket) {
    return new StandInReader(shadowOf(socket).getOutputStreamSink(),
        shadowOf(socket).getInputStreamFeeder(), null, null);
  }

  /**
   * The reader at the other end of the app's GATT connection, which the app made with its
   * GattObserver. The reader's service becomes discoverable on it.
   */
  public static StandInReader onGatt(BluetoothGatt gatt) {
    BluetoothGattService service = new BluetoothGattService(SERVICE,
        BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE);
    service.addCharacteristic(characteristic);
    shadowOf(gatt).addDiscoverableService(service);
    return new StandInReader(null, null, gatt, characteristic);
  }

  /** Waits up to five seconds for the next packet the controller sends, and keeps it. */
  public Packet nextPacket() throws IOException {
    deadline = System.currentTimeMillis() + WAIT_MILLIS;
    Packet packet = fromApp != null ? Packet.read(fromApp) : Packet.read(nextWrite());
    received.add(packet);
    return packet;
  }

  /** Every packet read so far, oldest first. */
  public List<Packet> received() {
    return received;
  }

  /** Answers the controller's command with the status. */
  public void reply(int command, int status) throws IOException {
    send(new ResponsePacket((byte) command, (byte) status));
  }

  /** Asks the controller for the amount. */
  public void requestAmount() throws IOException {
    send(new CommandPacket((byte) 0x04, new byte[0]));
  }

  private void send(Packet packet) throws IOException {
    if (gatt == null) {
      toApp.write(packet.toBytes());
      toApp.flush();
      return;
    }
    // As the system does: the notified value goes to the callback the app connected with.
    shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic,
        packet.toBytes());
  }

  /** ShadowBluetoothGatt keeps only the latest value written: waits for one not seen yet. */
  private InputStream nextWrite() throws IOException {
    ShadowBluetoothGatt shadow = shadowOf(gatt);
    while (shadow.getLatestWrittenBytes() == null || shadow.getLatestWrittenBytes() == lastWritten) {
      pause();
    }
    lastWritten = shadow.getLatestWrittenBytes();
    return new ByteArrayInputStream(lastWritten);
  }

  private void pause() throws IOException {
    if (System.currentTimeMillis() > deadline) {
      throw new InterruptedIOException("The controller sent nothing");
    }
    try {
      Thread.sleep(2);
    } catch (InterruptedException e) {
      throw new InterruptedIOException();
    }
  }

  /**
   * Reads the socket's pipe only once bytes are there: a pipe whose last writer thread has ended
   * fails a read that would wait, and the controller writes chunks from threads that end.
   */
  private final class WaitingStream extends InputStream {
    private final InputStream pipe;

    WaitingStream(InputStream pipe) {
      this.pipe = pipe;
    }

    @Override
    public int read() throws IOException {
      while (pipe.available() == 0) {
        pause();
      }
      return pipe.read();
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
      while (pipe.available() == 0) {
        pause();
      }
      return pipe.read(bytes, offset, Math.min(length, pipe.available()));
    }
  }
}
