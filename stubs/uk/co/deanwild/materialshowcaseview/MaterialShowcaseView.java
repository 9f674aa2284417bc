// Stand-in for MaterialShowcaseView's overlay, made with its Builder: a dimmed layer over the activity's content
// that leaves its target view clear and shows a title, a text and a dismiss text next to it. Tapping the dismiss
// text, or anywhere when setDismissOnTouch(true) was set, dismisses it. An overlay given a singleUse id shows once
// only: the id is kept in SharedPreferences.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MaterialShowcaseView extends FrameLayout {
    static final String PREFS = "showcase";

    private final Activity activity;
    private final LinearLayout box;
    private final TextView title;
    private final TextView content;
    private final TextView dismiss;
    private final Paint mask = new Paint();
    private final Rect hole = new Rect();
    private View target;
    private boolean dismissOnTouch;
    private String singleUseId;
    long delay;
    final ArrayList<IShowcaseListener> listeners = new ArrayList<>();

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        mask.setColor(0xDD000000);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(padding, padding, padding, padding);
        addView(box);
        title = addText(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        content = addText(16);
        dismiss = addText(16);
        dismiss.setTypeface(Typeface.DEFAULT_BOLD);
        dismiss.setPadding(0, padding, 0, 0);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) {
                    dismiss();
                }
            }
        });
    }

    private TextView addText(float sizeSp) {
        TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        text.setTextSize(sizeSp);
        box.addView(text);
        return text;
    }

    void show() {
        if (singleUseId != null && activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(singleUseId, false)) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                attach();
            }
        }, delay);
    }

    private void attach() {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        hole.setEmpty();
        if (target != null && target.isShown()) {
            int[] at = new int[2];
            int[] origin = new int[2];
            target.getLocationInWindow(at);
            parent.getLocationInWindow(origin);
            int left = at[0] - origin[0];
            int top = at[1] - origin[1];
            hole.set(left, top, left + target.getWidth(), top + target.getHeight());
            if (hole.centerY() < parent.getHeight() / 2) {
                params.gravity = Gravity.TOP;
                params.topMargin = hole.bottom;
            } else {
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = parent.getHeight() - hole.top;
            }
        }
        box.setLayoutParams(params);
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (IShowcaseListener listener : listeners) {
            listener.onShowcaseDisplayed(this);
        }
    }

    /**
     * The overlay is removed at once, while the library fades it out by default before removing
     * it.
     */
    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        if (singleUseId != null) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(singleUseId, true).apply();
        }
        for (IShowcaseListener listener : listeners) {
            listener.onShowcaseDismissed(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Only a rectangle of the target's exact bounds stays clear, whereas the library by
        // default cuts a circle around the target.
        canvas.drawRect(0, 0, width, hole.top, mask);
        canvas.drawRect(0, hole.bottom, width, height, mask);
        canvas.drawRect(0, hole.top, hole.left, hole.bottom, mask);
        canvas.drawRect(hole.right, hole.top, width, hole.bottom, mask);
    }

    public static class Builder {
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissText(int dismissTextId) {
            view.dismiss.setText(dismissTextId);
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            view.dismiss.setText(dismissText);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            view.dismiss.setTextColor(colour);
            return this;
        }

        public Builder setTitleText(CharSequence titleText) {
            view.title.setText(titleText);
            return this;
        }

        public Builder setContentText(CharSequence contentText) {
            view.content.setText(contentText);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setDelay(int delay) {
            view.delay = delay;
            return this;
        }

        public Builder singleUse(String singleUseId) {
            view.singleUseId = singleUseId;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            view.listeners.add(listener);
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }

        public MaterialShowcaseView show() {
            view.show();
            return view;
        }
    }
}
