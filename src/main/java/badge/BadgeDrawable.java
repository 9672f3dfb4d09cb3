/*
 * Draws a badge, which is a filled shape with optional centered text or number, placed relative to
 * an anchor view. The shape, colours, text style and offsets come from a BadgeConfig.
 * updateBadgeBounds() turns them and the anchor's rectangle into a center point and half sizes,
 * clamps these inside a parent through clampToParent(), and stores the result in bounds, which
 * also gives the intrinsic size. draw() then paints the shape and text from those values. The
 * Context and the anchor are held weakly, and updateShapeAppearance() and updateBadgeBounds()
 * return early once either is gone.
 */
package badge;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import anim.Interpolation;

import com.doradogames.conflictnations.worldwar3.R;
import com.google.android.material.badge.BadgeState$State;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;

import shape.FixedCornerSize;
import shape.ShapeModel;
import shape.ShapeModelBuilder;
import shape.ShapeModelDrawable;

import style.TextStyle;

import ui.TextDrawableCallback;
import ui.TextHelper;
import ui.ThemeChecker;

public final class BadgeDrawable extends Drawable implements TextDrawableCallback {
    /**
     * Held weakly so the drawable does not keep the Context alive; every get() must handle a null
     * result.
     */
    public final WeakReference context;
    public final ShapeModelDrawable shapeDrawable;
    public final TextHelper textDrawable;
    /**
     * Badge rectangle computed by updateBadgeBounds(); its width and height are reported as the
     * intrinsic size.
     */
    public final Rect bounds;

    /**
     * Fixed corner radius, or -1 when the badge takes its size from the configured width and
     * height instead.
     */
    public float radius;
    /**
     * Center and half extents of the badge, set by updateBadgeBounds() and possibly moved by
     * clampToParent().
     */
    public float centerX;
    public float centerY;
    public float halfWidth;
    public float halfHeight;
    /**
     * Largest number shown in full; a larger number is rendered as this value followed by a plus
     * sign.
     */
    public final int maxCharacterCount;

    /**
     * Set only by attachToAnchor(); while it is null, updateBadgeBounds() leaves bounds unchanged.
     */
    public WeakReference anchorView;
    public WeakReference anchorParent;
    public final BadgeConfig state;

    public BadgeDrawable(Context appContext) {
        context = new WeakReference<>(appContext);
        ThemeChecker.checkTheme(appContext, "Theme.MaterialComponents", ThemeChecker.requiredAttrs);
        bounds = new Rect();

        textDrawable = new TextHelper(this);
        Paint textPaint = textDrawable.textPaint;
        // Center alignment lets draw() pass centerX directly as the x position of the text.
        textPaint.setTextAlign(Paint.Align.CENTER);
        state = new BadgeConfig(appContext);

        // The shape depends on whether the badge has text or a number: g and h are used when it
        // does, and e and f otherwise.
        final ShapeModelDrawable shapeDrawable =
                new ShapeModelDrawable(ShapeModel.builder(
                        appContext,
                        hasContent() ? state.state.g : state.state.e,
                        hasContent() ? state.state.h : state.state.f).build());
        this.shapeDrawable = shapeDrawable;
        updateShapeAppearance();

        final Context context = (Context) this.context.get();
        if (context != null) {
            final TextStyle textAppearance =
                    new TextStyle(context, state.state.d);
            if (textDrawable.textAppearance != textAppearance) {
                textDrawable.setTextAppearance(textAppearance, context);
                textPaint.setColor(state.state.c);
                invalidateSelf();
                updateBadgeBounds();
                invalidateSelf();
            }
        }
        // When l is not -2, the limit is 10 to the power of l-1, minus one, so l = 4 gives 999;
        // otherwise m is used as it is.
        if (this.state.state.l != -2) {
            this.maxCharacterCount =
                    ((int) Math.pow(10.0, this.state.state.l - 1.0)) - 1;
        } else {
            this.maxCharacterCount = this.state.state.m;
        }

        // Marking the text size dirty makes the next updateBadgeBounds() measure the badge text
        // again.
        textDrawable.textSizeDirty = true;
        updateBadgeBounds();
        invalidateSelf();

        textDrawable.textSizeDirty = true;
        updateShapeAppearance();
        updateBadgeBounds();
        invalidateSelf();
        textPaint.setAlpha(this.state.state.i);
        invalidateSelf();
        final ColorStateList backgroundColor = ColorStateList.valueOf(state.state.b);
        if (shapeDrawable.drawableState.fillColor != backgroundColor) {
            shapeDrawable.setFillColor(backgroundColor);
            invalidateSelf();
        }
        textPaint.setColor(state.state.c);
        invalidateSelf();
        if (anchorView != null) {
            if (anchorView.get() != null) {
                View badgeAnchorView = (View) anchorView.get();
                WeakReference anchorParent = BadgeDrawable.this.anchorParent;
                attachToAnchor(
                        badgeAnchorView,
                        anchorParent != null ? (FrameLayout) anchorParent.get() : null);
            }
        }
        updateBadgeBounds();

        // Applies the configured visibility without asking for any animation to restart.
        BadgeDrawable.this.setVisible(this.state.state.t, false);
    }

