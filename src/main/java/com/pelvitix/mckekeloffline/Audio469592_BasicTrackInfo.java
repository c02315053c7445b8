/*
 * A Runnable that fills an Audio469592's track-info fields from an AudioItem's title and
 * description only. It blanks artist, album, year and Shoutcast, updates the views, then closes
 * dialog 3 and shows dialog 2.
 */
package com.pelvitix.mckekeloffline;

final class Audio469592_BasicTrackInfo implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        outer.clearTrackInfo();
        outer.prepareTrackInfo();

        outer.trackInfoTitle = item.title;

        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.showDialog(2);

    }

    Audio469592_BasicTrackInfo(Audio469592 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio469592 outer;

    final AudioItem item;

}
