/*
 * Holds a login identity: a lower-cased provider name plus a map of string credentials. The create
 * factories check their arguments and put the token, and for user-and-password logins the user id,
 * under fixed keys. createFromJsonString rebuilds an identity from a JSON object with provider_id
 * and info members. The map is exposed only as a read-only view, and toString prints it whole.
 */
package im.getsocial.sdk.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class UserIdentity {

    // Parameter keys

    public static final String PROVIDER_FACEBOOK = "facebook";

    public static final String PROVIDER_GOOGLEPLUS = "googleplus";

    public static final String PROVIDER_GOOGLEPLAY = "googleplay";

    public static final String KEY_EXTERNAL_USER_ID = "external_user_id";

    public static final String KEY_AVATAR = "avatar";

    public static final String KEY_DISPLAY_NAME = "display_name";

    public static final String KEY_ACCESS_TOKEN = "token";

    public static final String KEY_USER_ID = "user_id";

    public static final String PROVIDER_AUTH_INFO = "user_info";

    /**
     * PROPERTY_INFO and PROPERTY_PROVIDER_ID match the keys that createFromJsonString reads.
     */
    public static final String PROPERTY_INFO = "info";

    public static final String PROPERTY_PROVIDER_ID = "provider_id";

    private String provider;

    private Map<String, String> loginInfo;

    private UserIdentity(String provider, Map<String, String> loginInfo) {
        // Lower-casing here makes "Facebook" and "facebook" yield the same provider value; a null
        // provider would throw here, which the create factories rule out by checking first.
        this.provider = provider.toLowerCase();
        this.loginInfo = loginInfo;
    }

    public static UserIdentity create(String provider, String token) {
        if (provider == null || provider.equals("")) {
            throw new IllegalArgumentException("Provider cannot be null or empty");
        }

        if (token == null || token.equals("")) {
            throw new IllegalArgumentException("Token cannot be null or empty");
        }

        Map<String, String> info = new HashMap<String, String>();
        // The literal key equals KEY_ACCESS_TOKEN.
        info.put("token", token);
        return new UserIdentity(provider, info);
    }

    public static UserIdentity create(String provider, String userId, String password) {
        if (provider == null || provider.equals("")) {
            throw new IllegalArgumentException("Provider cannot be null or empty");
        }
        if (userId == null || userId.equals("")) {
            throw new IllegalArgumentException("UserId cannot be null or empty");
        }
        if (password == null || password.equals("")) {
            throw new IllegalArgumentException("Password cannot be null or empty");
        }

        Map<String, String> info = new HashMap<String, String>();
        info.put("user_id", userId);
        // The password is stored under the token key, next to user_id, so a user-and-password
        // login carries both entries.
        info.put("token", password);
        return new UserIdentity(provider, info);
    }

    public static UserIdentity create(String provider, Map<String, String> loginInfo) {
        if (provider == null || provider.equals("")) {
            throw new IllegalArgumentException("Provider cannot be null or empty");
        }

        // Only the provider is checked; loginInfo is kept as the caller's own map rather than a
        // copy, so later changes by the caller show through getInfo.
        return new UserIdentity(provider, loginInfo);
    }

    public static UserIdentity createFacebookIdentity(String token) {
        return create(PROVIDER_FACEBOOK, token);
    }

    public static UserIdentity createFromJsonString(String json) {
        try {
            // Expects an object with a string provider_id and an info object whose values are
            // strings; for example, provider_id "Facebook" with info {"token": "t"} gives provider
            // facebook with one entry.
            JsonObject jsonObject = GsonHelper.parse(json).getAsJsonObject();

            String providerId = jsonObject.get("provider_id").getAsString();

            Map<String, String> loginInfo = new HashMap<String, String>();
            JsonObject info = jsonObject.getAsJsonObject("info");
            for (Map.Entry<String,JsonElement> entry : info.entrySet()) {
                loginInfo.put(entry.getKey(), entry.getValue().getAsString());
            }
            return new UserIdentity(providerId, loginInfo);

        } catch (ParsingException e) {
            Log.e("There was a problem parsing serialized identity info that was received from UNITY");
            throw new RuntimeException(e);
        }
    }
    
    public Map<String, String> getInfo() {
        // Returns a read-only view over the stored map: callers cannot change it through this
        // view, but changes to the underlying map still show.
        return Collections.unmodifiableMap(loginInfo);
    }

    public String getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("providerId='").append(provider).append('\'');
        sb.append(", loginInfo=").append(loginInfo);
        return sb.toString();
    }
}
