/*
 * Runs task on a Timer thread every period ms, the first time after one period. start must come
 * before stop, and since a TimerTask can be scheduled only once, a second start throws
 * IllegalStateException.
 */
package cn.tellera.android.communication.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时任务：每隔 period 毫秒执行一次 task
 */
public class MyTimeTask {

  private final long period;

  private final TimerTask task;

  private Timer timer;

  public MyTimeTask(long period, TimerTask task) {
    this.period = period;
    this.task = task;
  }

  public void start() {
    timer = new Timer();
    timer.schedule(task, period, period);
  }

  public void stop() {
    timer.cancel();
  }
}
