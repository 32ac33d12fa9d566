// Stand-in for the IDE platform's MergingUpdateQueue: collects updates, one per identity (a later
// equal update replaces an earlier one), and runs them together after a delay, by priority.
package com.intellij.util.ui.update;

import com.intellij.openapi.Disposable;
import com.intellij.util.Alarm;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MergingUpdateQueue implements Disposable {
  private final Set<Update> myUpdates = new LinkedHashSet<>();
  private final Alarm myAlarm;
  private final int myDelay;
  private boolean myRestartTimerOnAdd;

  /**
   * The name, isActive and both components are ignored, so this queue runs its updates from the
   * first queue call, unlike the platform's queue, which holds them while it is inactive.
   */
  public MergingUpdateQueue(@NotNull String name, int mergingTimeSpan, boolean isActive, @Nullable JComponent modalityStateComponent,
                            @Nullable Disposable parent, @Nullable JComponent activationComponent, @NotNull Alarm.ThreadToUse thread) {
    myDelay = mergingTimeSpan;
    myAlarm = new Alarm(thread, parent != null ? parent : this);
  }

  public void setRestartTimerOnAdd(boolean restart) {
    myRestartTimerOnAdd = restart;
  }

  public synchronized void queue(@NotNull Update update) {
    boolean wasEmpty = myUpdates.isEmpty();
    myUpdates.remove(update);
    myUpdates.add(update);
    if (myRestartTimerOnAdd) myAlarm.cancelAllRequests();
    if (wasEmpty || myRestartTimerOnAdd) myAlarm.addRequest(this::flush, myDelay);
  }

  public void flush() {
    List<Update> updates;
    synchronized (this) {
      updates = new ArrayList<>(myUpdates);
      myUpdates.clear();
      myAlarm.cancelAllRequests();
    }
    updates.sort(Comparator.comparingInt(Update::getPriority));
    updates.forEach(Update::run);
  }

  public synchronized void cancelAllUpdates() {
    myUpdates.clear();
    myAlarm.cancelAllRequests();
  }

  @Override
  public void dispose() {
    cancelAllUpdates();
  }
}
