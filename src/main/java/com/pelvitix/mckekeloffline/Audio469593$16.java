package com.pelvitix.mckekeloffline;

/**
 * Forwards metadata for the item captured at construction.
 */
final class Audio469593$16 implements MetadataFetchTask.DownloadCallback
{
   final AudioItem val$item;
   final Audio469593 this$0;

   Audio469593$16(Audio469593 audio469593, AudioItem audioitem) {
      this$0 = audio469593;
      val$item = audioitem;
   }

   @Override
   public final void onPlaylistLoaded(ShoutcastInfo result) {
      this$0.showTrackInfo(val$item, result);
   }

   @Override
   public final void onLoadError(String message, int reason) {
      // Keep the message for error codes -3 and -1.
      if (reason == -3 || reason == -1) {
         this$0.lastBadHtml = message;
      }
   }
}
