/*
 * Passes a metadata fetch result for one item to its Audio469593 to show, and on failure keeps
 * only the URL for two error codes.
 */
package com.pelvitix.mckekeloffline;

final class Audio469593_StreamInfoCallback implements MetadataFetchTask.DownloadCallback
{
   final AudioItem item;
   final Audio469593 audio;

   Audio469593_StreamInfoCallback(Audio469593 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo result) {
      audio.showTrackInfo(item, result);
   }

   @Override
   public final void onLoadError(String url, int code) {
      // Keep the URL for error codes -3 and -1.
      if (code == -3 || code == -1) {
         audio.lastBadUrl = url;
      }
   }
}
