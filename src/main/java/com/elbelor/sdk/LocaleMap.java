/*
 * Localised SDK button labels. getLocalizedMessage returns the Korean text when the language of
 * the context's configuration locale is "ko", and the English text otherwise.
 */
package com.elbelor.sdk;

import android.content.Context;

import java.util.Locale;

/**
 * The SDK's own button texts, in English and Korean; English for any other language.
 */
public enum LocaleMap {
    GET_APP("Get the app", "앱 받기"),
    LEARN_MORE("Learn more", "자세히 보기"),
    OPEN("Open", "열기"),
    CLOSE("Close", "닫기");

    private final String english;
    private final String korean;

    LocaleMap(String english, String korean) {
        this.english = english;
        this.korean = korean;
    }

    public String getLocalizedMessage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // A null locale also falls back to English.
        return locale != null && "ko".equals(locale.getLanguage()) ? korean : english;
    }
}
