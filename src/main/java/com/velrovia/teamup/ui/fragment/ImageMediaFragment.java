/*
 * Shows one picture media item in a zoomable view, with a spinner on top until loading ends. The
 * media comes from the parent class, which reads it from the fragment arguments in onCreate. Once
 * the view exists, Picasso loads the image from the back-end path, else from the local file. When
 * there is no source, a warning icon is shown instead. Every outcome fades the spinner out.
 */
package com.velrovia.teamup.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.velrovia.teamup.R;
import com.velrovia.teamup.TeamUpApplication;
import com.velrovia.teamup.util.L;
import com.github.chrisbanes.photoview.PhotoView;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ImageMediaFragment extends MediaFragment {

    protected PhotoView photoView;
    protected ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code: the photo view fills the frame, and the progress bar, added
        // second, is drawn centred above it.
        final FrameLayout frame = new FrameLayout(getActivity());
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        photoView = new PhotoView(getActivity());
        photoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(getActivity());
        // Indeterminate because Picasso reports no progress, only success or error.
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        frame.addView(photoView);
        frame.addView(progressBar);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The spinner is faded in first; every branch below then hides it, either at once or from
        // the Picasso callback.
        showProgressIndicator();
        final Picasso picasso = TeamUpApplication.get(getActivity()).getPicasso();
        final RequestCreator request;
        if (media != null) {
            // The back-end path wins over the local path; it is resolved against the application's
            // endpoint before loading.
            if (!TextUtils.isEmpty(media.getBackendPath())) {
                L.v("Loading from back-end path: {0}", media.getResolvedBackendPath(TeamUpApplication.get(this).getEndpoint()));
                request = picasso.load(media.getResolvedBackendPath(TeamUpApplication.get(this).getEndpoint()));
            } else if (!TextUtils.isEmpty(media.getLocalPath())) {
                L.v("Loading from local file: {0}", media.getLocalPath());
                request = picasso.load(new File(media.getLocalPath()));
            } else {
                // Picasso refuses an empty path, so the warning is set directly.
                L.v("Loading nothing, just showing error");
                photoView.setImageResource(R.drawable.ic_warning);
                hideProgressIndicator();
                return;
            }
        } else {
            // media is null when the arguments were missing or held no Media, as set in
            // MediaFragment.onCreate.
            L.v("Loading nothing, just showing error");
            photoView.setImageResource(R.drawable.ic_warning);
            hideProgressIndicator();
            return;
        }

        // On failure Picasso puts the warning drawable into the view. The callback hides the
        // spinner on both success and error.
        request.error(R.drawable.ic_warning).into(photoView, new Callback() {
            @Override
            public void onSuccess() {
                hideProgressIndicator();
            }

            @Override
            public void onError() {
                hideProgressIndicator();
            }
        });
    }

    protected void showProgressIndicator() {
        // The null check covers calls made before onCreateView has assigned the bar.
        if (progressBar != null) {
            // Only alpha is animated, so the bar stays in the layout while hidden and can be faded
            // back in.
            ViewPropertyAnimator.animate(progressBar).alpha(1f).start();
        }
    }

    protected void hideProgressIndicator() {
        if (progressBar != null) {
            ViewPropertyAnimator.animate(progressBar).alpha(0f).start();
        }
    }

}
