/*
 * Pages through a list of games from an Adapter using three GamePage views reused in a ring: index
 * i always shows on pages[i mod 3], so moving one step rebinds only the page that enters the
 * window. Vertical drags change a shared offset that place() adds to each page's (position -
 * current) * height. Sideways drags move only the current page, and a still one-second hold lifts
 * the current page so it can be thrown. Touches pass through dispatchTouchEvent, which arms the
 * lift, and then through onInterceptTouchEvent and onTouchEvent for paging. Each gesture ends in
 * settleTo, slideHorizontally or the throw animation; these set current, clear offset, rebind and
 * report onSettled, and while animating is set new gestures are swallowed. setup must run before
 * anything else, since it creates the pages and sets the adapter.
 */
package com.syvifen.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * Stack of games on three recycled pages (prev/cur/next): swipe up/down or
 * sideways to step between games, hold a page to lift it and throw it away.
 * Swiping only unbinds and rebinds the pages; no views are created.
 */
final class FeedPager extends FrameLayout {

    /**
     * Supplies the games; count() bounds every index the pager shows, and bind fills one page for
     * one index.
     */
    interface Adapter {
        int count();
        void bind(GamePage page, int index);
        /** Whether a game can still be added before the first one. */
        boolean canPrepend();
        /** Adds one game before the first; returns true if one was added. */
        boolean prependOne();
        /** Called when a drag, sideways swipe or lift begins. */
        void onDragStart();
        /** Called when the pager has come to rest on index. */
        void onSettled(int index);
    }

    /**
     * pages[i % 3] hosts index i, so the previous, current and next indices never share a page.
     */
    private final GamePage[] pages = new GamePage[3];
    private Adapter adapter;
    private int current;          // index of the page shown at rest
    private boolean dragging;
    private float downY;
    private float downX;
    private float lastY;
    /**
     * Positive offset means the stack is dragged down toward the previous game; it returns to 0
     * whenever current changes.
     */
    private float offset;         // current translation of the stack, in px
    /**
     * While set, the pager neither pages nor arms a lift, so the pages get every touch.
     */
    boolean locked;
    private boolean animating;
    private boolean zoneDown; // down landed where the page allows swiping
    private boolean hDragging;
    /**
     * Finger travel of the sideways drag since the down; the page itself moves only a fraction of
     * it.
     */
    private float hOffset;
    private final int slop;
    private final int minFling;
    private VelocityTracker vt;

    // Hold-to-lift state.
    private static final long LIFT_MS = 1000L;
    private boolean liftArmed, liftActive;
    private float liftDownX, liftDownY, liftX, liftY;
    private long liftDownTime;
    private final Runnable liftNow = this::lift;

    FeedPager(Context ctx) {
        super(ctx);
        ViewConfiguration vc = ViewConfiguration.get(ctx);
        slop = vc.getScaledTouchSlop();
        // Takes the larger of four times the system minimum fling velocity and the second term, so
        // only a firm flick counts as a fling.
        minFling = Math.max(vc.getScaledMinimumFlingVelocity() * 4, Ui.dp(ctx, 600));
    }

