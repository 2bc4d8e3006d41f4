/*
 * Ranks candidates by the absolute difference between the file's pixel area and the area of the
 * screen, taken from the context's current display metrics. Only a strictly smaller distance
 * replaces the current best, so on a tie the earlier file in the list wins.
 */
package com.zalvebex.vast.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zalvebex.vast.model.VASTMediaFile;
import com.zalvebex.vast.processor.VASTMediaPicker;

import java.util.Arrays;
import java.util.List;

/**
 * Picks, of the media files that have a URL and a video type Android plays, the one whose area is
 * nearest the screen's.
 */
public class DefaultMediaPicker implements VASTMediaPicker {
    /**
     * Types are matched exactly, so "video/MP4" or a type with parameters is skipped.
     */
    private static final List<String> PLAYABLE_TYPES = Arrays.asList("video/mp4", "video/3gpp", "video/webm");
    private final Context mContext;

    public DefaultMediaPicker(Context context) {
        this.mContext = context;
    }

    @Override
    public VASTMediaFile pickVideo(List<VASTMediaFile> mediaFiles) {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Computed as a long so the product cannot overflow an int. For example, a 1080x1920
        // screen has area 2,073,600, which puts a 1280x720 file 1,152,000 away and a 1920x1080
        // file 0 away.
        long screenArea = (long) metrics.widthPixels * metrics.heightPixels;
        VASTMediaFile best = null;
        long bestDistance = Long.MAX_VALUE;
        for (VASTMediaFile mediaFile : mediaFiles) {
            if (TextUtils.isEmpty(mediaFile.getValue()) || !PLAYABLE_TYPES.contains(mediaFile.getType())) {
                continue;
            }
            // A file whose width or height is 0 has area 0, so its distance is the whole screen
            // area.
            long distance = Math.abs((long) mediaFile.getWidth() * mediaFile.getHeight() - screenArea);
            if (distance < bestDistance) {
                best = mediaFile;
                bestDistance = distance;
            }
        }
        // Null when the list is empty or no file qualifies, which VASTProcessor reports as
        // ERROR_NO_SUPPORTED_MEDIA_FILE.
        return best;
    }
}
