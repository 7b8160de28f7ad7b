/*
 * Composite view that stacks a circular avatar image and a smaller circular badge image, both
 * inflated from one layout into this FrameLayout. The constructor first reads border widths,
 * colours and badge size from resource defaults, lets XML attributes override them, and then
 * applies them to the two images. After construction the setters and getters forward straight to
 * the inner avatar or badge CircleImageView, so callers may also style those directly.
 */
package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velrovia.teamup.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class BadgeCircleImageView extends FrameLayout {
    /**
     * Both fields are filled from the inflated layout in the constructor and never reassigned.
     */
    private CircleImageView avatar;
    private CircleImageView badge;

    public BadgeCircleImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        inflate(context, R.layout.avatar_with_badge, this);

        avatar = findViewById(R.id.avatar);
        badge  = findViewById(R.id.badge);

        int avatarBorderWidth, avatarBorderColor;
        int badgeBorderWidth, badgeBorderColor;
        int badgeDimensionInPx;

        Resources resources = context.getResources();

        avatarBorderWidth = resources.getDimensionPixelSize(R.dimen.avatar_default_border_width);
        avatarBorderColor = resources.getColor(R.color.avatar_default_border_color);
        badgeBorderWidth  = resources.getDimensionPixelSize(R.dimen.avatar_badge_default_border_width);
        badgeBorderColor  = resources.getColor(R.color.avatar_badge_default_border_color);
        badgeDimensionInPx = resources.getDimensionPixelSize(R.dimen.avatar_badge_default_width_height);

        // No badge image unless the XML supplies one, and the badge stays visible unless the XML
        // turns it off.
        Drawable badgeDefaultDrawable = null;
        boolean badgeShown = true;


        // Attributes are read by their indices in the BadgeCircleImageView styleable.
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet,
                    R.styleable.BadgeCircleImageView);

            // Each lookup falls back to the resource default read above when the attribute is
            // absent.
            avatarBorderWidth = typedArray.getDimensionPixelSize(R.styleable.BadgeCircleImageView_bciv_border_width, avatarBorderWidth);
            avatarBorderColor = typedArray.getColor(R.styleable.BadgeCircleImageView_bciv_border_color, avatarBorderColor);
            badgeDefaultDrawable = typedArray.getDrawable(R.styleable.BadgeCircleImageView_bciv_badge);
            badgeBorderWidth  = typedArray.getDimensionPixelSize(R.styleable.BadgeCircleImageView_bciv_badge_border_width, badgeBorderWidth);
            badgeBorderColor  = typedArray.getColor(R.styleable.BadgeCircleImageView_bciv_badge_border_color, badgeBorderColor);
            badgeDimensionInPx = typedArray.getDimensionPixelSize(R.styleable.BadgeCircleImageView_bciv_badge_size, badgeDimensionInPx);
            badgeShown = typedArray.getBoolean(R.styleable.BadgeCircleImageView_bciv_show_badge, true);

            // A TypedArray must be recycled once read; it is not touched after this point.
            typedArray.recycle();
        }

        avatar.setBorderWidth(avatarBorderWidth);
        avatar.setBorderColor(avatarBorderColor);
        badge.setImageDrawable(badgeDefaultDrawable);
        badge.setBorderWidth(badgeBorderWidth);
        badge.setBorderColor(badgeBorderColor);
        badge.setVisibility(badgeShown ? View.VISIBLE : View.GONE);

        // The cast requires the badge's layout params to be FrameLayout ones, as they are when the
        // badge sits directly in a FrameLayout.
        FrameLayout.LayoutParams layoutParams = (LayoutParams)badge.getLayoutParams();
        // Width and height take the same value, which keeps the badge square; a 20 px size gives a
        // 20 by 20 px badge.
        layoutParams.height = badgeDimensionInPx;
        layoutParams.width = badgeDimensionInPx;

        badge.setLayoutParams(layoutParams);
    }

    public CircleImageView getAvatar() {
        return avatar;
    }

    public CircleImageView getBadge() {
        return badge;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden badge takes no layout space.
     */
    public void setBadgeShown(boolean shown) {
        badge.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setAvatar(Bitmap bitmap) {
        avatar.setImageBitmap(bitmap);
    }

    public void setAvatar(Drawable drawable) {
        avatar.setImageDrawable(drawable);
    }

    public void setAvatar(int resId) {
        avatar.setImageResource(resId);
    }

    public void setAvatar(Uri uri) {
        avatar.setImageURI(uri);
    }

    public void setBadge(Bitmap bitmap) {
        badge.setImageBitmap(bitmap);
    }

    public void setBadge(Drawable drawable) {
        badge.setImageDrawable(drawable);
    }

    public void setBadge(int resId) {
        badge.setImageResource(resId);
    }

    public void setBadge(Uri uri) {
        badge.setImageURI(uri);
    }
}
