package com.pelvitix.mckekeloffline;

/**
 * Shows track info for the captured item.
 */
final class Audio469593$17 implements InfoCallback
{
   final AudioItem val$item;
   final Audio469593 this$0;

   Audio469593$17(Audio469593 audio469593, AudioItem audioitem)
   {
      this$0 = audio469593;
      val$item = audioitem;
   }

   @Override
   public final void onTrackInfoReady(TrackInfo info)
   {
      // Dialog 3 is removed before dialog 2 is shown.
      this$0.removeDialog(3);
      this$0.clearTrackInfo();
      this$0.trackInfoTitle = val$item.title;
      // A null info clears the album and artist fields to empty strings instead of keeping values
      // from an earlier track.
      if (info != null)
      {
         this$0.trackInfoAlbum = info.album;
         this$0.trackInfoArtist = info.artist;
         this$0.trackInfoAlbumUnused = info.year;
      } else
      {
         this$0.trackInfoAlbum = "";
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbumUnused = "";
      }
      // The shoutcast field is always cleared, whatever info holds.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.updateTrackInfoViews();
      this$0.showingTrackInfo = true;
      this$0.prepareTrackInfo();
      this$0.showDialog(2);
   }
}
