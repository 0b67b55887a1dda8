/*
 * Checks how PrinoVoController reports bad input and wrong-mode calls through its listener when no
 * Bluetooth link exists. Each test resets the singleton, then asserts both the boolean results and
 * the exact onReturnError reports that Calls records, in their order.
 */
package com.prinovo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The controller's public calls with no link open. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final Calls calls = new Calls();
  private PrinoVoController controller;

  @Before
  public void setUp() {
    // The controller is a singleton whose statics outlive a test.
    PrinoVoController.instance = null;
    controller = PrinoVoController.getInstance(context, calls.listener);
  }

  @Test
  public void commandWithoutLinkReportsCommLinkUninitialized() throws Exception {
    controller.checkCard();
    calls.await("onReturnError[COMM_LINK_UNINITIALIZED]");
    // Exactly one report comes in, so the failed command produces nothing beyond the error.
    assertEquals(1, calls.seen.size());
  }

  @Test
  public void unparsableAmountIsRejected() throws Exception {
    assertFalse(controller.startTransaction("abc", "", "840", TransactionType.GOODS, null));
    calls.await("onReturnError[INPUT_INVALID_FORMAT]");
  }

  @Test
  public void getInstanceChecksItsArgumentsAndSwapsTheListener() throws Exception {
    // Reset again because only the first getInstance call needs a context, and here that first
    // call gets null and must throw.
    PrinoVoController.instance = null;
    try {
      PrinoVoController.getInstance(null, calls.listener);
      fail("A null context on the first call");
    } catch (IllegalArgumentException expected) {
    }
    controller = PrinoVoController.getInstance(context, calls.listener);
    try {
      PrinoVoController.getInstance(context, null);
      fail("A null listener");
    } catch (IllegalArgumentException expected) {
    }
    Calls later = new Calls();
    // A later call may pass a null context. It returns the same controller and sends reports to
    // the new listener, leaving the old one silent.
    assertSame(controller, PrinoVoController.getInstance(null, later.listener));
    controller.resetDevice();
    later.await("onReturnError[COMM_LINK_UNINITIALIZED]");
    assertTrue(calls.seen.isEmpty());
  }

  @Test
  public void transactionInputRules() throws Exception {
    // Expected reports in order: a zero amount gives INPUT_INVALID, and cashback with GOODS gives
    // CASHBACK_NOT_SUPPORTED. Zero cashback on CASHBACK gives INPUT_INVALID, and three decimals
    // give INPUT_INVALID_FORMAT. Currency 999, a non-numeric currency, a null type and an empty
    // CurrencyCharacter array each give INPUT_INVALID.
    assertFalse(controller.startTransaction("0", "", "840", TransactionType.GOODS, null));
    assertFalse(controller.startTransaction("5", "1", "840", TransactionType.GOODS, null));
    assertFalse(controller.startTransaction("5", "0", "840", TransactionType.CASHBACK, null));
    assertFalse(controller.startTransaction("1.234", "", "840", TransactionType.GOODS, null));
    assertFalse(controller.startTransaction("5", "", "999", TransactionType.GOODS, null));
    assertFalse(controller.startTransaction("5", "", "84x", TransactionType.GOODS, null));
    assertFalse(controller.startTransaction("5", "", "840", null, null));
    assertFalse(controller.startTransaction("5", "", "840", TransactionType.GOODS,
        new CurrencyCharacter[0]));
    // Waiting for the first INPUT_INVALID idles the looper, which runs the reports already posted,
    // so all eight are in seen by the check below.
    calls.await("onReturnError[INPUT_INVALID]");
    assertEquals(Arrays.asList("onReturnError[INPUT_INVALID]",
        "onReturnError[CASHBACK_NOT_SUPPORTED]", "onReturnError[INPUT_INVALID]",
        "onReturnError[INPUT_INVALID_FORMAT]", "onReturnError[INPUT_INVALID]",
        "onReturnError[INPUT_INVALID]", "onReturnError[INPUT_INVALID]",
        "onReturnError[INPUT_INVALID]"), calls.seen);
  }

  @Test
  public void deviceNumberAndDataFormatRules() throws Exception {
    // A five-digit number and one containing a letter are format errors, while well-formed hex of
    // five bytes is rejected as INPUT_INVALID instead.
    controller.sendDeviceNumber("12345");
    controller.sendDeviceNumber("12345678901x");
    controller.sendEncryptedData("0011223344");
    calls.await("onReturnError[INPUT_INVALID]");
    assertEquals(Arrays.asList("onReturnError[INPUT_INVALID_FORMAT]",
        "onReturnError[INPUT_INVALID_FORMAT]", "onReturnError[INPUT_INVALID]"), calls.seen);
  }

  @Test
  public void linkCallsInTheWrongMode() throws Exception {
    // Without the LE feature declared, startBluetoothV4 reports BTV4_NOT_SUPPORTED. Stopping links
    // that were never started reports COMM_LINK_UNINITIALIZED, and the mode stays NONE.
    controller.startBluetoothV4(null, null, null, null);
    controller.stopBluetoothV2();
    controller.stopBluetoothV4();
    calls.await("onReturnError[COMM_LINK_UNINITIALIZED]");
    assertEquals(Arrays.asList("onReturnError[BTV4_NOT_SUPPORTED]",
        "onReturnError[COMM_LINK_UNINITIALIZED]", "onReturnError[COMM_LINK_UNINITIALIZED]"),
        calls.seen);
    assertEquals(ControllerMode.NONE, PrinoVoController.getCurrentMode());
  }
}
