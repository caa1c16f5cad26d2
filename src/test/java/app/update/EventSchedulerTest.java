/*
 * Tests EventScheduler's scheduling path together with SerialExecutor and ApkDownloadTask. setUp
 * wires the scheduler with an executor that runs tasks at once, a backend lookup that only knows
 * "cct", a store that records (context, event) pairs, and a SerialExecutor that queues onto pool,
 * so each test decides when stored work runs. Warnings from the static EventScheduler.log are
 * collected into warnings.
 */
package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import backend.TransportBackend;
import execution.SerialExecutor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import transport.EventInternal;
import transport.TransportContext;

public class EventSchedulerTest {
  private final List<Object[]> stored = new ArrayList<>();
  private final List<String> warnings = new ArrayList<>();
  private final List<Exception> told = new ArrayList<>();
  private final ArrayDeque<Runnable> pool = new ArrayDeque<>();
  /**
   * Attached to the shared static logger in setUp and removed in tearDown; if left attached, it
   * would collect messages from later tests.
   */
  private final Handler log = new Handler() {
    public void publish(LogRecord record) { warnings.add(record.getMessage()); }
    public void flush() {}
    public void close() {}
  };
  /**
   * A single instance, so assertSame can prove that storage received the backend's output rather
   * than the scheduled event.
   */
  private final EventInternal encoded = new EventInternal();
  /**
   * The lookup lambda reads this field on each call, so a test can swap the backend after setUp.
   */
  private TransportBackend backend = event -> encoded;
  private EventScheduler scheduler;

  @Before
  public void setUp() {
    EventScheduler.log.addHandler(log);
    scheduler = new EventScheduler(Runnable::run,
        name -> "cct".equals(name) ? backend : null,
        (context, event) -> stored.add(new Object[] {context, event}),
        null, new SerialExecutor(pool::add));
  }

  @After
  public void tearDown() {
    EventScheduler.log.removeHandler(log);
  }

  @Test
  public void aRegisteredBackendsEventIsStoredThroughTheSerialRunner() {
    TransportContext context = new TransportContext("cct");
    scheduler.schedule(context, new EventInternal(), told::add);
    // The callback hears null (success) straight away, yet nothing is stored until the queued
    // serial task runs.
    assertEquals(1, told.size());
    assertNull(told.get(0));
    assertTrue(stored.isEmpty());
    pool.poll().run();
    assertSame(context, stored.get(0)[0]);
    assertSame(encoded, stored.get(0)[1]);
  }

  @Test
  public void unknownBackendsAndEncodingErrorsAreLoggedAndToldNotThrown() {
    scheduler.schedule(new TransportContext("other"), new EventInternal(), told::add);
    IllegalStateException boom = new IllegalStateException("boom");
    backend = event -> {
      throw boom;
    };
    scheduler.schedule(new TransportContext("cct"), new EventInternal(), told::add);
    assertEquals(List.of("Transport backend 'other' is not registered", "Error scheduling event boom"), warnings);
    // The unregistered backend reaches the callback as an IllegalArgumentException carrying the
    // warning's text. The encoding failure is passed on as the very exception that was thrown.
    assertTrue(told.get(0) instanceof IllegalArgumentException);
    assertEquals(warnings.get(0), told.get(0).getMessage());
    assertSame(boom, told.get(1));
    // Neither failure queues any storage work.
    assertTrue(pool.isEmpty() && stored.isEmpty());
  }

  @Test
  public void theSerialRunnerNeverRunsTwoTasksAtOnce() throws Exception {
    ExecutorService threads = Executors.newFixedThreadPool(4);
    SerialExecutor serial = new SerialExecutor(threads);
    AtomicInteger running = new AtomicInteger();
    // Peak number of tasks inside the body at once; it must stay 1 even on a four-thread pool.
    AtomicInteger most = new AtomicInteger();
    List<Integer> order = new ArrayList<>();
    CountDownLatch done = new CountDownLatch(50);
    for (int i = 0; i < 50; i++) {
      int task = i;
      serial.execute(() -> {
        most.accumulateAndGet(running.incrementAndGet(), Math::max);
        order.add(task);
        running.decrementAndGet();
        done.countDown();
      });
    }
    assertTrue(done.await(10, TimeUnit.SECONDS));
    threads.shutdown();
    assertEquals(1, most.get());
    assertEquals(50, order.size());
    // The 50th entry being task 49 shows that the last submitted task ran last.
    assertEquals(49, (int) order.get(49));
  }

  @Test
  public void theIntentTaskCompletesEvenWhenTheHandlerThrows() {
    List<Object> handled = new ArrayList<>();
    AtomicInteger completed = new AtomicInteger();
    Intent intent = new Intent();
    // Runs the handler on the intent, then the callback; the trailing integers play no part in the
    // assertions.
    new ApkDownloadTask((intents.IntentHandler) handled::add, intent,
        (tasks.TaskCallback) result -> completed.incrementAndGet(), 3).run();
    assertSame(intent, handled.get(0));
    ApkDownloadTask failing = new ApkDownloadTask((intents.IntentHandler) i -> {
      throw new IllegalStateException();
    }, intent, (tasks.TaskCallback) result -> completed.incrementAndGet(), 7);
    // The handler's exception escapes run(), yet the callback still fires, which makes two
    // completions in all.
    assertThrows(IllegalStateException.class, failing::run);
    assertEquals(2, completed.get());
  }
}
