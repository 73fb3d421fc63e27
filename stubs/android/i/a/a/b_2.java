// Stand-in for CookieBar (a top/bottom message bar; shrunk in the code to i.a.a.b_2).
// c(Activity) = build; the builder (b_2.b_3): j = setMessage, f = setCookiePosition (Gravity),
// e = setBackgroundColor (colour resource), g = setCustomView (layout resource), h = setDuration,
// c/d = setAnimationIn/Out (top animation, bottom animation), b = setAction, k = show.
// The bar is added to the activity's content; the message goes into the first TextView of the
// custom view and the action into its first Button (each made when the layout has none). It is
// removed after the duration, or when its action is tapped; a new bar replaces one still shown.
package i.a.a;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public final class b_2 {

    private static final String TAG = "cookie_bar";

    public interface OnActionClickListener {
        void onClick();
    }

    private b_2() {
    }

    public static b_3 c(Activity activity) {
        return new b_3(activity);
    }

    public static final class b_3 {
        private final Activity activity;
        private String message;
        private int gravity = Gravity.TOP;
        private int colorRes;
        private int layoutRes;
        private long duration = 2000L;
        private int inTop, inBottom, outTop, outBottom;
        private int actionTextRes;
        private OnActionClickListener action;

        b_3(Activity activity) {
            this.activity = activity;
        }

        public b_3 j(String message) {
            this.message = message;
            return this;
        }

        public b_3 f(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public b_3 e(int colorRes) {
            this.colorRes = colorRes;
            return this;
        }

        public b_3 g(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        public b_3 h(long durationMs) {
            this.duration = durationMs;
            return this;
        }

        public b_3 c(int topAnimation, int bottomAnimation) {
            inTop = topAnimation;
            inBottom = bottomAnimation;
            return this;
        }

        public b_3 d(int topAnimation, int bottomAnimation) {
            outTop = topAnimation;
            outBottom = bottomAnimation;
            return this;
        }

        public b_3 b(int actionTextRes, OnActionClickListener listener) {
            this.actionTextRes = actionTextRes;
            this.action = listener;
            return this;
        }

        public void k() {
            ViewGroup content = activity.findViewById(android.R.id.content);
            View old = content.findViewWithTag(TAG);
            if (old != null) {
                content.removeView(old);
            }
            LinearLayout bar = new LinearLayout(activity);
            bar.setOrientation(LinearLayout.VERTICAL);
            bar.setTag(TAG);
            if (layoutRes != 0) {
                LayoutInflater.from(activity).inflate(layoutRes, bar, true);
            }
            TextView text = first(bar, TextView.class);
            if (text == null) {
                text = new TextView(activity);
                bar.addView(text);
            }
            text.setText(message);
            Button button = first(bar, Button.class);
            boolean top = (gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.BOTTOM;
            if (action != null) {
                if (button == null) {
                    button = new Button(activity);
                    bar.addView(button);
                }
                button.setText(actionTextRes);
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(v -> {
                    action.onClick();
                    dismiss(bar, top);
                });
            } else if (button != null) {
                button.setVisibility(View.GONE);
            }
            if (colorRes != 0) {
                bar.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
            }
            content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, top ? Gravity.TOP : Gravity.BOTTOM));
            int in = top ? inTop : inBottom;
            if (in != 0) {
                bar.startAnimation(AnimationUtils.loadAnimation(activity, in));
            }
            bar.postDelayed(() -> dismiss(bar, top), duration);
        }

        private void dismiss(View bar, boolean top) {
            ViewGroup parent = (ViewGroup) bar.getParent();
            if (parent == null) {
                return;
            }
            int out = top ? outTop : outBottom;
            long wait = 0;
            if (out != 0) {
                Animation animation = AnimationUtils.loadAnimation(activity, out);
                bar.startAnimation(animation);
                wait = animation.getDuration();
            }
            parent.postDelayed(() -> parent.removeView(bar), wait);
        }

        /** The first view of the type in the tree (a Button is not taken for a TextView). */
        private static <T extends View> T first(View view, Class<T> type) {
            if (type.isInstance(view) && (type == Button.class || !(view instanceof Button))) {
                return type.cast(view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    T found = first(group.getChildAt(i), type);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
