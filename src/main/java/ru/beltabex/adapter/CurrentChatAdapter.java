/*
 * Backs a chat message list with a map of messages keyed by muid, which the caller shares and
 * which is kept by reference. A sorted copy of the keys (messagesMapIndex) turns list positions
 * into map lookups. Every read and write locks on that map, and each change to the key set
 * rebuilds the index and clears the per-position view cache. getView builds each row through
 * initView, which fills in the time, read status, attachment thumbnails masked into the bubble
 * shape, and the premium-restriction controls. The other methods let callers add, remove, count or
 * update messages and save them.
 */
package ru.beltabex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.backend.image.ImageLoaderHelper;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.Photo;
import ru.beltabex.data.attach.AbstractAttach;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.data.user.AbstractUser;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.data.user.User;
import ru.beltabex.manager.chat.MessagesManager;
import ru.beltabex.ui.CurrentChatFragment;
import ru.beltabex.ui.UserHomeActivity;
import ru.beltabex.ui.UserViewPhotosFragment;
import ru.beltabex.util.ChatMessageHelper;

/**
 * Positions follow ascending muid order, because the index is a sorted copy of the map's keys.
 */
public class CurrentChatAdapter extends BaseAdapter implements IAddData<ChatMessage> {

    public static final int COLOR_DARK_GRAY = android.R.color.darker_gray;
    private final LayoutInflater mInflater;
    private User user;
    private OtherUser otherUser;
    /**
     * One slot per list position, padded with nulls by initView. The slots are emptied whenever
     * the index is rebuilt or a buy-VIP button in that row is clicked.
     */
    private ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();
    /**
     * A single Calendar is reused to split both the current and the previous message time into
     * day, year, hour and minute.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Full thumbnail side in pixels. Gift attachments get half of it.
     */
    private int photoSizePx;
    /**
     * Bubble-shaped masks, one for outgoing and one for incoming messages. Each is drawn the first
     * time it is needed and then reused for every later attachment in that direction.
     */
    private Bitmap myMessageMask = null, otherMessageMask = null;
    public Activity mContext;
    public MessagesManager messagesManager;
    private HashMap<Long, ChatMessage> messagesHashMap;
    private ArrayList<Long> messagesMapIndex;
    /**
     * сколько сообщений нужно добавить при подгрузке предыдущих сообщений
     */
    public int addedMessagesCount = 0;
    private static final String TAG = "CurrentChatAdapter";

