/*
 * Opens the system image picker as soon as the activity is created and hands the chosen picture to
 * native code through getImgByte as a width, a height and raw pixel bytes. The "type" extra picks
 * the route: type 1 decodes the picked image directly and scales it down in compressBitmap, while
 * other types copy it into a temp file and send it to the CropImage activity, whose result is
 * decoded back from that file. A cancel is reported as (-1, 0, null) and failures as (0, 0, null),
 * and each result path calls finish before the native callback. createQRCode is a static helper
 * that draws a QR code and delivers it through the same callback.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.topfun.android.cocos2dx.libcropimage.CropImage;
import com.topfun.tool.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AlbumActivity extends Activity {
	/**
	 * PHOTO_PICKED_WITH_DATA and PHOTO_CROPED_WITH_DATA are the request codes onActivityResult
	 * uses to tell the picker result from the cropper result.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int CAMERA_WITH_DATA = 3023;
	private static final int PHOTO_CROPED_WITH_DATA = 3024;
	public final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
	/**
	 * Holds the copy of the picked image that CropImage receives as its input path, and the file
	 * decoded after cropping, so the cropped output is read back from this same path.
	 */
	private File mFileTemp;
	/**
	 * Set from the "type" extra in onCreate; startCropImage changes 3 back to 2 once it has used
	 * it.
	 */
	private int m_callPhotoType = 2; // 1 单图  2  裁剪  3 头像游戏大圖
	private static final String FILE_PROVIDER = "com.bellelin.poker.fileprovider";

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.LogD("AlbumActivity", "ActivityResult onCreate ");
		super.onCreate(savedInstanceState);

		// Fixed name in the Cocos2d-x writable folder, so each pick overwrites the previous copy.
		mFileTemp = new File(Cocos2dxHelper.getCocos2dxWritablePath(),
				TEMP_PHOTO_FILE_NAME);
		Log.d("AlbumActivity","Cocos2dxHelper.getCocos2dxWritablePath() = " + Cocos2dxHelper.getCocos2dxWritablePath() + "mFileTemp.getFile()" + mFileTemp.getPath());
		Intent requestIntent = getIntent();
		// Missing extra defaults to 2, the crop route.
		m_callPhotoType = requestIntent.getIntExtra("type", 2);
		LogUtils.LogD("AlbumActivity", "m_callPhotoType = " + m_callPhotoType);
		// The picker starts on every onCreate; the activity shows nothing of its own and its work
		// continues in onActivityResult.
		doPickPhotoFromGallery();
	}

	
	/**
	 * Builds a camera-capture intent that writes the photo to f, using a content Uri from
	 * FileProvider on N and later and a plain file Uri before that.
	 */
	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE , null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(Cocos2dxHelper.getActivity(), FILE_PROVIDER, f));

		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		}
		return intent;
	}

	protected void doPickPhotoFromGallery() {
		try {
			LogUtils.LogD("AlbumActivity", "ActivityResult doPickPhotoFromGallery " );
			// If starting the picker throws, only a log line is written and nothing is sent to
			// native code.
			final Intent intent = new Intent(Intent.ACTION_PICK);
	        intent.setType("image/*");
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Log.d("AlbumActivity",
					"ActivityResult doPickPhotoFromGallery caught exception");
		}
	}

	/**
	 * Asks the system crop action for a 1:1 crop scaled to 70x70, with the bitmap returned in the
	 * result extras because of "return-data".
	 */
	public static Intent getCropImageIntent(Uri photoUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 70);
		intent.putExtra("outputY", 70);
		intent.putExtra("return-data", true);
		return intent;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the caller
	 * closes both.
	 */
	public void copyStream(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Launches the bundled CropImage on mFileTemp; its result returns under
	 * PHOTO_CROPED_WITH_DATA.
	 */
	private void startCropImage() {
		try {
			Log.i("AlbumActivity", "startCropImage, mFileTemp = " + mFileTemp.getPath());

			Intent intent = new Intent(this, CropImage.class);
			intent.putExtra("image-path", mFileTemp.getPath());
			intent.putExtra("scale", true);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			if(m_callPhotoType == 3){
				// 大頭像 3 設定
				intent.putExtra("outputX", 483);   // 大頭像裁剪寬
				intent.putExtra("outputY", 600);   // 大頭像裁剪
				// After this the field reads 2, so a later crop from this instance would get the
				// 200x200 settings.
				m_callPhotoType = 2;
				// These puts replace the 1:1 aspect set above because they use the same keys;
				// 322:400 is the same ratio as 483x600 (each times 1.5).
				intent.putExtra("aspectX", 322);   // 大頭像 3 設定 aspectX
				intent.putExtra("aspectY", 400);   // 大頭像 3 設定 aspectY
			}else{
				// 小頭像
				intent.putExtra("outputX", 200);
				// Square output that relies on the 1:1 aspect put earlier.
				intent.putExtra("outputY", 200);
			}
			startActivityForResult(intent, PHOTO_CROPED_WITH_DATA);

		} catch (Exception e) {
			Log.d("AlbumActivity", e.toString());

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.LogD("AlbumActivity", "ActivityResult resultCode " + requestCode
				+ " resultCode " + resultCode);
		try{
			if (requestCode == PHOTO_PICKED_WITH_DATA) {
				// Width -1 lets native code tell a user cancel from a failure, which reports width
				// 0.
				if(resultCode == RESULT_CANCELED){
					LogUtils.LogE("onActivityResult",
							"ActivityResult resultCode cancel");
					this.finish();
					// finish only schedules the close, so the callback still runs right after it.
					getImgByte(-1,0,null);
					return;
				}
				if (resultCode != RESULT_OK|| data == null || data.getData() == null) {
					LogUtils.LogE("onActivityResult",
							"ActivityResult resultCode error");
					this.finish();
					getImgByte(0,0,null);
					return;
				}
				// Type 1 skips cropping and sends the whole image, scaled to fit.
				if(m_callPhotoType ==1 ){
					try{
						Uri uri = data.getData();
						if(uri.toString().contains("content://")){
							getRealPathFromURI(uri);
						}
						Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
						int size = bitmap.getByteCount();
						// Only for the log, e.g. 5,000,000 bytes gives mb = 4 and kb = 4882 % 1024
						// = 786.
						int mb = size/1024/1024;
						int kb = (size/1024) % 1024;
						LogUtils.LogD("Bitmap","bitmap w = " + bitmap.getWidth() + " h = " + bitmap.getHeight());
						LogUtils.LogD("Bitmap","bitmap size = " + size);
						LogUtils.LogD("Bitmap","bitmap size = "+ mb + "MB " + kb + "KB");
						if(bitmap != null){
							LogUtils.LogD("AlbumActivity", "decodeFile  from file success");
							// 960 is the width limit and 640 the height limit passed to
							// getRatioSize.
							compressBitmap(bitmap,960,640);
						}else{
							LogUtils.LogD("AlbumActivity", "decodeFile  from file faild");
							this.finish();
							getImgByte(0,0,null);
						}
					}catch (Exception e){
						LogUtils.LogD("AlbumActivity", "catch decodeFile  from file faild");
						this.finish();
						getImgByte(0,0,null);
					}
					return;
				}else{
					Log.d("AlbumActivity","getContentResolver data = " + data.getData());
					Log.d("AlbumActivity","getContentResolver Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
					InputStream inputStream=null;
					// On Q and later the picked Uri is read through a file descriptor;
					// AutoCloseInputStream closes that descriptor when the stream is closed.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Log.d("AlbumActivity","getContentResolver line00 ");
						ParcelFileDescriptor parcelFileDescriptor= getContentResolver().openFileDescriptor(data.getData(), "r", null);
						Log.d("AlbumActivity","getContentResolver line01 ");
						inputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
					} else {
						Log.d("AlbumActivity","getContentResolver line0 ");
						inputStream = getContentResolver().openInputStream(data.getData());
					}
					Log.d("AlbumActivity","getContentResolver line1 ");
					FileOutputStream fileOutputStream = new FileOutputStream(
							mFileTemp);
					Log.d("AlbumActivity","getContentResolver line2 ");
					copyStream(inputStream, fileOutputStream);
					Log.d("AlbumActivity","getContentResolver line3 ");
					// Closing before startCropImage makes sure all bytes are written before
					// CropImage reads the file.
					fileOutputStream.close();
					Log.d("AlbumActivity","getContentResolver line4 ");
					inputStream.close();
					Log.d("AlbumActivity","getContentResolver line5 ");
					startCropImage();
				}
			} else if (requestCode == PHOTO_CROPED_WITH_DATA) {
				if(resultCode == RESULT_CANCELED){
					LogUtils.LogE("onActivityResult","ActivityResult resultCode cancel");
					this.finish();
					getImgByte(-1,0,null);
					return;
				}
				if (resultCode != RESULT_OK||data == null) {
					LogUtils.LogE("onActivityResult",
							"ActivityResult PHOTO_CROPED_WITH_DATA error");
					this.finish();
					getImgByte(0,0,null);
					return;
				}
				// The returned path is only checked for presence; the pixels are decoded from
				// mFileTemp.
				if (null != data.getStringExtra("image-path")) {
					Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
					if (bitmap != null) {
						// Four bytes per pixel, e.g. a 200x200 crop gives 160,000 bytes, filled by
						// copyPixelsToBuffer with the bitmap's raw pixel data.
						byte[] buffer = new byte[bitmap.getWidth() * bitmap.getHeight()*4];
						ByteBuffer bb = ByteBuffer.wrap(buffer);
						bb.order(ByteOrder.nativeOrder());
						bitmap.copyPixelsToBuffer(bb);
						this.finish();
						getImgByte(bitmap.getWidth(),bitmap.getHeight(), buffer);
					} else {
						LogUtils.LogD("AlbumActivity", "decodeFile  from file faild");
						this.finish();
						getImgByte(0,0,null);
					}
				} else {
					LogUtils.LogD("AlbumActivity", "get path from data faild");
					this.finish();
					getImgByte(0,0,null);
				}
				return;
			} 
		}
		catch (UnsatisfiedLinkError e){
			LogUtils.LogD("AlbumActivity", "onActivityResult UnsatisfiedLinkError" + e.toString());
		} catch (Exception e) {
			LogUtils.LogD("AlbumActivity", "onActivityResult exception" + e.toString());
			this.finish();
			getImgByte(0,0,null);
		}
		// Reached when no branch returned: an unmatched request code, the crop route after
		// startCropImage, or after the UnsatisfiedLinkError catch.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Divides by the side that is larger and over its limit. Example: 4000x3000 with limits
	 * 960x640 gives 4000/960 ≈ 4.167, so compressBitmap makes 960x720; 1080x1920 gives 1920/640 =
	 * 3.0 and 360x640; an image within its limit keeps 1.0.
	 */
	public double getRatioSize(int bitWidth, int bitHeight,int imageWidthMax,int imageHeightMax) {
		// 如果宽度大的话根据宽度固定大小缩放
		double ratio = 1.0;
		if (bitWidth >= bitHeight && bitWidth > imageWidthMax) {
			ratio = (double) bitWidth / (double) imageWidthMax;
		} else if (bitWidth < bitHeight && bitHeight > imageHeightMax) {
			// 如果高度高的话根据高度固定大小缩放
			ratio = (double) bitHeight / (double) imageHeightMax;
		}
		// 最小比率
		if (ratio <= 0){
			ratio =1.0;
		}
		return ratio;
	}

    /**
     * Draws bit scaled into a new ARGB_8888 bitmap, sends its bytes to native code, then recycles
     * the scaled copy.
     */
    public void compressBitmap(Bitmap bit, int reqWidth, int reqHeight){
        try {
			double ratio = getRatioSize(bit.getWidth(), bit.getHeight(), reqWidth, reqHeight);
			int newWidth = (int) (bit.getWidth() / ratio);
			int newHeight = (int) (bit.getHeight() / ratio);

            Bitmap resizeBmp  = Bitmap.createBitmap(newWidth,newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resizeBmp);
            // A null source rect draws the whole bitmap, stretched to fill the destination rect.
            canvas.drawBitmap(bit, null, new Rect(0, 0, newWidth, newHeight), null);
            Log.d("AlbumActivity",  "compressBitmap ratio:" + ratio
                            + ",newWidth:" + newWidth + ",newHeight:" + newHeight);
            byte[] buffer = new byte[resizeBmp.getWidth()*  resizeBmp.getHeight()*4];
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            bb.order(ByteOrder.nativeOrder());
            resizeBmp.copyPixelsToBuffer(bb);
            this.finish();
            getImgByte(resizeBmp.getWidth(), resizeBmp.getHeight(), buffer);
			// buffer is a separate array, so recycling after the callback leaves the sent bytes
			// intact.
			if(resizeBmp != null && !resizeBmp.isRecycled()){
				resizeBmp.recycle();
			}
		} catch (Exception e) {
			Log.d("AlbumActivity", e.toString());
			this.finish();
			getImgByte(0,0,null);
		}
	}


	/**
	 * Returns the DATA column of the first row, or null when the column is absent or there are no
	 * rows; loadInBackground called directly runs the query on the calling thread.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		try {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			return column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
		} finally {
			cursor.close();
		}
	}

	/*
	* 将content的uri 转换为file 的 uri
	* */
	public Uri convenrAbsolutePath(Uri contentUri){
		Uri fileUri = null;
		Cursor cursor = null;
		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				String[] proj = { MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media._ID};
				cursor = getContentResolver().query(contentUri, proj, null, null, null);
				if(cursor != null){
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					String url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(cursor.getInt(columnIndex))).build().toString();
					fileUri = Uri.parse(url);
					Log.d("convenrAbsolutePath2","url:"+url );
				}

			}
			else{
				String[] proj = { MediaStore.Images.Media.DATA};
				cursor = getContentResolver().query(contentUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String url = cursor.getString(column_index);
				Log.d("convenrAbsolutePath1","url:"+url );
				fileUri = Uri.fromFile(new File(url));
			}
		}catch (Exception e){
			Log.d("convenrAbsolutePath","exception" + e.toString());
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return fileUri;
	}
	/*
	* 通过文件路径查询并返回 file 的 uri
	* */
	public Uri convenrAbsolutePath(String filePath){
		// fileUri is set before the query, so if the query throws, the plain file Uri for filePath
		// is returned.
		Uri fileUri = null;
		Cursor cursor = null;
		try {
				fileUri = Uri.fromFile(new File(filePath));
				String[] proj = { MediaStore.Images.Media.DATA};
				cursor = getContentResolver().query(fileUri, proj, null, null, null);
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String url = cursor.getString(column_index);
				fileUri = Uri.fromFile(new File(url));
				Log.d("convenrAbsolutePath2","url:"+url );
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return fileUri;
	}
	/**
	 * Encodes str with ZXing into a width-by-height matrix, paints set cells black and others
	 * white, and sends the ARGB_8888 bytes to native code; no finish here, and a WriterException
	 * only prints its stack trace.
	 */
	public static void createQRCode(String str, int width, int height) {
		System.out.println("createQRCode aaa2");
		QRCodeWriter w = new QRCodeWriter();
		try {
			BitMatrix byteMatrix = w.encode(str, BarcodeFormat.QR_CODE, width, height);
			// Row-major layout: with width 200, cell (x=5, y=2) lands at index 405.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height;y++){
				for (int x = 0; x < width; x++) {
					if(byteMatrix.get(x,y)){
						pixels[y*width+x] = 0xff000000;
					}
					else{
						pixels[y*width+x] = 0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(pixels,0,width,width,height, Bitmap.Config.ARGB_8888);
			byte[] buffer = new byte[bitmap.getWidth()*bitmap.getHeight()*4];
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			bb.order(ByteOrder.nativeOrder());
			bitmap.copyPixelsToBuffer(bb);
			getImgByte(bitmap.getWidth(),bitmap.getHeight(), buffer);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called with (width, height, bytes) on success, (-1, 0, null) on cancel and (0, 0, null) on
	 * failure.
	 */
	private static native void getImgByte(int width, int height,byte[] imagByte);
}
