package com.prinovo.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.prinovo.reader.GattObserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Carries packets between the controller and the reader over Bluetooth: a v2 socket, read on a
 * thread of the link's own, or an LE connection, whose notified values come through the app's
 * GattObserver. One command at a time waits for the reader's reply.
 */
class BluetoothLink {
  /** The command with which the reader asks for the amount. */
  static final byte AMOUNT_REQUEST = 0x04;

  /** The reader's device of the v2 link. */
  static BluetoothDevice device;
  /** Whether the link is open. */
  volatile boolean active;

  private final PrinoVoController controller;
  private BluetoothSocket socket;
  private Thread readThread;
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic writeChara;
  private GattObserver observer;
  private Object lock;
  private int pendingCommand = PacketTracker.NONE;

  /** The context is the app's; the link needs none of it beyond what it is handed. */
  BluetoothLink(Context context, PrinoVoController controller) {
    this.controller = controller;
  }

  /**
   * Opens the v2 link: connects the socket unless it is connected, reports the connection, then
   * reads the reader's packets until the link closes. A socket that fails reports the
   * disconnection.
   */
  void startV2(BluetoothDevice device, final BluetoothSocket socket) {
    BluetoothLink.device = device;
    this.socket = socket;
    gatt = null;
    reset();
    active = true;
    readThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if (!socket.isConnected()) {
            socket.connect();
          }
          controller.notifyDeviceConnected(BluetoothLink.device);
          InputStream in = socket.getInputStream();
          while (active && socket == BluetoothLink.this.socket) {
            receive(Packet.read(in));
          }
        } catch (IOException e) {
          if (active && socket == BluetoothLink.this.socket) {
            controller.disconnect();
          }
        }
      }
    }, "BluetoothLink");
    readThread.start();
  }

  /** Closes the v2 link and reports the disconnection, unless the link had already closed. */
  void stopV2() {
    boolean wasActive = active;
    active = false;
    try {
      socket.close();
    } catch (IOException e) {
      // Closed all the same: the read thread stops below.
    }
    readThread.interrupt();
    reset();
    if (wasActive) {
      controller.disconnect();
    }
  }

  /**
   * Opens the LE link: packets are written to writeChara through gatt, holding lock, and the
   * reader's packets come from the observer. Reports that the reader is ready.
   */
  void startV4(BluetoothGatt gatt, BluetoothGattCharacteristic writeChara, GattObserver observer,
      Object lock) {
    this.gatt = gatt;
    this.writeChara = writeChara;
    this.observer = observer;
    this.lock = lock;
    socket = null;
    reset();
    active = true;
    observer.attach(new GattObserver.Receiver() {
      @Override
      public void onValue(byte[] value) {
        try {
          receive(Packet.read(new ByteArrayInputStream(value)));
        } catch (IOException e) {
          // A value that is not one whole packet is dropped.
        }
      }
    });
    controller.notifyDeviceReady();
  }

  /** Stops taking the observer's values and reports the disconnection. The app keeps its GATT. */
  void stopV4() {
    active = false;
    observer.attach(null);
    reset();
    controller.disconnect();
  }

  /**
   * Sends the packet. False when it can't go: the link is not open, a command is still waiting
   * for its reply, or the write failed.
   */
  synchronized boolean send(Packet packet) {
    boolean isCommand = packet instanceof CommandPacket;
    if (!active || (isCommand && pendingCommand != PacketTracker.NONE)) {
      return false;
    }
    // Set before writing, so that a quick reply finds the command it answers.
    if (isCommand) {
      pendingCommand = packet.getCommand();
    }
    try {
      write(packet.toBytes());
      return true;
    } catch (IOException e) {
      if (isCommand) {
        pendingCommand = PacketTracker.NONE;
      }
      return false;
    }
  }

  private void write(byte[] bytes) throws IOException {
    if (gatt == null) {
      OutputStream out = socket.getOutputStream();
      out.write(bytes);
      out.flush();
      return;
    }
    synchronized (lock) {
      writeChara.setValue(bytes);
      if (!gatt.writeCharacteristic(writeChara)) {
        throw new IOException("GATT write refused");
      }
    }
  }

  /** The command waiting for the reader's reply, or PacketTracker.NONE. */
  synchronized int getPendingCommand() {
    return pendingCommand;
  }

  /** The reader replied: the waiting command is released. */
  synchronized void onResponse(ResponsePacket responsePacket) {
    pendingCommand = PacketTracker.NONE;
  }

  /**
   * The reader acknowledged the waiting command. An acknowledged chunk of sendEncryptedData's
   * data moves the sending on to the next chunk.
   */
  synchronized void onAck() {
    int acknowledged = pendingCommand;
    pendingCommand = PacketTracker.NONE;
    if (acknowledged == ChunkSendTask.COMMAND && PrinoVoController.pendingData != null) {
      PrinoVoController.dataOffset++;
      controller.sendDataChunks();
    }
  }

  /** The reader started a new exchange: no command waits any more. */
  synchronized void reset() {
    pendingCommand = PacketTracker.NONE;
  }

  /**
   * A reply goes to handleResponse. A command that the reader starts goes through transmitPacket,
   * and its request for the amount to prepareTransaction.
   */
  private void receive(Packet packet) {
    if (packet instanceof ResponsePacket) {
      controller.handleResponse((ResponsePacket) packet);
      return;
    }
    PrinoVoController.transmitPacket((CommandPacket) packet);
    if (packet.getCommand() == AMOUNT_REQUEST) {
      controller.prepareTransaction();
    }
  }
}
