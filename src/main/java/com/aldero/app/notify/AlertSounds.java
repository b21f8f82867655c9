package com.aldero.app.notify;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.aldero.app.R;

/**
 * The set of distinct alert tones the user can pick from, and where the
 * chosen one is persisted. Notification channels' sound is immutable once
 * created, so picking a new tone also selects which per-tone channel
 * {@link NotificationHelper#currentChannelId} routes to.
 *
 * URIs are built from the app's own resource package at runtime, so the id
 * always matches the real applicationId.
 */
public final class AlertSounds {

    /**
     * key feeds the channel id and the stored preference, so renaming a key orphans both.
     */
    public static final class Sound {
        public final String key;     // stable id, also used in the channel id
        public final String label;   // shown in the picker
        public final int resId;      // res/raw
        Sound(String key, String label, int resId) {
            this.key = key; this.label = label; this.resId = resId;
        }
    }

    // Order = picker order. Index 0 is the default (Bell).
    public static final Sound[] ALL = {
            new Sound("bell",     "Bell (rising two-note, twice)",         R.raw.reminder_bell),
            new Sound("marimba",  "Marimba (quick run up, twice)",         R.raw.reminder_marimba),
            new Sound("sparkle",  "Sparkle (fast high arpeggio, twice)",   R.raw.reminder_sparkle),
            new Sound("dingdong", "Ding-dong (falling pair, twice)",       R.raw.reminder_dingdong),
    };

    /**
     * These names are persisted on the device. Changing them drops every user's saved choice back
     * to the default.
     */
    private static final String PREFS = "alert_sound_prefs";
    private static final String KEY_SELECTED = "selected";

    private AlertSounds() {}

    /** The selected tone, falling back to the default if the stored key is gone. */
    public static Sound selected(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // When nothing is stored yet, the default is ALL[0], the bell.
        String key = p.getString(KEY_SELECTED, ALL[0].key);
        for (Sound s : ALL) if (s.key.equals(key)) return s;
        // A stored key that no longer exists in ALL also falls back to ALL[0] instead of returning
        // null.
        return ALL[0];
    }

    /** Persist the selection. */
    public static void select(Context ctx, Sound s) {
        // apply() writes in the background. A read right after in the same process already sees
        // the new key.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_SELECTED, s.key).apply();
    }

    public static Uri uriFor(Context ctx, Sound s) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + ctx.getPackageName() + "/" + s.resId);
    }
}