    /**
     * The key snapshot and its sort run under the map's lock, so a concurrent writer cannot change
     * the key set while the index is built.
     */
    public CurrentChatAdapter(Activity context, HashMap<Long, ChatMessage> messages, OtherUser otherUser, MessagesManager messagesManager) {
        super();
        messagesHashMap = messages;

	    synchronized (messagesHashMap) {
		    messagesMapIndex = new ArrayList<Long>(messagesHashMap.keySet());
		    Collections.sort(messagesMapIndex);
    		views.ensureCapacity(messagesMapIndex.size());
        }
        this.otherUser = otherUser;
        mContext = context;
        user = ChocoApplication.getInstance().getAccountService().getUser();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.messagesManager = messagesManager;
        photoSizePx = mContext.getResources().getDimensionPixelSize(R.dimen.attach_image_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem clamps positions past the end to the last message, and returns null only when
        // the map is empty.
        ChatMessage message = getItem(position);

        if (message != null) {
            // type 1: own (outgoing) message
            if (message.type == ChatMessage.MESSAGE_TYPE_OUT) {
                // The layout depends on both the direction and showRestrictions, so each message
                // uses one of four row layouts.
                convertView = initView(
                        message,
                        message.showRestrictions ? R.layout.view_row_chat_me_restricted : R.layout.view_row_chat_me,
                        convertView,
                        parent,
                        user,
                        position);
            } else {
                convertView = initView(
                        message,
                        message.showRestrictions ? R.layout.view_row_chat_otheruser_restricted : R.layout.view_row_chat_otheruser,
                        convertView,
                        parent,
                        otherUser,
                        position);
            }
        }

        // An empty LinearLayout is returned in place of a null view. When a message exists, a
        // Flurry event records the count and position, and any logging error is only printed.
        if (convertView == null) {
            convertView = new LinearLayout(mContext);
            try {
                if (message != null) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("count:", String.valueOf(getCount()));
                    params.put("position:", String.valueOf(position));
                    FlurryAgent.logEvent("null convertview", params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertView;
    }

    private class Holder {
        TextView time, message;
        TextView timeShort;
        ViewGroup messageContainer;
        ImageView readStatusIcon;
    }

    private View initView(
            final ChatMessage message,
            int layout,
            View convertView,
            ViewGroup parent,
            AbstractUser user,
            int position) {

        // Clamps to the last index, matching getItem: with 5 messages, position 9 becomes 4.
        int actualPosition = position >= getCount() ? (getCount() - 1) : position;

	    synchronized (messagesHashMap) {

		    // Grows the cache so that views.set(clickedPosition, …) in the click handler stays in
		    // range.
		    while (views.size() <= actualPosition) {
			    views.add(null);
		    }

		    WeakReference<View> holder = null;
		    Holder viewsHolder;
		    if (holder != null && holder.get() != null) {
			    convertView = holder.get();
			    convertView.setAlpha(1.0f);
		    } else {
			    convertView = mInflater.inflate(layout, parent, false);
			    viewsHolder = new Holder();
			    viewsHolder.time = (TextView) convertView.findViewById(R.id.view_row_chat_me_tv_time);
			    viewsHolder.timeShort = (TextView) convertView.findViewById(R.id.view_row_chat_time);
			    viewsHolder.message = (TextView) convertView.findViewById(R.id.view_row_chat_me_tv_message);
			    viewsHolder.messageContainer = (ViewGroup) convertView.findViewById(R.id.message_bubble_container);
			    viewsHolder.readStatusIcon = ((ImageView) convertView.findViewById(R.id.is_readed_status));
			    convertView.setTag(viewsHolder);

			    convertView.setAlpha(1.0f);

			    // The relative time feeds both labels. The short label keeps only the text after
			    // the first comma, trimmed, so a value such as "Yesterday, 14:05" gives "14:05".
			    // With no comma, indexOf returns -1, the start becomes 0, and the whole string is
			    // kept.
			    String relativeTime = message.getRelativeTime(mContext);

			    viewsHolder.time.setText(Html.fromHtml(relativeTime));
			    viewsHolder.time.setVisibility(View.VISIBLE);

			    viewsHolder.timeShort.setText(relativeTime.substring(relativeTime.indexOf(",") + 1).trim());

			    // Showing an incoming message marks it read in memory only; nothing is saved here.
			    if (message.type == ChatMessage.MESSAGE_TYPE_IN) {
				    message.isRead = ChatMessage.MESSAGE_READ_STATUS_READED;
			    }

			    if (message.type == ChatMessage.MESSAGE_TYPE_OUT) {
				    // Only outgoing rows show the read icon, and it is hidden while the message is
				    // unread.
				    viewsHolder.readStatusIcon.setVisibility(message.isRead == ChatMessage.MESSAGE_READ_STATUS_NOT_READED ? View.GONE : View.VISIBLE);
			    }

			    // The full time label is hidden when the previous message has the same year, day
			    // and hour and is less than 15 minutes older. For example, 10:05 then 10:18 is
			    // hidden (13 minutes), and 10:02 then 10:20 is shown. The hour test means 10:58
			    // then 11:03 is always shown.
			    if (position > 0) {
				    calendar.setTimeInMillis(Long.valueOf(message.time) * 1000L);
				    int currentDay = calendar.get(Calendar.DAY_OF_YEAR),
						    currentYear = calendar.get(Calendar.YEAR),
						    currentHour = calendar.get(Calendar.HOUR_OF_DAY),
						    currentMinutes = calendar.get(Calendar.MINUTE);

				    ChatMessage prevMessage = getItem(position - 1);

				    // message.time is taken as seconds, so it is scaled to milliseconds.
				    calendar.setTimeInMillis(Long.valueOf(prevMessage.time) * 1000L);
				    int prevDay = calendar.get(Calendar.DAY_OF_YEAR),
						    prevYear = calendar.get(Calendar.YEAR),
						    prevHour = calendar.get(Calendar.HOUR_OF_DAY),
						    prevMinutes = calendar.get(Calendar.MINUTE);

				    if (currentYear == prevYear && currentDay == prevDay && currentHour == prevHour && currentMinutes - prevMinutes < 15) {
					    viewsHolder.time.setVisibility(View.GONE);
				    }
			    }

			    // Keeps the first child of the bubble container and drops any others before
			    // attachments are added.
			    if (viewsHolder.messageContainer.getChildCount() > 1) {
				    viewsHolder.messageContainer.removeViews(1, viewsHolder.messageContainer.getChildCount() - 1);
			    }

			    String messageText = message.message;

			    // The loop breaks on the first hidden image, so isHidden ends up true if any image
			    // attachment is hidden.
			    boolean hiddenTemp = false;
			    if (message.attachList.size() > 0) {
				    for (final AbstractAttach attach : message.attachList) {
					    if (attach instanceof ImageAttach) {
						    hiddenTemp = ((ImageAttach) attach).isHidden;
						    if (hiddenTemp)
							    break;
					    }
				    }
			    }

			    final boolean isHidden = hiddenTemp;
			    final int clickedPosition = actualPosition;
			    // Clears this row's cache slot and asks for a VIP purchase; the prompt text
			    // depends on whether a photo is hidden. On success, and only if the chat fragment
			    // is on screen, restrictions are lifted on every message, the chat is refreshed
			    // and pending messages are sent.
			    final View.OnClickListener buyVipListener = new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    views.set(clickedPosition, null);
					    ChocoApplication.getInstance().getAccountService().requestBuyVip(new IBuyPremiumCallback() {
						    @Override
						    public void onSuccess() {
							    if (UserHomeActivity.fragment instanceof CurrentChatFragment) {
								    CurrentChatFragment currentChatFragment = (CurrentChatFragment) UserHomeActivity.fragment;
								    if (currentChatFragment != null && currentChatFragment.getCurrentChatAdapter() != null) {
									    currentChatFragment.getCurrentChatAdapter().updateShowRestrictions(false);
									    currentChatFragment.refresh();
									    ChocoApplication.getInstance().getUserHomeActivity().sendPendingMessages();
								    }
							    }
						    }

						    @Override
						    public void onFailed() {

						    }
					    }, isHidden ? R.string.str_buy_premium_screen_text_1_attach_photo_case : R.string.str_buy_premium_screen_text_1, true);
				    }
			    };

			    if (message.attachList.size() > 0) {
				    for (final AbstractAttach attach : message.attachList) {
					    ImageView attachImage = new ImageView(mContext);
					    int imageWidth = photoSizePx,
							    imageHeight = photoSizePx;
					    LinearLayout.LayoutParams picLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					    attachImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					    // attach type 1 is shown at half size
					    picLL.width = attach.attachType != AbstractAttach.ATTACH_TYPE_GIFT ? imageWidth : imageWidth / 2;
					    picLL.height = attach.attachType != AbstractAttach.ATTACH_TYPE_GIFT ? imageHeight : imageHeight / 2;
					    attachImage.setLayoutParams(picLL);

					    // Non-gift attachments remove the bubble background and padding, because
					    // the mask gives the image the bubble shape instead.
					    if (attach.attachType != AbstractAttach.ATTACH_TYPE_GIFT) {
						    viewsHolder.messageContainer.setBackgroundResource(android.R.color.transparent);
						    viewsHolder.messageContainer.setPadding(0, 0, 0, 0);
					    }

					    // создание масок
					    if ((message.type == ChatMessage.MESSAGE_TYPE_OUT && myMessageMask == null) || (message.type == ChatMessage.MESSAGE_TYPE_IN && otherMessageMask == null)) {
						    // The nine-patch is drawn at the full image size, so a gift uses a
						    // mask larger than its half-size view.
						    NinePatchDrawable npd = (NinePatchDrawable) ChocoApplication.getInstance().getResources().getDrawable(message.type == ChatMessage.MESSAGE_TYPE_IN
								    ? R.drawable.chat_otheruser_bubble
								    : R.drawable.chat_me_bubble);
						    Rect npdBounds = new Rect(0, 0, imageWidth, imageHeight);
						    npd.setBounds(npdBounds);
						    Bitmap mask = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
						    Canvas canvas = new Canvas(mask);
						    npd.draw(canvas);
						    if (message.type == ChatMessage.MESSAGE_TYPE_OUT) {
							    myMessageMask = mask;
						    } else {
							    otherMessageMask = mask;
						    }
					    }

					    if (attach instanceof ImageAttach) {
						    // The 300sq URL, together with the message time, identifies this
						    // thumbnail in the album built on click.
						    final String attachUrl = attach.getMediaURL("300sq");
						    final String msgTime = message.time;

						    if (!isHidden) {
							    // On click, gathers every image attachment of every message, in
							    // list order, into an album of 1024 URLs. The start position is
							    // the last entry whose message time and 300sq URL match this one,
							    // or -1 if none matches. Item clicks are then turned off whether
							    // or not a fragment was opened.
							    attachImage.setOnClickListener(new View.OnClickListener() {
								    @Override
								    public void onClick(View v) {
									    if (UserHomeActivity.fragment.isAllowItemClick()) {
										    UserViewPhotosFragment viewUserPhotos = new UserViewPhotosFragment();
										    viewUserPhotos.setUser(otherUser);

										    ArrayList<Photo> album = new ArrayList<Photo>();
										    int photofound = -1;

										    for (int i = 0; i < getCount(); i++) {
											    ChatMessage curMess = getItem(i);
											    if (curMess != null && curMess.attachList.size() > 0) {
												    for (AbstractAttach att1 : curMess.attachList) {

													    if (att1 instanceof ImageAttach) {
														    Photo photo = new Photo();
														    photo.id = 0;
														    photo.setUrl(att1.getMediaURL("1024"));
														    album.add(photo);
														    if (msgTime.equals(curMess.time) && attachUrl.equals(att1.getMediaURL("300sq"))) {
															    photofound = album.size() - 1;
														    }
													    }
												    }
											    }
										    }

										    viewUserPhotos.setPhotos(album);
										    viewUserPhotos.setMode(UserViewPhotosFragment.MODE_VIEW_ALBUM);
										    viewUserPhotos.setStartPos(photofound);
										    UserHomeActivity.addFragment(viewUserPhotos, "ru.beltabex.ui.ViewUserAlbumsPhotoFragment", false);
									    }
									    UserHomeActivity.fragment.setAllowItemClick(false);
								    }

								    ;

							    });
						    }
					    }

					    // A hidden image is placed inside the restricted layout with a premium
					    // button. attachImage is switched to that layout's ImageView, so the
					    // loader below fills the restricted view and not the detached one.
					    if (!isHidden) {
						    viewsHolder.messageContainer.addView(attachImage);
					    } else {
						    View innerHolder = mInflater.inflate(R.layout.view_image_attach_restricted, viewsHolder.messageContainer, false);
						    View needPremiumBtn = innerHolder.findViewById(R.id.str_photo_need_premium_get_btn);
						    needPremiumBtn.setOnClickListener(buyVipListener);
						    attachImage = (ImageView) innerHolder.findViewById(R.id.attach_image);
						    RelativeLayout.LayoutParams picRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						    picRL.width = imageWidth;
						    picRL.height = imageHeight;
						    attachImage.setLayoutParams(picRL);
						    // The root's size is set to match the image, so the restricted overlay
						    // covers exactly the thumbnail.
						    LinearLayout.LayoutParams rootLL = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						    rootLL.width = imageWidth;
						    rootLL.height = imageHeight;
						    innerHolder.findViewById(R.id.attach_image_root).setLayoutParams(rootLL);
						    viewsHolder.messageContainer.addView(innerHolder);
					    }


					    // The mask is held by the adapter, so the one made above is still here.
					    ImageLoaderHelper.getInstance().loadCustomMaskedImage(
							    attach.getMediaURL("300sq"),
							    attachImage,
							    R.drawable.img_attach_photo_stub,
							    true,
							    imageWidth,
							    imageHeight,
							    message.type == ChatMessage.MESSAGE_TYPE_IN ? otherMessageMask : myMessageMask,
							    300,
							    null,
							    isHidden
					    );
				    }
			    }

			    viewsHolder.message.setText(messageText);

			    // Outgoing restricted rows get the buy-VIP action. Incoming ones show a text
			    // naming the user passed to initView.
			    if (message.showRestrictions) {
				    if (message.type == ChatMessage.MESSAGE_TYPE_OUT) {
					    View needPremiumBtn = convertView.findViewById(R.id.str_chat_need_premium_get_btn);
					    needPremiumBtn.setOnClickListener(buyVipListener);
				    } else {
					    ((TextView) convertView.findViewById(R.id.str_chat_write_restriction_view))
							    .setText(ChocoApplication.getInstance().getString(R.string.str_chat_write_restriction, user.name));

					    convertView.findViewById(R.id.str_chat_write_restriction_unblock_chat_btn).setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {
						    }
					    });

					    convertView.findViewById(R.id.str_chat_write_restriction_get_vip_btn).setOnClickListener(new View.OnClickListener() {
						    @Override
						    public void onClick(View v) {
						    }
					    });
				    }
			    }
		    }
	    }
	    return convertView;
    }



