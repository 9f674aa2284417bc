package com.fenbezo.musicplayer.format;

/**
 * {@link TimeFormatter} formats the duration of a song and
 * calculates the playback position based on a percentage and
 * the duration of the song.
 */
public class TimeFormatter {

    /**
     * Formats the duration of a song.
     *
     * @param duration the duration of a song in milliseconds.
     * @return the duration as H:M:SS, or M:SS when below one hour.
     */
    public String formatDuration(long duration) {

        // Hours.
        int hours = (int) (duration / (1000 * 60 * 60));
        // Minutes.
        int minutes = (int) (duration % (1000 * 60 * 60)) / (1000 * 60);
        // Seconds.
        int seconds = (int) ((duration % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        // Only seconds are zero-padded, so 3,725,000 ms gives hours 1, minutes 2 and seconds 5,
        // which prints "1:2:05". 125,000 ms prints "2:05" with no hour part.
        return ((hours > 0) ? hours + ":" : "")
                + minutes + ":"
                + ((seconds < 10) ? "0" + seconds : "" + seconds);
    }

    /**
     * Calculates the duration based on a percentage.
     *
     * @param percent the percent number
     * @param max     the maximum number
     * @return percentage of the maximum number
     */
    public int percentOfDuration(int percent, int max) {
        // The maximum in seconds.
        max = max / 1000;

        // Calculate the percent duration.
        percent = (int) ((percent / 100.0) * max);

        // Return this in milliseconds.
        return percent * 1000;
    }
}
