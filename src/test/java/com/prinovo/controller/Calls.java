/*
 * Records each listener call as text, so tests can wait for a call and compare the exact order of
 * calls.
 */
package com.prinovo.controller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An app's listener that records each call as "onName[arguments]". */
final class Calls {
  final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

  final PrinoVoControllerListener listener = (PrinoVoControllerListener) Proxy.newProxyInstance(
      Calls.class.getClassLoader(), new Class<?>[] { PrinoVoControllerListener.class },
      (proxy, method, args) -> {
        // equals, hashCode and toString are answered by identity and a fixed name rather than
        // recorded, so they never show up in seen.
        if (method.getDeclaringClass() == Object.class) {
          return method.getName().equals("equals") ? (Object) (proxy == args[0])
              : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy)
              : "listener";
        }
        // A call with no arguments gives the bare name, such as onDeviceReady, and an enum
        // argument gives a record such as onReturnError[COMM_LINK_UNINITIALIZED].
        seen.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
        return null;
      });

  /** Runs the main looper, where the controller posts, until the call has come. */
  void await(String call) throws InterruptedException {
    // Fails after five seconds and lists what was seen. Entries are never removed, so awaiting a
    // call that was already seen returns at once.
    long deadline = System.currentTimeMillis() + 5000;
    while (!seen.contains(call)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > deadline) {
        fail("No " + call + " in " + seen);
      }
      Thread.sleep(2);
    }
  }
}
