/*
 * Shows the video of one exercise in a title-less dialog that closes on an outside touch. The
 * exercise id comes in as a fragment argument. Once the views are bound, the exercise is loaded by
 * that id. Its video path is built from the videos directory and the video's file name. If that
 * file exists, it is played in a loop with a progress bar; if not, a status text is shown instead.
 * If no exercise matches the id, nothing is started and the dialog shows the layout as it was
 * inflated.
 */
package com.renrolix.hypervibe2.dialogs;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.VideoView;

import com.renrolix.hypervibe2.R;
import com.renrolix.hypervibe2.model.database.Exercise;
import com.renrolix.hypervibe2.model.database.Model;
import com.renrolix.hypervibe2.utils.Constants;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_preview)
public class PreviewDialog extends DialogFragment {

    @ViewById(R.id.videoView)
    protected VideoView videoView;
    @ViewById(R.id.videoProgressBar)
    protected View videoProgressBar;
    @ViewById(R.id.statusTextView)
    protected View statusTextView;
    @FragmentArg
    protected long exerciseId;
    private String currentVideoPath;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.PreviewDialog);

        // The window feature is requested before any content is added, as Android requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @AfterViews
    protected void initViews() {
        Exercise currentExercise = new Model().getObjectById(exerciseId, Exercise.class);

        if (currentExercise != null) {
            playVideo(currentExercise);
        }
    }

    private void playVideo(Exercise exercise) {
        if (exercise == null) {
            dismiss();
        } else {
            videoView.stopPlayback();
            // The directory constant and the file name are joined directly. For example, a file
            // name "a.mp4" is appended right after DIRECTORY_VIDEOS, so the constant has to end
            // with its own separator.
            String videoPath =
                    Constants.DIRECTORY_VIDEOS + exercise.getVideo().getFileName();
            playVideo(videoPath);

        }
    }

    private void playVideo(String path) {
        currentVideoPath = path;

        if (path == null) {
            dismiss();
        } else {
            File videoFile = new File(path);

            // When the file is missing, the video view is removed from the layout and the status
            // text replaces the progress bar.
            if (!videoFile.exists()) {
                stopVideo();
                statusTextView.setVisibility(View.VISIBLE);
                videoProgressBar.setVisibility(View.INVISIBLE);
            } else {
                videoProgressBar.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.VISIBLE);

                // The listener is registered before setVideoPath, so it is in place when
                // preparation finishes.
                videoView.setOnPreparedListener(
                        new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(final MediaPlayer mp) {
                                // The view is resized only after preparation, to fill the width
                                // with a height that fits the video.
                                videoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                                videoView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                videoView.invalidate();

                                mp.setLooping(true);
                                videoView.start();

                                // The progress bar stays visible for 100 ms after playback starts,
                                // and is then hidden on the UI thread.
                                videoView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        videoProgressBar.setVisibility(View.INVISIBLE);
                                    }
                                }, 100);
                            }
                        }
                );

                videoView.setVideoPath(path);
                statusTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void stopVideo() {
        videoView.stopPlayback();
        // GONE, unlike INVISIBLE, also removes the view from the layout space.
        videoView.setVisibility(View.GONE);
    }
}
