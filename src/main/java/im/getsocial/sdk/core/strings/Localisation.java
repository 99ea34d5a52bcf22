/*
 * Maps a locale code onto one of a fixed set of bundled language string classes and keeps the
 * chosen code and its strings instance as shared static state. convertLanguageCode resolves a code
 * by exact match, then through a table of alternative codes, then by its first two characters, and
 * otherwise settles on "en". setUserLanguageCode creates the matching strings class by reflection,
 * then sends a push notification update and fires a language-changed event. The getters set things
 * up from the device locale on first use, and getLocalisedString picks a translation out of a JSON
 * object keyed by language code.
 */
package im.getsocial.sdk.core.strings;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.UserPushNotificationsUpdate;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Localisation {
    public static final String DEFAULT_LANGUAGE = "en";
    private static final String TAG = Localisation.class.getSimpleName();
    /**
     * Maps a supported code to other spellings that should resolve to it. Lookups compare with
     * equals, so they are case-sensitive.
     */
    private static Map<String, List<String>> languageCodeFallbacks = new HashMap<>();
    /**
     * Each class is created with newInstance, so each needs an accessible no-argument constructor.
     */
    private static Map<String, Class<? extends LanguageStrings>> languages = new HashMap<>();
    /**
     * Assigned together with userLanguageCode in setUserLanguageCode. Null means the state has not
     * been set up yet.
     */
    private static LanguageStrings languageStrings;
    private static String userLanguageCode;

    static {
        languages.put("da", da.class);
        languages.put("de", de.class);
        languages.put("en", en.class);
        languages.put("es", es.class);
        languages.put("fr", fr.class);
        languages.put("it", it.class);
        languages.put("nb", nb.class);
        languages.put("nl", nl.class);
        languages.put("pt", pt.class);
        languages.put("ru", ru.class);
        languages.put("sv", sv.class);
        languages.put("tr", tr.class);
        languages.put("is", is.class);
        languages.put("ja", ja.class);
        languages.put("ko", ko.class);
        languages.put("zh-Hans", zhHans.class);
        languages.put("zh-Hant", zhHant.class);
        languages.put("id", id.class);
        languages.put("tl", tl.class);
        languages.put("ms", ms.class);
        languages.put("pt-br", ptBR.class);
        languages.put("vi", vi.class);

        languageCodeFallbacks.put("zh-Hans", Arrays.asList("zh", "zh-CN", "zh-SG"));
        languageCodeFallbacks.put("zh-Hant", Arrays.asList("zh-TW", "zh-HK"));
        // Android reports Indonesian by its legacy code "in".
        languageCodeFallbacks.put("id", Arrays.asList("in", "in-ID"));
        languageCodeFallbacks.put("pt-br", Arrays.asList("pt-BR"));
    }

    /**
     * Worked examples: "de-AT" is neither a key nor a fallback, so its prefix "de" is used.
     * "pt-BR" hits the fallback table and gives "pt-br". "xx" gives "en".
     */
    protected static String convertLanguageCode(final String languageCode) {
        String convertedCode;
        if (languages.containsKey(languageCode)) {
            Log.d(TAG, "Language code %s found", languageCode);
            convertedCode = languageCode;
        } else {
            String fallbackLanguageCode = findFallbackLanguage(languageCode);

            if (fallbackLanguageCode != null) {
                Log.d(TAG, "Language code %s fallback to %s", languageCode, fallbackLanguageCode);
                convertedCode = fallbackLanguageCode;
            } else {
                // Codes of two or fewer characters skip the prefix step and go straight to the
                // default.
                if (languageCode.length() > 2) {
                    String lang = languageCode.substring(0, 2);

                    if (languages.containsKey(lang)) {
                        Log.d(TAG, "Language code %s converted to %s", languageCode, lang);
                        convertedCode = lang;
                        return convertedCode;
                    }
                }
                Log.d(TAG, "Language code %s not found, using default language %s", languageCode, DEFAULT_LANGUAGE);
                convertedCode = DEFAULT_LANGUAGE;
            }
        }

        return convertedCode;

    }

    /**
     * Scans every fallback list linearly. The lists share no entries, so HashMap iteration order
     * cannot change which key is found.
     */
    private static String findFallbackLanguage(final String languageCode) {
        for (Map.Entry<String, List<String>> entry : languageCodeFallbacks.entrySet()) {
            if (entry.getValue().contains(languageCode)) {
                return entry.getKey();
            }
        }

        return null;
    }

    public static String getDeviceLanguageCode() {
        // Gives e.g. "en-US". With an empty country it gives "en-", which convertLanguageCode
        // reduces to "en" by its prefix step.
        String deviceLanguageCode = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        Log.d(TAG, "Device language code requested " + deviceLanguageCode);

        return deviceLanguageCode;
    }

    public static LanguageStrings getLanguageStrings() {
        // Initialises lazily from the device locale, so the first call may also trigger the update
        // and the event.
        if (languageStrings == null) {
            setUserLanguageCode(getDeviceLanguageCode());
        }
        return languageStrings;
    }

    /**
     * Worked example: with user code "pt-br" and input {"pt":"Olá","en":"Hello"}, there is no
     * "pt-br" key, so the prefix "pt" gives "Olá". If neither key exists, the "en" entry is used,
     * with the raw input passed as the fallback argument.
     */
    public static String getLocalisedString(final String localisedJsonString) {
        if (localisedJsonString == null) {
            String defaultString = "";
            Log.e(TAG, "Can't localize null string, returning empty string");
            return defaultString;
        }

        try {
            JsonObject root = GsonHelper.parseToJsonObject(localisedJsonString);

            String userLanguageCode = getUserLanguageCode();
            if (root.has(userLanguageCode)) {
                return root.get(userLanguageCode).getAsString();
            } else {
                String shortUserLanguageCode = userLanguageCode.substring(0, 2);
                if (root.has(shortUserLanguageCode)) {
                    return root.get(shortUserLanguageCode).getAsString();
                } else {
                    return GsonHelper.asString(root.get(DEFAULT_LANGUAGE), localisedJsonString);
                }
            }
        } catch (IllegalStateException e) {
        } catch (ParsingException e) {
        }
        // Reached only when parsing or string conversion throws. Text that is not JSON is then
        // returned unchanged.
        return localisedJsonString;
    }

    public static String getUserLanguageCode() {
        // The check is on languageStrings, not on userLanguageCode. Both are set together, so
        // either would do.
        if (languageStrings == null) {
            setUserLanguageCode(getDeviceLanguageCode());
        }

        return userLanguageCode;
    }

    public static void setUserLanguageCode(final String languageCode) {
        // Null or empty input is ignored, and the previous language stays in effect.
        if (languageCode != null && !languageCode.isEmpty()) {
            String convertedLanguageCode = convertLanguageCode(languageCode);
            try {
                // If instantiation throws, neither field changes and no update or event is sent.
                languageStrings = languages.get(convertedLanguageCode).newInstance();
                userLanguageCode = convertedLanguageCode;
                // Runs only after both fields hold the new value, so the update and any event
                // listeners see the new code.
                OperationHandler.getInstance().execute(new UserPushNotificationsUpdate());
                Bus.getInstance().fireEvent(Event.Type.USER_LANGUAGE_CHANGED, userLanguageCode);
            } catch (InstantiationException e) {
                Log.e(TAG, e, e.getMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e, e.getMessage());
            }
        }
    }
}
