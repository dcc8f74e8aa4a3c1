package ru.beltabex.data.attach;

/**
 * Video attachment; like ImageAttach its URL holds "@" as a size placeholder.
 */
public class VideoAttach extends AbstractAttach {
    private String videoURL;
    private int uploadedVideoId;

    public VideoAttach(String videoURL, int videoId) {
        this.videoURL = videoURL;
        this.uploadedVideoId = videoId;
    }

    @Override
    public String getMediaURL(String mediaSize) {
        // Every "@" is replaced: with mediaSize "720", ".../@/v.mp4" becomes ".../720/v.mp4". A
        // null URL throws NullPointerException.
        return videoURL.replace("@", mediaSize);
    }

    public int getUploadedVideoId() {
        return uploadedVideoId;
    }
}
