package com.eldetia.app.start;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app under Robolectric, its host here, as the README says: Cloze or ClozeSync,
 * options name=value, then the steps that Host takes in order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Page.class)
public class Start {
  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    System.setProperty("cloze.start", String.join("\n", args));
    PrintStream out = System.out;
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) failure.getException().printStackTrace(out);
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true) {
      @Override
      public void write(byte[] buf, int off, int len) {
        Host.lastOutput = System.nanoTime();
        super.write(buf, off, len);
      }
    });
    List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("cloze.start").split("\n")));
    Host app = new Host(args);
    for (String step : args) app.step(step);
    app.server.stop();
  }

}
