package com.pelvitix.mckekeloffline;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one track. Any field may be null; description has no tag and stays null.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String description;

    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        if (artist == null) {
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        }
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            // A date such as "20080101T000000.000Z" gives its year.
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.matches("\\d{4}.*")) {
                year = date.substring(0, 4);
            }
        }
    }
}
