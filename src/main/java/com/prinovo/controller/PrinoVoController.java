/*
 * Drives a card reader from an Android app. Public methods check their input, build command
 * packets and pass them to sendPacket, which routes them to the audio or Bluetooth link chosen by
 * the static mode. handleResponse reads the status of each reply and turns it into events for the
 * app. All state is static and shared: the pending transaction values, the chunk buffer for
 * encrypted data, and transactionInProgress, which makes most public methods forward to the
 * ReaderSession instead of sending packets. Every notification is wrapped in a task object and
 * posted to a Handler rather than delivered directly. The static initializer picks a mode code
 * from the device model and fills the table of currency decimals.
 */
package com.prinovo.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.prinovo.reader.CheckCardMode;
import com.prinovo.reader.GattObserver;
import com.prinovo.reader.ReaderSession;
import com.prinovo.reader.ReaderTransactionType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Singleton controller that sends commands to the card reader over the
 * current communication link and posts results to the listener through a
 * handler.
 * @see com.prinovo.controller.PrinoVoControllerListener
 * @see com.prinovo.controller.ControllerMode
 */
public class PrinoVoController {

  /**
   * Created only by getInstance, because the constructor is private; it stays the same for the
   * life of the process.
   */
  protected static PrinoVoController instance;
  /**
   * Static, so getInstance can swap it on any later call while the instance itself stays the same.
   */
  protected static PrinoVoControllerListener listener;
  /**
   * Set once in the static initializer from Build.MODEL to 2000, 4000 or 7350; in this class it is
   * read only to choose modeCode.
   */
  private static int modelLimit;
  /**
   * Set by prepareTransaction when the device needs transaction data before startTransaction has
   * stored any; startTransaction then sends the record at once, and sendTransactionRecord clears
   * the flag.
   */
  private static boolean pendingRequest = false;
  /**
   * Pending transaction values: startTransaction stores them after checking them, and
   * sendTransactionRecord reads them. Amounts are kept as dotted decimal strings, with "0" for
   * zero; resetTransaction restores these defaults.
   */
  private static String amount = "0";
  private static String cashbackAmount = "0";
  private static String currencyCode = "";
  /**
   * Null means no transaction is stored; prepareTransaction uses this to choose between sending
   * the record and asking the app for the amount.
   */
  private static TransactionType transactionType = null;
  /**
   * Optional, with one to three entries when given; they are written into the record only when
   * useCurrencyCharacters is also true.
   */
  private static CurrencyCharacter[] currencyCharacters = null;
  /**
   * Selects the link that sendPacket, handleResponse and transmitPacket use. It stays null until
   * the constructor sets NONE. The Bluetooth start and stop methods and resetState change it, and
   * setMode lets other classes in the package set it directly.
   */
  private static ControllerMode mode;
  /**
   * Bytes converted from the hex string given to sendEncryptedData; sendDataChunks cuts them into
   * chunks.
   */
  static byte[] pendingData;
  /**
   * Index of the chunk to send next, not a byte offset: the byte position is dataOffset times the
   * chunk size. sendEncryptedData sets it back to 0.
   */
  static int dataOffset = 0;
  /**
   * While true, startTransaction, checkCard, sendDeviceNumber, setDisplayEnabled and
   * sendEncryptedData forward to paymentSession, resetDevice does nothing, and the Bluetooth stop
   * methods tell the session first. resetState and resetAudio clear it.
   */
  protected static boolean transactionInProgress = false;
  /**
   * Together with a non-null currencyCharacters, this decides whether sendTransactionRecord
   * appends the currency-character block.
   */
  protected static boolean useCurrencyCharacters = false;
  /**
   * Cleared whenever a CommandPacket is sent and at the start of each handleResponse; set only
   * when a reply carries status -16 or -14.
   */
  protected static boolean dataReady = false;
  /**
   * The single payload byte of the transaction request (command 124) and the card check (command
   * 122); chosen once in the static initializer.
   */
  protected static byte modeCode;
  /**
   * Receives the forwarded calls while transactionInProgress is true; disconnect sets it to null.
   */
  protected static ReaderSession paymentSession;
  protected static final byte[] magicBytes = { (byte) 0xcc, 0x6d, 0x61, 0x1d };
  /** Number of decimal digits per currency code. */
  protected static final Hashtable currencyDecimals = new Hashtable();
  protected static byte[] legacyFlag;
  protected static byte[] prefixBytes = { 0x43, 0x42, 0x2f, 0x4E, 0x6f,
      0x50, 0x61 };

  /**
   * Built in the static initializer with the no-argument constructor, which binds it to the Looper
   * of the thread that first loads this class. That thread must have a Looper, and every posted
   * task runs on it, in the order posted.
   */
  static Handler handler = new Handler();
  /**
   * Set by the constructor; startBluetoothV4 and stopBluetoothV4 use it to query the package
   * manager for Bluetooth LE support.
   */
  static Context context;
  /**
   * Created in the constructor. transmitPacket reads its last command, and startTransaction,
   * checkCard, sendEncryptedData and sendDataChunks reset it before they send.
   */
  private static PacketTracker packetTracker;
  /**
   * Created in the constructor with this controller; the same object serves both BLUETOOTH_2 and
   * BLUETOOTH_4, through separate start and stop methods.
   */
  static BluetoothLink bluetoothLink;

