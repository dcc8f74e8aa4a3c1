/*
 * A gift as received by a user, made of the catalogue gift's fields plus the sender, the date, a
 * comment and a privacy flag, and ordered by date.
 */
package ru.beltabex.data.gift;

import ru.beltabex.data.user.OtherUser;

public class UserGift extends Gift implements Comparable<UserGift> {

    public OtherUser userGiftFrom;
    public long giftDate;
    public String giftComment;
    public boolean isPrivate;

    public UserGift(final Gift parentGift, final OtherUser userGiftFrom, final long giftDate, final String giftComment, final boolean isPrivate) {
        // Copies the parent gift's id, name and group, and turns its visibility into 1 or 0.
        super(parentGift.giftId, parentGift.giftName, parentGift.isVisible() ? 1 : 0, parentGift.groupId);
        this.giftDate = giftDate;
        this.giftComment = giftComment;
        this.isPrivate = isPrivate;
        this.userGiftFrom = userGiftFrom;
    }

    @Override
    public int compareTo(final UserGift another) {
        return (int) (this.giftDate - another.giftDate);
    }

}
