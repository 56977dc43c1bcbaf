/*
 * Lets the user pick a fixed-aspect part of an image and writes that part back over the same file.
 * onCreate decodes the file into mBitmap before it builds CropView, because the CropView
 * constructor reads mBitmap to place the largest centred frame of the requested aspect. Touches
 * move the frame, which is kept in image pixels inside the bitmap, and onDraw maps it to view
 * pixels. save reads the frame from the view, scales it to the output size, compresses it to the
 * same path and then finishes with the result.
 */
package com.topfun.android.cocos2dx.libcropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.topfun.tool.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image at the "image-path" extra. A frame of aspectX:aspectY lies over the image and can
 * be dragged; Save writes the framed part, scaled to outputX x outputY when "scale" is set, back to
 * image-path and returns RESULT_OK with image-path. Cancel returns RESULT_CANCELED.
 */
public class CropImage extends Activity {
	private static final String TAG = "CropImage";
	private String mImagePath;
	private Bitmap mBitmap;
	private CropView mCropView;

	/**
	 * Shows the image fitted to the view, and the crop frame in image pixels.
	 */
	class CropView extends View {
		/**
		 * The frame in bitmap pixels, not view pixels. save reads it directly, and the clamping in
		 * onTouchEvent keeps it inside the bitmap.
		 */
		final Rect mCrop = new Rect();
		private final Paint mFramePaint = new Paint();
		private final Paint mShadePaint = new Paint();
		private final RectF mImageRect = new RectF();
		/**
		 * Last touch position in view pixels. It is updated on every event, so each move is
		 * measured from the previous one.
		 */
		private float mLastX;
		private float mLastY;

		CropView(Context context, int aspectX, int aspectY) {
			super(context);
			mFramePaint.setColor(Color.WHITE);
			mFramePaint.setStyle(Paint.Style.STROKE);
			mFramePaint.setStrokeWidth(4);
			mShadePaint.setColor(0x99000000);
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			// The largest frame of the aspect that fits, in the middle of the image.
			int frameWidth = width;
			// Example: a 1000x600 image with aspect 1:1 first gives a height of 1000, which is too
			// tall, so the frame becomes 600x600 and mCrop is (200, 0, 800, 600). With 16:9 the
			// frame is 1000x562 and mCrop is (0, 19, 1000, 581). Integer division rounds the sizes
			// down.
			int frameHeight = width * aspectY / aspectX;
			if (frameHeight > height) {
				frameHeight = height;
				frameWidth = height * aspectX / aspectY;
			}
			mCrop.set((width - frameWidth) / 2, (height - frameHeight) / 2,
					(width + frameWidth) / 2, (height + frameHeight) / 2);
		}

		private float getScale() {
			// Fit-inside scale from bitmap to view. A 1000x600 bitmap in a 500x500 view gives
			// min(0.5, 0.833) = 0.5, so the whole image shows and one axis has black bars.
			return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float scale = getScale();
			// Centres the scaled image. In the example above, left is 0 and top is (500 - 300) / 2
			// = 100.
			float left = (getWidth() - mBitmap.getWidth() * scale) / 2;
			float top = (getHeight() - mBitmap.getHeight() * scale) / 2;
			mImageRect.set(left, top, left + mBitmap.getWidth() * scale, top + mBitmap.getHeight() * scale);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(mBitmap, null, mImageRect, null);
			RectF frame = new RectF(left + mCrop.left * scale, top + mCrop.top * scale,
					left + mCrop.right * scale, top + mCrop.bottom * scale);
			// Four shade bands cover the image outside the frame. The strips above and below are
			// full width; the side pieces span only frame.top to frame.bottom, so no area is
			// darkened twice.
			canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, frame.top, mShadePaint);
			canvas.drawRect(mImageRect.left, frame.bottom, mImageRect.right, mImageRect.bottom, mShadePaint);
			canvas.drawRect(mImageRect.left, frame.top, frame.left, frame.bottom, mShadePaint);
			canvas.drawRect(frame.right, frame.top, mImageRect.right, frame.bottom, mShadePaint);
			canvas.drawRect(frame, mFramePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float scale = getScale();
				// Converts the finger's travel from view pixels to bitmap pixels. A move of 30
				// view pixels at scale 0.5 moves the frame 60 image pixels.
				int dx = Math.round((event.getX() - mLastX) / scale);
				int dy = Math.round((event.getY() - mLastY) / scale);
				// Clamps the move so the frame stays inside the bitmap. For mCrop (200, 0, 800,
				// 600) in a 1000-wide image, dx stays within -200..200. The frame only moves; its
				// size never changes.
				dx = Math.max(-mCrop.left, Math.min(dx, mBitmap.getWidth() - mCrop.right));
				dy = Math.max(-mCrop.top, Math.min(dy, mBitmap.getHeight() - mCrop.bottom));
				mCrop.offset(dx, dy);
				invalidate();
			}
			// Stored for every action, including the first press, so the first move is measured
			// from where the finger went down and not from an older touch.
			mLastX = event.getX();
			mLastY = event.getY();
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mImagePath = intent.getStringExtra("image-path");
		// A missing path and an undecodable file both leave mBitmap null, and the activity then
		// ends as cancelled before any view is built.
		mBitmap = mImagePath == null ? null : BitmapFactory.decodeFile(mImagePath);
		if (mBitmap == null) {
			LogUtils.LogE(TAG, "cannot read " + mImagePath);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Aspect extras below 1 are raised to 1, which keeps the CropView constructor from
		// dividing by zero.
		mCropView = new CropView(this, Math.max(1, intent.getIntExtra("aspectX", 1)),
				Math.max(1, intent.getIntExtra("aspectY", 1)));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 lets the crop view take all the height that the button row
		// leaves.
		root.addView(mCropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText("Batal");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button save = new Button(this);
		save.setText("Simpan");
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		buttons.addView(save, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);
	}

	private void save() {
		Intent intent = getIntent();
		Rect crop = mCropView.mCrop;
		int outputX = intent.getIntExtra("outputX", 0);
		int outputY = intent.getIntExtra("outputY", 0);
		// The requested output size is used only when scale is true and both sizes are positive.
		// Otherwise the crop is copied at its own pixel size.
		if (!intent.getBooleanExtra("scale", false) || outputX <= 0 || outputY <= 0) {
			outputX = crop.width();
			outputY = crop.height();
		}
		Bitmap output = Bitmap.createBitmap(outputX, outputY, Bitmap.Config.ARGB_8888);
		// drawBitmap stretches the crop rectangle to fill the whole output. A 600x600 crop with
		// outputX 200 and outputY 100 is therefore squeezed and loses its aspect.
		new Canvas(output).drawBitmap(mBitmap, crop, new Rect(0, 0, outputX, outputY), null);
		try (FileOutputStream out = new FileOutputStream(mImagePath)) {
			// Overwrites the source file. A name ending in .png is written as PNG; any other name
			// is written as JPEG at quality 95.
			output.compress(mImagePath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		} catch (IOException e) {
			LogUtils.LogE(TAG, "save " + e);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("image-path", mImagePath));
		finish();
	}
}
