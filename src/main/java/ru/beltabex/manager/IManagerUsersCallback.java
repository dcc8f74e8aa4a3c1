/*
 * Callback through which a loader hands back a result list or an error response.
 */
package ru.beltabex.manager;

import java.util.List;

import ru.beltabex.data.ChocoResponse;

public interface IManagerUsersCallback {
    public int onFinish(final List result);
    public void onException(final ChocoResponse errResponse);
}
