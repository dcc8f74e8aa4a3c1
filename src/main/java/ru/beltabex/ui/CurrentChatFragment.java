/*
 * Shows one conversation with the other user held in the static otherUser field. It lists the
 * newest 20 stored messages through CurrentChatAdapter, wrapped in ChatAdapter, which loads more
 * through the shared MessagesManager when the user pulls at the bottom or scrolls to the top.
 * Sending is optimistic: a message is built, stored and shown at once, then swapped for the
 * server's copy when the background send succeeds. An unread counter and badge track new rows that
 * arrive below the visible area. The input section's height and bottom margin follow the keyboard,
 * the line count and the orientation through shared flags and onDrawSkipFrameCountdown.
 * setOtherUser (or a saved instance state) must supply otherUser before onCreateView runs, because
 * that method reads it right away.
 */
package ru.beltabex.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.commonsware.cwac.endless.LPEndlessAdapter;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.beltabex.adapter.CurrentChatAdapter;
import ru.beltabex.adapter.IAddData;
import ru.beltabex.adapter.IBuyPremiumCallback;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChatMessage;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.Photo;
import ru.beltabex.data.attach.AbstractAttach;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.data.user.OtherUser;
import ru.beltabex.manager.IManagerUsersCallback;
import ru.beltabex.manager.chat.MessagesManager;
import ru.beltabex.util.ChatMessageHelper;
import ru.beltabex.util.LPAsyncTask;
import ru.beltabex.util.SoftKeyboardUtil;

public class CurrentChatFragment extends BaseUploadPhotoFragment implements SoftKeyboardUtil.OnSoftKeyBoardHideListener {

    private static final String TAG = CurrentChatFragment.class.getSimpleName();
	/**
	 * The input section grows by one line for each line from the third to the fourth; when the
	 * text reaches a fifth line, it shrinks by half a line instead.
	 */
	private static final int MAX_MESSAGE_EDITOR_LINES = 4;
	public static final int MENU_ID_CHAT_HEADER = 1;
	private CurrentChatAdapter currentChatAdapter;
	/**
	 * Static, so every instance of the fragment shares it and it survives re-creation.
	 * onCreateView reloads it from saved state only while it is null.
	 */
	private static OtherUser otherUser;

	private EditText msgBox;
	private View inputSection;
	private MessagesManager messagesManager;
	private ListView chatListView;
	private ChatAdapter chatAdapterWrapper;
	
	private BadgeView unreadedMessageCounterBadge;
	/**
	 * Counts rows added below the visible area while the user was far from the bottom; the badge
	 * shows this value.
	 */
	public int unreadedMessageCounter;


	/**
	 * The text watcher moves this by exactly one per call, so the input height changes one step at
	 * a time even when the line count jumps.
	 */
	private int prevLinesCount = 1;
	/**
	 * The lower bound that the text watcher clamps the input section height to.
	 */
	private int inputSectionHeight;
	private boolean fromContactList = false;

	/**
	 * Set true when the message box gains focus or is clicked, before the keyboard actually
	 * appears; keyboard callbacks are ignored unless this flag agrees with them.
	 */
	public boolean isSoftKeyboardVisible = false;
	public int currentSoftKeyboardHeight = 0;
	private Configuration configuration;
	public boolean smilesIsActive = false;
	public boolean isPortrait = true;
	/**
	 * Set just before this class calls onConfigurationChanged itself, so that call does not treat
	 * the event as a rotation; onConfigurationChanged clears it at the end.
	 */
	public boolean skipOrientationUpdate = false;
	private int prevChatListHeight = 0;
	/**
	 * True between a real rotation with the keyboard open and the next completed draw; while it is
	 * set, the pre-draw listener does not treat root height changes as keyboard show or hide.
	 */
	private boolean orientationIsChanged = false;
	/**
	 * Armed on focus or click; the next onConfigurationChanged plays the fade animation once,
	 * stores the keyboard height app-wide and then clears this flag.
	 */
	public boolean showInputFieldAnimation = false;
	/**
	 * Height of the input section recorded after the first layout; the send button restores it
	 * after multi-line input or a quote has grown the section.
	 */
	public int baseInputFieldHeight = 0;
	/**
	 * Exclusive list position the user must scroll past to see the unread rows; the scroll
	 * listener advances it.
	 */
	private int unreadMessagePosition;
	/**
	 * Unread messages that are still to be taken off the activity-wide UserHomeActivity.newmess
	 * count once the user reaches the bottom.
	 */
	public int unreadedMessagesDelta = 0;
	/**
	 * Last seen root height. The pre-draw listener reads a shrink as the keyboard opening and a
	 * growth as it closing.
	 */
	private int rootHeight = 0;
	private boolean useZeroMargin = true;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Restores the partner from the database by the row id saved in onSaveInstanceState, but
		// only if the static field was lost. A field that is still set wins over the saved id.
		if (savedInstanceState != null 
		  && savedInstanceState.containsKey("other_user_id") 
		  && otherUser == null) {
		    OtherUser storedUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
		    if (storedUser != null ) {
		        storedUser.initORMData();
		        otherUser = storedUser;
		    }
	    }
		root= inflater.inflate(R.layout.fragment_chat, null);
		// Registers this fragment for keyboard callbacks, which arrive in
		// onSoftKeyBoardVisibilityChanged with the keyboard height.
		SoftKeyboardUtil.observeSoftKeyBoard(getActivity(), this);
		Log.e(TAG, "chat onCreateView");
		UserHomeActivity.currentInflatedRoot = root;
		context = getActivity();
		// Photos uploaded from this screen go to album id 1, a field of the base upload fragment.
		uploadAlbumId = 1;
		user = ChocoApplication.getInstance().getAccountService().getUser();

