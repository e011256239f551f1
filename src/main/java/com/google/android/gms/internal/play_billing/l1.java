/*
 * Holds a value in two forms, field a of type g2 and field b of type c0_2, and fills them lazily
 * under a lock on this object. b() derives b from a, or uses c0_2.b when a is unset, and c() sets
 * a only once. Both fields are volatile, so the unlocked first checks see writes made under the
 * lock.
 */
package com.google.android.gms.internal.play_billing;

public class l1 {
   private static final p0_2 c = p0_2.c;
   protected volatile g2 a;
   private volatile c0_2 b;

   public final int a() {
      // With b set, the count is the length of its e array after a cast to y_2; otherwise a
      // supplies it, and with neither set it is 0.
      if (this.b != null) {
         return ((y_2)this.b).e.length;
      } else {
         return this.a != null ? this.a.a() : 0;
      }
   }

   public final c0_2 b() {
      if (this.b != null) {
         return this.b;
      } else {
         synchronized(this) {
            // Checked again under the lock, so concurrent callers compute b only once.
            if (this.b != null) {
               return this.b;
            } else {
               if (this.a == null) {
                  this.b = c0_2.b;
               } else {
                  this.b = this.a.b();
               }

               return this.b;
            }
         }
      }
   }

   protected final void c(g2 value) {
      if (this.a != null) {
         return;
      } else {
         synchronized(this) {
            if (this.a != null) {
               return;
            }

            try {
               // Never runs; gives the checked catch clause below a throwing statement.
               if (false) {
                  throw (j1) null;
               }
               this.a = value;
               this.b = c0_2.b;
            } catch (j1 e) {
               this.a = value;
               this.b = c0_2.b;
            }
         }
      }
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof l1)) {
         return false;
      } else {
         l1 other = (l1)o;
         h2 value = this.a;
         h2 otherValue = other.a;
         if (value == null && otherValue == null) {
            return this.b().equals(other.b());
         } else if (value != null && otherValue != null) {
            return value.equals(otherValue);
         } else if (value != null) {
            other.c(value.d());
            return value.equals(other.a);
         } else {
            this.c(otherValue.d());
            return this.a.equals(otherValue);
         }
      }
   }

   @Override
   public int hashCode() {
      // A constant hash stays consistent with equals, whichever form equals ends up comparing.
      return 1;
   }
}
