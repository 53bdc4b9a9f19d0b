package me.grantland.widget;

public final class b_2 {
    public static final class a_2 {
      /**
       * The index constants below select positions in this array, so they must follow its order.
       */
      public static final int[] AutofitTextView = {2130903285, 2130903339, 2130903365};
      public static final int AutofitTextView_minTextSize = 0;
      public static final int AutofitTextView_precision = 1;
      public static final int AutofitTextView_sizeToFit = 2;
    }
}