    @Override
    public final int getIntrinsicHeight() {
        return this.bounds.height();
    }

    @Override
    public final boolean isStateful() {
        return false;
    }

    @Override
    public final int getOpacity() {
        // The badge may be partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final int getIntrinsicWidth() {
        return this.bounds.width();
    }

    @Override
    public final int getAlpha() {
        // Alpha is stored in the config state, not in the paint, so setAlpha() must update it
        // there.
        return this.state.state.i;
    }

    @Override
    public final boolean onStateChange(int[] iArr) {
        return super.onStateChange(iArr);
    }

    @Override
    public final void onTextUpdated() {
        invalidateSelf();
    }

    public final boolean hasNumber() {
        // Text takes precedence: a number counts only when j is null and k is not -1.
        return state.state.j == null && state.state.k != -1;
    }

    public final boolean hasContent() {
        return state.state.j != null || hasNumber();
    }

    public final int getNumber() {
        int number = state.state.k;
        // -1 marks no number and is reported as 0.
        return number != -1 ? number : 0;
    }

    /**
     * Returns j if it is set, else the formatted number, else null. Text longer than l characters
     * keeps its first l-1 characters and passes them with an ellipsis to the suffix format string,
     * so with l = 4 the text ABCDE is formatted from ABC and the ellipsis. A number above
     * maxCharacterCount, such as 1000 against a limit of 999, is formatted from 999 and a plus
     * sign. Either overflow case returns an empty string once the Context is gone.
     */
    public final String getBadgeText() {
        final Context context = (Context) BadgeDrawable.this.context.get();

        final String text = state.state.j;
        if (text != null) {
            final int maxWidth = state.state.l;
            if (maxWidth == -2 || text == null || text.length() <= maxWidth) {
                return text;
            }
            if (context != null) {
                return String.format(context.getString(R.string.m3_exceed_max_badge_text_suffix), text.substring(0, maxWidth - 1), "\u2026");
            }
            return "";
        }
        if (hasNumber()) {
            if (maxCharacterCount == -2 || getNumber() <= maxCharacterCount) {
                // NumberFormat is taken for the locale in n, so separators and digits follow that
                // locale.
                NumberFormat instance = NumberFormat.getInstance(state.state.n);
                return instance.format(getNumber());
            } else if (context != null) {
                return String.format(state.state.n, context.getString(com.appsflyer.R.string.mtrl_exceed_max_badge_number_suffix), maxCharacterCount, "+");
            }
            return "";
        }
        return null;
    }

    /**
     * Null when no parent was given or the parent has been garbage collected.
     */
    public final FrameLayout getAnchorParent() {
        WeakReference weakReference = anchorParent;
        if (weakReference != null) {
            return (FrameLayout) weakReference.get();
        }
        return null;
    }

