package com.pelvitix.mckekeloffline;

/**
 * Shows track info using only the item's own title and description.
 */
final class Audio469593$18
   implements Runnable
{
   final AudioItem val$item;
   final Audio469593 this$0;

   Audio469593$18(Audio469593 audio469593, AudioItem audioitem)
   {
      this$0 = audio469593;
      val$item = audioitem;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.clearTrackInfo();
      // Here prepareTrackInfo runs before the fields are filled.
      this$0.prepareTrackInfo();
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoAlbum = "";
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbumUnused = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.updateTrackInfoViews();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
