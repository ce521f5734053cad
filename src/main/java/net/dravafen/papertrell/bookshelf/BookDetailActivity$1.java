package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

class BookDetailActivity$1 extends Handler {
   
   BookDetailActivity$1() {
   }
   
   /**
    * Every message, whatever its content, triggers a progress refresh on the UI thread.
    */
   public void handleMessage(Message param) {
      ((Activity)BookDetailActivity.mContext).runOnUiThread(new BookDetailActivity$1$1(this));
   }
}
