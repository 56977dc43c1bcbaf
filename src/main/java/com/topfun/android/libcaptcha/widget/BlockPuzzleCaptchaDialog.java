/*
 * Shows a slide-puzzle captcha and leaves loading and checking to the listener. onStart calls
 * refresh, which asks the listener for a puzzle, and the listener hands it back through
 * setCaptcha, which sizes the bar and enables it. Moving the bar redraws the piece at that x, and
 * releasing it reports the x to onCheckCaptcha. The caller answers with showResult, which either
 * dismisses the dialog or clears the puzzle and asks for a new one.
 */
package com.topfun.android.libcaptcha.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.topfun.android.libcaptcha.model.Point;

/**
 * Slide-puzzle captcha: the background with the slider piece over it, a bar that drags the piece
 * and a refresh button. The listener loads a puzzle when the dialog shows and on refresh, and
 * checks the piece's position, in background pixels, when the drag ends.
 */
public class BlockPuzzleCaptchaDialog extends Dialog {

    public interface BlockPuzzleCaptchaDialogListener {
        void onRefresh();

        void onCheckCaptcha(Point point);
    }

    /**
     * May be null. Every call to it is guarded, so without a listener the dialog only shows its
     * views.
     */
    private BlockPuzzleCaptchaDialogListener mListener = null;
    private Bitmap mBg = null;
    private Bitmap mSlider = null;
    private ImageView mImage;
    private SeekBar mSeekBar;
    private ProgressBar mLoading;
    private TextView mStatus;

    public BlockPuzzleCaptchaDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        mImage = new ImageView(context);
        mImage.setAdjustViewBounds(true);
        root.addView(mImage);
        mSeekBar = new SeekBar(context);
        // Stays disabled until a puzzle is present, so the bar cannot be dragged over an empty
        // image.
        mSeekBar.setEnabled(false);
        root.addView(mSeekBar);
        LinearLayout row = new LinearLayout(context);
        mLoading = new ProgressBar(context);
        row.addView(mLoading);
        mStatus = new TextView(context);
        mStatus.setText("Geser untuk melengkapi puzzle");
        row.addView(mStatus, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button refresh = new Button(context);
        refresh.setText("Muat ulang");
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        row.addView(refresh);
        root.addView(row);
        setContentView(root);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every progress change, including the setProgress calls made by this
                // class, not only for user drags.
                drawPuzzle(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    // The progress is the piece's x in background pixels, because the bar's max is
                    // set in those pixels. y is always 0 because the piece only moves sideways.
                    mListener.onCheckCaptcha(new Point(seekBar.getProgress(), 0));
                }
            }
        });
    }

    public void setBlockPuzzleCaptchaDialogListener(BlockPuzzleCaptchaDialogListener listener) {
        mListener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the dialog is shown, so showing it again loads a fresh puzzle.
        refresh();
    }

    private void refresh() {
        mStatus.setText("Geser untuk melengkapi puzzle");
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    public void setCaptcha(Bitmap bg, Bitmap slider) {
        mBg = bg;
        mSlider = slider;
        // The range lets the piece travel from the left edge until its right edge meets the
        // background's right edge. A 300-wide background and a 60-wide slider give max 240; a
        // slider wider than the background gives 0.
        mSeekBar.setMax(Math.max(0, bg.getWidth() - slider.getWidth()));
        mSeekBar.setProgress(0);
        // Called directly because setProgress(0) triggers no redraw when the progress is already
        // 0.
        drawPuzzle(0);
        hideLoading();
    }

    private void drawPuzzle(int x) {
        if (mBg == null || mSlider == null) {
            return;
        }
        // Draws on a fresh mutable copy each time, so earlier piece positions are not left painted
        // on mBg.
        Bitmap puzzle = mBg.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(puzzle).drawBitmap(mSlider, x, 0, null);
        mImage.setImageBitmap(puzzle);
    }

    public void showLoading() {
        mLoading.setVisibility(View.VISIBLE);
        mSeekBar.setEnabled(false);
    }

    public void hideLoading() {
        mLoading.setVisibility(View.GONE);
        // Enables the bar only when a background is set. After a failed check mBg stays null until
        // setCaptcha brings a new puzzle.
        mSeekBar.setEnabled(mBg != null);
    }

    /**
     * A solved puzzle closes the dialog; a failed one says so and loads a new puzzle. A closed
     * dialog loads nothing more.
     */
    public void showResult(boolean success) {
        if (!isShowing()) {
            return;
        }
        if (success) {
            mStatus.setText("Berhasil");
            dismiss();
            return;
        }
        mStatus.setText("Gagal, coba lagi");
        // Clearing the bitmaps makes drawPuzzle return early. The reset to 0 below therefore
        // leaves the old image on screen, and hideLoading would keep the bar disabled, until
        // setCaptcha delivers the next puzzle.
        mBg = null;
        mSlider = null;
        mSeekBar.setProgress(0);
        showLoading();
        if (mListener != null) {
            mListener.onRefresh();
        }
    }
}
