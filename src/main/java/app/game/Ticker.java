/*
 * Singleton loop that, about once a second, writes its counter as the "num" parameter of one
 * shared ParamStore and dispatches that store through EventBus. start creates the thread lazily
 * and starts it only when not alive. Clearing running ends the loop, which then nulls thread so a
 * later start builds a fresh one.
 */
package app.game;

public final class Ticker implements Runnable {
   public boolean running = true;
   public Thread thread;
   public ParamStore store = new ParamStore();
   public int counter;
   private static Ticker instance;

   private Ticker() {
      this.store.version = 8192;
   }

   public static final Ticker getInstance() {
      if (instance != null) {
         return instance;
      } else {
         instance = new Ticker();
         return instance;
      }
   }

   public final void start() {
      if (this.thread == null) {
         this.thread = new Thread(this);
      }

      this.running = true;
      if (!this.thread.isAlive()) {
         this.thread.start();
      }

   }

   public final void run() {
      while(this.running) {
         long startTime = System.currentTimeMillis();
         this.store.setParam("num", this.counter + "");
         EventBus.dispatch(this.store);
         ++this.counter;
         // Wraps to 0 after 9999999, keeping the value at seven digits or fewer.
         if (this.counter > 9999999) {
            this.counter = 0;
         }

         long elapsed = System.currentTimeMillis() - startTime;
         // Sleeps only the rest of the second, so a 300 ms dispatch gives a 700 ms pause.
         if (1000L > elapsed) {
            UiHelper.sleep(1000L - elapsed);
         }
      }

      this.thread = null;
   }
}
