/*
 * Places a fixed-size banner ad over a caller-chosen region of a SurfaceView, inside that
 * surface's FrameLayout parent. Callers set the region with setArea and switch the slot on with
 * setRequested. Each change, each container layout pass and each retry runs refresh, which
 * computes a centred placement that fits both the region and the safe insets, then loads, pauses,
 * shows or hides the AdView. A generation counter ties ad callbacks and the delayed retry to the
 * AdView that started them.
 */
package com.misarex.services;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

final class EditorBannerSlot {
    /**
     * Banner size in dp; placementFor scales these by display density, so at density 3.0 the
     * banner needs at least 960 by 150 pixels.
     */
    static final int AD_WIDTH_DP = 320;
    static final int AD_HEIGHT_DP = 50;

    /**
     * Banner rectangle in pixels, relative to the container's top-left corner.
     */
    static final class Placement {
        final int left, top, width, height;
        Placement(int left, int top, int width, int height) {
            this.left = left; this.top = top; this.width = width; this.height = height;
        }
    }

    private final Supplier<Activity> activitySource;
    private final Supplier<SurfaceView> surfaceSource;
    /**
     * Queried on each refresh and on each load failure; false hides and pauses the banner and
     * stops retries.
     */
    private final BooleanSupplier allowed;
    private final String unit;
    private final Consumer<Boolean> visibilityChanged;
    private final Runnable impression;
    private final Runnable diagnosticsChanged;

    /**
     * loaded is set once the current AdView has loaded; retryPending blocks new loads while a 30
     * second retry is scheduled.
     */
    private boolean requested, destroyed, loaded, retryPending;
    /**
     * Volatile, so isVisible sees the latest value from any thread.
     */
    private volatile boolean visible;
    private boolean placementValid;
    /**
     * generation grows on each load and each discard. Callbacks capture its value at load time and
     * act only while it still matches.
     */
    private int generation, loadAttempts;
    private final AdDiagnosticError diagnosticError = new AdDiagnosticError();
    /**
     * Selected region as fractions of the surface size; it stays all zero until setArea, and
     * placementFor rejects that.
     */
    private double areaX, areaY, areaWidth, areaHeight;
    private AdView ad;
    private Placement attachedPlacement;
    private FrameLayout slot, container;
    private SurfaceView surface;

    /**
     * Runs the delayed retry on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both re-run refresh: the listener on each layout pass of the container, and the runnable
     * after a failed load.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::refresh;
    private final Runnable retry = this::refresh;

    EditorBannerSlot(
        Supplier<Activity> activitySource, Supplier<SurfaceView> surfaceSource,
        BooleanSupplier allowed, String unit, Consumer<Boolean> visibilityChanged,
        Runnable impression, Runnable diagnosticsChanged) {
        this.activitySource = activitySource;
        this.surfaceSource = surfaceSource;
        this.allowed = allowed;
        this.unit = unit;
        this.visibilityChanged = visibilityChanged;
        this.impression = impression;
        this.diagnosticsChanged = diagnosticsChanged;
    }

    /**
     * Returns null unless every input is finite, scale is positive, the region lies within the
     * unit square (with a small tolerance for rounding) and the surface has a size.
     */
    static Placement placementFor(
        int surfaceX, int surfaceY, int surfaceWidth, int surfaceHeight,
        int parentWidth, int parentHeight, float scale, Insets safeInsets,
        double selectedX, double selectedY, double selectedWidth, double selectedHeight) {
        if (!Double.isFinite(selectedX) || !Double.isFinite(selectedY)
            || !Double.isFinite(selectedWidth) || !Double.isFinite(selectedHeight)
            || !Float.isFinite(scale) || scale <= 0.0f
            || selectedX < 0.0 || selectedY < 0.0
            || selectedWidth <= 0.0 || selectedHeight <= 0.0
            || selectedX + selectedWidth > 1.000001
            || selectedY + selectedHeight > 1.000001
            || surfaceWidth <= 0 || surfaceHeight <= 0) return null;
        // Left and top round up while right and bottom round down, so the pixel box stays inside
        // the region.
        double rawLeft = selectedX * surfaceWidth;
        double rawTop = selectedY * surfaceHeight;
        int left = surfaceX + (int) Math.ceil(rawLeft);
        int top = surfaceY + (int) Math.ceil(rawTop);
        int right = surfaceX + (int) Math.floor(Math.min(1.0, selectedX + selectedWidth) * surfaceWidth);
        int bottom = surfaceY + (int) Math.floor(Math.min(1.0, selectedY + selectedHeight) * surfaceHeight);
        int width = Math.round(AD_WIDTH_DP * scale);
        int height = Math.round(AD_HEIGHT_DP * scale);
        // The box must fit inside the container minus the safe insets and be at least banner size;
        // the banner is then centred in it. Example: a surface at 0,0 sized 1080 by 1920, scale 3
        // and region 0, 0.9, 1, 0.1 give the box 0,1728 to 1080,1920 and a banner of 960 by 150,
        // centred at left 60, top 1749.
        if (left < safeInsets.left || top < safeInsets.top
            || right > parentWidth - safeInsets.right
            || bottom > parentHeight - safeInsets.bottom
            || right - left < width || bottom - top < height) return null;
        left += ((right - left) - width) / 2;
        top += ((bottom - top) - height) / 2;
        return new Placement(left, top, width, height);
    }

