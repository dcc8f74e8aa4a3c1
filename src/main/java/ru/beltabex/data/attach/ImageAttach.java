/*
 * An image attachment whose URL is an '@' template, optionally carrying the id of an uploaded
 * photo.
 */
package ru.beltabex.data.attach;

public class ImageAttach extends AbstractAttach {
    private String imageURL;
    /**
     * Stays 0 when the one-argument constructor is used.
     */
    private int uploadedPhotoId;
    public boolean isHidden = false;

    public ImageAttach(String imageURL) {
        super(ATTACH_TYPE_IMAGE_NAME);
        this.imageURL = imageURL;
    }

    public ImageAttach(String imageURL, int photoId) {
        super(ATTACH_TYPE_IMAGE_NAME);
        this.imageURL = imageURL;

        this.uploadedPhotoId = photoId;
    }

    @Override
    public String getMediaURL(String mediaSize) {
        // Fills each '@' with the size token, for example "500". A null imageURL throws
        // NullPointerException here.
        return imageURL.replace("@", mediaSize);
    }

    public int getUploadedPhotoId() {
        return uploadedPhotoId;
    }

}
