/*
 * An InfoCallback that fills an Audio469592's track-info fields with the AudioItem's title and
 * description plus artist, album and year from the TrackInfo. It refreshes the views, then closes
 * dialog 3 and shows dialog 2.
 */
package com.pelvitix.mckekeloffline;

final class Audio469592_TrackInfoCallback implements InfoCallback
{

    @Override
    public final void onTrackInfoReady(TrackInfo info)
    {
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;

        // A null info still opens the dialog, with artist, album and year left as empty strings.
        if ( info != null ) {

            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;

        } else {

            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfo();

        outer.showDialog(2);

    }

    Audio469592_TrackInfoCallback(Audio469592 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio469592 outer;
    final AudioItem item;
}