    /**
     * Intersects the surface with the container minus the safe insets and returns x, y, width and
     * height as fractions of the surface size; empty input gives four zeros. Example: a 1000 by
     * 2000 surface that fills its parent, with a 100 pixel top inset, gives 0, 0.05, 1, 0.95.
     */
    static double[] normalizedSafeAreaFor(
        int surfaceX, int surfaceY, int surfaceWidth, int surfaceHeight,
        int parentWidth, int parentHeight, Insets safeInsets) {
        if (surfaceWidth <= 0 || surfaceHeight <= 0 || parentWidth <= 0 || parentHeight <= 0) {
            return new double[] { 0, 0, 0, 0 };
        }
        int left = Math.max(surfaceX, safeInsets.left);
        int top = Math.max(surfaceY, safeInsets.top);
        int right = Math.min(surfaceX + surfaceWidth, parentWidth - safeInsets.right);
        int bottom = Math.min(surfaceY + surfaceHeight, parentHeight - safeInsets.bottom);
        if (right <= left || bottom <= top) return new double[] { 0, 0, 0, 0 };
        return new double[] {
            (double) (left - surfaceX) / surfaceWidth,
            (double) (top - surfaceY) / surfaceHeight,
            (double) (right - left) / surfaceWidth,
            (double) (bottom - top) / surfaceHeight
        };
    }

    /**
     * Returns "[]" when there is no surface or it is not inside a FrameLayout.
     */
    static String safeAreaSnapshot(SurfaceView surface) {
        if (surface == null || !(surface.getParent() instanceof FrameLayout)) return "[]";
        FrameLayout parent = (FrameLayout) surface.getParent();
        int[] surfaceLocation = new int[2];
        int[] parentLocation = new int[2];
        surface.getLocationInWindow(surfaceLocation);
        parent.getLocationInWindow(parentLocation);
        double[] area = normalizedSafeAreaFor(
            surfaceLocation[0] - parentLocation[0], surfaceLocation[1] - parentLocation[1],
            surface.getWidth(), surface.getHeight(), parent.getWidth(), parent.getHeight(),
            safeInsets(parent));
        return "[" + area[0] + "," + area[1] + "," + area[2] + "," + area[3] + "]";
    }

    /**
     * An exact match with the stored region skips the refresh.
     */
    void setArea(double x, double y, double width, double height) {
        if (destroyed
            || (areaX == x && areaY == y && areaWidth == width && areaHeight == height)) return;
        areaX = x; areaY = y; areaWidth = width; areaHeight = height;
        refresh();
    }

    boolean isVisible() { return visible; }

    /**
     * loading means an AdView exists whose load has not yet finished.
     */
    JSONObject diagnostics() throws JSONException {
        return new JSONObject()
            .put("loading", ad != null && !loaded)
            .put("loaded", loaded)
            .put("visible", visible)
            .put("placement_valid", placementValid)
            .put("allowed", allowed.getAsBoolean())
            .put("load_attempts", loadAttempts)
            .put("last_error", diagnosticError.json());
    }

