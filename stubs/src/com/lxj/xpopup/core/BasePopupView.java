package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.lxj.xpopup.animator.PopupAnimator;

/**
 * Stand-in for XPopup's BasePopupView: a full-window view laid over the activity's content, with
 * a dimmed (or clear) backdrop and the popup's own content in a box that the subclasses place.
 * Members keep the names the app calls: show()/L(), dismiss()/u(), isShow()/F(), delayDismiss()/r(),
 * and the hooks onCreate()/G() (content built), J() (shown), H() (dismissed).
 */
public abstract class BasePopupView extends FrameLayout {
    /** The popup's options, under the two names the app reads them by. */
    public PopupInfo a = new PopupInfo();
    public PopupInfo a_4 = a;

    /** Holds the inflated content; it caps its size at getPopupWidth/Height and getMaxWidth/Height. */
    protected final FrameLayout box;
    private boolean created;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissTask = this::dismiss;
    /** Takes the activity's back press while shown. */
    private final OnBackPressedCallback back = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (a.isDismissOnBackPressed) dismiss();
        }
    };

    public BasePopupView(Context context) {
        super(context);
        box = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(limit(widthSpec, getPopupWidth(), getMaxWidth()),
                        limit(heightSpec, getPopupHeight(), getMaxHeight()));
            }
        };
        box.setClickable(true);
        setOnClickListener(v -> {
            if (a.isDismissOnTouchOutside) dismiss();
        });
    }

    private static int limit(int spec, int exact, int max) {
        if (exact > 0) return MeasureSpec.makeMeasureSpec(exact, MeasureSpec.EXACTLY);
        int size = MeasureSpec.getSize(spec);
        int mode = MeasureSpec.getMode(spec);
        if (max > 0 && (mode == MeasureSpec.UNSPECIFIED || size > max)) {
            return MeasureSpec.makeMeasureSpec(max, mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        return spec;
    }

    void setPopupInfo(PopupInfo info) {
        a = info;
        a_4 = info;
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected int getPopupWidth() {
        return 0;
    }

    protected int getPopupHeight() {
        return 0;
    }

    protected int getMaxWidth() {
        return a.l;
    }

    protected int getMaxHeight() {
        return 0;
    }

    protected PopupAnimator getPopupAnimator() {
        return null;
    }

    /** The content view; by default the layout of getImplLayoutId(). */
    protected View createContent(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(getImplLayoutId(), parent, false);
    }

    /** Where the content box sits in the window. */
    protected FrameLayout.LayoutParams boxParams() {
        return new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /** Called once, when the content has been built: by default G(). */
    protected void onCreate() {
        G();
    }

    protected void G() {
    }

    /** Called after the popup was dismissed. */
    protected void H() {
    }

    /** Called after the popup was shown. */
    protected void J() {
    }

    private Activity activity() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public BasePopupView show() {
        // a popup may be shown from another thread (a page's script bridge): its views change on the main one
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::show);
            return this;
        }
        Activity activity = activity();
        if (activity == null || activity.isFinishing() || getParent() != null) return this;
        if (!created) {
            created = true;
            View content = createContent(box);
            if (content != null) box.addView(content);
            addView(box, boxParams());
            onCreate();
        }
        setBackgroundColor(a.hasShadowBg ? 0x7F000000 : 0);
        ViewGroup host = activity.findViewById(android.R.id.content);
        host.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (activity instanceof ComponentActivity) {
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(back);
        }
        J();
        return this;
    }

    public BasePopupView L() {
        return show();
    }

    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::dismiss);
            return;
        }
        handler.removeCallbacks(dismissTask);
        back.remove();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
            H();
        }
    }

    public void u() {
        dismiss();
    }

    public void delayDismiss(long delay) {
        handler.removeCallbacks(dismissTask);
        handler.postDelayed(dismissTask, delay);
    }

    public void r(long delay) {
        delayDismiss(delay);
    }

    public boolean isShow() {
        return getParent() != null;
    }

    public boolean F() {
        return isShow();
    }
}
