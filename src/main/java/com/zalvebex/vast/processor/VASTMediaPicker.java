package com.zalvebex.vast.processor;

import android.support.annotation.Nullable;

import com.zalvebex.vast.model.VASTMediaFile;

import java.util.List;

public interface VASTMediaPicker {
    /**
     * @return the media file to play, or null when none fits
     */
    @Nullable
    VASTMediaFile pickVideo(List<VASTMediaFile> mediaFiles);
}
