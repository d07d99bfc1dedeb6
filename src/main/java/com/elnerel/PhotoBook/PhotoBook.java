/*
 * Opens the file path from a view intent in native code; the intent is checked after init and on
 * resume, and onNewIntent only stores a newer one for that check.
 */
package com.elnerel.PhotoBook;

import android.content.Intent;
import android.net.Uri;

import com.selrevan.App.LcgActivity;

public class PhotoBook extends LcgActivity {
   void CheckIntent() {
      Intent intent = getIntent();
      if (intent == null)
         return;

      String act = intent.getAction();
      // Clearing the intent first means each one is handled at most once, even if it is not a view
      // request.
      setIntent(null);
      if (act == null || !act.equals(Intent.ACTION_VIEW))
         return;

      Uri uri = intent.getData();
      if (uri == null)
         return;

      String fileName = uri.getPath();
      if (fileName == null)
         return;

      JniOpenImage(GetApplication().jni_app, fileName);
   }
   
   private native void JniOpenImage(int jni_app, String filename);
   
   @Override
   protected void onNewIntent(Intent intent) {
      setIntent(intent);
   }
   
   @Override
   protected void FinishInit() {
      super.FinishInit();
      CheckIntent();
   }
   
   @Override
   public void onResume() {
      super.onResume();
      // Until jni_obs is nonzero, only FinishInit checks the intent.
      if (GetApplication().jni_obs != 0)
         CheckIntent();
   }
}