  static {
    // True when the model is in the first list; combined with modelLimit below to choose one of
    // six mode codes.
    boolean legacy = false;

    // The mode code depends on the device model.
    if (Build.MODEL.equalsIgnoreCase("mb860")
        || Build.MODEL.equalsIgnoreCase("droid2")
        || Build.MODEL.equalsIgnoreCase("LG-P920")
        || Build.MODEL.equalsIgnoreCase("DROIDX")
        || Build.MODEL.equalsIgnoreCase("MB525")
        || Build.MODEL.equalsIgnoreCase("ME722")
        || Build.MODEL.equalsIgnoreCase("MT870")
        || Build.MODEL.equalsIgnoreCase("XT800")
        || Build.MODEL.equalsIgnoreCase("XT882")
        || Build.MODEL.equalsIgnoreCase("ME600")
        || Build.MODEL.equalsIgnoreCase("HTC T528w")
        || Build.MODEL.equalsIgnoreCase("milestone")
        || Build.MODEL.equalsIgnoreCase("MB855")
        || Build.MODEL.equalsIgnoreCase("DROID RAZR HD")
        || Build.MODEL.equalsIgnoreCase("MT680")
        || Build.MODEL.equalsIgnoreCase("GT-P3110")
        || Build.MODEL.equalsIgnoreCase("XT702")
        || Build.MODEL.equalsIgnoreCase("ST25i")
        || Build.MODEL.equalsIgnoreCase("Q10")
        || Build.MODEL.equalsIgnoreCase("ME525+")
        || Build.MODEL.equalsIgnoreCase("MB612")
        || Build.MODEL.equalsIgnoreCase("XT1058")
        || Build.MODEL.equalsIgnoreCase("DROID Pro")
        || Build.MODEL.equalsIgnoreCase("DROID X2")
        || Build.MODEL.equalsIgnoreCase("Motorola Electrify")
        || Build.MODEL.equalsIgnoreCase("MT620")) {
      // A model can appear in this list and in one of the lists below; the two results are
      // independent and are combined when modeCode is chosen.
      legacy = true;
    }

    // Three tiers: models in this list get 2000, models in the next list get 4000, and all others
    // get 7350. Most entries compare the whole model name, ignoring case. The last group of the
    // next list instead looks for the name inside the upper-cased model, so models whose names add
    // a suffix also match.
    if (Build.MODEL.equalsIgnoreCase("L39H")
        || Build.MODEL.equalsIgnoreCase("C6902")
        || Build.MODEL.equalsIgnoreCase("C6903")
        || Build.MODEL.equalsIgnoreCase("C6906")
        || Build.MODEL.equalsIgnoreCase("GT-I8268")
        || Build.MODEL.equalsIgnoreCase("vivo S3")
        || Build.MODEL.equalsIgnoreCase("G17")
        || Build.MODEL.equalsIgnoreCase("GHONG W100")
        || Build.MODEL.equalsIgnoreCase("Lenovo A65")
        || Build.MODEL.equalsIgnoreCase("Lenovo A366t")
        || Build.MODEL.equalsIgnoreCase("Lenovo A520")
        || Build.MODEL.equalsIgnoreCase("Lenovo A500")
        || Build.MODEL.equalsIgnoreCase("XT390")
        || Build.MODEL.equalsIgnoreCase("VS930 4G")
        || Build.MODEL.equalsIgnoreCase("GT-S6102")
        || Build.MODEL.equalsIgnoreCase("SCH-R680")
        || Build.MODEL.equalsIgnoreCase("MT620")
        || Build.MODEL.equalsIgnoreCase("Huawei-M835")
        || Build.MODEL.equalsIgnoreCase("VS840 4G")
        || Build.MODEL.equalsIgnoreCase("LG-LS840")
        || Build.MODEL.equalsIgnoreCase("LG-P999")
        || Build.MODEL.equalsIgnoreCase("SCH-I200")
        || Build.MODEL.equalsIgnoreCase("SGH-T769")
        || Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
        || Build.MODEL.equalsIgnoreCase("YUSUN--W 800")
        || Build.MODEL.equalsIgnoreCase("ZTE-T U830")
        || Build.MODEL.equalsIgnoreCase("IM-A850K")) {
      modelLimit = 2000;
    } else if (Build.MODEL.equalsIgnoreCase("Lenovo A360")
        || Build.MODEL.equalsIgnoreCase("Lenovo A690")
        || Build.MODEL.equalsIgnoreCase("Lenovo A789")
        || Build.MODEL.equalsIgnoreCase("Lenovo A798T")
        || Build.MODEL.equalsIgnoreCase("Lenovo S720")
        || Build.MODEL.equalsIgnoreCase("Lenovo S880")
        || Build.MODEL.equalsIgnoreCase("Nexus One")
        || Build.MODEL.equalsIgnoreCase("HTC One X")
        || Build.MODEL.equalsIgnoreCase("HTC X920e")
        || Build.MODEL.equalsIgnoreCase("TOOKY T1982")
        || Build.MODEL.equalsIgnoreCase("TOOKY T85")
        || Build.MODEL.equalsIgnoreCase("Hyundai H6")
        || Build.MODEL.equalsIgnoreCase("HUAWEI T8951")
        || Build.MODEL.equalsIgnoreCase("R801")
        || Build.MODEL.equalsIgnoreCase("XT800")
        || Build.MODEL.equalsIgnoreCase("MI 1SC")
        || Build.MODEL.equalsIgnoreCase("MI-One Plus")
        || Build.MODEL.equalsIgnoreCase("MI 2")
        || Build.MODEL.equalsIgnoreCase("MI 2S")
        || Build.MODEL.equalsIgnoreCase("LG-LS970")
        || Build.MODEL.equalsIgnoreCase("LG-E975")
        || Build.MODEL.equalsIgnoreCase("ST25i")
        || Build.MODEL.equalsIgnoreCase("LT22i")
        || Build.MODEL.equalsIgnoreCase("K-Touch W619")
        || Build.MODEL.equalsIgnoreCase("U705T")
        || Build.MODEL.equalsIgnoreCase("HTC One X+")
        || Build.MODEL.equalsIgnoreCase("C771")
        || Build.MODEL.equalsIgnoreCase("ADR6400L")
        || Build.MODEL.equalsIgnoreCase("VS920 4G")
        || Build.MODEL.equalsIgnoreCase("LG-E739")
        || Build.MODEL.equalsIgnoreCase("LG-MS840")
        || Build.MODEL.equalsIgnoreCase("7260A")
        || Build.MODEL.equalsIgnoreCase("Lenovo P700i")
        || Build.MODEL.equalsIgnoreCase("R811")
        || Build.MODEL.equalsIgnoreCase("GT-I9082i")
        || Build.MODEL.equalsIgnoreCase("R821T")
        || Build.MODEL.equalsIgnoreCase("2013022")
        || Build.MODEL.equalsIgnoreCase("Lenovo A750")
        || Build.MODEL.equalsIgnoreCase("H30-T00")
        || Build.MODEL.equalsIgnoreCase("HTC S720t")
        || Build.MODEL.equalsIgnoreCase("GT-I9082")
        || Build.MODEL.equalsIgnoreCase("S36h")
        || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")
        || Build.MODEL.equalsIgnoreCase("SM-N9009")
        || Build.MODEL.equalsIgnoreCase("SM-N9005")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")
        || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
      modelLimit = 4000;
    } else {
      modelLimit = 7350;
    }

    // Mode code table: legacy models get 0x03 for 2000, 0x01 for 4000 and 0x11 otherwise; other
    // models get 0x02, 0x00 and 0x10. A model in none of the lists ends with 7350 and 0x10, and a
    // model in both the first and second lists gets 0x03.
    if (legacy) {
      if (modelLimit == 2000) {
        modeCode = 0x03;
      } else if (modelLimit == 4000) {
        modeCode = 0x01;
      } else {
        modeCode = 0x11;
      }
    } else {
      if (modelLimit == 2000) {
        modeCode = 0x02;
      } else if (modelLimit == 4000) {
        modeCode = 0x00;
      } else {
        modeCode = 0x10;
      }
    }

    // Keys are four-character, zero-padded strings, the same form startTransaction pads its input
    // to; values are autoboxed Integers that are read back with an (Integer) cast. Codes in this
    // group have no decimal digits, so amounts for them must be whole numbers of up to 12 digits.
    currencyDecimals.put("0108", 0);
    currencyDecimals.put("0152", 0);
    currencyDecimals.put("0174", 0);
    currencyDecimals.put("0262", 0);
    currencyDecimals.put("0324", 0);
    currencyDecimals.put("0352", 0);
    currencyDecimals.put("0392", 0);
    currencyDecimals.put("0410", 0);
    currencyDecimals.put("0548", 0);
    currencyDecimals.put("0600", 0);
    currencyDecimals.put("0646", 0);
    currencyDecimals.put("0704", 0);
    currencyDecimals.put("0800", 0);
    currencyDecimals.put("0940", 0);
    currencyDecimals.put("0950", 0);
    currencyDecimals.put("0952", 0);
    currencyDecimals.put("0953", 0);
    currencyDecimals.put("0974", 0);
    currencyDecimals.put("0990", 0);
    // Codes with two decimal digits; two is also the default sendTransactionRecord uses for a code
    // missing from the table.
    currencyDecimals.put("0008", 2);
    currencyDecimals.put("0012", 2);
    currencyDecimals.put("0032", 2);
    currencyDecimals.put("0036", 2);
    currencyDecimals.put("0044", 2);
    currencyDecimals.put("0050", 2);
    currencyDecimals.put("0051", 2);
    currencyDecimals.put("0052", 2);
    currencyDecimals.put("0060", 2);
    currencyDecimals.put("0064", 2);
    currencyDecimals.put("0068", 2);
    currencyDecimals.put("0072", 2);
    currencyDecimals.put("0084", 2);
    currencyDecimals.put("0090", 2);
    currencyDecimals.put("0096", 2);
    currencyDecimals.put("0104", 2);
    currencyDecimals.put("0116", 2);
    currencyDecimals.put("0124", 2);
    currencyDecimals.put("0132", 2);
    currencyDecimals.put("0136", 2);
    currencyDecimals.put("0144", 2);
    currencyDecimals.put("0156", 2);
    currencyDecimals.put("0170", 2);
    currencyDecimals.put("0188", 2);
    currencyDecimals.put("0191", 2);
    currencyDecimals.put("0192", 2);
    currencyDecimals.put("0203", 2);
    currencyDecimals.put("0208", 2);
    currencyDecimals.put("0214", 2);
    currencyDecimals.put("0222", 2);
    currencyDecimals.put("0230", 2);
    currencyDecimals.put("0232", 2);
    currencyDecimals.put("0238", 2);
    currencyDecimals.put("0242", 2);
    currencyDecimals.put("0270", 2);
    currencyDecimals.put("0292", 2);
    currencyDecimals.put("0320", 2);
    currencyDecimals.put("0328", 2);
    currencyDecimals.put("0332", 2);
    currencyDecimals.put("0340", 2);
    currencyDecimals.put("0344", 2);
    currencyDecimals.put("0348", 2);
    currencyDecimals.put("0356", 2);
    currencyDecimals.put("0360", 2);
    currencyDecimals.put("0364", 2);
    currencyDecimals.put("0376", 2);
    currencyDecimals.put("0388", 2);
    currencyDecimals.put("0398", 2);
    currencyDecimals.put("0404", 2);
    currencyDecimals.put("0408", 2);
    currencyDecimals.put("0417", 2);
    currencyDecimals.put("0418", 2);
    currencyDecimals.put("0422", 2);
    currencyDecimals.put("0426", 2);
    currencyDecimals.put("0428", 2);
    currencyDecimals.put("0430", 2);
    currencyDecimals.put("0440", 2);
    currencyDecimals.put("0446", 2);
    currencyDecimals.put("0454", 2);
    currencyDecimals.put("0458", 2);
    currencyDecimals.put("0462", 2);
    currencyDecimals.put("0478", 2);
    currencyDecimals.put("0480", 2);
    currencyDecimals.put("0484", 2);
    currencyDecimals.put("0496", 2);
    currencyDecimals.put("0498", 2);
    currencyDecimals.put("0504", 2);
    currencyDecimals.put("0516", 2);
    currencyDecimals.put("0524", 2);
    currencyDecimals.put("0532", 2);
    currencyDecimals.put("0533", 2);
    currencyDecimals.put("0554", 2);
    currencyDecimals.put("0558", 2);
    currencyDecimals.put("0566", 2);
    currencyDecimals.put("0578", 2);
    currencyDecimals.put("0586", 2);
    currencyDecimals.put("0590", 2);
    currencyDecimals.put("0598", 2);
    currencyDecimals.put("0604", 2);
    currencyDecimals.put("0608", 2);
    currencyDecimals.put("0634", 2);
    currencyDecimals.put("0643", 2);
    currencyDecimals.put("0654", 2);
    currencyDecimals.put("0678", 2);
    currencyDecimals.put("0682", 2);
    currencyDecimals.put("0690", 2);
    currencyDecimals.put("0694", 2);
    currencyDecimals.put("0702", 2);
    currencyDecimals.put("0706", 2);
    currencyDecimals.put("0710", 2);
    currencyDecimals.put("0728", 2);
    currencyDecimals.put("0748", 2);
    currencyDecimals.put("0752", 2);
    currencyDecimals.put("0756", 2);
    currencyDecimals.put("0760", 2);
    currencyDecimals.put("0764", 2);
    currencyDecimals.put("0776", 2);
    currencyDecimals.put("0780", 2);
    currencyDecimals.put("0784", 2);
    currencyDecimals.put("0807", 2);
    currencyDecimals.put("0818", 2);
    currencyDecimals.put("0826", 2);
    currencyDecimals.put("0834", 2);
    currencyDecimals.put("0840", 2);
    currencyDecimals.put("0858", 2);
    currencyDecimals.put("0860", 2);
    currencyDecimals.put("0882", 2);
    currencyDecimals.put("0886", 2);
    currencyDecimals.put("0901", 2);
    currencyDecimals.put("0931", 2);
    currencyDecimals.put("0932", 2);
    currencyDecimals.put("0934", 2);
    currencyDecimals.put("0936", 2);
    currencyDecimals.put("0937", 2);
    currencyDecimals.put("0938", 2);
    currencyDecimals.put("0941", 2);
    currencyDecimals.put("0943", 2);
    currencyDecimals.put("0944", 2);
    currencyDecimals.put("0946", 2);
    currencyDecimals.put("0947", 2);
    currencyDecimals.put("0948", 2);
    currencyDecimals.put("0949", 2);
    currencyDecimals.put("0951", 2);
    currencyDecimals.put("0967", 2);
    currencyDecimals.put("0968", 2);
    currencyDecimals.put("0969", 2);
    currencyDecimals.put("0970", 2);
    currencyDecimals.put("0971", 2);
    currencyDecimals.put("0972", 2);
    currencyDecimals.put("0973", 2);
    currencyDecimals.put("0975", 2);
    currencyDecimals.put("0976", 2);
    currencyDecimals.put("0977", 2);
    currencyDecimals.put("0978", 2);
    currencyDecimals.put("0979", 2);
    currencyDecimals.put("0980", 2);
    currencyDecimals.put("0981", 2);
    currencyDecimals.put("0984", 2);
    currencyDecimals.put("0985", 2);
    currencyDecimals.put("0986", 2);
    currencyDecimals.put("0997", 2);
    currencyDecimals.put("0998", 2);
    // Codes with three decimal digits, which leaves nine digits for the integer part of an amount.
    currencyDecimals.put("0048", 3);
    currencyDecimals.put("0368", 3);
    currencyDecimals.put("0400", 3);
    currencyDecimals.put("0414", 3);
    currencyDecimals.put("0434", 3);
    currencyDecimals.put("0512", 3);
    currencyDecimals.put("0788", 3);
  }

