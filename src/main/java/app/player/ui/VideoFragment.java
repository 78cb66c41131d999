/*
 * Shows either the video surface or the current file's embedded artwork, depending on whether the
 * path stored under current_path in AppSettings is a video. The surface is published through the
 * static AppSettings.surface and AppSettings.surfaceReady. Whenever the surface changes while the
 * player service runs, a surface_update command intent tells the service to pick it up.
 * updateVideoState chooses the mode on creation and on resume, while pause and destroy hide the
 * video and reset surfaceReady. surfaceChanged first resizes the view to 16:9 and publishes the
 * surface only once the size already matches.
 */
package app.player.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.gr.java_conf.dbit.cndplayer.R;
import jp.gr.java_conf.dbit.cndplayer.RadioPlayerService;

public class VideoFragment
        extends DocumentPickerFragment
        implements SurfaceHolder.Callback, View.OnTouchListener {

    /**
     * The last surface accepted by surfaceChanged; it stays null until the view has its 16:9
     * height.
     */
    public Surface surface = null;
    /**
     * Records whether this fragment added FLAG_KEEP_SCREEN_ON, so it only clears a flag it set
     * itself.
     */
    public boolean keepScreenOn = false;
    /**
     * The path whose artwork is shown, kept so the same file is not decoded again.
     */
    public String artworkPath = null;

    @Override
    public void onActivityCreated(
            Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SurfaceView surfaceView = this.rootView.findViewById(R.id.surfaceView);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Registers this fragment for surface callbacks; surfaceChanged does the work.
        surfaceHolder.addCallback(this);

        surfaceView.setOnClickListener(
                new VideoLaunchClickListener(this));

        updateVideoState();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.visible) {
            AppSettings store = AppSettings.instance;
            // The decoder preference, stored under the key use_video_decorder, defaults to true.
            // Without an AppSettings instance the resend is skipped.
            boolean useVideoDecoder =
                    store != null
                            && store.getBoolean("use_video_decorder", true);

            if (useVideoDecoder) {
                SurfaceView surfaceView = this.rootView.findViewById(R.id.surfaceView);

                // The surface is resent only when one was already accepted and the service is
                // running, passing the holder's current surface.
                if (this.surface != null) {
                    if (isRadioRunning()) {
                        AppSettings.surface = surfaceView.getHolder().getSurface();
                        Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                        intent.putExtra("command", "surface_update");
                        RadioPlayerService.startServiceCompat(this.activity, intent);
                    }
                }

            }
        }

        updateVideoState();
    }

    @Override
    public void onDestroy() {
        // Hiding first resets AppSettings.surfaceReady before the fields are cleared.
        setVideoVisible(false);

        this.surface = null;
        this.artworkPath = null;

        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Cleared so the artwork reloads into the new view even when the path is unchanged.
        this.artworkPath = null;
        return inflateView(inflater, container, R.layout.fragment_video);
    }

    @Override
    public void onPause() {

        super.onPause();

        setVideoVisible(false);
    }

    @Override
    public boolean onTouch(
            View v,
            MotionEvent event) {
        // Returns false so touches are never consumed.
        return false;
    }

    public void updateVideoState() {

        // Whenever the activity, view or visibility is missing, the fragment falls back to hiding
        // the video.
        if (this.activity == null) {
            setVideoVisible(false);
            return;
        }

        if (this.rootView == null) {
            setVideoVisible(false);
            return;
        }

        if (!this.visible) {
            setVideoVisible(false);
            return;
        }

        AppSettings store = AppSettings.instance;
        String currentPath = store.getString("current_path", null);
        // With no current file, the video is hidden and the artwork cleared.
        if (currentPath == null) {
            setVideoVisible(false);
            setArtwork(null);
            return;
        }

        FileEntry fileEntry = new FileEntry(currentPath);
        MediaTypes.MediaType mediaType = fileEntry.getType();

        // Video paths show the surface and drop the artwork; every other type shows the file's
        // embedded picture.
        if (mediaType == MediaTypes.MediaType.VIDEO) {
            setVideoVisible(true);
            setArtwork(null);
        } else {
            setVideoVisible(false);
            setArtwork(currentPath);
        }
    }

    public void setVideoVisible(
            boolean visible) {
        if (this.rootView == null) {
            return;
        }

        SurfaceView surfaceView = this.rootView.findViewById(R.id.surfaceView);
        ImageView imageView = this.rootView.findViewById(R.id.imageView_artwork);
        if (visible) {
            surfaceView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

            // The setup below runs once per visible period, because surfaceReady stays true until
            // the video is hidden.
            if (!AppSettings.surfaceReady) {
                AppSettings.surfaceReady = true;
                // A nonzero answer to callback code 1000 keeps the screen on; zero removes the
                // flag, but only if this fragment had set it.
                if (notifyCallback(1000) != 0) {
                    this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    this.keepScreenOn = true;

                } else if (this.keepScreenOn) {
                    this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    this.keepScreenOn = false;
                }
                if (this.surface != null) {
                    // The surface is resent only when the field still matches the published
                    // surface, meaning this fragment's surface is the current one.
                    if (AppSettings.surface == this.surface) {
                        if (isRadioRunning()) {
                            Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
                            intent.putExtra("command", "surface_update");
                            RadioPlayerService.startServiceCompat(this.activity, intent);
                        }
                    }
                }
            }
        } else {
            surfaceView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // Clearing surfaceReady lets the next show repeat the keep-screen-on check and the
            // surface resend.
            AppSettings.surfaceReady = false;
        }
    }

    @Override
    public void surfaceCreated(
            SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(
            SurfaceHolder holder,
            int format,
            int width,
            int height) {

        Surface surface = holder.getSurface();

        SurfaceView surfaceView = this.rootView.findViewById(R.id.surfaceView);
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        // keep a 16:9 aspect ratio based on the current width
        int layoutHeight = surfaceView.getWidth() * 9 / 16;

        // For example, a view 1080 pixels wide gets a height of 607 (9720/16 in integer division).
        // Changing the height triggers another layout and another surfaceChanged. The surface is
        // published only once the height already matches, so the service never receives it at the
        // old size.
        if (layoutHeight != layoutParams.height) {
            layoutParams.height = layoutHeight;
            surfaceView.setLayoutParams(layoutParams);
            return;
        }

        // Stored in both places: AppSettings for the service, the field for later resends.
        AppSettings.surface = surface;
        this.surface = surface;
        if (isRadioRunning()) {
            Intent intent = new Intent("jp.gr.java_conf.dbit.cndplayer.ACTION_COMMAND");
            intent.putExtra("command", "surface_update");
            RadioPlayerService.startServiceCompat(this.activity, intent);
        }

    }

    @Override
    public void surfaceDestroyed(
            SurfaceHolder holder) {
    }

    public void setArtwork(
            String currentPath) {

        ImageView imageView = this.rootView.findViewById(R.id.imageView_artwork);
        if (currentPath == null) {
            this.artworkPath = null;
            imageView.setImageDrawable(null);

        } else if (!currentPath.equals(this.artworkPath)) {
            // A new path clears the old image first, so a file without a picture shows nothing.
            imageView.setImageDrawable(null);

            MediaMetadataRetriever mediaMetadataRetriever
                    = new MediaMetadataRetriever();
            // The path is recorded before loading, so a file that fails is not retried on the next
            // update with the same path.
            this.artworkPath = currentPath;
            try {
                mediaMetadataRetriever.setDataSource(this.artworkPath);
                byte[] picture = mediaMetadataRetriever.getEmbeddedPicture();
                if (picture != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(
                            picture,
                            0,
                            picture.length);
                    imageView.setImageBitmap(bitmap);
                }
            } catch (RuntimeException e) {
                // A deleted, unreadable or non-media file shows no artwork.
            } finally {
                // The retriever is released on every path, and any IOException from release is
                // ignored.
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException ignored) { }
            }
        }
    }
}