    /**
     * Turning off discards the ad and detaches from the container.
     */
    void setRequested(boolean enabled) {
        if (destroyed) return;
        requested = enabled;
        if (!enabled) clear();
        else refresh();
    }

    /**
     * The refreshing flag stops a nested call from re-entering. Once past the guards,
     * diagnosticsChanged fires even when refreshPlacement throws.
     */
    void refresh() {
        if (destroyed || refreshing || !requested) return;
        refreshing = true;
        try {
            refreshPlacement();
        } finally {
            refreshing = false;
            diagnosticsChanged.run();
        }
    }

    private boolean refreshing;

    private void refreshPlacement() {
        Activity activity = activitySource.get();
        SurfaceView sourceSurface = surfaceSource.get();
        // Without a live activity and a surface inside a FrameLayout nothing can be shown, so
        // everything is torn down.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
            || sourceSurface == null
            || !(sourceSurface.getParent() instanceof FrameLayout)) {
            clear();
            return;
        }
        FrameLayout parent = (FrameLayout) sourceSurface.getParent();
        // A new container or surface means a full reset, which drops the current ad, before the
        // layout listener moves to the new container.
        if (parent != container || sourceSurface != surface) {
            clear();
            container = parent;
            surface = sourceSurface;
            container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        float scale = activity.getResources().getDisplayMetrics().density;
        Insets safeInsets = safeInsets(container);
        int[] surfaceLocation = new int[2];
        int[] parentLocation = new int[2];
        surface.getLocationInWindow(surfaceLocation);
        container.getLocationInWindow(parentLocation);
        Placement placement = placementFor(
            surfaceLocation[0] - parentLocation[0],
            surfaceLocation[1] - parentLocation[1],
            surface.getWidth(), surface.getHeight(), container.getWidth(),
            container.getHeight(), scale, safeInsets,
            areaX, areaY, areaWidth, areaHeight);
        placementValid = placement != null;
        // An unfit region, a disallowed state or an open keyboard hides the slot and pauses the ad
        // but keeps it, so it can reappear without a reload.
        if (placement == null) {
            detachSlot();
            if (ad != null) ad.pause();
            return;
        }
        if (!allowed.getAsBoolean() || keyboardVisible(container, scale)) {
            detachSlot();
            if (ad != null) ad.pause();
            return;
        }
        // Starts a load unless a retry is already scheduled; onAdLoaded later calls refresh, which
        // attaches the slot.
        if (ad == null) {
            if (!retryPending) load(activity);
            return;
        }
        ad.resume();
        if (loaded) attachSlot(activity, placement);
    }

