/*
 * Runnable that fills an Audio469593's track-info fields from an AudioItem alone: title and
 * description from the item, every other field blank. It then refreshes the views and shows dialog
 * 2 in place of dialog 3.
 */
package com.pelvitix.mckekeloffline;

final class Audio469593_BasicTrackInfo
   implements Runnable
{
   final AudioItem item;
   final Audio469593 audio;

   Audio469593_BasicTrackInfo(Audio469593 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.clearTrackInfo();
      audio.prepareTrackInfo();
      audio.trackInfoTitle = item.title;
      // The item has no tags, so these fields are set to empty strings.
      audio.trackInfoAlbum = "";
      audio.trackInfoArtist = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