    /**
     * Rebuilds the index and clears the view cache, but does not call notifyDataSetChanged; the
     * caller must refresh the list.
     */
    public void removeItem(long muid) {
	    synchronized (messagesHashMap) {
		    messagesHashMap.remove(muid);
		    messagesMapIndex.clear();
		    messagesMapIndex.addAll(messagesHashMap.keySet());
		    Collections.sort(messagesMapIndex);

		    views.clear();
		    views.ensureCapacity(messagesMapIndex.size());
        }
    }

    @Override
    public int addData(Collection<? extends ChatMessage> d) {
	    int result = 0;
        if (d != null) {
            ChatMessage[] tmp = d.toArray(new ChatMessage[0]);
            boolean needSort = false;

	        synchronized (messagesHashMap) {
		        for (int i = 0; i < tmp.length; i++) {
			        if (ChatMessageHelper.putChatMessageToMap(messagesHashMap, tmp[i])) {
				        needSort = true;
				        notifyDataSetChanged();
			        }
		        }
		        if (needSort) {
			        messagesMapIndex.clear();
			        messagesMapIndex.addAll(messagesHashMap.keySet());
			        Collections.sort(messagesMapIndex);
			        views.clear();
			        views.ensureCapacity(messagesMapIndex.size());
			        notifyDataSetChanged();
		        }
	            result = messagesMapIndex.size();
	        }
        }
	    return result;
    }