    /**
     * Turns window-level system bar and cutout insets into insets of this container by subtracting
     * how far it sits from each window edge, clamped at zero. Example: a top inset of 80 with the
     * container starting at y 80 gives 0.
     */
    private static Insets safeInsets(FrameLayout parent) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(parent);
        if (insets == null) return Insets.NONE;
        int mask = WindowInsetsCompat.Type.systemBars()
            | WindowInsetsCompat.Type.displayCutout();
        Insets raw = insets.getInsets(mask);
        int[] parentLocation = new int[2];
        parent.getLocationInWindow(parentLocation);
        View root = parent.getRootView();
        return Insets.of(
            Math.max(0, raw.left - parentLocation[0]),
            Math.max(0, raw.top - parentLocation[1]),
            Math.max(0, raw.right
                - (root.getWidth() - parentLocation[0] - parent.getWidth())),
            Math.max(0, raw.bottom
                - (root.getHeight() - parentLocation[1] - parent.getHeight())));
    }

    /**
     * Uses IME visibility when insets are available. Otherwise the keyboard counts as shown when
     * more than 160 dp of the root view's height lies outside the visible display frame.
     */
    private static boolean keyboardVisible(View view, float scale) {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) return true;
        Rect rootFrame = new Rect();
        view.getWindowVisibleDisplayFrame(rootFrame);
        return rootFrame.height() > 0
            && view.getRootView().getHeight() - rootFrame.height() > 160 * scale;
    }

    private void load(Activity activity) {
        loadAttempts += 1;
        int expected = ++generation;
        AdView candidate = new AdView(activity);
        ad = candidate;
        loaded = false;
        candidate.setAdSize(AdSize.BANNER);
        candidate.setAdUnitId(unit);
        candidate.setAdListener(new AdListener() {
            @Override public void onAdLoaded() {
                // Ignored if the ad was replaced or discarded, or the slot was switched off, after
                // this load began.
                if (destroyed || generation != expected || ad != candidate
                    || !requested) return;
                loaded = true;
                diagnosticError.clear();
                refresh();
            }

            @Override public void onAdFailedToLoad(LoadAdError error) {
                if (destroyed || generation != expected || ad != candidate) return;
                // discardAd clears retryPending and every handler message, so the retry must be
                // scheduled after it. The retry runs only while generation still equals expected
                // plus one, meaning no load or discard has happened since this discard.
                diagnosticError.set(error.getCode(), error.getDomain(), error.getMessage());
                discardAd();
                if (requested && allowed.getAsBoolean()) {
                    retryPending = true;
                    handler.postDelayed(() -> {
                        retryPending = false;
                        if (!destroyed && generation == expected + 1) retry.run();
                    }, 30_000);
                }
                diagnosticsChanged.run();
            }

            @Override public void onAdImpression() {
                // Impressions count only for the current ad while the slot is visible.
                if (!destroyed && generation == expected && ad == candidate && visible)
                    impression.run();
            }
        });
        try {
            candidate.loadAd(new AdRequest.Builder().build());
        } catch (RuntimeException exception) {
            diagnosticError.set(-1, "java", exception.getClass().getSimpleName());
            discardAd();
            diagnosticsChanged.run();
        }
    }

    private void attachSlot(Activity activity, Placement placement) {
        boolean layoutChanged = false;
        // The slot is built once per ad, because discardAd drops it together with the ad.
        if (slot == null) {
            slot = new FrameLayout(activity);
            slot.setBackgroundColor(0xFF101827);
            slot.setClickable(false);
            slot.setFocusable(false);
            slot.addView(ad, new FrameLayout.LayoutParams(
                placement.width, placement.height, Gravity.TOP | Gravity.LEFT));
        }
        // Layout params are replaced only when the size or position actually changed, which avoids
        // extra layout passes.
        if (attachedPlacement == null || attachedPlacement.width != placement.width
            || attachedPlacement.height != placement.height) {
            layoutChanged = true;
            ad.setLayoutParams(new FrameLayout.LayoutParams(
                placement.width, placement.height, Gravity.TOP | Gravity.LEFT));
        }
        boolean positionChanged = layoutChanged
            || attachedPlacement == null
            || attachedPlacement.left != placement.left
            || attachedPlacement.top != placement.top;
        FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(
            placement.width, placement.height, Gravity.TOP | Gravity.LEFT);
        parentParams.leftMargin = placement.left;
        parentParams.topMargin = placement.top;
        // A slot removed by detachSlot is added back here with the current position.
        if (slot.getParent() == null) container.addView(slot, parentParams);
        else if (positionChanged) slot.setLayoutParams(parentParams);
        attachedPlacement = placement;
        setVisible(true);
    }

    private void detachSlot() {
        if (slot != null && slot.getParent() instanceof ViewGroup) {
            ((ViewGroup) slot.getParent()).removeView(slot);
        }
        setVisible(false);
    }

    /**
     * visibilityChanged is called only on a real change.
     */
    private void setVisible(boolean next) {
        if (visible == next) return;
        visible = next;
        visibilityChanged.accept(next);
    }

    private void discardAd() {
        // A new generation makes the old ad's callbacks and any pending retry no-ops.
        generation += 1;
        detachSlot();
        if (ad != null) {
            if (ad.getParent() instanceof ViewGroup) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            ad.destroy();
        }
        slot = null;
        attachedPlacement = null;
        ad = null; loaded = false; retryPending = false;
        // This handler posts only the retry, so clearing it cancels a scheduled retry.
        handler.removeCallbacksAndMessages(null);
    }

    private void clear() {
        discardAd();
        // Removing a listener from an observer that is no longer alive throws, so it is skipped
        // then.
        if (container != null && container.getViewTreeObserver().isAlive()) {
            container.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        container = null; surface = null; placementValid = false;
    }

    /**
     * Afterwards every public method and ad callback returns early.
     */
    void destroy() {
        requested = false;
        destroyed = true;
        clear();
    }
}