		// Runs once, after the first layout. When rows exist it jumps to the last row, and again
		// 100 ms later because rows can still change height. It also records the input section's
		// base height. The finally block removes the listener even when something throws, so it
		// never runs twice.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					if(currentChatAdapter != null && currentChatAdapter.getCount() > 0) {
						listToBottom(0);
						new Handler().postDelayed(new Runnable() {							
							@Override
							public void run() {
								listToBottom(0);
							}
						}, 100);
					}
					
					baseInputFieldHeight = ((RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams()).height;
				}catch(Exception e){
					Log.e(TAG, "", e);
	            } finally {
	            	root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            }
				
			}
		});
		// An empty listener still makes the root clickable, so touches on empty areas stop here
		// instead of passing to views beneath the fragment.
		root.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		final SwipeRefreshLayoutBottom pullToRefreshView = (SwipeRefreshLayoutBottom) root.findViewById(R.id.chat_messages_container);
		// Pulling at the bottom sets fromPull and manualUpdate and restarts appending. With
		// fromPull set, cacheInBackground resets the manager's count and offset, so the load
		// starts again from the newest messages.
		pullToRefreshView.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
            	Log.e(TAG, "-------about to pull to refresh");
            	if(chatAdapterWrapper != null) {
            		chatAdapterWrapper.setShowLoadingMessage(false);
					chatAdapterWrapper.fromPull.set(true);
					chatAdapterWrapper.manualUpdate.set(true);
					resetData(); 
            	}
            }
        });
		chatListView = (ListView) root.findViewById(R.id.current_chat_list);

		// Reads at most the 20 newest stored messages for this partner; otherUser must already be
		// set and saved so that getId() is valid.
		List<ChatMessage> lastMessages = new Select()
		.from(ChatMessage.class)
		.where("otherUser = ?", otherUser.getId())
		.limit(20)
		.orderBy("timestamp DESC")
		.execute();
		// ChatMessageHelper chooses the Long key, so duplicates under the same key collapse into
		// one entry.
		HashMap<Long, ChatMessage> lastMessMap = new HashMap<Long, ChatMessage>();
		for(ChatMessage mess: lastMessages) {
			mess.initORM();
			ChatMessageHelper.putChatMessageToMap(lastMessMap, mess);

			// For a VIP account, every loaded message that still carries the premium notice has
			// the flag cleared and is saved again, so old notices disappear after an upgrade.
			if(ChocoApplication.getInstance().getAccountService().getUser().checkIsVip()
				&&	mess.showRestrictions) {
				mess.showRestrictions = false;
				mess.save();
			}
		}
		inputSection = root.findViewById(R.id.input_section);
		// This single manager is shared by the adapter, the endless wrapper and the send path,
		// which call loadMessages, setMore and markAllMessagesAsReaded on it.
		messagesManager = new MessagesManager(otherUser, null);
		currentChatAdapter = new CurrentChatAdapter(getActivity(), lastMessMap, otherUser, messagesManager);
		chatAdapterWrapper = new ChatAdapter(getActivity(), currentChatAdapter);
		chatListView.setAdapter(chatAdapterWrapper);
		chatListView.setOnScrollListener(new EndlessScrollListener());
		// With stored rows present, is1stCall is turned off and fromPull on before loading starts.
		// The first cacheInBackground therefore skips its early return and reloads from the newest
		// page. The view returned by getView is discarded; the call is only there for its side
		// effect at the end position.
		if(lastMessMap.size() > 0) {
			chatAdapterWrapper.prepareAppendTask();
			chatAdapterWrapper.restartAppending();
			chatAdapterWrapper.is1stCall.set(false);
			chatAdapterWrapper.fromPull.set(true);
			chatAdapterWrapper.getView(chatAdapterWrapper.getCount() + 1, null, null);
		} else {
			// A new conversation with nothing stored: the input stays hidden while the contact is
			// created on the server. errno 12 shows the premium offer and 18 changes nothing. Any
			// other error shows its text and leaves the screen through the parent's activity.
			new LPAsyncTask<Void, Void, ChocoResponse>(null) {
	
				@Override
				protected void onPreExecute() {
                    inputSection.setVisibility(View.GONE);
				}
	
				@Override
				protected ChocoResponse doInBackground(Void... params) {
					return ChocoApplication.getInstance().getAccountService().createContact(otherUser.uid);
				}
	
				@Override
				protected void onPostExecute(final ChocoResponse result) {
					super.onPostExecute(result);
                    inputSection.setVisibility(View.VISIBLE);
                    if (!result.ok) {
                        if (result.errno == 12) {
                            showVIPRequiredRestriction(false);
                        } else if (result.errno == 18) {
                            // this error is silently ignored
                        } else {
                            ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
                            if (parentFragment != null && parentFragment.getActivity() != null) {
                                parentFragment.getActivity().onBackPressed();
                            }
                        }
                    }
				}
			}.executeInThreadPool();
	
		}
		chatListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, final View view, int position,
					long id) {

				try {
					final ChatMessage mess = currentChatAdapter.getItem(position);
					final ViewGroup bubble = (ViewGroup) view.findViewById(R.id.message_bubble_container);
					// A long click is consumed with no menu when the row has no bubble, when no
					// message is found, or when the message has any attachment; only plain text
					// messages get the copy and cite menu.
					if(bubble == null || mess == null || mess.attachList.size() > 1 || mess.attachList.size() == 1) {
						return true;
					}
					// The bubble stays dimmed to half alpha until the popup's dismiss listener
					// restores it.
					bubble.setAlpha(0.5f);

					final TextView messageText = (TextView) view.findViewById(R.id.view_row_chat_me_tv_message);
					// Text and times are captured now as strings, so the menu works with the
					// values seen at the long click even if the row is recycled.
					final CharSequence text = messageText.getText().toString();
					CharSequence timeShort = ((TextView) view.findViewById(R.id.view_row_chat_time)).getText().toString();
					final CharSequence timeFull = ((TextView) view.findViewById(R.id.view_row_chat_me_tv_time)).getText().toString();
					// Type 1 is a message of the current user; any other is the other user's.
					final boolean mine = mess.type == ChatMessage.MESSAGE_TYPE_OUT;

					final CharSequence name = mine ? ChocoApplication.getInstance().getAccountService().getUser().name : otherUser.name;

					// The popup is built and shown through the activity's stateHandler rather than
					// directly from the listener.
					UserHomeActivity.getInstance().stateHandler.run(new Runnable() {							
						@Override
						public void run() {
							final PopupMenu popup = new PopupMenu(context, messageText);
							popup.getMenuInflater().inflate(R.menu.copy_cite_message_popup_menu, popup.getMenu());
							popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									switch (item.getItemId()) {
										case R.id.copy_message:
											android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
											context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
											// The copied text goes to the clipboard as plain text
											// with the label "LPchat".
											android.content.ClipData clip = android.content.ClipData.newPlainText("LPchat", text);
											clipboard.setPrimaryClip(clip);
											break;
										case R.id.cite_message:
											// The quote is appended after any existing text,
											// separated by a newline. For example, a box holding
											// "ok", name N, time T and text Hi becomes "ok\n> N
											// (T)\n> Hi\n", with the cursor at the end.
											String prevText = msgBox.getText().toString();
											if(prevText.length() > 0) {
												prevText += "\n";
											}
											msgBox.setText(prevText + "> " + name + " (" + timeFull + ")\n> " + text + "\n");
											msgBox.setSelection(msgBox.getText().length());
											RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
											// Grows the input by lineCount plus half a line. The
											// product is a double and is truncated by the compound
											// assignment; with a 40 px line and 3 lines, the
											// height grows by 140.
											layoutParams.height += (msgBox.getLineHeight() * (msgBox.getLineCount() + 0.5));
											break;
										default:
											break;
									}
									return true;
								}
							});
							popup.setOnDismissListener(new OnDismissListener() {									
								@Override
								public void onDismiss(PopupMenu menu) {
									bubble.setAlpha(1.0f);
								}
							});
							popup.show();
						}
					});
				}catch(Exception e){	
					Log.e(TAG, "", e);
	            }
				return true;
			}
		});
		chatListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Resets the alpha of the tapped row's text, which can still be dimmed.
				if(view != null) {
					View mess = view.findViewById(R.id.view_row_chat_me_tv_message);
					if(mess != null) {
						mess.setAlpha(1.0f);
					}
				}
				// Tapping a row closes the keyboard or the smiles panel if either is open.
				if(smilesIsActive || isSoftKeyboardVisible) {
					hideInput();
				}
			}
		});
		msgBox = (EditText) root.findViewById(R.id.chat_send_te_message_send);
		msgBox.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Zeroing currentSoftKeyboardHeight makes the next keyboard callback differ from
				// it, so onSoftKeyBoardVisibilityChanged accepts that callback and lays out again.
				if (hasFocus) {
					isSoftKeyboardVisible = true;
					currentSoftKeyboardHeight = 0;
					showInputFieldAnimation = true;
					orientationIsChanged = false;
					prevLinesCount = msgBox.getLineCount();
					msgBox.setSelection(msgBox.getText().length());
				}
			}
		});
		msgBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on a field that already has focus does not fire the focus listener, so
				// the same setup is repeated here while the keyboard is flagged hidden.
				if(!isSoftKeyboardVisible) {
					isSoftKeyboardVisible = true;
					currentSoftKeyboardHeight = 0;
					showInputFieldAnimation = true;
					orientationIsChanged = false;
					prevLinesCount = msgBox.getLineCount();
					msgBox.setSelection(msgBox.getText().length());
				}
			}
		});
		msgBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// One step per call. 1→2 lines adds nothing, since prevLinesCount is 1; 2→3 and
				// 3→4 add one line each; 4→5 removes half a line. Lines beyond 5 change nothing.
				// Shrinking mirrors this: 5→4 adds half a line, 4→3 and 3→2 remove a line, 2→1
				// changes nothing. The height is then clamped to inputSectionHeight.
				int linesCount = msgBox.getLineCount();
				if (linesCount != prevLinesCount) {
					RelativeLayout.LayoutParams inputSectionParams = (RelativeLayout.LayoutParams) inputSection.getLayoutParams();
					if (linesCount > prevLinesCount) {
						if (linesCount == MAX_MESSAGE_EDITOR_LINES + 1) {
							inputSectionParams.height -= msgBox.getLineHeight() / 2;
						} else if (linesCount <= MAX_MESSAGE_EDITOR_LINES && prevLinesCount > 1) {
							inputSectionParams.height += msgBox.getLineHeight();
						}
						prevLinesCount++;
					} else if (linesCount < prevLinesCount) {
						if (linesCount == MAX_MESSAGE_EDITOR_LINES ) {
							inputSectionParams.height += msgBox.getLineHeight() / 2;
						} else if (linesCount < MAX_MESSAGE_EDITOR_LINES && linesCount > 1) {
							inputSectionParams.height -= msgBox.getLineHeight();
						}
						prevLinesCount--;
					}
					if (inputSectionParams.height < inputSectionHeight) {
						inputSectionParams.height = inputSectionHeight;
					}
				}
			}

		});

		Button btnSend = (Button) root.findViewById(R.id.chat_send_btn_send);
		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard and restores the base input height before checking the text,
				// so even a blank send resets the input area.
				hideInput();
				if (baseInputFieldHeight > 0) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams();
					params.height = baseInputFieldHeight;
					root.findViewById(R.id.input_section).setLayoutParams(params);
				}
				if (msgBox.getText() == null || msgBox.getText().toString().trim().length() == 0) {
					Log.e("TEST", "send message: nothing to send");
					return;
				}
				Log.d("TEST", "about to send: " + msgBox.getText() + " to:" + otherUser.uid);
				String msgBoxText = msgBox.getText().toString().trim();
				// The trimmed text is sent with photo id 0, so sendMessage stores it as message
				// text rather than attach data. Clearing the box afterwards also triggers the text
				// watcher.
				sendMessage(otherUser.uid, msgBoxText, 0, null);
				msgBox.setText("");
			}
		});
		Log.e(TAG, "about to call onConfigChanged from onCreate");
		// Records the current orientation and then lays out the margin with skipOrientationUpdate
		// set, so the initial call is not treated as a rotation.
		isPortrait = ChocoApplication.getInstance().isPortrait();
		skipOrientationUpdate = true;
		onConfigurationChanged(
				configuration != null ? configuration : getResources()
						.getConfiguration());
		hideInput();
		
		final View btnShowAttachMenu = root.findViewById(R.id.btn_show_attach_menu);

		// The attach menu starts the camera or gallery flow of the base upload fragment; the
		// finished upload comes back through onPhotoUploadFinished.
		btnShowAttachMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final PopupMenu popup = new PopupMenu(context, v);
				popup.getMenuInflater().inflate(R.menu.message_attach_popup_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.attach_take_camera_shot:
							openCamera();
							break;
						case R.id.attach_select_from_gallery:
							openGallery();
							break;
						default:
							break;
						}
						return true;
					}
				});
				popup.show();
			}
		});
		
		// The input section is hidden for a deleted partner, so nothing can be sent to them.
		if(otherUser.isDeleted()) {
			root.findViewById(R.id.input_section).setVisibility(View.GONE);
		}
		
		((TextView)root.findViewById(R.id.buy_premium_text)).setText(
			context.getString(
				R.string.str_premium_in_chat_offer,  
				context.getString("F".equals(otherUser.gender) ? R.string.str_premium_in_chat_offer_girl : R.string.str_premium_in_chat_offer_boy)
			)
		);
		// After a successful purchase, the VIP check decides again whether to show the input or
		// the premium offer.
		root.findViewById(R.id.buy_premium_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ChocoApplication.getInstance().getAccountService().requestBuyVip(new IBuyPremiumCallback() {
					@Override
					public void onSuccess() {
						showVIPRequiredRestriction(ChocoApplication.getInstance().getAccountService().getUser().checkIsVip());
					}

					@Override
					public void onFailed() {

					}
				}, R.string.str_buy_premium_screen_text_1, true);
			}
		});

		unreadedMessageCounterBadge = (BadgeView) root.findViewById(R.id.unreaded_message_counter);
		updateUnreadedMessagesBadge();
		// Reports a screen view named "Chat" to analytics.
		ChocoApplication.sendGoogleAnalyticsScreenView("Chat");
		return root;
	}

	@Override
	public void onPhotoUploadFinished(Photo photo) {
		// A null photo sends nothing. Otherwise the photo is described as a JSON string and sent
		// with its id. A positive id puts that string in attachData, and the ImageAttach lets the
		// new row show the image right away.
		if(photo != null) {
			ArrayList<AbstractAttach> attachList = new ArrayList<AbstractAttach>();
			ImageAttach uploadedPhoto = new ImageAttach(photo.mUrl, photo.id);
			attachList.add(uploadedPhoto);

			String msg = "{\"obj_type\":\"photo\",\"user_id\":\"" + user.uid + "\","
			+ "\"photo_id\":\"" + photo.id + "\","
			+ "\"template_url\":\"" + photo.mUrl + "\"}";

			sendMessage(otherUser.uid, msg, photo.id, attachList);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reopens the keyboard if it was open when the fragment paused.
		if (isSoftKeyboardVisible) {
			ChocoApplication.showSoftKeyboard(getActivity(), InputMethodManager.SHOW_IMPLICIT, 0);
		}
		if (chatListView != null) {
			// The pre-draw listener is created once and then reused; onPause removes it and
			// onResume adds it again.
			addPreDrawListener();
			chatListView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
		}
	}
	
	@Override
	public void onPostResume() {
		super.onPostResume();
		// Only a visible fragment settles the unread count and starts a reload from the newest
		// page, flagged as a pull so the list follows the bottom.
		if(!isHidden()) {
			onBackEvent();
			if(this.chatAdapterWrapper != null) {
				chatAdapterWrapper.prepareAppendTask();
				chatAdapterWrapper.restartAppending();
				chatAdapterWrapper.manualUpdate.set(true);
				chatAdapterWrapper.fromPull.set(true);
				chatAdapterWrapper.getView(chatAdapterWrapper.getCount(), null, null);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the keyboard and detaches the pre-draw listener; orientationIsChanged is reset so
		// a stale rotation state does not carry into the next resume.
		ChocoApplication.hideSoftKeyboard(getActivity(), 0);
		if (chatListView != null && preDrawListener != null) {
			chatListView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
			orientationIsChanged = false;
		}
	}

	@Override
	public void onSoftKeyBoardVisibilityChanged(boolean isVisible, int keyBoardHeight) {
		// Acts only on a keyboard that is shown, that this fragment expects to be shown, and whose
		// height differs from the one already recorded. A repeated callback with the same height
		// is ignored.
		if (isDetached() || isVisible != isSoftKeyboardVisible || !isVisible || keyBoardHeight == currentSoftKeyboardHeight) {
			return;
		}
		currentSoftKeyboardHeight = keyBoardHeight;

		if (isVisible != isSoftKeyboardVisible) {
			return;
		}
		// Showing the keyboard closes the smiles panel. The layout is then redone through
		// onConfigurationChanged with skipOrientationUpdate, so the new height sets the margin
		// without counting as a rotation.
		smilesIsActive = false;
		skipOrientationUpdate = true;
		onConfigurationChanged(configuration != null ? configuration : getResources().getConfiguration());
	}

	@Override
	protected void addPreDrawListener() {
		// Returning false from onPreDraw cancels that frame. onDrawSkipFrameCountdown says how
		// many frames to drop while the layout settles: with 2, the next two pre-draws return
		// false and the third draws.
		if(preDrawListener == null && chatListView != null) {
			preDrawListener = new OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if( root != null) {
						// The baseline height is taken only in portrait.
						if(isPortrait && rootHeight == 0) {
							rootHeight = root.getHeight();
						}
						// Root shrank, which means the keyboard appeared and the window resized:
						// the margin drops to 0 and one frame is skipped.
						if(rootHeight != 0 && rootHeight > root.getHeight() && !orientationIsChanged) {
							if(rootHeight > root.getHeight()) {
								((RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;
							}
							onDrawSkipFrameCountdown = 1;
							rootHeight = root.getHeight();
							useZeroMargin = true;
						}
						// Root grew, which means the keyboard closed: four frames are skipped. The
						// margin is 0, or the keyboard height minus the status bar while the
						// smiles panel takes the keyboard's place.
						if(rootHeight != 0 && rootHeight < root.getHeight() && !orientationIsChanged) {
							onDrawSkipFrameCountdown = 4;
							((RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = !smilesIsActive ? 0 : ChocoApplication.getInstance().getCurrentKeyboardHeight() - ChocoApplication.getStatusBarHeight(getActivity());
							rootHeight = root.getHeight();
						}
					}
					// When the list height changes while the keyboard or smiles panel is open, the
					// last row is selected again so the newest message stays in view.
					if (currentChatAdapter != null && prevChatListHeight != chatListView.getHeight() && currentChatAdapter.getCount() > 0) {
						if ((chatListView.getHeight() - prevChatListHeight) < 0) {
						}
						if (isSoftKeyboardVisible || smilesIsActive) {
							chatListView.setSelection(chatListView.getAdapter().getCount() - 1);

						} else {
							orientationIsChanged = false;
						}
						prevChatListHeight = chatListView.getHeight();
					}
					
					if (onDrawSkipFrameCountdown > 0) {
						onDrawSkipFrameCountdown--;
						return false;
					}
					// Once a rotation has drawn, the root height becomes the new baseline.
					if(orientationIsChanged) {
						orientationIsChanged = false;
						rootHeight = root.getHeight();                             
					}
					return true;
				}
			};
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		// The configuration is stored before the early return, so later internal calls can reuse
		// it.
		this.configuration = configuration;
		if (getActivity() == null || configuration == null) {
			return;
		}
		// A real rotation. If no keyboard height is known, all input is closed, the margin is
		// zeroed and the method returns. Otherwise the known keyboard height is kept, unless an
		// animation is pending, and the rotation is flagged.
		if (isPortrait != ChocoApplication.getInstance().isPortrait()
			&& !skipOrientationUpdate) {
			if (ChocoApplication.getInstance().getCurrentKeyboardHeight() == 0) {
				smilesIsActive = false;
				msgBox.clearFocus();
				ChocoApplication.hideSoftKeyboard(getActivity(), 0);
				isSoftKeyboardVisible = false;
				currentSoftKeyboardHeight = 0;
				((RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;
				isPortrait = ChocoApplication.getInstance().isPortrait();
				return;
			}
			if (!showInputFieldAnimation) {
				currentSoftKeyboardHeight = ChocoApplication.getInstance().getCurrentKeyboardHeight();
			}
			orientationIsChanged = true;
		}
		DisplayMetrics displayMetrics = ChocoApplication.displayMetrics;
		
		// The margin is 0 when useZeroMargin is set or the keyboard is hidden. Otherwise it is the
		// keyboard height minus the status bar: 800 and 75 give 725.
		onDrawSkipFrameCountdown = 2;
		((RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = (useZeroMargin || !isSoftKeyboardVisible)? 0 : currentSoftKeyboardHeight - ChocoApplication.getStatusBarHeight(getActivity());
		// The fade plays only when the margin ended at 0. The keyboard height is stored app-wide
		// so a later rotation can use it.
		if (showInputFieldAnimation) {
			if (((RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin == 0) {
				Animation fadeout = AnimationUtils.loadAnimation(context, R.anim.fadeout);
				root.findViewById(R.id.input_section).startAnimation(fadeout);
			}
			showInputFieldAnimation = false;
			ChocoApplication.getInstance().setCurrentKeyboardHeight(currentSoftKeyboardHeight);
		}
		
		// isPortrait follows the device only after a real change; clearing the flag makes each
		// skip last for a single call.
		if (!skipOrientationUpdate) {
			isPortrait = ChocoApplication.getInstance().isPortrait();
		}
		skipOrientationUpdate = false;
	}

	public void hideInput() {
		// Needs onCreateView to have run, since msgBox and root are used. One frame is skipped and
		// the margin is zeroed while the keyboard closes.
		smilesIsActive = false;
		msgBox.clearFocus();
		isSoftKeyboardVisible = false;
		
		ChocoApplication.hideSoftKeyboard(getActivity(), 0);
		onDrawSkipFrameCountdown = 1;
		((RelativeLayout.LayoutParams) root.findViewById(R.id.input_section).getLayoutParams()).bottomMargin = 0;
	}

	public void setOtherUser(OtherUser user) {
		// Prefers the stored row with the same uid, so the chat queries by that row's database id.
		// An unknown user is saved first so it gets an id.
		OtherUser storedUser = new Select()
		.from(OtherUser.class)
		.where("uid = ?", user.uid)
		.executeSingle();
		if(storedUser != null) {
			storedUser.initORMData();
			otherUser = storedUser;
		} else {
			otherUser = user;
			otherUser.saveUser();
		}
	}

	public OtherUser getOtherUser() {
		return otherUser;
	}

	public void refresh() {
		// scrollToNewMessage runs 100 ms after the adapter change, so it sees the new count: it
		// either scrolls down or bumps the unread badge.
		chatAdapterWrapper.notifyDataSetChanged();
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				scrollToNewMessage();
				
			}
		}, 100);
		
	}
	
	/**
	 * Switches between the input and the premium offer. The message container is re-anchored above
	 * whichever one is visible, using a copy of its layout params, then scrolled to the bottom
	 * after 250 ms.
	 */
	public void showVIPRequiredRestriction(boolean chatIsAllow) {
		root.findViewById(R.id.input_section).setVisibility(chatIsAllow ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.buy_premium_section).setVisibility(!chatIsAllow ? View.VISIBLE : View.GONE);
		
		View messageList = root.findViewById(R.id.chat_messages_container);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(messageList.getLayoutParams());
		p.addRule(RelativeLayout.ABOVE, chatIsAllow ? R.id.input_section : R.id.buy_premium_section);
		messageList.setLayoutParams(p);
		listToBottom(250);
	}

	public void sendMessage(final long uid, String message, final int uploadPhotoId, final ArrayList<AbstractAttach> attachList) {
		// The outgoing message starts as read, unsent and in progress. time holds whole seconds as
		// a string and timestamp holds milliseconds.
		final ChatMessage msg = new ChatMessage();
		long currentTimeStamp = System.currentTimeMillis();
		msg.type = ChatMessage.MESSAGE_TYPE_OUT;
		msg.isRead = 1;
		msg.time = String.valueOf((currentTimeStamp / 1000));
		msg.timestamp = currentTimeStamp;
		if(uploadPhotoId > 0) {
			msg.attachData = message;
		} else {
			msg.message = message;
		}
		msg.sent = false;
		msg.sendInProgress = true;
		msg.lastSendingTryTime = currentTimeStamp;
		msg.photoIdToUpload = uploadPhotoId;
		// The temporary muid is one more than the highest stored muid for this partner: 5000 gives
		// 5001. With no stored messages it is a random value from 100000000 to 100000999. mid
		// starts equal to muid.
		ChatMessage lastMessage = new Select()
			.from(ChatMessage.class)
			.where("otherUser = ?", otherUser.getId())
			.limit(1)
			.orderBy("muid DESC")
			.executeSingle();
		if(lastMessage != null) {
			Log.v("TEST", "lastMessage.muid:"+lastMessage.muid);
			msg.muid = lastMessage.muid + 1;
			msg.mid = msg.muid;
		} else {
			msg.muid = (int) (100000000 + Math.random() * 1000);
			msg.mid = msg.muid;
		}
		if(attachList != null) {
			msg.attachList = attachList;
		}


		// Without an activity, nothing is shown, stored or sent.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// The message is shown and saved with its partner link before the network
					// call, so every later branch updates the same stored row.
					currentChatAdapter.addMessage(msg);

					chatAdapterWrapper.notifyDataSetChanged();
					msg.otherUser = otherUser;
					msg.save();

					// Fewer than 10 rows below the last visible one counts as near the bottom:
					// with 50 rows and row 45 visible, 5 < 10, so the list scrolls smoothly.
					// Otherwise it jumps to the bottom after 250 ms.
					if (currentChatAdapter.getCount() - chatListView.getLastVisiblePosition() < 10) {

						chatListView.smoothScrollToPosition(currentChatAdapter.getCount());
						unreadedMessageCounter = 0;
					} else {
						listToBottom(250);

					}
					unreadedMessageCounter = 0;
					unreadMessagePosition = 0;
					getCurrentChatManager().markAllMessagesAsReaded(null);
					updateUnreadedMessagesBadge();
					// An open contacts list gets the new message so its preview for this partner
					// updates.
					ContactsFragment messagesFragment = (ContactsFragment) context.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.CONTACTS_TAG);
					if (messagesFragment != null) {
						ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>(Arrays.asList(msg));
						messagesFragment.refreshAll(msgList, otherUser.uid);
					}
					new LPAsyncTask<Object, Void, ChocoResponse>(null) {
						@Override
						protected ChocoResponse doInBackground(Object... params) {
							Log.e(TAG, "doInBackground: send task started");
							return ChocoApplication.getInstance().getAccountService().sendMessage(uid, msg);
						}

						@Override
						protected void onPostExecute(final ChocoResponse result) {
							Log.e(TAG, "onPostExecute: send task completed, result " + result);
							super.onPostExecute(result);
							// errno 9 (user not found) and 16 (banned) remove the message with a
							// toast; 12 keeps it flagged with the premium notice; any other error
							// shows its text and keeps the message stored as not sent, so it can
							// be sent again.
							if (!result.ok) {
								if (result.errno == ChocoResponse.ERR_CODE_INVALID_PARAM) {
									ChocoApplication.getInstance().showToast(result.jsResponse.optString("error", ChocoApplication.getInstance().getString(R.string.err_message_user_not_found)), Toast.LENGTH_LONG);
									msg.delete();
									getCurrentChatAdapter().removeItem(msg.muid);
									refresh();
								} else if (result.errno == ChocoResponse.ERR_CODE_TARGET_BLOCKED) {
									ChocoApplication.getInstance().showToast(ChocoApplication.getInstance().getString(R.string.err_send_msg_user_banned), Toast.LENGTH_LONG);
									msg.delete();
									getCurrentChatAdapter().removeItem(msg.muid);
									refresh();
								} else if (result.errno == 12) {
									msg.showRestrictions = true;
									msg.sendInProgress = false;
									msg.save();
									refresh();
								} else {
									ChocoApplication.getInstance().showToast(result.strErr.toString(), Toast.LENGTH_LONG);
									msg.sendInProgress = false;
									msg.save();
									refresh();
								}
							} else {
			            		// The local copy must be removed by its temporary muid before muid
			            		// is replaced with the server id; in the other order, the
			            		// temporary row would stay next to the sent one. The server's id
			            		// and creation time then replace the local values.
			            		synchronized (UserHomeActivity.sendMessageLock) {
			            			currentChatAdapter.removeItem(msg.muid);
			       					Calendar c = ChocoApplication.getCalendarFromISO(result.jsResponse.optString("created", ""));
			       					msg.timestamp = c.getTime().getTime();
			       					msg.mid = result.jsResponse.optLong("id", msg.mid);
			       					msg.muid = result.jsResponse.optLong("id", msg.muid);
			       					msg.sent = true;
			       					msg.sendInProgress =  false;
			       					msg.save();
			                		messagesManager.setMore(1);
			                		otherUser.outMessageCount++;
			                		currentChatAdapter.addMessage(msg);

			                		chatAdapterWrapper.notifyDataSetChanged();

			                		Log.v("TEST", "saved!:muid:" + msg.muid);

			            		}
							}

						}
					}.executeInThreadPool();
				}
			});
		}
	}

	@Override
	public void cleanUp() {
	}

	/**
	 * Posts to a Handler of the calling thread, so this must be called on a looper thread,
	 * normally the main one. The delay lets layout changes finish before the last row is selected.
	 */
	private void listToBottom(int delay) {

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				chatListView.setSelection(currentChatAdapter.getCount() - 1);

			}
		}, delay);
	}
	
	public boolean checkIsNearBottom() {
		// True when fewer than 10 rows lie below the last visible one; the same threshold is used
		// after sending and after a pull.
		return currentChatAdapter.getCount() - chatListView.getLastVisiblePosition() < 10;
	}
 	
	/**
	 * Near the bottom, the new rows are shown and everything is marked read. Otherwise the first
	 * unread arrival records the current count as the point to scroll past, and each call adds one
	 * to the counter.
	 */
	public void scrollToNewMessage() {	
		if (checkIsNearBottom()) {
			chatListView.smoothScrollToPosition(currentChatAdapter.getCount());
			unreadedMessageCounter = 0;
			getCurrentChatManager().markAllMessagesAsReaded(null);
		} else {
			if (unreadedMessageCounter == 0) {
				unreadMessagePosition = currentChatAdapter.getCount();
			}
			unreadedMessageCounter ++;
		}
		updateUnreadedMessagesBadge();

	} 
	
	public void updateUnreadedMessagesBadge() {
		if(unreadedMessageCounterBadge != null) {
			// Hidden at zero or below; otherwise it shows "+ " and the count, for example "+ 3".
			if(unreadedMessageCounter <= 0) {
				unreadedMessageCounterBadge.setVisibility(View.INVISIBLE);
			} else {
				unreadedMessageCounterBadge.setText("+ " + String.valueOf(unreadedMessageCounter));		
				unreadedMessageCounterBadge.setVisibility(View.VISIBLE);
			}
		}
	}

	public MessagesManager getCurrentChatManager() {
		return messagesManager;
	}

	public CurrentChatAdapter getCurrentChatAdapter() {
		return currentChatAdapter;
	}
	
	public ChatAdapter getCurrentChatAdapterWrapper() {
		return chatAdapterWrapper;
	}

	/**
	 * prepareAppendTask switches fromTop off for this run before appending restarts;
	 * cleanUpAppendTask turns it back on afterwards.
	 */
	private void resetData() {
		Log.e(TAG, "about to update (reset) data");
		chatAdapterWrapper.prepareAppendTask();
		chatAdapterWrapper.restartAppending();
	}
	
	public void setFromContactList(boolean fromContacts) {
		this.fromContactList = fromContacts;
	}
	
	/**
	 * Returns the first visible position as x and that row's top offset as y, with 0 when no child
	 * is laid out.
	 */
	public Point getCurrentListPos() {
		int currentPosition = chatListView.getFirstVisiblePosition();
		View v = chatListView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		return new Point(currentPosition, top);
	}
	
	public void restoreListPos(final Point point) {
		// Only x is used. The selection is posted so it applies after the adapter change has laid
		// out, and two frames are skipped to avoid showing the jump.
		onDrawSkipFrameCountdown = 2;
		chatListView.post(new Runnable() {
		    @Override
		    public void run() {
		    	chatListView.setSelection(point.x);
		    }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile shortcut appears only when the chat was opened from the contact list and a
		// partner is set.
		if(getActivity() != null && otherUser != null && fromContactList) {
			menu.add(0, MENU_ID_CHAT_HEADER, 0, ChocoApplication.getInstance().getString(R.string.str_type_message))
			.setIcon(R.drawable.img_chat_profile_icon)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case MENU_ID_CHAT_HEADER:
			// Opens the partner's profile only for a chat started from contacts, a partner who is
			// not deleted, and a closed drawer.
			if(fromContactList && !otherUser.isDeleted() && !UserHomeActivity.getInstance().isDrawerIsOpened()) {
				ChocoApplication.hideSoftKeyboard(getActivity(), 0);
				OtherUserProfileFragment viewUserFragment = new OtherUserProfileFragment();
				viewUserFragment.setOtherUser(otherUser);
				viewUserFragment.setMode(OtherUserProfileFragment.MODE_FROM_CHAT);
				UserHomeActivity.addFragment(viewUserFragment, UserHomeActivity.VIEW_OTHER_USER_PROFILE_TAG, false);
				res = true;
			}
			break;
		}
		return res;
	}
	
	@Override
	public String getActionBarTitle() {
		return getActivity() != null ? getString(R.string.str_messages) : "";
	}
	
	@Override
	public void onInitEvent() {
		UserHomeActivity activity = UserHomeActivity.getInstance();
		if (activity != null) {
			ChocoApplication.hideSoftKeyboard(activity, 0);
		}
	}
	
	@Override
	public void onBackEvent() {
		// After 150 ms, if the list is near the bottom, the pending unread delta is taken off the
		// activity-wide newmess count and the drawer indicators are redrawn.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (checkIsNearBottom()) {
					if (unreadedMessagesDelta > 0) {
						UserHomeActivity.newmess -= unreadedMessagesDelta;
						unreadedMessagesDelta = 0;
						UserHomeActivity.getInstance().drawerAdapter.updateMenuEventsIndicators();
					}
				}
			}
		}, 150);
	}
	
	public void onGiftSend() {
		// Flags the reload like a pull, then restarts loading and closes the input on the UI
		// thread, since this can be called from another thread.
		if(chatAdapterWrapper != null) {
			chatAdapterWrapper.setShowLoadingMessage(false);
			chatAdapterWrapper.fromPull.set(true);
			chatAdapterWrapper.manualUpdate.set(true);
 			if(getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						resetData();
						hideInput();
					}
				});
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the partner's database id under "other_user_id", the key onCreateView reads back;
		// an unsaved partner with no id is not stored.
		if(otherUser != null && otherUser.getId() != null){
			outState.putLong("other_user_id", otherUser.getId());
		}
	}

	/**
	 * Endless wrapper around CurrentChatAdapter. cacheInBackground fetches a batch into data, and
	 * appendCachedData applies it on the UI thread. The inherited flags is1stCall, fromPull and
	 * manualUpdate steer both phases.
	 */
	public class ChatAdapter extends LPEndlessAdapter {
		/**
		 * Holds one batch between the background and UI phases; it is cleared after each append.
		 */
		private List<ChatMessage> data = new ArrayList<ChatMessage>();
		/**
		 * Records whether the current load starts from the manager's first page, that is, with a
		 * current message count of 0.
		 */
		private AtomicBoolean is1stPage = new AtomicBoolean(true);

		public ChatAdapter(Context context, ListAdapter wrapped) {
			super(context, wrapped, R.layout.list_loading);
			setFromTop(true);
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			// During normal paging the loading row is shown without its spinner. During a pull, an
			// invisible layout is used instead, since the swipe indicator already shows progress.
			View view = super.getPendingView(parent);
			if (view != null) {
				if(!fromPull.get()) {
					view.findViewById(R.id.loading_round).setVisibility(View.GONE);
				} else {

					view = ((LayoutInflater) ChocoApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.list_loading_invisible, parent, false);
				}
			}
			return view;
		}
		
		
		public void setShowLoadingMessage(boolean show) {
		}
		
		@Override
		public void prepareAppendTask() {
			setFromTop(false);
		}
		
		@Override
		protected void cleanUpAppendTask() {
			setFromTop(true);
		}
		
		@Override
		public ListAdapter getWrappedAdapter(){
			return super.getWrappedAdapter();
		}
		
		@Override
		protected boolean cacheInBackground() throws Exception {
			boolean keepReporting = false;
			// The first call with rows already in the list only hands their count to the manager
			// and loads nothing.
			if(is1stCall.get()) {
				int count = getWrappedAdapter().getCount();
				if(count > 0) {
					messagesManager.currentMessagesNumber = count;
					return keepReporting;
				}
			}
			// A pull resets the count to 0 and the offset to -1, so loading starts again from the
			// newest messages.
			if(fromPull.get()) {
				messagesManager.currentMessagesNumber = 0;
				messagesManager.currentDBOffset = -1;
			}
			is1stPage.set(messagesManager.currentMessagesNumber == 0);
			messagesManager.loadMessages(new IManagerUsersCallback() {

				@Override
				public int onFinish(List newMessages) {
					if (newMessages != null) {
						data = newMessages;
					}
					((CurrentChatAdapter)getWrappedAdapter()).checkMessagesToAdd(data);
					Log.e(TAG, "loadMessages: " + data.size() + " messages  addedMessagesCount:" + ((CurrentChatAdapter)getWrappedAdapter()).addedMessagesCount);
					return((CurrentChatAdapter)getWrappedAdapter()).addedMessagesCount;
				}
				@Override
				public void onException(ChocoResponse lpResponse) {
					Log.e(TAG, "loadMessages error: " + lpResponse.strErr);
				}
			});
			// Returning false ends this append run; further pages come only from restartAppending,
			// which the scroll listener calls at the top of the list.
			return keepReporting;
		}
		
		@Override
		protected void appendCachedData() {
			// On the first append, an empty batch just stops the pull spinner and leaves the list
			// as it is.
			if (is1stCall.get()) {
				is1stCall.set(false);
				if (data.size() == 0) {
					if(fromPull.get()) {
						fromPull.set(false);
						((SwipeRefreshLayoutBottom)chatListView.getParent()).setRefreshing(false);
					}
					return;
				}
			}
			// The position is taken before the rows are added, so paging can restore it
			// afterwards.
			Point currPos = getCurrentListPos();
			if(data.size() > 0) {
				int inMessCount = 0;
				int outMessCount = 0;
				// Partner counts only ever rise to match the batch; a smaller batch never lowers
				// them.
				for (ChatMessage mess : data) {
					if(mess.type == ChatMessage.MESSAGE_TYPE_IN) {
						inMessCount++;
					} else {
						outMessCount++;
					}
				}
				if(inMessCount > otherUser.inMessageCount) {
					otherUser.inMessageCount = inMessCount;
				}
				if(outMessCount > otherUser.outMessageCount) {
					otherUser.outMessageCount = outMessCount;
				}
				Log.v("TEST", "1 getWrappedAdapter():" + getWrappedAdapter().getCount() + " currentMessagesNumber" + messagesManager.currentMessagesNumber+ " currentDBOffset" + messagesManager.currentDBOffset);
				((IAddData)getWrappedAdapter()).addData(data);
				Log.v("TEST", "2 getWrappedAdapter():" + getWrappedAdapter().getCount() + " currentMessagesNumber" + messagesManager.currentMessagesNumber+ " currentDBOffset" + messagesManager.currentDBOffset);
				notifyDataSetChanged();
				
				// After a pull: near the bottom, the list jumps to the end. Otherwise the added
				// rows become unread; with 60 rows after adding 5, the unread position is 55.
				if (fromPull.get()) {
					onDrawSkipFrameCountdown = 2;
					Log.v("TEST", "---- getWrappedAdapter().getCount():" + getWrappedAdapter().getCount() + " chatListView.getLastVisiblePosition():" + chatListView.getLastVisiblePosition() + " (getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()):" + (getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition()));
					if (getWrappedAdapter().getCount() - chatListView.getLastVisiblePosition() < 10) {
						listToBottom(0);
					} else { 
						unreadedMessageCounter += (((CurrentChatAdapter)getWrappedAdapter()).addedMessagesCount);
						unreadMessagePosition = getWrappedAdapter().getCount() - (((CurrentChatAdapter)getWrappedAdapter()).addedMessagesCount);
						updateUnreadedMessagesBadge();
					}
				} else {
					// Older rows arrive above the view, so the selection moves down by the number
					// added to keep the same rows in view: 20 added above position 0 selects 20. A
					// pending unread position shifts by the same amount.
					currPos.x = ((CurrentChatAdapter)getWrappedAdapter()).addedMessagesCount;
					restoreListPos(currPos);
					if (unreadedMessageCounter > 0) {
						unreadMessagePosition += (((CurrentChatAdapter)getWrappedAdapter()).addedMessagesCount);
					}
				}

			}
			// Clearing data keeps a batch from being applied twice; a pull's spinner stops here
			// whatever the batch held.
			data.clear();
			if (fromPull.get()) {
				((SwipeRefreshLayoutBottom)chatListView.getParent()).setRefreshing(false);
				fromPull.set(false);
			}

		} 
 
	}
	
	/**
	 * Reports when the list settles at the top so older messages load, and counts unread rows as
	 * read while the user scrolls past them.
	 */
	private class EndlessScrollListener implements OnScrollListener {

		private int visibleThreshold = 10;

		private int last1st;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Remembered so onScrollStateChanged can tell whether the list stopped at the top.
			last1st = firstVisibleItem;
			
			if(unreadedMessageCounter > 0) {
				// Exclusive end of the visible rows. Passing the unread position counts the rows
				// passed: with the position at 55, a counter of 5 and rows 50 to 57 visible, 3
				// rows are read, leaving 2 with the position at 58.
				int lastVisible = (firstVisibleItem + visibleItemCount);
				Log.v("TEST", "BEFORE lastVisible:" + lastVisible + " unreadMessagePosition:" + unreadMessagePosition + " unreadedMessageCounter:" + unreadedMessageCounter  + " totalItemCount:" + totalItemCount + " unreadedMessagesDelta:" + unreadedMessagesDelta + " currentChatAdapter.getCount():" + currentChatAdapter.getCount());

				if(lastVisible > unreadMessagePosition 	|| lastVisible >= totalItemCount) {
					int delta = lastVisible - unreadMessagePosition;
					// Reaching the end counts every remaining unread row as read and records it in
					// unreadedMessagesDelta. That amount is then taken off the activity-wide
					// newmess count and the delta goes back to 0.
					if (lastVisible >= totalItemCount) {
						delta = unreadedMessageCounter;
						unreadedMessagesDelta = delta;
					}
					unreadMessagePosition = lastVisible;
					unreadedMessageCounter -= delta;
					if (unreadedMessagesDelta > 0) {
						UserHomeActivity.newmess -= delta;
						unreadedMessagesDelta -= delta;
						UserHomeActivity.getInstance().drawerAdapter.updateMenuEventsIndicators();
					}
					updateUnreadedMessagesBadge();
					// When nothing is left unread, the manager marks the whole conversation as
					// read.
					if (unreadedMessageCounter <= 0) {
						getCurrentChatManager().markAllMessagesAsReaded(null);
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When scrolling stops with the first row at the top and the manager reports more
			// pages, appending restarts to load older messages.
			boolean higherPos = (last1st == 0);
			if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& higherPos) && messagesManager.isNext()) {
				Log.d("TEST", "... about to load new messages from chat");
				chatAdapterWrapper.restartAppending();
			}
		}	
	}

}
