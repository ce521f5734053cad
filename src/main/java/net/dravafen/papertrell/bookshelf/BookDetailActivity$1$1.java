package net.dravafen.papertrell.bookshelf;

import net.dravafen.papertrell.util.NotificationHelper;

class BookDetailActivity$1$1 implements Runnable {
   
   private final BookDetailActivity$1 outerHandler;
   
   BookDetailActivity$1$1(BookDetailActivity$1 param) {
      this.outerHandler = param;
   }
   
   /**
    * Copies the stored download progress for bookID into bookView. Does nothing when the view is
    * gone or no progress is recorded yet.
    */
   public void run()
   {
      if ((BookDetailActivity.bookView != null) 
    		  && (NotificationHelper.mapProgress.containsKey(BookDetailActivity.bookID))) {
         BookDetailActivity.bookView.setProgress(NotificationHelper.mapProgress.get(BookDetailActivity.bookID).intValue());
      }
   }
}