    /**
     * Только проверка. Добавить нужно вызвать addData()
     */
    public int checkMessagesToAdd(Collection<? extends ChatMessage> d) {
        addedMessagesCount = 0;
        if (d == null)
            return addedMessagesCount;
        ChatMessage[] tmp = d.toArray(new ChatMessage[0]);
	    synchronized (messagesHashMap) {
		    addedMessagesCount = 0;
		    for (int i = 0; i < tmp.length; i++) {
			    if (!messagesHashMap.containsKey(tmp[i].muid)) {
				    addedMessagesCount++;
			    }
		    }
        }
        return addedMessagesCount;
    }

    /**
     * Returns a new list of the values, in HashMap iteration order rather than muid order.
     */
    public ArrayList<ChatMessage> getData() {
        ArrayList<ChatMessage> messages = null;
	    synchronized (messagesHashMap) {
	        messages = new ArrayList<ChatMessage>(messagesHashMap.values());
        }
        return messages;
    }

    /**
     * On a successful put, rebuilds the index and advances the manager's message count and DB
     * offset by one. No notify is sent.
     */
    public void addMessage(ChatMessage msg) {
	    synchronized (messagesHashMap) {
		    if (ChatMessageHelper.putChatMessageToMap(messagesHashMap, msg)) {
			    messagesMapIndex.clear();
			    messagesMapIndex.addAll(messagesHashMap.keySet());
			    Collections.sort(messagesMapIndex);
			    views.clear();
			    views.ensureCapacity(messagesMapIndex.size());
			    messagesManager.currentMessagesNumber++;
			    messagesManager.currentDBOffset++;
		    }
        }
    }

