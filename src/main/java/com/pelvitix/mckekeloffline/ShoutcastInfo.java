package com.pelvitix.mckekeloffline;

/**
 * Status of a Shoutcast stream server, as its 7.html page gives it. empty() is shared and compared
 * by reference: it means "no stream status".
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    // Non-zero when the server is online.
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a status line "current,status,peak,max,unique,bitrate,song title" (the title may hold
     * commas). Returns null when the text is not one.
     */
    static ShoutcastInfo parse(String line) {
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.serverStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (fields.length == 7) {
            info.songTitle = fields[6];
        }
        return info;
    }

    String getSongTitle() {
        return songTitle;
    }
}
