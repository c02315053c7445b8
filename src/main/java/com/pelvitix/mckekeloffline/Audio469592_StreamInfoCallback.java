/*
 * Receives the result of a MetadataFetchTask for one item. On success it hands the ShoutcastInfo
 * and the item to outer.showTrackInfo; on failure it may record the URL in outer.lastBadUrl.
 */
package com.pelvitix.mckekeloffline;

final class Audio469592_StreamInfoCallback
    implements MetadataFetchTask.DownloadCallback
{

    @Override
    public final void onInfoLoaded(ShoutcastInfo result)
    {
        // The item captured at construction is passed along, so the dialog shows the item the
        // fetch was started for.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onLoadError(String url, int errorType)
    {
        // Any other error type leaves lastBadUrl at its previous value.
        if(errorType == -3 || errorType == -1)
            outer.lastBadUrl = url;
    }

    Audio469592_StreamInfoCallback(Audio469592 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    final Audio469592 outer;
    final AudioItem item;
}