    @Override
    public final void draw(Canvas canvas) {
        // Nothing is drawn before bounds are set, at zero alpha or while the badge is hidden.
        if (getBounds().isEmpty()) {
            return;
        }
        if (getAlpha() == 0 || !isVisible()) {
            return;
        }
        final ShapeModelDrawable shapeDrawable = this.shapeDrawable;
        shapeDrawable.draw(canvas);

        if (hasContent()) {
            String badgeText = getBadgeText();
            if (badgeText == null) {
                return;
            }
            Rect rect = new Rect();

            final TextHelper textDrawable = this.textDrawable;
            textDrawable.textPaint.getTextBounds(badgeText, 0, badgeText.length(), rect);

            // Subtracting the center of the text bounds from centerY gives a baseline that centers
            // the glyphs vertically; bounds from -10 to 2 have their center at -4, so a centerY of
            // 20 gives a baseline of 24.
            float exactCenterY = centerY - rect.exactCenterY();
            canvas.drawText(badgeText, centerX, rect.bottom > 0 ? Math.round(exactCenterY) : (int) exactCenterY, textDrawable.textPaint);
        }
    }

    @Override
    public final void setAlpha(int a) {
        // Writes both baseState and state so the stored base value and the value read by
        // getAlpha() stay the same.
        state.baseState.i = a;
        state.state.i = a;
        Paint textPaint = textDrawable.textPaint;
        textPaint.setAlpha(getAlpha());
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Rebuilds the shape model from the config's content or no-content values, and does nothing
     * without a Context.
     */
    public final void updateShapeAppearance() {
        final Context context = (Context) this.context.get();
        if (context == null) {
            return;
        }
        ShapeModel shapeDrawable =
                ShapeModel.builder(
                        context,
                        hasContent() ? state.state.g : state.state.e,
                        hasContent() ? state.state.h : state.state.f).build();
        this.shapeDrawable.setShapeAppearanceModel(shapeDrawable);
        invalidateSelf();
    }

    /**
     * Stores the anchor and the optional parent weakly, then turns off child and padding clipping
     * on the anchor's direct parent so that a badge extending past the anchor is still drawn; that
     * parent must be a ViewGroup.
     */
    public final void attachToAnchor(
            View view,
            FrameLayout frameLayout) {
        anchorView = new WeakReference<>(view);
        anchorParent = new WeakReference<>(frameLayout);
        final ViewGroup viewGroup = (ViewGroup) view.getParent();
        viewGroup.setClipChildren(false);
        viewGroup.setClipToPadding(false);
        updateBadgeBounds();
        invalidateSelf();
    }

    /**
     * Recomputes the center, half sizes, radius and bounds from the anchor and the config; the new
     * bounds are passed to the shape drawable only when they actually change.
     */
    public final void updateBadgeBounds() {
        final Context context = (Context) this.context.get();
        final View view = this.anchorView != null ? (View) this.anchorView.get() : null;
        if (context == null || view == null) {
            return;
        }
        // Saved so the end of the method can skip setBounds when nothing moved.
        Rect previousBadgeBounds = new Rect();
        previousBadgeBounds.set(this.bounds);

        Rect anchorRect = new Rect();
        view.getDrawingRect(anchorRect);

        final WeakReference anchorParent = this.anchorParent;
        final ViewGroup viewGroup = anchorParent != null ? (ViewGroup) anchorParent.get() : null;
        if (viewGroup != null) {
            // Converts the anchor's rectangle into the parent's coordinates; without a parent it
            // stays in the anchor's own coordinates.
            viewGroup.offsetDescendantRectToMyCoords(view, anchorRect);
        }

        BadgeConfig badgeConfig = state;
        BadgeState$State badgeState = badgeConfig.state;
        float radiusState = hasContent() ? badgeConfig.largeRadius : badgeConfig.smallRadius;
        radius = radiusState;
        // A radius of -1 means the size comes from width and height, so a width of 20 and a height
        // of 16 give half sizes of 10 and 8.
        if (radiusState != -1.0f) {
            float r = radiusState;
            halfWidth = r;
            halfHeight = r;
        } else {
            halfWidth = Math.round((hasContent()
                    ? badgeConfig.largeWidth
                    : badgeConfig.smallWidth) / 2.0f);
            halfHeight = Math.round((hasContent()
                    ? badgeConfig.largeHeight
                    : badgeConfig.smallHeight) / 2.0f);
        }
        if (hasContent()) {
            String badgeText = getBadgeText();
            final float f3 = halfWidth;
            final TextHelper textDrawable = this.textDrawable;
            // re-measure the text only when it changed
            if (textDrawable.textSizeDirty) {
                textDrawable.measure(badgeText);
            }
            final float f4 = textDrawable.textWidth;
            // The badge widens to fit the text plus the padding u on each side: text 30 wide with
            // u = 4 needs a halfWidth of 19.
            halfWidth = Math.max(f3, (f4 / 2.0f) + badgeConfig.state.u);
            final float f5 = halfHeight;
            if (textDrawable.textSizeDirty) {
                textDrawable.measure(badgeText);
            }
            final float f6 = textDrawable.textHeight;
            float f7 = Math.max(f5, (f6 / 2.0f) + badgeConfig.state.v);
            halfHeight = f7;
            // Keeps halfWidth from ever falling below halfHeight.
            halfWidth = Math.max(halfWidth, f7);
        }

        // Vertical offset is x without content and z with content.
        int i5 = badgeConfig.state.x;
        if (hasContent()) {
            i5 = badgeConfig.state.z;
            final Context context2 = (Context) BadgeDrawable.this.context.get();
            if (context2 != null) {
                // scale the vertical offset with the font scale
                i5 = Interpolation.lerp(Interpolation.mapRange(0.0f, 1.0f, 0.3f, 1.0f, context2.getResources().getConfiguration().fontScale - 1.0f), badgeConfig.state.z, badgeConfig.state.z - badgeConfig.state.C);
            }
        }
        int i6 = badgeConfig.verticalMode;
        // In vertical mode 0 the offset is first reduced by the rounded half height, and then B is
        // added.
        if (i6 == 0) {
            i5 -= Math.round(halfHeight);
        }
        final int i7 = i5 + badgeConfig.state.B;
        float f8;
        final int i8 = badgeConfig.state.s;
        // bottom-start or bottom-end gravity
        if (i8 == 8388691 || i8 == 8388693) {
            // Bottom gravities measure the offset up from the anchor's bottom, and all others
            // measure it down from its top; with top gravity, a top of 100 and an offset of 6,
            // centerY is 106.
            f8 = anchorRect.bottom - i7;
        } else {
            f8 = anchorRect.top + i7;
        }
        centerY = f8;
        // Horizontal offset is y with content and w without; when verticalMode is 1 the large or
        // small offset is added, and then A.
        int i9 = hasContent() ? badgeConfig.state.y : badgeConfig.state.w;
        if (badgeConfig.verticalMode == 1) {
            i9 += hasContent() ? badgeConfig.largeOffset : badgeConfig.smallOffset;
        }
        final int i10 = i9 + badgeConfig.state.A;

        final int i11 = badgeConfig.state.s;
        float f9;
        // top-start or bottom-start gravity
        if (i11 == 8388659 || i11 == 8388691) {
            i6 = badgeConfig.horizontalMode;
            if (i6 == 0) {
                // Layout direction 0 is left-to-right; the right-to-left branch mirrors the same
                // distance from the opposite edge.
                if (view.getLayoutDirection() == 0) {
                    f9 = (anchorRect.left + halfWidth) - (halfHeight * 2.0f - i10);
                } else {
                    f9 = anchorRect.right - halfWidth + (halfHeight * 2.0f - i10);
                }
            } else {
                if (view.getLayoutDirection() == 0) {
                    f9 = anchorRect.left - halfWidth + i10;
                } else {
                    f9 = anchorRect.right + halfWidth - i10;
                }
            }
        } else if (badgeConfig.horizontalMode == 0) {
            if (view.getLayoutDirection() == 0) {
                f9 = anchorRect.right + halfWidth - i10;
            } else {
                f9 = (anchorRect.left - halfWidth) + i10;
            }
        } else {
            if (view.getLayoutDirection() == 0) {
                f9 = anchorRect.right - halfWidth + (halfHeight * 2.0f - i10);
            } else {
                f9 = (anchorRect.left + halfWidth) - (halfHeight * 2.0f - i10);
            }
        }
        centerX = f9;

        // When D is set, the badge is clamped against the parent of the anchor's parent, and
        // clamping is skipped if either of them is not a View; otherwise the walk in
        // clampToParent() has no stop view.
        if (badgeState.D) {
            ViewParent parent = getAnchorParent();
            if (parent == null) {
                parent = view.getParent();
            }
            if (parent instanceof View && parent.getParent() instanceof View) {
                clampToParent(view, (View) parent.getParent());
            }
        } else {
            clampToParent(view, null);
        }
        float centerX = this.centerX;
        final float centerY = this.centerY;
        final float halfWidth2 = this.halfWidth;
        final float halfHeight = this.halfHeight;
        // The float center and half sizes are truncated to ints, so a centerX of 50.6 with a
        // halfWidth of 10 gives a left of 40 and a right of 60.
        bounds.set(
                (int) (centerX - halfWidth2),
                (int) (centerY - halfHeight),
                (int) (centerX + halfWidth2),
                (int) (centerY + halfHeight));
        final float radius2 = this.radius;
        final ShapeModelDrawable shapeDrawable = this.shapeDrawable;
        // A fixed radius overrides all four corners of the current shape model.
        if (radius2 != -1.0f) {
            ShapeModelBuilder g3 = shapeDrawable.drawableState.model.toBuilder();
            g3.topLeftCorner = new FixedCornerSize(radius2);
            g3.topRightCorner = new FixedCornerSize(radius2);
            g3.bottomRightCorner = new FixedCornerSize(radius2);
            g3.bottomLeftCorner = new FixedCornerSize(radius2);
            this.shapeDrawable.setShapeAppearanceModel(g3.build());
        }
        if (!previousBadgeBounds.equals(this.bounds)) {
            shapeDrawable.setBounds(this.bounds);
        }
    }

    /**
     * Moves the badge center so that it stays inside the first ancestor that clips its children.
     */
    public final void clampToParent(View view, View view2) {
        float offsetY;
        float offsetX;
        ViewParent parent = getAnchorParent();
        // Without a stored anchor parent, the walk starts at the anchor's parent and counts the
        // anchor's own position; with one, it starts at that parent with an offset of 0.
        if (parent == null) {
            offsetY = view.getY();
            offsetX = view.getX();
            parent = view.getParent();
        } else {
            offsetY = 0.0f;
            offsetX = 0.0f;
        }
        boolean z;
        while (true) {
            z = parent instanceof View;
            if (!z || parent == view2) {
                break;
            }
            ViewParent grandParent = parent.getParent();
            // Stops climbing once the next ancestor is not a ViewGroup or clips its children,
            // because that ancestor would cut off anything drawn outside the current view.
            if (!(grandParent instanceof ViewGroup) || ((ViewGroup) grandParent).getClipChildren()) {
                break;
            }
            View view4 = (View) parent;
            offsetY += view4.getY();
            offsetX += view4.getX();
            parent = parent.getParent();
        }
        // z is false only when the walk ended on a parent that is not a View, and in that case the
        // center is left unchanged.
        if (z) {
            float topOverflow = centerY - halfHeight + offsetY;
            float leftOverflow = centerX - halfWidth + offsetX;
            View view5 = (View) parent;
            float height = view5.getHeight();
            float bottomOverflow = centerY + halfHeight - height + offsetY;
            float width = view5.getWidth();
            float rightOverflow = centerX + halfWidth - width + offsetX;
            // Each overflowing side pushes the center back inside: a centerY of 4 with a
            // halfHeight of 8 and an offset of 0 gives a topOverflow of -4, so centerY becomes 8.
            if (topOverflow < 0.0f) {
                centerY = Math.abs(topOverflow) + centerY;
            }
            if (leftOverflow < 0.0f) {
                centerX = Math.abs(leftOverflow) + centerX;
            }
            if (bottomOverflow > 0.0f) {
                centerY -= Math.abs(bottomOverflow);
            }
            if (rightOverflow > 0.0f) {
                centerX -= Math.abs(rightOverflow);
            }
        }
    }
}