  protected static void releaseResources() {
  }

  /**
   * Stores context and listener in static fields, so a new instance replaces them for every user
   * of the class. It also gives HexUtil, PacketTracker and BluetoothLink a reference to this
   * instance. Mode starts as NONE.
   */
  private PrinoVoController(Context context, PrinoVoControllerListener listener) {
    PrinoVoController.context = context;
    PrinoVoController.listener = listener;
    Logger.init();
    HexUtil.controller = this;
    packetTracker = new PacketTracker(this);
    bluetoothLink = new BluetoothLink(context, this);
    mode = ControllerMode.NONE;
  }

  /**
   * Get a singleton instance of PrinoVoController.
   * 
   * @param context
   *          Application context.
   * @param listener
   *          PrinoVoControllerListener callback.
   * @return PrinoVoController instance.
   * @throws java.lang.IllegalArgumentException
   *           Invalid null arguments.
   * @see com.prinovo.controller.PrinoVoControllerListener
   */
  public static PrinoVoController getInstance(Context context, PrinoVoControllerListener listener) {
    // The listener is checked first, so a null listener fails even when the instance already
    // exists.
    if (listener == null) {
      throw new IllegalArgumentException(
          "PrinoVoControllerListener cannot be null");
    }

    // Context matters only on the first call; later calls ignore it, accept null and just replace
    // the listener.
    if (instance == null) {
      if (context != null) {
        instance = new PrinoVoController(context, listener);
      } else {
        throw new IllegalArgumentException("Context cannot be null");
      }
    } else {
      PrinoVoController.listener = listener;
    }

    return instance;
  }

  /**
   * Drops the reader session and, in BLUETOOTH_2 mode, marks the link inactive before posting
   * DisconnectTask; mode itself is not changed here.
   */
  protected final void disconnect() {
    paymentSession = null;
    if (mode == ControllerMode.BLUETOOTH_2) {
      bluetoothLink.active = false;
    }
    handler.post(new DisconnectTask(this));
  }

  protected static void setMode(ControllerMode mode) {
    PrinoVoController.mode = mode;
  }

  protected static ControllerMode getMode() {
    return mode;
  }

  /**
   * Sending a CommandPacket clears dataReady, so the flag reflects only acknowledgements that
   * arrive after this command.
   */
  protected final boolean sendPacket(Packet packetObj) {
    boolean result = false;

    if (packetObj instanceof CommandPacket) {
      dataReady = false;
    }

    // Dispatch by mode; SERIAL and NONE both fall into the last branch.
    if (mode == ControllerMode.AUDIO) {
      result = AudioLink.send(packetObj);
    } else if (mode == ControllerMode.BLUETOOTH_2
        || mode == ControllerMode.BLUETOOTH_4) {
      result = bluetoothLink.send(packetObj);
    } else {
      // With no usable link, this posts COMM_LINK_UNINITIALIZED and returns true, so callers that
      // report DEVICE_BUSY on a false result do not post a second error.
      handler.post(new ErrorTask(ErrorCode.COMM_LINK_UNINITIALIZED));
      result = true;
    }

    return result;
  }

