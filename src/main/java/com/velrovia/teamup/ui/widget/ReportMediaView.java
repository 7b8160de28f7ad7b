package com.velrovia.teamup.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.model.ReportMedia;
import com.velrovia.teamup.util.L;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Square thumbnail of one report picture. An uploaded picture is fetched from the back-end in the
 * thumbnail's size, otherwise the local file is shown; a picture that cannot be shown gives the
 * warning icon.
 */
public class ReportMediaView extends FrameLayout {

    private ImageView imgMedia;

    public ReportMediaView(Context context) {
        super(context);
        init();
    }

    public ReportMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        inflate(getContext(), R.layout.report_media_view, this);

        imgMedia = findViewById(R.id.img_report_media);
    }

    public void setReportMedia(ReportMedia media) {
        final TeamUpApplication application = TeamUpApplication.get(getContext());
        final Picasso picasso = application.getPicasso();
        final int size = imgMedia.getLayoutParams().width;

        final RequestCreator request;
        if (media != null && !TextUtils.isEmpty(media.getBackendPath())) {
            request = picasso.load(media.getResolvedBackendPath(application.getEndpoint(), size, size));
        } else if (media != null && !TextUtils.isEmpty(media.getLocalPath())) {
            request = picasso.load(new File(media.getLocalPath()));
        } else {
            // Picasso refuses an empty path, so the warning is set directly, after dropping a
            // request still running for the media this view showed before.
            L.w("Media has no path: {0}", media);
            picasso.cancelRequest(imgMedia);
            imgMedia.setImageResource(R.drawable.ic_warning);
            return;
        }

        request.resize(size, size).centerCrop().error(R.drawable.ic_warning).into(imgMedia);
    }
}
