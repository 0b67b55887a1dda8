package com.prinovo.controller;

import android.bluetooth.BluetoothDevice;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * What the controller reports back to the app. Every call comes on the thread whose Looper the
 * controller's handler is bound to, in the order the reports were posted.
 */
public interface PrinoVoControllerListener {

  /** The reader aborted the operation. */
  void onAborted();

  /** The reader acknowledged a packet. */
  void onAckReceived();

  /** The reader acknowledged the request. */
  void onAcknowledged();

  /** An alert from the reader. */
  void onAlert(AlertCode alert);

  /** The audio link was reset. */
  void onAudioReset();

  /** The reader's battery is low or critically low. */
  void onBatteryLevel(BatteryLevel level);

  /** Whether the reader detected a card. */
  void onCardDetected(boolean isDetected);

  /** A notice code. */
  void onCode(NoticeCode code);

  /** A notice code with its message. */
  void onCodeWithMessage(NoticeCode code, String message);

  /** The reader is ready for the next command. */
  void onCommandReady();

  /** The operation is complete. */
  void onComplete();

  /** A table of data from the reader. */
  void onDataTable(Hashtable dataTable);

  /** A detail code. */
  void onDetail(DetailCode detail);

  /** The reader is connected over Bluetooth v2. */
  void onDeviceConnected(BluetoothDevice device);

  /** The reader is ready over Bluetooth LE. */
  void onDeviceReady();

  /** The link to the reader closed. */
  void onDisconnected();

  /** The reader is done. */
  void onDone();

  /** An enabled state. */
  void onEnabled(boolean isEnabled);

  /** The reader finished. */
  void onFinish();

  /** A flag. */
  void onFlag(boolean flag);

  /** A flag with its data. */
  void onFlagWithData(boolean flag, Hashtable dataTable);

  /** An info code with its data. */
  void onInfo(InfoCode infoCode, Hashtable dataTable);

  /** A list from the reader. */
  void onList(ArrayList list);

  /** A message code with its text. */
  void onMessage(MessageCode messageCode, String message);

  /** A message text. */
  void onMessageText(String text);

  /** No reader is plugged in. */
  void onNoDevice();

  /** A parameter code. */
  void onParameter(ParamCode paramCode);

  /** PIN data. */
  void onPinData(String data);

  /** Progress. */
  void onProgress(int progress);

  /** A progress bar with a flag. */
  void onProgressFlag(int bar, boolean flag);

  /** A prompt to show. */
  void onPrompt(String prompt);

  /** A query code. */
  void onQuery(QueryCode queryCode);

  /** The reader is ready for input. */
  void onReadyForInput();

  /** The reader asks for the amount; startTransaction answers it. */
  void onRequestAmount();

  /** The reader asks for online processing of its data. */
  void onRequestOnlineProcess(String tlvData);

  /** A result code with its message. */
  void onResult(ResultCode resultCode, String message);

  /** The reader's batch data. */
  void onReturnBatchData(String batchData);

  /** An error. */
  void onReturnError(ErrorCode errorCode);

  /** The reader's reversal data. */
  void onReturnReversalData(String reversalData);

  /** The controller's state was reset. */
  void onStateReset();

  /** A status code with its data. */
  void onStatus(StatusCode statusCode, Hashtable dataTable);

  /** A status flag with its message. */
  void onStatusFlag(boolean flag, String message);

  /** The alternate status flag with its message. */
  void onStatusFlagAlternate(boolean flag, String message);

  /** A status code with its message. */
  void onStatusWithMessage(StatusCode statusCode, String message);

  /** The reader moved on a step. */
  void onStep();

  /** A list of strings. */
  void onStringList(String[] stringList);

  /** The alternate list of strings. */
  void onStringListAlternate(String[] stringList);

  /** The swipe flag. */
  void onSwipeFlag(boolean flag);

  /** The alternate table. */
  void onTableAlternate(Hashtable dataTable);

  /** An updated table. */
  void onTableUpdate(Hashtable dataTable);

  /** A text. */
  void onText(String text);

  /** Track data. */
  void onTrackData(String data);

  /** A transaction result with its data. */
  void onTransactionResult(TransactionResult result, Hashtable dataTable);
}
