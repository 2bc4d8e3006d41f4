/*
 * Holds the media files a VASTProcessor run collected. It also holds a picked location and
 * delivery type, which stay null until their setters are called.
 */
package com.zalvebex.vast.model;

import java.util.List;

/**
 * A processed VAST tag: the media files of its InLine ad, and the one picked for caching.
 */
public class VASTModel {
    /**
     * Kept as passed, without a copy, so later changes to the caller's list show through
     * getMediaFiles.
     */
    private final List<VASTMediaFile> mediaFiles;
    private String pickedMediaFileLocation;
    private String pickedMediaFileDeliveryType;

    public VASTModel(List<VASTMediaFile> mediaFiles) {
        this.mediaFiles = mediaFiles;
    }

    public List<VASTMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public void setPickedMediaFileLocation(String pickedMediaFileLocation) {
        this.pickedMediaFileLocation = pickedMediaFileLocation;
    }

    public void setPickedMediaFileDeliveryType(String pickedMediaFileDeliveryType) {
        this.pickedMediaFileDeliveryType = pickedMediaFileDeliveryType;
    }

    @Override
    public String toString() {
        // While nothing has been picked, this part prints as "null (null)".
        return "VASTModel{mediaFiles=" + mediaFiles + ", picked=" + pickedMediaFileLocation
                + " (" + pickedMediaFileDeliveryType + ")}";
    }
}