    /**
     * onSettled is posted, so it runs after setup returns rather than inside it.
     */
    void setup(Adapter adapter, GamePage.Actions actions) {
        this.adapter = adapter;
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new GamePage(getContext(), actions);
            addView(pages[i], new LayoutParams(-1, -1));
        }
        current = 0;
        rebind();
        post(() -> adapter.onSettled(current));
    }

    int current() { return current; }
    GamePage pageFor(int index) {
        // Example: index -1 gives ((-1 % 3) + 3) % 3 = 2, so the game before index 0 uses
        // pages[2]; a plain % would give -1.
        return pages[((index % 3) + 3) % 3];
    }
    GamePage currentPage() { return pageFor(current); }

    /** Steps by direction games with the same slide as a swipe. */
    void go(int direction) {
        // Does nothing during any animation or when the step would leave [0, count); otherwise it
        // reuses the vertical settle animation.
        if (animating) return;
        int index = current + direction;
        if (index < 0 || index >= adapter.count()) return;
        settleTo(index);
    }

    void reset(int index) {
        offset = 0;
        dragging = hDragging = false;
        for (GamePage p : pages) if (p != null) p.setTranslationX(0);
        int count = adapter.count();
        // Clamps into range, falling back to 0 when the list is empty.
        current = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        // Marking every page unbound makes rebind call bind for each visible index, even one the
        // page already held.
        for (GamePage p : pages) p.position = -1; // force rebind
        rebind();
        if (count > 0) post(() -> adapter.onSettled(current));
    }

    /**
     * Walks current-1 to current+1 and hides neighbours that are out of range instead of binding
     * them. A page is rebound only when its recorded position differs, so a one-step move rebinds
     * a single page.
     */
    private void rebind() {
        int count = adapter.count();
        for (int k = -1; k <= 1; k++) {
            int index = current + k;
            GamePage page = pageFor(index);
            if (index < 0 || index >= count) {
                page.setVisibility(INVISIBLE);
                continue;
            }
            page.setVisibility(VISIBLE);
            if (page.position != index) adapter.bind(page, index);
        }
        place();
    }

    /**
     * Example: with h=2000 and offset=-300, the current page sits at -300 and the next one at
     * 1700. Pages with a negative position are skipped.
     */
    private void place() {
        int h = getHeight();
        for (GamePage p : pages) {
            if (p == null || p.position < 0) continue;
            p.setTranslationY((p.position - current) * (float) h + offset);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Translations are multiples of the height, so they are recomputed when it changes.
        place();
    }

    // --- hold-to-lift: lift the top page and throw it away ---

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the tracker here, before interception, so lift throws and paging
        // flings read the same velocities; the tracker is cleared on each down.
        if (vt == null) vt = VelocityTracker.obtain();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) vt.clear();
        vt.addMovement(ev);
        // Once a page is lifted, the rest of the stream goes to handleLift and reaches neither the
        // children nor the paging handlers.
        if (liftActive) {
            handleLift(ev);
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                armLift(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Holding still keeps the lift armed; real motion belongs to
                // the drag or paging gesture.
                if (liftArmed && (Math.abs(ev.getX() - liftDownX) > slop
                        || Math.abs(ev.getY() - liftDownY) > slop)) {
                    disarmLift();
                }
                break;
            // A second finger or the end of the gesture cancels a pending lift.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                disarmLift();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void armLift(MotionEvent ev) {
        // Any earlier pending lift is dropped first. Arming needs data, no lock, no animation and
        // a down where the current page allows swiping.
        disarmLift();
        if (adapter == null || locked || animating || adapter.count() == 0) return;
        if (!currentPage().canSwipeAt(ev.getY())) return;
        liftArmed = true;
        liftDownX = ev.getX();
        liftDownY = ev.getY();
        // The down time is kept so the synthetic cancel in lift() belongs to this same gesture.
        liftDownTime = ev.getDownTime();
        postDelayed(liftNow, LIFT_MS);
    }

    private void disarmLift() {
        liftArmed = false;
        removeCallbacks(liftNow);
    }

    private void lift() {
        // Runs LIFT_MS after the down unless something disarmed it; a drag that began in the
        // meantime also blocks it.
        if (!liftArmed || dragging || hDragging || animating) return;
        liftArmed = false;
        liftActive = true;
        liftX = liftY = 0;
        // Cancel the children's touch; the rest of this stream goes to handleLift.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(liftDownTime, now,
                MotionEvent.ACTION_CANCEL, liftDownX, liftDownY, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        GamePage top = currentPage();
        liftStyle(top, true);
        // The page shrinks to 88% and rises in z so it reads as picked up.
        top.animate().scaleX(0.88f).scaleY(0.88f).translationZ(Ui.dp(getContext(), 24))
                .setDuration(180).setInterpolator(new DecelerateInterpolator()).start();
        adapter.onDragStart();
    }

    /**
     * true gives rounded clipping and a translucent border. false clears them and undoes the
     * lift's transforms, except translationY, which callers set themselves.
     */
    private void liftStyle(GamePage page, boolean lifted) {
        if (lifted) {
            float r = Ui.dp(getContext(), 24);
            page.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
                }
            });
            page.setClipToOutline(true);
            GradientDrawable border = new GradientDrawable();
            border.setCornerRadius(r);
            border.setStroke(Ui.dp(getContext(), 2), 0x55f4f1e9);
            page.setForeground(border);
        } else {
            page.setClipToOutline(false);
            page.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            page.setForeground(null);
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setRotation(0f);
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setTranslationZ(0f);
        }
    }

    private void handleLift(MotionEvent ev) {
        GamePage top = currentPage();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                liftX = ev.getX() - liftDownX;
                liftY = ev.getY() - liftDownY;
                top.setTranslationX(liftX);
                top.setTranslationY(liftY);
                // Rotation grows with horizontal travel and reaches 10 degrees at one full width;
                // Math.max guards a zero width.
                top.setRotation(liftX / Math.max(1, getWidth()) * 10f);
                break;
            case MotionEvent.ACTION_UP:
                // The velocity is in px per second, the same units as minFling.
                vt.computeCurrentVelocity(1000);
                finishLift(vt.getXVelocity(), vt.getYVelocity());
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled lift counts as no movement, so finishLift springs the page back.
                liftX = liftY = 0;
                finishLift(0, 0);
                break;
        }
    }

    /**
     * Travel is taken as fractions of width and height, and the larger fraction picks the axis.
     * Example: w=1000, h=2000, liftX=-250, liftY=100 give px=-0.25 and py=0.05, so the axis is
     * horizontal; 0.25 > 0.18 means thrown, and a leftward move gives dir=+1.
     */
    private void finishLift(float vx, float vy) {
        liftActive = false;
        int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        float px = liftX / w, py = liftY / h;
        boolean horizontal = Math.abs(px) > Math.abs(py);
        boolean thrown = horizontal
                ? Math.abs(px) > 0.18f || Math.abs(vx) > minFling
                : Math.abs(py) > 0.12f || Math.abs(vy) > minFling;
        // A throw left or up goes forward (+1); a throw right or down goes back (-1).
        int dir = horizontal ? (liftX < 0 ? +1 : -1) : (liftY < 0 ? +1 : -1);
        // Travel under slop on both axes never throws, whatever the velocity.
        if (Math.abs(liftX) < slop && Math.abs(liftY) < slop) thrown = false;
        GamePage page = currentPage();

        // Throwing the first page backward prepends a game; the lifted pose
        // moves over to the page now showing the thrown game.
        if (thrown && dir < 0 && current == 0 && adapter.prependOne()) {
            // The pose is copied because after current++ the thrown game sits on a different ring
            // page.
            float fx = page.getTranslationX(), fy = page.getTranslationY();
            float rot = page.getRotation();
            liftStyle(page, false);
            page.setTranslationY(0);
            current++;
            // Every index shifted by one, so all pages are marked unbound.
            for (GamePage p : pages) p.position = -1;
            rebind();
            page = currentPage();
            liftStyle(page, true);
            page.setScaleX(0.88f);
            page.setScaleY(0.88f);
            page.setTranslationX(fx);
            page.setTranslationY(fy);
            page.setRotation(rot);
        }

        GamePage liftedPage = page;
        int target = current + dir;
        // A throw toward a missing neighbour falls through to the spring-back branch.
        if (thrown && target >= 0 && target < adapter.count()) {
            float dist = (float) Math.hypot(liftX, liftY);
            // Stretches the throw vector to 1.6 times the larger side, which carries the page off
            // screen. Example: w=1000, h=2000 and (-300, 400) give dist 500 and scale 6.4, so the
            // page ends at (-1920, 2560).
            float scale = dist < 1f ? 0f : Math.max(w, h) * 1.6f / dist;
            float endX = liftX * scale, endY = liftY * scale;
            // animating stays set through both stages, so no gesture starts until onSettled.
            animating = true;
            liftedPage.animate().translationX(endX).translationY(endY).alpha(0f)
                    .setDuration(220).setInterpolator(new AccelerateInterpolator())
                    .withEndAction(() -> {
                        liftStyle(liftedPage, false);
                        current = target;
                        offset = 0;
                        rebind();
                        // The incoming game fades in and grows from 0.9 to full size.
                        GamePage incoming = currentPage();
                        incoming.setScaleX(0.9f);
                        incoming.setScaleY(0.9f);
                        incoming.setAlpha(0f);
                        incoming.animate().scaleX(1f).scaleY(1f).alpha(1f)
                                .setDuration(180).setInterpolator(new DecelerateInterpolator())
                                .withEndAction(() -> {
                                    animating = false;
                                    adapter.onSettled(current);
                                }).start();
                    }).start();
        } else {
            liftedPage.animate().scaleX(1f).scaleY(1f).translationX(0).translationY(0)
                    .rotation(0).translationZ(0)
                    .setDuration(200).setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        // liftStyle(false) leaves translationY alone, so place() restores the
                        // stack position afterward.
                        liftStyle(liftedPage, false);
                        place();
                    }).start();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Take over for paging only when the down landed where the current
        // page allows swiping; elsewhere the page owns every touch.
        if (adapter == null || locked || adapter.count() == 0) return false;
        if (animating) return true; // settle animation: swallow stray taps entirely
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the down point is recorded here; returning false lets a child claim the
                // gesture until motion decides.
                downX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                hDragging = false;
                zoneDown = currentPage().canSwipeAt(ev.getY());
                return false;
            case MotionEvent.ACTION_MOVE:
                // Multi-touch never starts paging from here.
                if (!zoneDown || ev.getPointerCount() > 1) return false;
                float dy = ev.getY() - downY;
                float dx = ev.getX() - downX;
                // Motion must pass slop and beat the other axis by 1.2x. Example: with slop 16,
                // dy=40 and dx=30 start a vertical drag (40 > 36), while dy=40 and dx=35 start
                // nothing.
                if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx) * 1.2f) {
                    startDrag(ev.getY());
                    return true;
                }
                if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                    startHDrag();
                    return true;
                }
                return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (adapter == null || locked || adapter.count() == 0) return false;
        if (animating) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                zoneDown = true; // no child took the touch, so it may swipe
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = ev.getY();
                float dx = ev.getX() - downX;
                if (!dragging && !hDragging) {
                    // Vertical motion here only has to exceed horizontal motion, not 1.2x of it,
                    // because no child is competing for the touch.
                    if (zoneDown && Math.abs(y - downY) > slop && Math.abs(y - downY) > Math.abs(dx)) {
                        startDrag(y);
                    } else if (zoneDown && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(y - downY) * 1.2f) {
                        startHDrag();
                    } else {
                        return true;
                    }
                }
                if (hDragging) {
                    // Sideways drag; rubber-band where there is no page to go to.
                    boolean rubber = (dx < 0 && current + 1 >= adapter.count())
                            || (dx > 0 && current == 0 && !adapter.canPrepend());
                    hOffset = dx;
                    // The page moves 35% of the finger's travel, or 15% at an end; for example
                    // dx=-200 on the last game moves it -30.
                    currentPage().setTranslationX(dx * (rubber ? 0.15f : 0.35f));
                    return true;
                }
                // Per-event deltas are added, not total distance, so end damping applies to each
                // move separately.
                float dragDy = y - lastY;
                lastY = y;
                // Rubber-band at the stack's ends.
                boolean rubber = (current == 0 && offset + dragDy > 0 && !adapter.canPrepend())
                        || (current == adapter.count() - 1 && offset + dragDy < 0);
                // Example: dragging down 50 px at the first game with nothing to prepend moves
                // offset by 15.
                offset += rubber ? dragDy * 0.3f : dragDy;
                place();
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    vt.computeCurrentVelocity(1000);
                    finishDrag(vt.getYVelocity());
                } else if (hDragging) {
                    vt.computeCurrentVelocity(1000);
                    finishHDrag(vt.getXVelocity());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) finishDrag(0);
                else if (hDragging) finishHDrag(0);
                return true;
        }
        return true;
    }

    private void startDrag(float y) {
        dragging = true;
        lastY = y;
        // Keeps ancestors from intercepting for the rest of the gesture.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        adapter.onDragStart();
    }

    private void startHDrag() {
        hDragging = true;
        hOffset = 0;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        adapter.onDragStart();
    }

    /**
     * Advances when the drag passes 18% of the width or is a fling in the drag's direction; going
     * forward also needs a next game. A target of -1 tries a prepend.
     */
    private void finishHDrag(float vx) {
        hDragging = false;
        int w = getWidth();
        int target = current;
        if ((hOffset < -w * 0.18f || (vx < -minFling && hOffset < 0))
                && current + 1 < adapter.count()) target = current + 1;
        else if (hOffset > w * 0.18f || (vx > minFling && hOffset > 0)) target = current - 1;
        if (target < 0) {
            // Before the first page: try to prepend one and slide to it.
            if (adapter.prependOne()) {
                shiftAfterPrepend();
                // The prepend raised current by one, so current-1 is the newly added game.
                target = current - 1;
            } else target = current;
        }
        hOffset = 0;
        if (target == current) {
            // Springs back; only translationX was moved.
            currentPage().animate().translationX(0).setDuration(160).start();
        } else {
            slideHorizontally(target);
        }
    }

    /** Slides the current page out and the target page in horizontally,
     *  then rebinds the stack on the target. */
    private void slideHorizontally(int target) {
        // out travels from its drag position to a full width off in the opposite direction while
        // in enters from the other side. Example: w=1080 going to the next game moves in from 1080
        // to 0 and out to -1080.
        int w = getWidth();
        int dir = target > current ? +1 : -1;
        GamePage out = currentPage();
        GamePage in = pageFor(target);
        animating = true;
        // The target normally sits a whole height away; pinning its Y to 0 keeps the slide on one
        // row.
        in.setTranslationY(0);
        float start = out.getTranslationX();
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(240);
        anim.setInterpolator(new DecelerateInterpolator(1.6f));
        anim.addUpdateListener(a -> {
            float f = (float) a.getAnimatedValue();
            out.setTranslationX(start + (-dir * w - start) * f);
            in.setTranslationX(dir * w * (1f - f));
            in.setTranslationY(0);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                animating = false;
                out.setTranslationX(0);
                in.setTranslationX(0);
                current = target;
                offset = 0;
                // With both X translations cleared, rebinding around the target lays the pages out
                // vertically again.
                rebind();
                adapter.onSettled(current);
            }
        });
        anim.start();
    }

    /** The adapter prepended one game, so the shown game is now one index
     *  further on; its horizontal offset follows it. */
    private void shiftAfterPrepend() {
        // The drag's horizontal shift follows the shown game onto its new ring page; every other
        // page starts from zero.
        float kept = currentPage().getTranslationX();
        current++;
        for (GamePage p : pages) {
            p.position = -1;
            p.setTranslationX(0);
        }
        rebind();
        currentPage().setTranslationX(kept);
    }

    /** The data changed: rebind the other pages, leaving the current page
     *  bound as it is. */
    void dataChanged() {
        // The current page keeps its position, so rebind skips it and only the neighbours rebind.
        if (adapter == null || adapter.count() == 0) return;
        GamePage shown = currentPage();
        for (GamePage p : pages) {
            if (p != shown) p.position = -1; // force rebind next time it shows
        }
        rebind();
    }

    /**
     * Needs 20% of the height or a fling whose sign matches the offset. Example: with h=2000, an
     * offset of -450 passes -400 and advances if a next game exists, and offset=-100 with a fast
     * upward fling also advances.
     */
    private void finishDrag(float vy) {
        dragging = false;
        int h = getHeight();
        int target = current;
        if ((offset < -h * 0.2f || (vy < -minFling && offset < 0)) && current + 1 < adapter.count()) target = current + 1;
        else if (offset > h * 0.2f || (vy > minFling && offset > 0)) target = current - 1;
        if (target < 0) {
            // Before the first page: try to prepend one and settle onto it.
            if (adapter.prependOne()) {
                shiftAfterPrepend();
                target = current - 1;
            } else target = current;
        }
        settleTo(target);
    }

    /** Settle (or force) the slide to a given page index, springing back to
     *  0 when it lands where it started. */
    private void settleTo(int index) {
        int h = getHeight();
        // The offset at which page index rests on screen. Example: moving from 3 to 4 with h=2000
        // aims for -2000, and index == current springs back to 0.
        float target = (current - index) * (float) h;
        animating = true;
        ValueAnimator anim = ValueAnimator.ofFloat(offset, target);
        // Takes 260 ms per full height of remaining travel, at least 140 ms; 1500 px left of 2000
        // gives 195 ms.
        anim.setDuration(Math.max(140, (long) (Math.abs(target - offset) * 260f / Math.max(1, h))));
        anim.setInterpolator(new DecelerateInterpolator(1.6f));
        anim.addUpdateListener(a -> { offset = (float) a.getAnimatedValue(); place(); });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                animating = false;
                // The offset folds into current: (position - index) * h equals the old (position -
                // current) * h + target, so rebind's place() shows the same frame.
                current = index;
                offset = 0;
                rebind();
                adapter.onSettled(current);
            }
        });
        anim.start();
    }
}