  /**
   * Wraps the command in a ResponsePacket with status 0x00.
   */
  protected final void sendSimpleCommand(byte command) {
    sendPacket(new ResponsePacket(command, (byte) 0x00));
  }

  /**
   * Same as sendSimpleCommand but with status 0xf2, which as a signed byte equals -14, one of the
   * two statuses handleResponse treats as an acknowledgement.
   */
  protected final void sendCommandEx(byte command) {
    sendPacket(new ResponsePacket(command, (byte) 0xf2));
  }

  /**
   * Dispatches on the reply status: -16 or -14 acknowledge; -15 is handled only when it matches
   * the link's pending command; -13 posts TIMEOUT; -12 is ignored; -11 and -10 post battery
   * warnings; any other status is a normal reply. Except for acknowledgements, -12 and unmatched
   * -15, the packet then goes to the active link's onResponse. In NONE mode nothing is forwarded.
   */
  protected final void handleResponse(ResponsePacket responsePacket) {
    dataReady = false;

    // Acknowledgements set dataReady and call the link's onAck instead of onResponse; in NONE mode
    // only the flag changes.
    if (responsePacket.getStatus() == -16 || responsePacket.getStatus() == -14) {
      dataReady = true;

      if (mode == ControllerMode.AUDIO) {
        AudioLink.onAck();
      } else if (mode == ControllerMode.BLUETOOTH_2
          || mode == ControllerMode.BLUETOOTH_4) {
        bluetoothLink.onAck();
      }
    } else if (responsePacket.getStatus() == -15) {
      if (mode == ControllerMode.AUDIO) {
        // A -15 whose command is not the pending one posts nothing and is not forwarded, so a late
        // reply to an earlier command is dropped.
        if (AudioLink.getPendingCommand() == responsePacket.getCommand()) {
          // Commands 0x7e and 0x5c become a false card-detected or swipe flag; any other command
          // becomes CMD_NOT_AVAILABLE.
          if (responsePacket.getCommand() == 0x7e) {
            handler.post(new CardDetectedTask(false));
          } else if (responsePacket.getCommand() == 0x5c) {
            handler.post(new SwipeFlagTask(false));
          } else {
            handler.post(new ErrorTask(ErrorCode.CMD_NOT_AVAILABLE));
          }

          AudioLink.onResponse(responsePacket);
        }
      } else if (mode == ControllerMode.BLUETOOTH_2
          || mode == ControllerMode.BLUETOOTH_4) {
        if (bluetoothLink.getPendingCommand() == responsePacket.getCommand()) {
          if (responsePacket.getCommand() == 0x7e) {
            handler.post(new CardDetectedTask(false));
          } else if (responsePacket.getCommand() == 0x5c) {
            handler.post(new SwipeFlagTask(false));
          } else if (responsePacket.getCommand() == 0x50) {
            if (mode == ControllerMode.BLUETOOTH_2) {
              handler.post(new DeviceConnectedTask(BluetoothLink.device));
            } else if (mode == ControllerMode.BLUETOOTH_4) {
              handler.post(new DeviceReadyTask());
            }
          } else {
            handler.post(new ErrorTask(ErrorCode.CMD_NOT_AVAILABLE));
          }

          bluetoothLink.onResponse(responsePacket);
        }
      }
    } else if (responsePacket.getStatus() == -13) {

      // TIMEOUT is posted first, and the packet is still passed to the link.
      handler.post(new ErrorTask(ErrorCode.TIMEOUT));

      if (mode == ControllerMode.AUDIO) {
        AudioLink.onResponse(responsePacket);
      } else if (mode == ControllerMode.BLUETOOTH_2
          || mode == ControllerMode.BLUETOOTH_4) {
        bluetoothLink.onResponse(responsePacket);
      }
    } else if (responsePacket.getStatus() == -12) {
      // this status is ignored
    } else if (responsePacket.getStatus() == -11) {
      // The same 0x7e and 0x5c flags as a normal reply, plus a LOW battery event.
      if (responsePacket.getCommand() == 0x7e) {
        handler.post(new CardDetectedTask(true));
      } else if (responsePacket.getCommand() == 0x5c) {
        handler.post(new SwipeFlagTask(true));
      }

      handler.post(new BatteryLevelTask(BatteryLevel.LOW));

      if (mode == ControllerMode.AUDIO) {
        AudioLink.onResponse(responsePacket);
      } else if (mode == ControllerMode.BLUETOOTH_2
          || mode == ControllerMode.BLUETOOTH_4) {
        bluetoothLink.onResponse(responsePacket);
      }
    } else if (responsePacket.getStatus() == -10) {

      // Unlike -11, this status posts no card or swipe flag, only the battery level.
      handler.post(new BatteryLevelTask(BatteryLevel.CRITICALLY_LOW));

      if (mode == ControllerMode.AUDIO) {
        AudioLink.onResponse(responsePacket);
      } else if (mode == ControllerMode.BLUETOOTH_2
          || mode == ControllerMode.BLUETOOTH_4) {
        bluetoothLink.onResponse(responsePacket);
      }
    } else {
      // Normal replies to 0x7e or 0x5c post a positive flag; replies to other commands only reach
      // the link.
      if (responsePacket.getCommand() == 0x7e) {
        handler.post(new CardDetectedTask(true));
      } else if (responsePacket.getCommand() == 0x5c) {
        handler.post(new SwipeFlagTask(true));
      }

      if (mode == ControllerMode.AUDIO) {
        AudioLink.onResponse(responsePacket);
      } else if (mode == ControllerMode.BLUETOOTH_2
          || mode == ControllerMode.BLUETOOTH_4) {
        bluetoothLink.onResponse(responsePacket);
      }
    }
  }

  /**
   * Restores the pending transaction values to their defaults; pendingRequest and
   * currencyCharacters are left as they are.
   */
  protected static void resetTransaction() {
    amount = "0";
    cashbackAmount = "0";
    transactionType = null;
    currencyCode = "";
  }

