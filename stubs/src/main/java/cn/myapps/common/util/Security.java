/*
 * Stand-in for the myapps platform's cn.myapps.common.util.Security (sign-in tokens). Tokens are JWTs (HS256, through hutool)
 * holding the user id and an expiry; they travel in the cookies "accessToken" and "adminToken". The secret is the setting
 * "kms.token-secret" (system property, environment KMS_TOKEN_SECRET or application.properties); the obpm-runtime stand-in
 * reads the same tokens.
 */
package cn.myapps.common.util;

import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTValidator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class Security {

    private static final String ACCESS_TOKEN = "accessToken";
    private static final String ADMIN_TOKEN = "adminToken";
    private static final String USER_ID = "userId";
    /** 令牌有效期: 12 小时 */
    private static final long TOKEN_TTL = 12 * 3600 * 1000L;

    private static byte[] key() {
        String secret = System.getProperty("kms.token-secret");
        if (StringUtil.isBlank(secret)) {
            secret = System.getenv("KMS_TOKEN_SECRET");
        }
        if (StringUtil.isBlank(secret)) {
            secret = PropertyUtil.getProp("application").getProperty("kms.token-secret");
        }
        if (StringUtil.isBlank(secret)) {
            throw new IllegalStateException("kms.token-secret is not set");
        }
        return secret.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 为用户签发令牌; userId 为 null 时令牌不带用户
     */
    public static String getToken(String userId) {
        JWT jwt = JWT.create().setExpiresAt(new Date(System.currentTimeMillis() + TOKEN_TTL)).setKey(key());
        if (userId != null) {
            jwt.setPayload(USER_ID, userId);
        }
        return jwt.sign();
    }

    /**
     * 令牌中的用户 id; 令牌无效或过期时为 null
     */
    public static String getUserIdFromToken(String token) {
        JWT jwt = verified(token);
        if (jwt == null) {
            return null;
        }
        Object userId = jwt.getPayload(USER_ID);
        return userId == null ? null : userId.toString();
    }

    public static String getUserIdFromToken(HttpServletRequest request) {
        return getUserIdFromToken(cookie(request, ACCESS_TOKEN));
    }

    public static String getAdminIdFromToken(HttpServletRequest request) {
        return getUserIdFromToken(cookie(request, ADMIN_TOKEN));
    }

    /**
     * accessToken 的过期时间 (毫秒); 无有效令牌时为 0
     */
    public static long getUserExpiresAtFromToken(HttpServletRequest request) {
        JWT jwt = verified(cookie(request, ACCESS_TOKEN));
        return jwt == null ? 0 : jwt.getPayloads().getLong(JWT.EXPIRES_AT) * 1000;
    }

    public static String encodeToBASE64(String s) {
        return s == null ? null : Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String encryptPassword(String s) throws Exception {
        return encodeToBASE64(s);
    }

    public static String decryptPassword(String encrypted) {
        return encrypted == null ? null : new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
    }

    private static JWT verified(String token) {
        if (StringUtil.isBlank(token)) {
            return null;
        }
        try {
            JWT jwt = JWT.of(token).setKey(key());
            if (!jwt.verify()) {
                return null;
            }
            JWTValidator.of(jwt).validateDate();
            return jwt;
        } catch (Exception e) {
            return null;
        }
    }

    private static String cookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
