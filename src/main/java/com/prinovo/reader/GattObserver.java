package com.prinovo.reader;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * How the controller hears the reader over Bluetooth LE. The app connects to the reader with this
 * callback, or forwards its own callback's calls to it, and hands it to startBluetoothV4; each
 * value that the reader notifies then goes to the link attached to it.
 */
public class GattObserver extends BluetoothGattCallback {

  /** What takes the notified values: the controller's link while it is open. */
  public interface Receiver {
    void onValue(byte[] value);
  }

  private volatile Receiver receiver;

  /** Hands the values that follow to the receiver; null stops handing them on. */
  public void attach(Receiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
      byte[] value) {
    Receiver current = receiver;
    if (current != null) {
      current.onValue(value);
    }
  }

  /** Before API level 33 the value comes only in the characteristic. */
  @Override
  @Deprecated
  public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
  }
}
