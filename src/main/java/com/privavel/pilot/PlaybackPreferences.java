package com.privavel.pilot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

/** The viewer's playback settings, kept in the app's private preferences. */
final class PlaybackPreferences {
    private final Context context;
    private final SharedPreferences values;

    PlaybackPreferences(Context context) { this.context = context; values = context.getSharedPreferences("mytv_playback", Context.MODE_PRIVATE); }

    /** Keeps the known keys that carry valid values; anything else is ignored. */
    void save(JSONObject settings) {
        SharedPreferences.Editor editor = values.edit();
        if (settings.opt("external") instanceof Boolean) editor.putBoolean("external", settings.optBoolean("external"));
        String resize = settings.optString("resize");
        if (resize.matches("fit|fill|zoom")) editor.putString("resize", resize);
        editor.apply();
    }

    JSONObject get() throws JSONException { return new JSONObject().put("external", external()).put("resize", values.getString("resize", "fit")); }

    boolean external() { return values.getBoolean("external", false); }

    void apply(PlayerView view, boolean active) {
        String resize = values.getString("resize", "fit");
        view.setResizeMode(resize.equals("fill") ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                : resize.equals("zoom") ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        view.setKeepScreenOn(active);
    }

    /** Hands the URL to another player app as video. */
    void launch(String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
