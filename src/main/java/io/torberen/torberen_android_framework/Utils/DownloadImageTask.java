/*
 * Fetches images over HTTP with OkHttp in two ways. The instance path downloads a URL for one
 * ImageView, decodes it downsampled toward an 80 dp minus 10 dp square, crops it to a circle and
 * sets it from the UI thread. The cancelled flag is checked before the request, after the response
 * and just before the image is set. The static image method instead passes a Drawable or the error
 * to a callback on the OkHttp thread and returns the Call.
 */
package io.torberen.torberen_android_framework.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import io.torberen.torberen_android_framework.Tls12SocketFactory;
import io.torberen.torberen_android_framework.View.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadImageTask
{
	private Activity activity;
	private ImageView imageView;
	private Call call = null;
	private boolean cancelled = false;
	/**
	 * Screen density is read once from the activity and used to turn the dp target size into
	 * pixels.
	 */
	private float density = 0;

	public DownloadImageTask(Activity activity, ImageView imageView)
	{
		this.imageView = imageView;
		this.activity = activity;
		this.density = Utils.getdensity(this.activity);
	}

	public void download_url(String url)
	{
		this.loadUrl(url);
	}

	private void loadUrl(String url)
	{
		// A bare scheme with no host counts as no image, so it returns before any request is
		// built.
		if (url.equals("https://") || url.equals("http://"))
			return;
		if (this.cancelled)
			return;

		Request request = new Request.Builder().url(url).build();
		OkHttpClient client = Tls12SocketFactory.getNewHttpClient();
		this.call = client.newCall(request);
		this.call.enqueue(new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				// Download failures are ignored
			}

			@Override
			public void onResponse(Call call, Response response)
			{
				try
				{
					// This runs on the OkHttp callback thread. A view that is not attached yet (its
					// screen was just set and is laid out on the next frame) still gets the image.
					if (imageView == null)
						return;
					if (cancelled)
						return;

					byte[] imageBuffer = response.body().bytes();

					int targetHeight = Utils.dpToPx(80, density) - Utils.dpToPx(10, density);
					int targetWidth = Utils.dpToPx(80, density) - Utils.dpToPx(10, density);

					// Decoding runs twice. The first pass only fills outWidth and outHeight, so
					// the sample size is chosen before any pixels are allocated.
					BitmapFactory.Options bounds = new BitmapFactory.Options();
					bounds.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, bounds);

					bounds.inSampleSize = calculateInSampleSize(bounds, targetWidth, targetHeight);
					bounds.inJustDecodeBounds = false;
					Bitmap original = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length, bounds);

					// A border width of 0 means only the circular crop is drawn. The source is
					// recycled afterwards because the circle is drawn into a separate bitmap.
					Bitmap circularBitmap = getCircularBitmapWithWhiteBorder(original, 0);

					original.recycle();

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							if (circularBitmap != null)
							{
								if (cancelled)
									return;

								imageView.setImageBitmap(circularBitmap);
							}
						}
					});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Closing in finally releases the response whether decoding succeeds or
					// throws.
					response.close();
				}
			}
		});
	}

	/**
	 * Picks the largest power of two that keeps both halved dimensions above the request, so the
	 * decoded image is never smaller than asked. Example: a 1000x800 image with a 100x100 request
	 * goes 1, 2, 4 and then stops, since 400/4 = 100 is not above 100. The decoded image is about
	 * 250x200.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}


	/**
	 * Draws the bitmap through a clamped shader as a centred circle whose radius is half the
	 * shorter side, so a non-square image keeps only its middle. Returns null for a null or
	 * recycled input, or when drawing throws.
	 */
	public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth)
	{
		if (bitmap == null || bitmap.isRecycled())
		{
			return null;
		}

		final int shadowsize = 0;

		int width = bitmap.getWidth() + borderWidth + shadowsize;
		int height = bitmap.getHeight() + borderWidth + shadowsize;

		try {
			Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(shader);

			Canvas canvas = new Canvas(canvasBitmap);
			float radius = width > height ? height / 2f : width / 2f;
			canvas.drawCircle(width / 2f, height / 2f, radius + shadowsize / 2, paint);

			paint.setShader(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.TRANSPARENT);
			paint.setStrokeWidth(borderWidth);
			canvas.drawCircle(width / 2f, height / 2f, radius - borderWidth / 2f + shadowsize / 2, paint);

			return canvasBitmap;
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}


	public interface DownloadImageResult
	{
		void onResult(Exception error, Drawable img);
	}

	public static Call image(Context context, URL url, DownloadImageResult callback) {
		Request request = new Request.Builder().url(url).build();
		OkHttpClient client = Tls12SocketFactory.getNewHttpClient();
		Call call = client.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e)
			{
				callback.onResult(e, null);
			}

			@Override
			public void onResponse(Call call, Response response)
			{
				try
				{
					byte[] imageBuffer = response.body().bytes();
					Drawable img = Drawable.createFromStream(new ByteArrayInputStream(imageBuffer), null);
					callback.onResult(null, img);
				}
				catch (Exception e)
				{
					callback.onResult(e, null);
				}
			}
		});

		return call;
	}
}
