package com.dorvavia.user.server;

import com.dorvavia.common.codecs.Base64;
import com.dorvavia.tools.publicapi.annotations.PublicApi;
import com.dorvavia.util.Scrambler;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class used to send information about the calling user to the user server
 * for different checking. It holds a userId and a sessionKey which must be
 * sent in order to identify the caller.
 */
@PublicApi
public class Caller
    implements Serializable
{
    /** For normal logging. */
    protected static final String CLASS = Caller.class.getName();
    
    /** The logger. */
    protected static final Logger logger = Logger.getLogger(CLASS);

    static final long serialVersionUID = 8707783369634268880L;
    
    /** The basic "nobody" caller, check with equals(). */
    public static final Caller NOBODY_CALLER = new Caller(null, null);

    /** Number of bytes in salt (used to generate session key) */
    public static final int SALT_LENGTH = 8;

    /** Length of time to cache the (sliding-window) session keys. */
    private static final int TIMEOUT = 10000;

    /** The callers user id. */
    private final UserId userId;

    /** The callers session key. */
    private String sessionKey;

    /** The callers secure session key. */
    private String secureSessionKey;

    /**
     * Caller's session key is only valid if not timed out and
     * if current time is less than this field. */
    private transient long sessionKeyIsValidatedUntil;

    /**
     * Log in name extracted from session key.
     */
    private transient String loginName;

    /**
     * Expire time from client's login, extracted from session key.
     */
    private transient long expireTime;
        
    /** Constructor. */
    public Caller(UserId userId, String sessionKey, String secureSessionKey) {
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.secureSessionKey = secureSessionKey;
        this.sessionKeyIsValidatedUntil = 0;
        }

    /**
     * Constructor for a client without a secure session key.
     */
    public Caller(UserId userId, String sessionKey)
    {
        this(userId, sessionKey, null);
    }
    
    /** Constructor for not logged in client. */
    public Caller(UserId userId)
    {
        this(userId, null, null);
    }

    /**
     * @return the calling users user id. This is null if the call was made
     *         from a non-qualified client callling the server.
     */
    public final UserId getUserId() {
        return this.userId;
        }

    /**
     * @return the calling users session key, or null, if the caller is not logged in.
     */
    public final String getSessionKey()
    {
        return this.sessionKey;
    }

    /** 
     * @return the caller's secure session key or <code>null</code> if the caller is
     *         not logged in.
     */
    public final String getSecureSessionKey() {
        return this.secureSessionKey;
        }

    /**
     * @return true if the caller has a logged in user. This is determined
     *         by the userid and sessionkey, both must not be null, and the
     *         user server must say so. However, to avoid all session
     *         checks a cache is used with a reasonable expiration time in
     *         the caller object. <code>userServer</code> may be null, in
     *         which case only a still cached validation counts.
     */
    public final boolean isLoggedIn(UserServer userServer) {
        if(this.userId == null || this.sessionKey == null) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        if(currentTime <= this.sessionKeyIsValidatedUntil) {
            return true;
        }

        if (userServer == null) {
        	return false;
        }
        
        try {
            User user = userServer.getUserByUserId(this.userId);
            if (user != null && user.isLoggedIn(this, TIMEOUT)) {
                this.sessionKeyIsValidatedUntil = currentTime + TIMEOUT;
                return true;
            }
            
            return false;
        } catch(Exception e) {
            logger.logp(Level.WARNING, CLASS, "isLoggedIn",
                "returning false because of exception", e);
            return false;
        }
    }

    /** Invalidates the session key for this caller.
        Facilitates logout. */
    public void invalidateSessionKeys()
    {
        this.sessionKey = null;
        this.secureSessionKey = null;
    }
    
    /**
     * @return true if this caller is equal to the passed caller.
     */
    public final boolean equals(Object other) {
        boolean isEqual = false;
        if(other instanceof Caller) {
            Caller oCaller = (Caller) other;
            if(this.userId == null) {
                isEqual = (this.userId == oCaller.getUserId());
            } else { // NOT NULL
                isEqual = this.userId.equals(oCaller.getUserId());
                }
            
            isEqual = (isEqual && sameString(this.sessionKey,
                                             oCaller.getSessionKey()));

            isEqual = (isEqual && sameString(this.secureSessionKey,
                                             oCaller.getSecureSessionKey()));
            }
        return isEqual;
        }

    /**
     * @return the hashcode for this object.
     */
    public final int hashCode() {
        int hash = 4711;
        if(this.userId != null) {
            hash ^= this.userId.hashCode();
            }
        if(this.sessionKey != null) {
            hash ^= this.sessionKey.hashCode();
        }
        if (this.secureSessionKey != null) {
        	hash ^= this.secureSessionKey.hashCode();
        }
        return hash;
        }

    /**
     * @param userId user id of an authenticated user. This is only
     *               used for creating the byte array that creates the
     *               printable session key that is the hard part to verify.
     * @param secret the secret which must be kept secret and is used to
     *               generate and check session keys.
     * @param salt   is used to scramble the session key each time even if
     *               all other arguments are the same, the salt can be
     *               referenced when previously generated session keys are 
     *               checked. All bytes in the salt should be quite unique
     *               since they will be used to scramble the session key
     *               through the uid (byte array from userIdStr) that will 
     *               be used for an key index generation for the RC4 engine.
     * @return the encrypted session key. It can be used to recover 
     *         the expire time and the login name.
     */
    public static String generateSessionKey(UserId userId,
                                            String loginName,
                                            long expireTime,
                                            byte secret[],
                                            byte salt[]) {
        byte uid[] = userIdStringToByteArray(userId.getPrincipalIdString());
        byte data[] = toData(loginName, expireTime, uid, salt);
        Scrambler.State rc4 = new Scrambler.State(secret,
                                                  genUidKey(uid, salt));
        rc4.encode(data); // Always build with scrambled data
        byte packet[] = new byte[salt.length + data.length];
        System.arraycopy(salt, 0, packet, 0, salt.length);
        System.arraycopy(data, 0, packet, salt.length, data.length);
        return Base64.encodeBytes(packet, 8);
        } 

    /**
     * This validationg method assumes the salt length of
     * <code>SALT_LENGTH</code> bytes. The login name and expire time can
     * be extracted in getLoginName() and getExpireTime(). This method also
     * checks that the expire time is in the future.
     * @see #validateSessionKey(byte[], int, long)
     */
    public boolean validateSessionKey(byte secret[]) {
        return validateSessionKey(secret,
                                  SALT_LENGTH,
                                  System.currentTimeMillis());
    }

    /**
     * This validationg method uses a salt length of <code>saltLen</code>
     * bytes. The login name and expire time can be extracted in
     * getLoginName() and getExpireTime(). The expire time must not be
     * before <code>now</code>.
     */
    public boolean validateSessionKey(byte secret[], int saltLen, long now) {
        if (this.sessionKey == null || "".equals(this.sessionKey)) {
            return false;
        }

        byte uid[] = userIdStringToByteArray(userId.getPrincipalIdString());
        byte salt[] = new byte[saltLen];
        byte packet[] = Base64.decode(this.sessionKey);
        if (packet.length < saltLen + 5) {
            return false; // garbled: too short for the salt, the expire time and the login name's length
        }
        byte data[] = new byte[packet.length - saltLen];
        System.arraycopy(packet, 0, salt, 0, saltLen); // Get the salt field
        System.arraycopy(packet, saltLen, data, 0, data.length);
        Scrambler.State rc4 = new Scrambler.State(secret,
                                                  genUidKey(uid, salt));
        rc4.encode(data); // Always decode before checking
        this.expireTime = 1000L * Scrambler.byteArrayToInt(data);
        int loginLen = data[4] & 0xFF;
        if (loginLen <= 0 || loginLen > data.length - 6 ||
            this.expireTime < now) {
            this.expireTime = 0;
            return false;
        }
        try {
            this.loginName = new String(data, 5, loginLen, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.warning("JVM does not support the UTF-8 encoding!");
            this.loginName = new String(data, 5, loginLen);
        }
        int padLen = data.length - 5 - loginLen;
        for (int i = 0; i < padLen; i++) {
            if (uid[i] != data[5 + loginLen + i]) {
                this.loginName = null;
                this.expireTime = 0;
                return false;
            }
        }
        return true;
    }

    /**
     * This method can be used to pick up the username after a successful call to
     * {@link #validateSessionKey(byte[], int, long)}.
     */
    public String getLoginName() {
        return loginName;
    }

    /**
     * This method can be used to pick up the expire time after a successful call to
     * {@link #validateSessionKey(byte[], int, long)}.
     */
    public long getExpireTime() {
        return expireTime;
    }

    ////////////////////////////////////////////////////////////////////////
    //                                                                    //
    // These are private static methods used by the methods above to      //
    // generate the encrypted session key.                                //
    //                                                                    //
    ////////////////////////////////////////////////////////////////////////

    private static byte [] userIdStringToByteArray(String userIdStr) {
        byte uid[];

        try {
            uid = Scrambler.hexStringToByteArray(userIdStr);
        } catch (IllegalArgumentException e) {
            uid = Scrambler.intToByteArray(userIdStr.hashCode());
        }
        return uid;
    }

    private static byte[] genUidKey(byte[] uid, byte[] salt) {
        byte key[] = new byte[salt.length];
        for (int i = 0; i < salt.length; i++) {
            int ix = (salt[i] & 0xFF) % uid.length;
            key[i] = uid[ix];
        }
        return key;
    }

    private static byte[] toData(String login,
                                 long expireTime,
                                 byte[] uid, byte salt[]) {
        byte dataBytes[];
        try {
            dataBytes = login.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.warning("JVM does not support the UTF-8 encoding!");
            dataBytes = login.getBytes(); // Try to avoid a crash ...
        }
        int dataLen = dataBytes.length;
        int padLen = 11 - dataLen;
        byte expTimeBuf[] = Scrambler.intToByteArray(expireTime / 1000);
        if (padLen <= 0) {
            padLen = 1;
        } else if (padLen > uid.length) {
            padLen = uid.length;
        }
        byte data[] = new byte[5 + dataLen + padLen];
        System.arraycopy(expTimeBuf, 0, data, 0, 4);
        data[4] = (byte)(dataLen & 0xFF);
        System.arraycopy(dataBytes, 0, data, 5, dataLen);
        System.arraycopy(uid, 0, data, 5 + dataLen, padLen);
        return data;
    }

    /**
     * @return a string representation of this object.
     */
    public final String toString() {
        return ((this.userId != null) ? this.userId.getPrincipalIdString() : "<null>") +
                ':' +
            ((this.sessionKey != null) ? this.sessionKey : "<null>") +
                ':' +
            ((this.secureSessionKey != null) ? this.secureSessionKey : "<null>");
        }

    private static boolean sameString(String s1, String s2) {
        if (s1 == null) {
            return s2 == null;
        } else {
            return s1.equals(s2);
        }
    }
}
