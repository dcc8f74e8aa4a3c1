package ru.beltabex.data;

import org.json.JSONObject;

/**
 * Result of one server call: error number, message, raw body and the parsed response and actions
 * objects. Success is derived solely from the error number.
 */
public class ChocoResponse {
    /**
     * Non-negative, but not ERR_CODE_NONE, so any response carrying it reports ok as false.
     */
    public static final int WORKS_ON_SERVER = 1000;
    public static final int CONNECTION_GONE = 100;
    // COMMUNICATION ERRORS CODES ---------------------------------------------
    /**
     * Unknown error.
     */
    public static final int UNKNOWN_ERROR = -1;
    /**
     * Everything's ok :)
     */
    public static final int ERR_CODE_NONE = 0;
    /**
     * Can't find object with the specified ID
     */
    public static final int ERR_CODE_NOT_FOUND = 3;

    /**
     * No access to the specified object, the used key prohibits this type of
     * access
     */
    public static final int ERR_CODE_ACCESS_DENIED = 7;
    /**
     * Unknown action OR unknown object
     */
    public static final int ERR_CODE_INVALID_REQUEST = 8;
    /**
     * The argument that has been used was found to be invalid
     */
    public static final int ERR_CODE_INVALID_PARAM = 9;
    /**
     * Operation is not permitted because it is prohibited by a set of rules of
     * the function in question
     */
    public static final int ERR_CODE_OPERATION_NOT_PERMITTED = 10;
    /**
     * User is blocked
     */
    public static final int ERR_CODE_BLOCKED = 11;
    /**
     * User is not VIP, but function requires VIP status
     */
    public static final int ERR_CODE_VIP_REQUIRED = 12;
    /**
     * User is deleted
     */
    public static final int ERR_CODE_DELETED = 15;

    /**
     * Counterparts of ERR_CODE_BLOCKED and ERR_CODE_DELETED that refer to the other user of the
     * action rather than the caller.
     */
    public static final int ERR_CODE_TARGET_BLOCKED = 16;

    public static final int ERR_CODE_TARGET_DELETED = 17;
    /**
     * Payment is required to perform action
     */
    public static final int ERR_CODE_PAYMENT_REQUIRED = 18;
    /**
     * Some objects (e.g. meeting) already exists
     */
    public static final int ERR_CODE_ALREADY_EXISTS = 19;

    /**
     * Party meet is required to perform action
     */
    public static final int ERR_CODE_PARTYMEET_REQUIRED = 20;

    /**
     * Image is too small
     */
    public static final int ERR_CODE_IMAGE_TOO_SMALL = 21;

    /**
     * Operation has been made too often
     */
    public static final int ERR_CODE_RATELIMIT = 22;
    
    /**
     * Can't detect location for this user
     */
    public static final int ERR_CODE_GEO_NOT_FOUND = 23;
    
    /**
     * Invalid payment
     */
    public static final int ERR_CODE_INVALID_PAYMENT = 24;
    
    /**
     * Payment for spotlight required
     */
    public static final int ERR_CODE_PAYMENT_FOR_SPOTLIGHT_REQUIRED = 25;
    
    /**
     * User needs to upload avatar before processing 
     */
    public static final int ERR_CODE_PROFILE_PHOTO_IS_ABSENT = 26;
    
    /**
     * Error on the server
     */
    public static final int ERR_CODE_INTERNAL_SERVER_ERROR = 500;

    public final boolean ok;
    public final int errno;

    public final CharSequence strErr;
    public final String strServerResponse;

    public final JSONObject jsResponse;
    public final JSONObject jsActions;

    /**
     * For replies with no parsed body: both JSON objects are empty rather than null, so callers
     * can read them without null checks.
     */
    public ChocoResponse(int errno, CharSequence error, String response) {
        this.errno = errno;
        this.strErr = error;
        this.ok = errno == ERR_CODE_NONE;

        this.strServerResponse = response;
        this.jsResponse = new JSONObject();
        this.jsActions = new JSONObject();
    }

    /**
     * The JSON objects are stored as given and may be null here.
     */
    public ChocoResponse(int errno, CharSequence error, String response, JSONObject jsResponseObject, JSONObject jsActionsObject) {
        this.errno = errno;
        this.strErr = error;
        this.ok = errno == ERR_CODE_NONE;

        this.strServerResponse = response;
        this.jsResponse = jsResponseObject;
        this.jsActions = jsActionsObject;
    }

    /**
     * Successful empty response: ok is true, strings are empty and both JSON objects are empty.
     */
    public ChocoResponse() {
        this.ok = true;
        this.errno = ERR_CODE_NONE;
        this.strErr = "";

        this.strServerResponse = "";
        this.jsResponse = new JSONObject();
        this.jsActions = new JSONObject();
    }

    /**
     * Uses the same fields as equals (errno, ok, strErr) so equal responses hash alike; 1231 and
     * 1237 match Boolean.hashCode.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + errno;
        result = prime * result + (ok ? 1231 : 1237);
        result = prime * result + ((strErr == null)?0:strErr.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ChocoResponse other = (ChocoResponse) obj;
        if (errno != other.errno)
            return false;
        if (ok != other.ok)
            return false;
        if (strErr == null) {
            if (other.strErr != null) {
                return false;
            }
        } else if (!strErr.equals(other.strErr)) {
            return false;
        }

        return true;
    }}
