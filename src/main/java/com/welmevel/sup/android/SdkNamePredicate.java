/*
 * Case-insensitive substring test for SDK names: kind 0 matches appsflyer, and any other kind
 * matches tiktok.
 */
package com.welmevel.sup.android;

import java.util.function.Predicate;

public final class SdkNamePredicate implements Predicate<String> {
   public final int kind;

   public SdkNamePredicate(int kind) {
      this.kind = kind;
   }

   @Override
   public boolean test(String string) {
      switch (this.kind) {
         default: {
            return string.toLowerCase().contains("tiktok");
         }
         // Case 0 falls out of the switch to the appsflyer check below.
         case 0: 
      }
      return string.toLowerCase().contains("appsflyer");
   }
}