  /**
   * Builds the transaction record and sends it as command 4: amount, cashback, currency code and a
   * type byte, then optionally the decimals, the character count and one code per character. Each
   * amount is split at the dot; the integer part is left-padded to 12 minus decimals digits and
   * the fraction right-padded to decimals digits. With 2 decimals, "12.5" gives "0000000012" and
   * "50", joined as "000000001250".
   */
  private void sendTransactionRecord() {
    int decimals = 2;

    // Falls back to 2 decimals for a code that is not in the table; startTransaction itself only
    // stores codes that are present.
    if (currencyDecimals.containsKey(currencyCode)) {
      decimals = (Integer) currencyDecimals.get(currencyCode);
    }

    String value;
    String decimalPart = "";
    int dotIndex = amount.indexOf(".");
    if (dotIndex != -1) {
      value = amount.substring(0, dotIndex);
      decimalPart = amount.substring(dotIndex + 1);
    } else {
      value = amount;
    }

    // Padding only ever lengthens. The 12-digit total relies on startTransaction's regex, which
    // limits the integer part to 12 minus decimals digits and the fraction to decimals digits.
    while (value.length() < 12 - decimals) {
      value = "0" + value;
    }

    while (decimalPart.length() < decimals) {
      decimalPart = decimalPart + "0";
    }

    String valueHex = value + decimalPart;
    byte[] amountBytes = HexUtil.hexToBytes(valueHex);

    String cashbackValue;
    String cashbackDecimalPart = "";
    dotIndex = cashbackAmount.indexOf(".");
    if (dotIndex != -1) {
      cashbackValue = cashbackAmount.substring(0, dotIndex);
      cashbackDecimalPart = cashbackAmount.substring(dotIndex + 1);
    } else {
      cashbackValue = cashbackAmount;
    }

    while (cashbackValue.length() < 12 - decimals) {
      cashbackValue = "0" + cashbackValue;
    }

    while (cashbackDecimalPart.length() < decimals) {
      cashbackDecimalPart = cashbackDecimalPart + "0";
    }

    String cashbackHex = cashbackValue + cashbackDecimalPart;
    byte[] cashbackBytes = HexUtil.hexToBytes(cashbackHex);

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // currencyCode was already padded to four characters by startTransaction.
    byte[] hexCurrency = HexUtil.hexToBytes(currencyCode);

    // Every type except INQUIRY writes amount, cashback and currency followed by its own type
    // byte: GOODS 0x04, SERVICES 0x08, CASHBACK 0x02, TRANSFER 0x10, PAYMENT 0x12, REFUND 0x14. A
    // null type writes none of these fields.
    if (transactionType == TransactionType.GOODS) {
      os.write(amountBytes, 0, amountBytes.length);
      os.write(cashbackBytes, 0, cashbackBytes.length);
      os.write(hexCurrency, 0, hexCurrency.length);
      os.write(0x04);
    } else if (transactionType == TransactionType.SERVICES) {
      os.write(amountBytes, 0, amountBytes.length);
      os.write(cashbackBytes, 0, cashbackBytes.length);
      os.write(hexCurrency, 0, hexCurrency.length);
      os.write(0x08);
    } else if (transactionType == TransactionType.CASHBACK) {
      os.write(amountBytes, 0, amountBytes.length);
      os.write(cashbackBytes, 0, cashbackBytes.length);
      os.write(hexCurrency, 0, hexCurrency.length);
      os.write(0x02);
    } else if (transactionType == TransactionType.INQUIRY) {
      // INQUIRY ignores the stored amounts and writes six zero bytes in place of each.
      os.write(new byte[6], 0, 6);
      os.write(new byte[6], 0, 6);
      os.write(hexCurrency, 0, hexCurrency.length);
      os.write(0x06);
    } else if (transactionType == TransactionType.TRANSFER) {
      os.write(amountBytes, 0, amountBytes.length);
      os.write(cashbackBytes, 0, cashbackBytes.length);
      os.write(hexCurrency, 0, hexCurrency.length);
      os.write(0x10);
    } else if (transactionType == TransactionType.PAYMENT) {
      os.write(amountBytes, 0, amountBytes.length);
      os.write(cashbackBytes, 0, cashbackBytes.length);
      os.write(hexCurrency, 0, hexCurrency.length);
      os.write(0x12);
    } else if (transactionType == TransactionType.REFUND) {
      os.write(amountBytes, 0, amountBytes.length);
      os.write(cashbackBytes, 0, cashbackBytes.length);
      os.write(hexCurrency, 0, hexCurrency.length);
      os.write(0x14);
    }

    // The decimals and the character count are written as single bytes; each character's bytes
    // come from ParamMap.currencyCharacterCodes.
    if (useCurrencyCharacters && currencyCharacters != null) {
      os.write((byte) decimals);
      os.write((byte) currencyCharacters.length);

      for (int i = 0; i < currencyCharacters.length; i++) {
        byte[] hexCurrencyCode = (byte[]) ParamMap.currencyCharacterCodes.get(currencyCharacters[i]);
        os.write(hexCurrencyCode, 0, hexCurrencyCode.length);
      }
    }

    // After the send, pendingRequest is cleared and the stored values are reset, so the next
    // prepareTransaction asks the app for an amount instead of sending the same record again.
    sendPacket(new CommandPacket((byte) 4, os.toByteArray()));
    pendingRequest = false;
    resetTransaction();
  }

  /**
   * In AUDIO mode this tells an absent device (NoDeviceTask) apart from any other failure
   * (UNKNOWN); other modes always post UNKNOWN.
   */
  protected final void checkDeviceReady() {
    if (mode == ControllerMode.AUDIO) {
      if (!AudioUtil.isDevicePresent(null)) {
        handler.post(new NoDeviceTask());
      } else {
        handler.post(new ErrorTask(ErrorCode.UNKNOWN));
      }
    } else {
      handler.post(new ErrorTask(ErrorCode.UNKNOWN));
    }
  }

  /**
   * Sends the chunk at index dataOffset: 80 bytes per chunk on BLUETOOTH_4, 240 otherwise, with
   * the last chunk holding the remainder. For 500 bytes at 240, offsets 0 and 1 give 240 bytes,
   * offset 2 gives 500 - 480 = 20, and offset 3 gives a negative size and returns without sending.
   * pendingData must be set before the call.
   */
  protected final void sendDataChunks() {
    int maxLen = mode == ControllerMode.BLUETOOTH_4 ? 80 : 240;
    int size = dataOffset * maxLen + maxLen > pendingData.length ? pendingData.length
        - dataOffset * maxLen
        : maxLen;

    if (size <= 0) {
      return;
    }

    // The chunk is a separate copy, so the sending thread works on its own array.
    final byte[] chunk = new byte[size];

    System.arraycopy(pendingData, dataOffset * maxLen, chunk, 0, size);
    // The tracker is reset before each chunk. The send then runs on a new thread, so this method
    // returns before the chunk goes out.
    packetTracker.reset();

    (new Thread(new ChunkSendTask(this, maxLen, chunk, size))).start();
  }

  /**
   * The link is reset when this packet's command differs from the last tracked one or its status
   * is 0; a repeat of the same command with a nonzero status keeps the link state. The packet is
   * tracked in either case.
   */
  protected static void transmitPacket(CommandPacket commandPacket) {
    if (packetTracker.getLastCommand() != commandPacket.getCommand() || commandPacket.getStatus() == 0) {
      if (mode == ControllerMode.AUDIO) {
        AudioLink.reset();
      } else if (mode == ControllerMode.BLUETOOTH_2
          || mode == ControllerMode.BLUETOOTH_4) {
        bluetoothLink.reset();
      }
    }

    packetTracker.track(commandPacket);
  }

  protected final void notifyDeviceConnected(BluetoothDevice device) {
    handler.post(new DeviceConnectedTask(device));
  }

  /**
   * Returns the controller to NONE mode and clears the transaction flag and stored values before
   * posting StateResetTask; the Bluetooth link is not told here.
   */
  protected final void resetState() {
    transactionInProgress = false;
    mode = ControllerMode.NONE;
    resetTransaction();
    handler.post(new StateResetTask());
  }

  protected final void notifyDeviceReady() {
    handler.post(new DeviceReadyTask());
  }

  protected final void notifyCommandReady() {
    handler.post(new CommandReadyTask());
  }

  protected final void notifyAckReceived() {
    handler.post(new AckReceivedTask());
  }

  /**
   * Every notify method wraps its arguments in a task and posts it to handler, so delivery happens
   * later on the handler's thread, in posting order.
   */
  protected final void notifyStatus(StatusCode statusCode) {
    // Passes null as the data table.
    notifyStatusWithData(statusCode, null);
  }

  protected final void notifyStatusWithData(StatusCode statusCode, Hashtable dataTable) {
    handler.post(new StatusTask(statusCode, dataTable));
  }

  protected final void notifyCardDetected(boolean isDetected) {
    handler.post(new CardDetectedTask(isDetected));
  }

  protected final void notifyResult(ResultCode resultCode) {
    // Passes an empty message.
    notifyResultWithMessage(resultCode, "");
  }

  protected final void notifyResultWithMessage(final ResultCode resultCode,
      final String message) {
    handler.post(new ResultTask(resultCode, message));
  }

  protected final void notifyDataTable(final Hashtable dataTable) {
    handler.post(new DataTableTask(dataTable));
  }

  protected final void notifyStringList(final String[] stringList) {
    handler.post(new StringListTask(stringList));
  }

  protected final void notifyStringListAlt(final String[] stringList) {
    handler.post(new StringListAltTask(stringList));
  }

  protected final void notifyTransactionResult(final TransactionResult resultCode,
      final Hashtable dataTable) {
    handler.post(new TransactionResultTask(resultCode, dataTable));
  }

  /**
   * Logger.log() runs before the data is posted; notifyReversalData and notifyOnlineProcess do the
   * same.
   */
  protected final void notifyBatchData(String batchData) {
    Logger.log();
    handler.post(new BatchDataTask(batchData));
  }

