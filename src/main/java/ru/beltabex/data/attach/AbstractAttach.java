/*
 * Base for chat attachments, holding a numeric type code. The codes are derived from the server's
 * type names by the String constructor or by detectAttachType. getAttachType maps back from code
 * to name, and subclasses supply the media URL.
 */
package ru.beltabex.data.attach;

import java.io.Serializable;

public abstract class AbstractAttach implements Serializable {
    public static final int ATTACH_TYPE_GIFT = 1;
    public static final int ATTACH_TYPE_IMAGE = 2;
    public static final int ATTACH_TYPE_STRING = 3;
    public static final int ATTACH_TYPE_STICKER = 4;

    protected static final String ATTACH_TYPE_GIFT_NAME = "gift";
    protected static final String ATTACH_TYPE_IMAGE_NAME = "photo";
    protected static final String ATTACH_TYPE_SMILE = "smile_message";
    protected static final String ATTACH_TYPE_AUTO_ANSWER = "auto_answer";
    protected static final String ATTACH_TYPE_WINK = "wink";
    protected static final String ATTACH_TYPE_GREETINGS = "greeting";
    
    protected static final String ATTACH_TYPE_STICKER_NAME = "stick";



    public int attachType;

    /**
     * Leaves attachType at 0, which matches none of the type codes.
     */
    AbstractAttach() {
    }

    /**
     * Only "gift", "photo" and "stick" set a code; any other name, including null, leaves
     * attachType at 0.
     */
    AbstractAttach(String attachType) {
        if (ATTACH_TYPE_GIFT_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_GIFT;
        } else if (ATTACH_TYPE_IMAGE_NAME.equals(attachType)) {
            this.attachType = ATTACH_TYPE_IMAGE;
        } else if (ATTACH_TYPE_STICKER_NAME.equals(attachType)){
            this.attachType = ATTACH_TYPE_STICKER;
        }
    }

    /**
     * Unlike the constructor, this also maps the four text-style names (smile_message,
     * auto_answer, wink, greeting) to ATTACH_TYPE_STRING. For example, "wink" gives 3, and an
     * unknown name or null gives -1.
     */
    public static int detectAttachType(String attachType) {
        if (ATTACH_TYPE_GIFT_NAME.equals(attachType)) {
            return ATTACH_TYPE_GIFT;
        } else if (ATTACH_TYPE_IMAGE_NAME.equals(attachType)) {
            return ATTACH_TYPE_IMAGE;
        } else if (ATTACH_TYPE_STICKER_NAME.equals(attachType)) {
            return ATTACH_TYPE_STICKER;
        } else if (ATTACH_TYPE_SMILE.equals(attachType) || ATTACH_TYPE_AUTO_ANSWER.equals(attachType) || ATTACH_TYPE_WINK.equals(attachType) || ATTACH_TYPE_GREETINGS.equals(attachType)) { 
            return ATTACH_TYPE_STRING;
        }

        return -1;
    }
    
    /**
     * There is no single name for ATTACH_TYPE_STRING, so that code returns null, as do 0 and any
     * other code.
     */
    public String getAttachType(){
        if(attachType == ATTACH_TYPE_GIFT){
            return ATTACH_TYPE_GIFT_NAME;
        }else if(attachType == ATTACH_TYPE_IMAGE){
            return ATTACH_TYPE_IMAGE_NAME;
        }else if(attachType == ATTACH_TYPE_STICKER){
            return ATTACH_TYPE_STICKER_NAME;
        }
        
        return null;
    }


    public abstract String getMediaURL(String mediaSize);
    
}
