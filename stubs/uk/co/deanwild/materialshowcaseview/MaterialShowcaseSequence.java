// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence: shows its items one after another, each once the
// one before is dismissed, and tells its listeners which item (0, 1, ...) was shown or dismissed. How far it got is
// kept in SharedPreferences under its id, so a dismissed item does not show again.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class MaterialShowcaseSequence {

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView showcaseView, int position);
    }

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView showcaseView, int position);
    }

    private final Activity activity;
    private final String id;
    private final ArrayList<MaterialShowcaseView> items = new ArrayList<>();
    private OnSequenceItemDismissedListener dismissedListener;
    private OnSequenceItemShownListener shownListener;
    private ShowcaseConfig config;
    private int position;

    public MaterialShowcaseSequence(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        dismissedListener = listener;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        shownListener = listener;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        item.listeners.add(new IShowcaseListener() {
            @Override
            public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                if (shownListener != null) {
                    shownListener.onShow(showcaseView, position);
                }
            }

            @Override
            public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                position++;
                prefs().edit().putInt(id, position).apply();
                if (dismissedListener != null) {
                    dismissedListener.onDismiss(showcaseView, position - 1);
                }
                showNext();
            }
        });
    }

    // starts the sequence where it was left
    public void start() {
        position = prefs().getInt(id, 0);
        showNext();
    }

    private void showNext() {
        if (position < items.size()) {
            MaterialShowcaseView item = items.get(position);
            if (config != null) {
                item.delay = config.delay;
            }
            item.show();
        }
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(MaterialShowcaseView.PREFS, Context.MODE_PRIVATE);
    }
}