  protected final void notifyReversalData(String reversalData) {
    Logger.log();
    handler.post(new ReversalDataTask(reversalData));
  }

  protected final void notifyFlag(final boolean flag) {
    handler.post(new FlagTask(flag));
  }

  protected final void notifyInfo(final InfoCode infoCode, final Hashtable dataTable) {
    handler.post(new InfoTask(infoCode, dataTable));
  }

  protected final void notifyMessage(final MessageCode messageCode, final String message) {
    handler.post(new MessageTask(messageCode, message));
  }

  protected final void notifyStatusFlag(final boolean flag, final String message) {
    handler.post(new StatusFlagTask(flag, message));
  }

  protected final void notifyStatusFlagAlt(final boolean statusFlag,
      final String message) {
    handler.post(new StatusFlagAltTask(statusFlag, message));
  }

  protected final void notifyText(final String text) {
    handler.post(new TextTask(text));
  }

  protected final void notifyStatusWithMessage(final StatusCode statusCode,
      final String message) {
    handler.post(new StatusMessageTask(statusCode, message));
  }

  protected final void notifyFlagWithData(final boolean flag,
      final Hashtable dataTable) {
    handler.post(new FlagDataTask(flag, dataTable));
  }

  protected final void notifyTableAlt(final Hashtable dataTable) {
    handler.post(new TableAltTask(dataTable));
  }

  protected final void notifyPrompt(final String prompt) {
    handler.post(new PromptTask(prompt));
  }

  protected final void notifyQuery(final QueryCode queryCode) {
    handler.post(new QueryTask(queryCode));
  }

  protected final void notifyTableUpdate(final Hashtable dataTable) {
    handler.post(new TableUpdateTask(dataTable));
  }

  protected final void notifyCode(final NoticeCode statusCode) {
    handler.post(new CodeTask(statusCode));
  }

  protected final void notifyCodeWithMessage(final NoticeCode statusCode,
      final String message) {
    handler.post(new CodeMessageTask(statusCode, message));
  }

  protected final void notifyEnabled(final boolean isEnabled) {
    handler.post(new EnabledTask(isEnabled));
  }

  protected final void notifySwipeFlag(final boolean flag) {
    handler.post(new SwipeFlagTask(flag));
  }

  protected final void notifyReadyForInput() {
    handler.post(new ReadyForInputTask());
  }

  /**
   * Called when the device needs transaction data. If startTransaction has already stored values,
   * they are sent now. Otherwise pendingRequest is set and the app is asked for the amount; its
   * next startTransaction call then sends the record directly.
   */
  protected final void prepareTransaction() {
    if (transactionType != null) {
      sendTransactionRecord();
    } else {
      pendingRequest = true;
      handler.post(new AmountRequestTask());
    }
  }

  protected final void notifyList(final ArrayList list) {
    list.size();
    handler.post(new ListTask(list));
  }

  protected final void notifyParam(final ParamCode paramCode) {
    handler.post(new ParamTask(paramCode));
  }

  protected final void notifyComplete() {
    handler.post(new CompleteTask());
  }

  protected final void notifyOnlineProcess(String tlvData) {
    Logger.log();
    handler.post(new OnlineProcessTask(tlvData));
  }

  protected final void notifyAcknowledged() {
    handler.post(new AcknowledgedTask());
  }

  protected final void notifyAlert(final AlertCode alert) {
    handler.post(new AlertTask(alert));
  }

  protected final void notifyProgress(final int progress) {
    handler.post(new ProgressTask(progress));
  }

  protected final void notifyDone() {
    handler.post(new DoneTask());
  }

  protected final void notifyPinData(final String data) {
    handler.post(new PinDataTask(data));
  }

  protected final void notifyTrackData(final String data) {
    handler.post(new TrackDataTask(data));
  }

  protected final void notifyFinish() {
    handler.post(new FinishTask());
  }

  protected final void notifyMessageText(final String text) {
    handler.post(new MessageTextTask(text));
  }

  protected final void notifyDetail(final DetailCode detailCode) {
    handler.post(new DetailTask(detailCode));
  }

  protected final void notifyProgressFlag(final int bar, final boolean flag) {
    handler.post(new ProgressFlagTask(bar, flag));
  }

  protected final void notifyBatteryLevel(final BatteryLevel level) {
    handler.post(new BatteryLevelTask(level));
  }

  protected final void notifyStep() {
    handler.post(new StepTask());
  }

  /**
   * Clears the transaction flag and resets AudioLink; unlike resetState, it leaves mode unchanged.
   */
  protected final void resetAudio() {
    transactionInProgress = false;
    AudioLink.reset();
    handler.post(new AudioResetTask());
  }

  protected final void notifyError(final ErrorCode errorCode) {
    handler.post(new ErrorTask(errorCode));
  }

  protected final void notifyAborted() {
    handler.post(new AbortedTask());
  }