	/**
	 * Marks as read and saves every outgoing message whose timestamp is at most the given value.
	 * Unsaved messages (null id) get otherUser set before saving.
	 */
	public void updateIsReaded(long lastIsReadme) {
		synchronized (messagesHashMap) {
			for (ChatMessage currentMessage : messagesHashMap.values()) {
				if (currentMessage.type == ChatMessage.MESSAGE_TYPE_OUT && currentMessage.timestamp <= lastIsReadme) {
					currentMessage.isRead = ChatMessage.MESSAGE_READ_STATUS_READED;
					if (currentMessage.getId() == null) {
						currentMessage.otherUser = otherUser;
					}
					currentMessage.save();
				}
			}
		}
	}

    /**
     * Sets the flag on every message and saves each one. Clearing the flag also unhides all image
     * attachments, so rows rebuilt later show their images normally.
     */
    public void updateShowRestrictions(boolean value) {
	    synchronized (messagesHashMap) {
		    for (ChatMessage currentMessage : messagesHashMap.values()) {
			    currentMessage.showRestrictions = value;
			    if (!value) {
				    for (AbstractAttach att : currentMessage.attachList)
					    if (att instanceof ImageAttach) {
						    ((ImageAttach) att).isHidden = false;
					    }
			    }
			    currentMessage.save();
		    }
        }
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // The view type is the message's type constant.
        return getItem(position).type;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
	    synchronized (messagesHashMap) {
	        return messagesHashMap.size();
        }
    }

    @Override
    public ChatMessage getItem(int position) {
	    synchronized (messagesHashMap) {
		    // Position maps to muid through the sorted index, and then to the message through the
		    // map. Out-of-range positions give the newest muid.
		    ChatMessage message = getCount() == 0 ? null : position >= getCount() ? messagesHashMap.get(messagesMapIndex.get(messagesMapIndex.size() - 1)) : messagesHashMap.get(messagesMapIndex.get(position));
		    return message;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the same message gets a new id when an earlier muid is inserted.
        return position;
    }

}
