/*
 * Lazily created singleton mapping non-empty string keys to reference-counted ScriptRef entries.
 * put and get call retain on the reference they store or return, while take calls release and
 * drops the entry once refCount falls to zero or below. remove drops an entry whatever its count.
 * Null or empty keys are ignored by every method.
 */
package app.game;

import java.util.Hashtable;

public final class ResourceCache {
   public static ResourceCache instance;
   public Hashtable entries = new Hashtable();

   private ResourceCache() {
   }

   public static final ResourceCache getInstance() {
      if (instance == null) {
         instance = new ResourceCache();
      }

      return instance;
   }

   public final void put(String key, ScriptRef ref) {
      if (key == null || "".equals(key)) {
         return;
      }

      ref.retain();
      this.entries.put(key, ref);
   }

   public final ScriptRef get(String key) {
      if (key == null || "".equals(key)) {
         return null;
      }

      try {
         ScriptRef ref;
         // A miss returns null without touching any count; a hit returns the same stored object
         // after retaining it.
         if ((ref = (ScriptRef)this.entries.get(key)) != null) {
            ref.retain();
         }

         return ref;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public final Object take(String key) {
      if (key == null || "".equals(key)) {
         return null;
      }

      try {
         ScriptRef ref;
         if ((ref = (ScriptRef)this.entries.get(key)) == null) {
            return null;
         } else {
            ref.release();
            // Entries with a remaining count stay cached, yet the released object is still
            // returned to the caller.
            if (ref.refCount <= 0) {
               this.entries.remove(key);
            }

            return ref;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   public final Object remove(String key) {
      if (key == null || "".equals(key)) {
         return null;
      }

      // Returns the stored object, or null when absent, without calling release on it.
      return this.entries.remove(key);
   }
}