  /**
   * Starts a transaction.
   *
   * While a transaction is in progress, the values are passed on to the
   * reader session. Otherwise they are checked: the currency code must be a
   * known code of up to four digits, the amounts must match the currency's
   * decimal format, and one to three currency characters may be given.
   * Invalid input is reported through <code>onReturnError</code>. If the
   * device has already asked for the amount, the transaction data is sent at
   * once; otherwise a transaction request is sent, and
   * <code>DEVICE_BUSY</code> is reported if it cannot be sent.
   *
   * @param amount
   *          Transaction amount.
   * @param cashbackAmount
   *          Cashback amount.
   * @param currencyCode
   *          Transaction currency.
   * @param transactionType
   *          Transaction type.
   * @param currencyCharacters
   *          Currency characters to show, or null.
   * @return false if the input was rejected.
   * @see com.prinovo.controller.CurrencyCharacter
   * @see com.prinovo.controller.TransactionType
   */
  public final boolean startTransaction(String amount, String cashbackAmount,
      String currencyCode, TransactionType transactionType,
      CurrencyCharacter[] currencyCharacters) {

    // During a transaction, the raw strings go to the session without padding or format checks;
    // only the transaction type is converted and checked, and the session's result is returned.
    if (transactionInProgress) {
      Hashtable paramsTable = new Hashtable();
      paramsTable.put("amount", amount);
      paramsTable.put("cashbackAmount", cashbackAmount);
      paramsTable.put("currencyCode", currencyCode);

      ReaderTransactionType transType = ResultConverter.convertTransactionType(transactionType);

      if (transType == null) {
        handler.post(new ErrorTask(ErrorCode.INPUT_INVALID));
        return false;
      } else {
        paramsTable.put("transactionType", transType);
      }

      if (currencyCharacters != null) {
        paramsTable.put("currencyCharacters", ResultConverter.convertCurrencyCharacters(currencyCharacters));
      }
      return paymentSession.setAmount(paramsTable);
    }

    // An absent audio device is reported through NoDeviceTask, and the method still returns true
    // because the input was not rejected.
    if (mode == ControllerMode.AUDIO) {
      if (!AudioUtil.isDevicePresent(null)) {
        handler.post(new NoDeviceTask());
        return true;
      }
    }

    // Null or empty amounts become "0", which every pattern below accepts.
    if (amount == null || amount.equals("")) { amount = "0"; }
    if (cashbackAmount == null || cashbackAmount.equals("")) { cashbackAmount = "0"; }

    // Commas count as decimal separators, so "12,50" becomes "12.50". Every comma is replaced, so
    // "1,000.5" becomes "1.000.5" and fails the pattern.
    String filteredAmount = amount.replaceAll(",", ".");
    String filteredCashbackAmount = cashbackAmount.replaceAll(",", ".");

    // Left-pads the currency code to four characters, so "978" becomes "0978"; longer codes are
    // left unchanged.
    while (currencyCode.length() < 4) {
      currencyCode = "0" + currencyCode;
    }

    // The code must convert to exactly two bytes; an exception during conversion is reported the
    // same way as a wrong length.
    try {
      byte[] codeAsHex = HexUtil.hexToBytes(currencyCode);
      if (codeAsHex.length != 2) {
        this.notifyError(ErrorCode.INPUT_INVALID);
        return false;
      }
    } catch (Exception e) {
      this.notifyError(ErrorCode.INPUT_INVALID);
      return false;
    }

    if (transactionType == null) {
      this.notifyError(ErrorCode.INPUT_INVALID);
      return false;
    }

    // Codes missing from currencyDecimals skip every check below and are rejected with
    // INPUT_INVALID at the end.
    if (currencyDecimals.containsKey(currencyCode)) {
      int decimals = (Integer) currencyDecimals.get(currencyCode);
      String regex;

      // Null means no currency characters; a non-null array must hold one to three entries.
      if (currencyCharacters != null) {
        if (currencyCharacters.length <= 0 || currencyCharacters.length > 3) {
          this.notifyError(ErrorCode.INPUT_INVALID);
          return false;
        }
      }

      // With 2 decimals the pattern is \d{1,10}(\.\d{1,2})?, which accepts "12" and "12.5" but not
      // ".5", "12." or "12.505". With 0 decimals only up to 12 plain digits pass. Pattern.matches
      // requires the whole string to match.
      if (decimals > 0) {
        regex = "\\d{1," + (12 - decimals) + "}(\\.\\d{1," + decimals + "})?";
      } else {
        regex = "\\d{1,12}";
      }

      if (!Pattern.matches(regex, filteredAmount)) {
        this.notifyError(ErrorCode.INPUT_INVALID_FORMAT);
        return false;
      }

      // The pattern has already limited the string to digits and at most one dot, so parsing
      // cannot fail here.
      double amountValue = Double.parseDouble(filteredAmount);

      if (!Pattern.matches(regex, filteredCashbackAmount)) {
        this.notifyError(ErrorCode.INPUT_INVALID_FORMAT);
        return false;
      }

      double cashbackValue = Double.parseDouble(filteredCashbackAmount);

      // Purchase-like types need a positive amount and no cashback. CASHBACK needs a positive
      // cashback but allows a zero amount. INQUIRY has no amount rules.
      if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES
          || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT
          || transactionType == TransactionType.REFUND) {
        if (amountValue <= 0) {
          this.notifyError(ErrorCode.INPUT_INVALID);
          return false;
        } else if (cashbackValue > 0) {
          this.notifyError(ErrorCode.CASHBACK_NOT_SUPPORTED);
          return false;
        }
      } else if (transactionType == TransactionType.CASHBACK) {
        if (cashbackValue <= 0) {
          this.notifyError(ErrorCode.INPUT_INVALID);
          return false;
        }
      }

      // Zero values are stored as "0", so "0.00" becomes twelve zero digits in the record.
      PrinoVoController.amount = amountValue == 0 ? "0" : filteredAmount;
      PrinoVoController.cashbackAmount = cashbackValue == 0 ? "0" : filteredCashbackAmount;
      PrinoVoController.currencyCode = currencyCode;
      PrinoVoController.transactionType = transactionType;
      PrinoVoController.currencyCharacters = currencyCharacters;

      // If the device has already asked for the data, the record goes out now. Otherwise the
      // tracker is reset and command 124 is sent with modeCode. A failed send posts DEVICE_BUSY,
      // but the method still returns true.
      if (pendingRequest) {
        this.sendTransactionRecord();
      } else {
        packetTracker.reset();
        if (!sendPacket(new CommandPacket((byte) 124, new byte[] { modeCode }))) {
          this.notifyError(ErrorCode.DEVICE_BUSY);
        }
      }
    } else {
      this.notifyError(ErrorCode.INPUT_INVALID);
      return false;
    }

