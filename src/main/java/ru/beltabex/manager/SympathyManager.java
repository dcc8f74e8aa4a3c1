/*
 * Pages through the user's sympathy lists, either liked users or mutual matches as chosen by type,
 * and loads them from the account service. Each user is parsed and stored through saveUser,
 * reusing the existing database row found by uid. loadUsers blocks, runs one at a time on the
 * manager, and advances the shared offset and hasMore as it goes. nextPage reports a null result
 * once hasMore drops to 0. A server failure or an exception sets hasMore to 0 and reports through
 * onException.
 */
package ru.beltabex.manager;

import android.util.Log;

import com.activeandroid.sebbia.query.Select;

import java.util.ArrayList;

import org.json.JSONArray;

import ru.beltabex.app.ChocoApplication;
import ru.beltabex.app.R;
import ru.beltabex.data.ChocoResponse;
import ru.beltabex.data.user.OtherUser;

public class SympathyManager implements ILoadingManager {
    public final static int TYPE_I_LIKED = 0;
    public final static int TYPE_MUTUAL = 1;
    private static final String TAG = SympathyManager.class.getSimpleName();
    private static final int LIMIT_MEETINGS_PER_PAGE = 20;
    private static final int MAX_PAGE = 200;
    public int type;
    /**
     * Holds 1 while the server says more pages exist and 0 otherwise; it starts at 1 so that the
     * first nextPage loads.
     */
    public int hasMore = 1;
    /**
     * The offset of the next page; loadUsers reads and advances it while holding this manager's
     * lock.
     */
    public Integer offset = 0;

    /**
     * Конструктор
     *
     * @param type - Тип общения GET["sympathy"] (0:LIKED 1:MUTUAL)
     */
    public SympathyManager(final int type) {
        this.type = type;
        this.offset = 0;
    }

    public void loadUsers(final IManagerUsersCallback callback) {
        // The lock keeps two concurrent loads from reading the same offset and requesting one page
        // twice.
        synchronized (this) {
            try {
                ArrayList<OtherUser> usersArray = new ArrayList<OtherUser>();
                // A zero offset means a fresh start, so an earlier end of list no longer blocks
                // loading.
                if (offset == 0) {
                    hasMore = 1;
                }
                // At most ten requests are made per call, which bounds the loop when page after
                // page yields no parsable user.
                int requestsLeft = 10;
                while (usersArray.size() < LIMIT_MEETINGS_PER_PAGE && hasMore == 1) {
                    ChocoResponse response = ChocoApplication.getInstance().getAccountService().loadSympathy(type, offset, LIMIT_MEETINGS_PER_PAGE);
                    if (!response.ok) {
                        hasMore = 0;
                        if (callback != null) {
                            callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), response.strServerResponse));
                        }
                        return;
                    } else {
                        JSONArray jsArrayOtherUsers = response.jsResponse.optJSONArray("users");
                        // A missing has_more counts as false and ends paging after this page.
                        hasMore = response.jsResponse.optBoolean("has_more", false) ? 1 : 0;
                        final int count = jsArrayOtherUsers.length();
                        for (int y = 0; y < count; y++) {
                            OtherUser otheruser = new OtherUser();
                            response = otheruser.updateUserData(jsArrayOtherUsers.getJSONObject(y));
                            if (response.ok) {
                                usersArray.add(otheruser);
                                // An existing database row for this uid is updated in place with
                                // the fresh data instead of adding a duplicate. The list holds the
                                // freshly parsed object.
                                final OtherUser storedUser = new Select().from(OtherUser.class).where("uid = ?", otheruser.uid).executeSingle();
                                if (storedUser != null) {
                                    storedUser.initORMData();
                                    storedUser.updateUserData(jsArrayOtherUsers.getJSONObject(y));
                                    otheruser = storedUser;
                                }
                                otheruser.saveUser();
                            } else {
                                Log.e(TAG, "Sympathy parse user error: " + response.strErr);
                            }
                        }
                    }
                    // The offset moves by the page size for each request, not by the number of
                    // users kept, so entries that fail to parse are skipped for good. Example: two
                    // requests starting from 0 leave the offset at 40.
                    offset += LIMIT_MEETINGS_PER_PAGE;
                    --requestsLeft;
                    // The loop stops after the first request that yields any user, even if it
                    // yields fewer than twenty, or after the tenth request.
                    if (requestsLeft == 0 || usersArray.size() > 0) {
                        break;
                    }
                }
                Log.v("TEST", "usersArray FINAL:" + usersArray.size() + " hasMore:" + hasMore);
                if (callback != null) {
                    callback.onFinish(usersArray);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onException(new ChocoResponse(ChocoResponse.UNKNOWN_ERROR, ChocoApplication.getInstance().getString(R.string.err_internet_failed), null));
                }
                e.printStackTrace();
                // After an exception, no further page is offered until loadUsers runs again with
                // the offset back at 0.
                hasMore = 0;
            }
        }
    }

    @Override
    public boolean isNext() {
        return hasMore == 1;
    }

    @Override
    public void nextPage(final IManagerUsersCallback callback) {
        if (!isNext()) {
            // The callback must not be null here; onFinish(null) tells the caller that nothing is
            // left.
            callback.onFinish(null);
        } else {
            loadUsers(callback);
        }
    }

}
