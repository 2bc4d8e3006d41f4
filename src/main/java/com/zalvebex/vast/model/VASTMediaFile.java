/*
 * Immutable holder for one media file's URL, delivery method, MIME type and pixel size.
 * VASTProcessor builds these from MediaFile elements, and DefaultMediaPicker ranks them.
 */
package com.zalvebex.vast.model;

/**
 * One {@code <MediaFile>} of a VAST document.
 */
public class VASTMediaFile {
    private final String value;
    private final String delivery;
    private final String type;
    /**
     * Width and height are 0 when VASTProcessor found the attribute missing or not an integer.
     */
    private final int width;
    private final int height;

    public VASTMediaFile(String value, String delivery, String type, int width, int height) {
        this.value = value;
        this.delivery = delivery;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    /**
     * The URL of the video, trimmed.
     */
    public String getValue() {
        return value;
    }

    public String getDelivery() {
        return delivery;
    }

    public String getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Prints, for example, "VASTMediaFile{video/mp4 640x360 <url>}" for logging.
        return "VASTMediaFile{" + type + " " + width + "x" + height + " " + value + "}";
    }
}