    return true;
  }

  /**
   * Starts waiting for a card to be swiped or inserted.
   *
   * While a transaction is in progress, the request is passed on to the
   * reader session. Otherwise a command is sent to the device, and
   * <code>DEVICE_BUSY</code> is reported if it cannot be sent.
   */
  public final void checkCard() {
    // During a transaction, the session is asked to wait for a swipe or insert, and no packet is
    // sent.
    if (PrinoVoController.transactionInProgress) {
      Hashtable params = new Hashtable();
      params.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
      paymentSession.checkCard(params);
      return;
    }

    if (mode == ControllerMode.AUDIO) {
      if (!AudioUtil.isDevicePresent(null)) {
        handler.post(new NoDeviceTask());
        return;
      }
    }

    // The tracker is reset before the command; command 122 carries modeCode as its only payload
    // byte.
    packetTracker.reset();
    if (!sendPacket(
      new CommandPacket((byte) 122,
      new byte[] { modeCode }))) {
      this.notifyError(ErrorCode.DEVICE_BUSY);
    }
  }

  /**
   * Sends a reset command to the device. Does nothing while a transaction is
   * in progress; reports <code>DEVICE_BUSY</code> if the command cannot be
   * sent.
   */
  public final void resetDevice() {
    // During a transaction this returns without an error and without forwarding.
    if (PrinoVoController.transactionInProgress) {
      return;
    }

    if (mode == ControllerMode.AUDIO) {
      if (!AudioUtil.isDevicePresent(null)) {
        handler.post(new NoDeviceTask());
        return;
      }
    }

    // Command 12 with a single zero byte as payload.
    if (!sendPacket(
      new CommandPacket((byte) 12, new byte[] { 0 }))) {
      this.notifyError(ErrorCode.DEVICE_BUSY);
    }
  }

  /**
   * Sends a 12-digit number to the device as six two-digit values.
   *
   * A number of another length or with non-numeric parts is reported with
   * <code>INPUT_INVALID_FORMAT</code>. If the command cannot be sent,
   * <code>DEVICE_BUSY</code> is reported.
   *
   * @param deviceNumber
   *          12-digit number.
   */
  public final void sendDeviceNumber(final String deviceNumber) {
    boolean result = false;

    // During a transaction the number goes to the session without the length and format checks
    // below.
    if (PrinoVoController.transactionInProgress) {
      paymentSession.sendDeviceNumber(deviceNumber);
      return;
    } else {
      if (mode == ControllerMode.AUDIO) {
        if (!AudioUtil.isDevicePresent(null)) {
          handler.post(new NoDeviceTask());
          return;
        }
      }
    }

    if (deviceNumber.length() != 12) {
      this.notifyError(ErrorCode.INPUT_INVALID_FORMAT);
      return;
    }

    byte[] deviceNum = null;
    try {
      // Each pair of characters is parsed as a decimal number and stored as one byte, so
      // "123456789012" becomes 12, 34, 56, 78, 90, 12. A pair that is not a number throws and is
      // reported as INPUT_INVALID_FORMAT.
      deviceNum = new byte[deviceNumber.length() / 2];

      for (int i = 0; i < deviceNumber.length() - 1; i += 2) {
        String val = deviceNumber.substring(i, i + 2);
        deviceNum[i / 2] = (byte) Integer.parseInt(val);
      }
    } catch (Exception e) {
      this.notifyError(ErrorCode.INPUT_INVALID_FORMAT);
      return;
    }

    // Command -128, which is 0x80 read as an unsigned byte.
    result = sendPacket(
        new CommandPacket((byte) -128,
      deviceNum));

    if (!result) {
      this.notifyError(ErrorCode.DEVICE_BUSY);
    }
  }

  /**
   * Turns the device display on or off. While a transaction is in progress,
   * the request is passed on to the reader session.
   *
   * @param isEnabled
   *          Enabled state to set.
   */
  public final void setDisplayEnabled(boolean isEnabled) {
    boolean result = false;

    if (PrinoVoController.transactionInProgress) {
      paymentSession.setDisplayEnabled(isEnabled);
      return;
    } else {
      if (mode == ControllerMode.AUDIO) {
        if (!AudioUtil.isDevicePresent(null)) {
          handler.post(new NoDeviceTask());
          return;
        }
      }
    }

    // Enabling sends 0 and disabling sends 1 as the single payload byte; new byte[1] starts
    // zero-filled.
    if (isEnabled) {
      result = sendPacket(new CommandPacket((byte) 68, new byte[1]));
    } else {
      result = sendPacket(new CommandPacket((byte) 68, new byte[] { 0x01 }));
    }

    if (!result) {
      this.notifyError(ErrorCode.DEVICE_BUSY);
    }
  }

  /**
   * Sends hex-encoded data to the device in chunks.
   *
   * The length of the data string must be a multiple of 16, or else
   * <code>INPUT_INVALID</code> is reported.
   *
   * @param data
   *          Hex string of the data.
   */
  public final void sendEncryptedData(String data) {
    // During a transaction the hex string goes to the session without the length check.
    if (PrinoVoController.transactionInProgress) {
      Hashtable params = new Hashtable();
      params.put("data", data);
      paymentSession.sendEncryptedData(params);
      return;
    } else {
      if (mode == ControllerMode.AUDIO) {
        if (!AudioUtil.isDevicePresent(null)) {
          handler.post(new NoDeviceTask());
          return;
        }
      }
    }

    // The tracker is reset even when the length check below then rejects the data.
    packetTracker.reset();

    // The length counts hex characters, so 32 characters pass and 30 fail.
    if (data.length() % 16 != 0) {
      this.notifyError(ErrorCode.INPUT_INVALID);
      return;
    }

    // Starts a new transfer at chunk 0, replacing any earlier pendingData.
    pendingData = HexUtil.hexToBytes(data);
    dataOffset = 0;

    this.sendDataChunks();
  }

  /**
   * Returns the current communication mode.
   *
   * @return Mode of controller.
   */
  public static ControllerMode getCurrentMode() {
    // Static, so it can be read without an instance; before the first getInstance call, mode has
    // not been assigned and this returns null.
    return mode;
  }

  /**
   * Starts the Bluetooth v2 link if no link is active.
   * onReturnError(ErrorCode) will be called in the following conditions:
   * <ul>
   * <li>Current mode is <code>ControllerMode.AUDIO</code>, with code <code>INVALID_FUNCTION_IN_CURRENT_MODE</code></li>
   * <li>Current mode is <code>ControllerMode.BLUETOOTH_2</code>, with code <code>BTV2_ALREADY_STARTED</code></li>
   * <li>Current mode is <code>ControllerMode.BLUETOOTH_4</code>, with code <code>INVALID_FUNCTION_IN_CURRENT_MODE</code></li>
   * <li>Current mode is <code>ControllerMode.SERIAL</code>, with code <code>INVALID_FUNCTION_IN_CURRENT_MODE</code></li>
   * </ul>
   *
   * @param device
   *          BluetoothDevice object.
   * @param socket
   *          BluetoothSocket object.
   * @see com.prinovo.controller.BluetoothLink
   */
  public final void startBluetoothV2(final BluetoothDevice device, final BluetoothSocket socket) {
    // The link starts only from NONE. Mode is switched before startV2 runs, so a second start in
    // the meantime posts BTV2_ALREADY_STARTED.
    if (mode == ControllerMode.NONE) {
      mode = ControllerMode.BLUETOOTH_2;
      bluetoothLink.startV2(device, socket);
    } else if (mode == ControllerMode.AUDIO) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else if (mode == ControllerMode.BLUETOOTH_2) {
      handler.post(new ErrorTask(ErrorCode.BTV2_ALREADY_STARTED));
    } else if (mode == ControllerMode.BLUETOOTH_4) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else if (mode == ControllerMode.SERIAL) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    }
  }

  /**
   * Stops the Bluetooth v2 link.
   *
   * If no link is active, onReturnError(ErrorCode) will be called with a <code>COMM_LINK_UNINITIALIZED</code> code. If another link is active, onReturnError(ErrorCode) will be called with a <code>INVALID_FUNCTION_IN_CURRENT_MODE</code> code.
   */
  public final void stopBluetoothV2() {
    // During a transaction the session is told first; then the link stops and mode returns to
    // NONE, while transactionInProgress keeps its value.
    if (mode == ControllerMode.BLUETOOTH_2) {
      if (transactionInProgress) {
        paymentSession.stopBluetoothV2();
      }

      bluetoothLink.stopV2();
      mode = ControllerMode.NONE;
    } else if (mode == ControllerMode.AUDIO) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else if (mode == ControllerMode.BLUETOOTH_4) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else if (mode == ControllerMode.SERIAL) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else {
      handler.post(new ErrorTask(ErrorCode.COMM_LINK_UNINITIALIZED));
    }
  }

  /**
   * Starts the Bluetooth LE link if no link is active and the system supports Bluetooth LE.
   * onReturnError(ErrorCode) will be called in the following conditions:
   * <ul>
   * <li>Bluetooth LE is not supported, with code <code>BTV4_NOT_SUPPORTED</code></li>
   * <li>Current mode is <code>ControllerMode.AUDIO</code>, with code <code>INVALID_FUNCTION_IN_CURRENT_MODE</code></li>
   * <li>Current mode is <code>ControllerMode.BLUETOOTH_2</code>, with code <code>INVALID_FUNCTION_IN_CURRENT_MODE</code></li>
   * <li>Current mode is <code>ControllerMode.BLUETOOTH_4</code>, with code <code>BTV4_ALREADY_STARTED</code></li>
   * <li>Current mode is <code>ControllerMode.SERIAL</code>, with code <code>INVALID_FUNCTION_IN_CURRENT_MODE</code></li>
   * </ul>
   *
   * @param gatt
   *          BluetoothGatt object.
   * @param writeChara
   *          Characteristic to write to.
   * @param observer
   *          Observer passed to the link.
   * @param lock
   *          Lock object.
   * @see com.prinovo.controller.BluetoothLink
   */
  public final void startBluetoothV4(final BluetoothGatt gatt, final BluetoothGattCharacteristic writeChara, final GattObserver observer, final Object lock) {
    if (mode == ControllerMode.NONE) {
      // Bluetooth LE needs API level 18 and the system feature; if either is missing, the error is
      // posted and mode stays NONE.
      if ((Build.VERSION.SDK_INT < 18) || (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
        handler.post(new ErrorTask(ErrorCode.BTV4_NOT_SUPPORTED));
      } else {
        // Mode is switched before startV4 runs, so a second start in the meantime posts
        // BTV4_ALREADY_STARTED.
        mode = ControllerMode.BLUETOOTH_4;
        bluetoothLink.startV4(gatt, writeChara, observer, lock);
      }
    } else if (mode == ControllerMode.AUDIO) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else if (mode == ControllerMode.BLUETOOTH_2) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else if (mode == ControllerMode.BLUETOOTH_4) {
      handler.post(new ErrorTask(ErrorCode.BTV4_ALREADY_STARTED));
    } else if (mode == ControllerMode.SERIAL) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    }
  }

  /**
   * Stops the Bluetooth LE link.
   *
   * If no link is active, onReturnError(ErrorCode) will be called with a <code>COMM_LINK_UNINITIALIZED</code> code. If another link is active, onReturnError(ErrorCode) will be called with a <code>INVALID_FUNCTION_IN_CURRENT_MODE</code> code.
   */
  public final void stopBluetoothV4() {
    if (mode == ControllerMode.BLUETOOTH_4) {
      // The support check runs again on stop; if it fails, nothing is stopped and mode stays
      // BLUETOOTH_4.
      if ((Build.VERSION.SDK_INT < 18) || (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
        handler.post(new ErrorTask(ErrorCode.BTV4_NOT_SUPPORTED));
      } else {
        // As with v2, the session is told before the link stops, and transactionInProgress is not
        // cleared.
        if (transactionInProgress) {
          paymentSession.stopBluetoothV4();
        }
        bluetoothLink.stopV4();
        mode = ControllerMode.NONE;
      }
    } else if (mode == ControllerMode.AUDIO) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else if (mode == ControllerMode.BLUETOOTH_2) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else if (mode == ControllerMode.SERIAL) {
      handler.post(new ErrorTask(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE));
    } else {
      handler.post(new ErrorTask(ErrorCode.COMM_LINK_UNINITIALIZED));
    }
  }
}
