// Stand-in for the IDE platform's OSProcessHandler: a java.lang.Process whose output lines go to the
// listeners, from a reader thread per stream, once startNotify is called.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OSProcessHandler extends ProcessHandler {
  private final Process myProcess;
  private final String myCommandLine;
  private final List<ProcessListener> myListeners = new CopyOnWriteArrayList<>();

  public OSProcessHandler(@NotNull Process process, @NotNull String commandLine) {
    myProcess = process;
    myCommandLine = commandLine;
  }

  public @NotNull Process getProcess() {
    return myProcess;
  }

  @Override
  public void addProcessListener(@NotNull ProcessListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void startNotify() {
    myTerminated = new CountDownLatch(1);
    myListeners.forEach(l -> l.startNotified(new ProcessEvent(this, null, 0)));
    Thread stderr = reader(myProcess.getErrorStream(), ProcessOutputTypes.STDERR);
    Thread stdout = reader(myProcess.getInputStream(), ProcessOutputTypes.STDOUT);
    Thread waiter = new Thread(() -> {
      try {
        int exitCode = myProcess.waitFor();
        stdout.join();
        stderr.join();
        myListeners.forEach(l -> l.processTerminated(new ProcessEvent(this, "exit code " + exitCode, exitCode)));
        myTerminated.countDown();
      }
      catch (InterruptedException ignored) {
      }
    }, "Process waiter: " + myCommandLine);
    waiter.setDaemon(true);
    waiter.start();
  }

  private Thread reader(InputStream stream, Key<?> type) {
    Thread thread = new Thread(() -> {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          ProcessEvent event = new ProcessEvent(this, line + "\n", 0);
          myListeners.forEach(l -> l.onTextAvailable(event, type));
        }
      }
      catch (IOException ignored) {
      }
    }, "Process reader: " + myCommandLine);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  @Override
  public boolean isProcessTerminated() {
    return !myProcess.isAlive();
  }

  @Override
  public void destroyProcess() {
    myProcess.destroy();
  }

  @Override
  public boolean waitFor(long timeoutInMilliseconds) {
    try {
      return myProcess.waitFor(timeoutInMilliseconds, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  @Override
  public String toString() {
    return myCommandLine;
  }

  private volatile CountDownLatch myTerminated;

  /** After startNotify, also waits until the listeners have all the output and the termination. */
  @Override
  public boolean waitFor() {
    try {
      myProcess.waitFor();
      CountDownLatch terminated = myTerminated;
      if (terminated != null) terminated.await();
      return true;
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }
}
