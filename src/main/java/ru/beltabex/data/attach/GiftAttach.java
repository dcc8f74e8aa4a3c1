/*
 * A gift attachment holding the gift id, URL and an optional comment; the two-argument constructor
 * leaves the comment null.
 */
package ru.beltabex.data.attach;

public class GiftAttach extends AbstractAttach {
    private String imageURL;
    
    private String giftId, giftURL, giftComment;

    public GiftAttach(String giftId, String giftURL) {
        super(ATTACH_TYPE_GIFT_NAME);
        this.giftId = giftId;
        this.giftURL = giftURL;
    }
    
    public GiftAttach(String giftId, String giftURL, String comment) {
        this(giftId, giftURL);
        this.giftComment = comment;
    }

    /**
     * The size argument is ignored, and the same gift URL is always returned.
     */
    @Override
    public String getMediaURL(String mediaSize) {
        return giftURL;
    }
    
    public String getGiftComment(){
        return giftComment;
    }
}
