// Stand-in for the showcase library's sequence (obfuscated "f"): shows its items one after another, each once the
// one before is dismissed, and tells its listeners which item (0, 1, ...) was shown or dismissed. How far it got is
// kept in SharedPreferences under its id, so a dismissed item does not show again.
package com.b.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class f {

    // an item was dismissed
    public interface a_2 {
        void a(g showcaseView, int position);
    }

    // an item was shown
    public interface b {
        void a(g showcaseView, int position);
    }

    private final Activity activity;
    private final String id;
    private final ArrayList<g> items = new ArrayList<>();
    private a_2 dismissedListener;
    private b shownListener;
    private l config;
    private int position;

    public f(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void a(a_2 listener) {
        dismissedListener = listener;
    }

    public void a(b listener) {
        shownListener = listener;
    }

    public void a(l config) {
        this.config = config;
    }

    public void a(g item) {
        items.add(item);
        item.listeners.add(new e() {
            @Override
            public void a(g showcaseView) {
                if (shownListener != null) {
                    shownListener.a(showcaseView, position);
                }
            }

            @Override
            public void b(g showcaseView) {
                position++;
                prefs().edit().putInt(id, position).apply();
                if (dismissedListener != null) {
                    dismissedListener.a(showcaseView, position - 1);
                }
                showNext();
            }
        });
    }

    // starts the sequence where it was left
    public void b() {
        position = prefs().getInt(id, 0);
        showNext();
    }

    private void showNext() {
        if (position < items.size()) {
            g item = items.get(position);
            if (config != null) {
                item.delay = config.delay;
            }
            item.show();
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(g.PREFS, Context.MODE_PRIVATE);
    }
}
