/*
 * InfoCallback that fills an Audio469593's track-info fields once tags are read. Title and
 * description come from the AudioItem; album, artist and year come from the tags, or are blank
 * when none were read. It then shows dialog 2 in place of dialog 3.
 */
package com.pelvitix.mckekeloffline;

final class Audio469593_TrackInfoCallback implements InfoCallback
{
   final AudioItem item;
   final Audio469593 audio;

   Audio469593_TrackInfoCallback(Audio469593 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoReady(TrackInfo info)
   {
      audio.removeDialog(3);
      audio.clearTrackInfo();
      audio.trackInfoTitle = item.title;
      if (info != null)
      {
         // These may still be null, because TrackInfo leaves a missing tag null.
         audio.trackInfoAlbum = info.album;
         audio.trackInfoArtist = info.artist;
         audio.trackInfoYear = info.year;
      } else
      {
         audio.trackInfoAlbum = "";
         audio.trackInfoArtist = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.prepareTrackInfo();
      audio.showDialog(2);
   }
}
