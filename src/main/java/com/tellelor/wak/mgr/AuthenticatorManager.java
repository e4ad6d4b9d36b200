package com.tellelor.wak.mgr;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * One-time tokens that let a request act as a given user without a password, for pages the
 * program fetches from itself (scheduled tasks). A token is redeemed once.
 */
public class AuthenticatorManager {
    private static AuthenticatorManager instance;

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Integer> userIdByToken = new HashMap<>();

    public static synchronized AuthenticatorManager getInstance() {
        if (instance == null) {
            instance = new AuthenticatorManager();
        }
        return instance;
    }

    public synchronized int generateUserToken(int userId) {
        int token;
        do {
            token = random.nextInt(Integer.MAX_VALUE - 1) + 1;
        } while (userIdByToken.containsKey(token));
        userIdByToken.put(token, userId);
        return token;
    }

    /**
     * The user id the token was made for, or null for an unknown or already used token.
     */
    public synchronized Integer redeemUserToken(int token) {
        return userIdByToken.remove(token);
    }
}
