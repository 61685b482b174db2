/*
 * Shows a draggable round image that floats over an activity and opens a panel with a web page
 * when tapped. The constructor builds four children and adds them all hidden: the ball, a close
 * target, a shaded strip behind that target, and a content panel holding a spacer, a drawn arrow,
 * a divider and the WebView. It then starts a Fetcher, which downloads the ball image on a
 * background thread and reveals the ball when done. A touch listener on the ball shares the
 * moving, inTrash, showingContent, leftGravity and lastYPos flags: a tap toggles the panel, a drag
 * moves the ball and snaps it to a side, and dropping it on the close target calls
 * eMMa.closeAdBall. close() removes and nulls the children, and the Fetcher checks for that before
 * it shows the image.
 */
package com.solvalio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/******************************************************************************************
 * Private class to handle the AdBall Interface.
 */
@SuppressWarnings("static-access")
class eMMaAdBall extends FrameLayout{
	/**
	 * A vertical container holding a spacer, the arrow, a divider and the WebView.
	 */
	private LinearLayout contentPanel;
	/**
	 * Dark gradient strip across the bottom that appears behind the close target while the ball is
	 * being touched.
	 */
	private View closeBackground;
	private ImageView adBall;
	private TextView closeAdBall;
	/**
	 * Screen size in pixels from the activity's display, and the ball's side: 66 dp converted with
	 * densityDpi/160, so 99 px at 240 dpi.
	 */
	private int screenWidth, screenHeight, imageSize;
	/**
	 * moving is set once a drag passes 10 px; inTrash holds while the ball lies over the close
	 * target; leftGravity tells which screen edge the margins count from; showingContent holds
	 * while the web panel is open.
	 */
	private boolean moving = false, inTrash = false, leftGravity = true, showingContent = false;
	/**
	 * lastYPos keeps the ball's top margin from before it jumps to the top to open the panel, so
	 * the next tap can put it back; it is overwritten on each open.
	 */
	private int bottomSpace = 0, lastYPos = 100;
	private String campaignId;
	/**
	 * Fixed id passed, along with the campaign id, to eMMa.onCommunicationClicked when the panel
	 * opens.
	 */
	private final int communicationId = 4;
	/**
	 * Applies the visibility to the panel and each of its children, and gives the panel a
	 * translucent black background only for VISIBLE, so INVISIBLE and GONE both leave it
	 * transparent.
	 */
	private void setContentPanelVisibility(int visibility) {
		contentPanel.setVisibility(visibility);
		for (int i = 0; i < contentPanel.getChildCount(); i++) {
			View view = contentPanel.getChildAt(i);
			view.setVisibility(visibility);
		}
		if (visibility == View.VISIBLE) {
			contentPanel.setBackgroundColor(0xAA000000);
		} else {
			contentPanel.setBackgroundColor(0x00000000);
		}
	}
	/**
	 * Arrow strip drawn between the spacer and the WebView, pointing up at the ball, which sits
	 * centred above it when the panel is open.
	 */
	public class FlechaView extends View {
	    Paint paint = new Paint();
		public FlechaView(Context context) {
			super(context);
			paint.setColor(0xFFDDDDDD);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int w = canvas.getWidth(); 
			int h = canvas.getHeight();
			
			// Triangle with its tip at the top centre and a base twice the height wide; with w=400
			// and h=20 the points are (200,0), (220,20) and (180,20).
			Path path = new Path();
			path.moveTo(w/2, 0);
			path.lineTo(w/2+h, h);
			path.lineTo(w/2-h, h);
			path.close();
			canvas.drawPath(path, paint);
		}
	}
	/**
	 * The drawable reaches onPostExecute through the bimage field, not through the String result,
	 * which is null.
	 */
	class Fetcher extends AsyncTask<String, Void,String> {
		private Drawable bimage;

		protected String doInBackground(String... params) {
			String url = params[0];
			bimage = drawableFromUrl(url);
			return null;
		}

		protected void onPostExecute(String result) {
			// close() ran while the image was loading: there is no ball left to show.
			if (adBall == null) {
				return;
			}
			// Only now is the whole view made visible; the panel and the close views stay hidden
			// until the ball is touched.
			adBall.setImageDrawable(bimage);
			adBall.setVisibility(View.VISIBLE);
			setVisibility(View.VISIBLE);
			setContentPanelVisibility(View.GONE);
			closeAdBall.setVisibility(View.GONE);	
			closeBackground.setVisibility(View.GONE);	
		}
	}
	
	/**
	 * Switches the close target between the hover look (white text on near-black), used while the
	 * ball is over it, and the normal look (black text on light grey); the radius is half the side
	 * so the shape stays round.
	 */
	private void setCloseButtonShape(boolean onHover, int radius) {
		if (onHover) {
			closeAdBall.setTextColor(0xFFFFFFFF);

			GradientDrawable gdc = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							0xFF000000, 0xFF000000,
							0xAA000000 });
			gdc.setCornerRadius(radius);

			closeAdBall.setBackground(gdc);
		} else {
			closeAdBall.setTextColor(0xFF000000);

			GradientDrawable gdc = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							0xDDEEEEEE, 0xDDEEEEEE,
							0xEEFFFFFF });
			gdc.setCornerRadius(radius);

			closeAdBall.setBackground(gdc);
		}
	}
	
	/**
	 * Views are built only when context is an Activity, because the screen size comes from its
	 * window manager; with any other context no child is created and no image is fetched.
	 */
	eMMaAdBall(final Context context, String campaignId, final String webviewUrl, String ballImageUrl, eMMaWebViewInterface webViewInterface) {
		super(context);
		this.campaignId = campaignId;
		DisplayMetrics metrics = new DisplayMetrics();
		if (context instanceof Activity){
			((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;
			adBall = new ImageView(context);
			adBall.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			// dp to px: at densityDpi 320, 66 dp gives 132 px and 15 dp gives 30 px.
			imageSize = (int) (66 * (getResources().getDisplayMetrics().densityDpi/160f));
			bottomSpace = (int) (15 * (getResources().getDisplayMetrics().densityDpi/160f));
			final LayoutParams params = new LayoutParams(imageSize, imageSize,
				Gravity.TOP | Gravity.LEFT);
			params.topMargin = (int) (100 * (getResources().getDisplayMetrics()
				.densityDpi/160f));
			
			//WebView creation
			contentPanel = new LinearLayout(context);
			contentPanel.setOrientation(LinearLayout.VERTICAL);
			WebView web = eMMaWebView.getWebView(context, webviewUrl, webViewInterface, true, true);
			LayoutParams webParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			closeAdBall = new TextView(context);
			closeAdBall.setText("X");
			closeAdBall.setTypeface(Typeface.SANS_SERIF);
			closeAdBall.setTextSize(imageSize / 5);
			closeAdBall.setTextColor(0xFF000000);
			closeAdBall.setGravity(Gravity.CENTER);

			GradientDrawable gdc = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							0xDDEEEEEE, 0xDDEEEEEE,
							0xEEFFFFFF });
			gdc.setCornerRadius(imageSize / 2);
			closeAdBall.setBackground(gdc);

			final LayoutParams closeParams = new LayoutParams(imageSize, imageSize,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			// The close target sits centred at the bottom, two bottomSpace units above the edge.
			closeParams.bottomMargin = bottomSpace * 2;

			adBall.setOnTouchListener(new View.OnTouchListener() {
				private int initialX;
				private int initialY;
				private float initialTouchX;
				private float initialTouchY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Records the margins and the raw screen position at touch-down, so each
						// MOVE places the ball by its total offset from here.
						initialX = params.leftMargin;
						initialY = params.topMargin;
						initialTouchX = event.getRawX();
						initialTouchY = event.getRawY();
						closeAdBall.setVisibility(View.VISIBLE);
						closeBackground.setVisibility(View.VISIBLE);
						// The panel is hidden while the ball is held; a tap then closes it on
						// ACTION_UP.
						if (showingContent) {
							setContentPanelVisibility(View.INVISIBLE);
						}
						moving = false;
						return true;
						
					case MotionEvent.ACTION_UP:
						if (showingContent) {
							// A tap on an open panel puts the ball back against its side edge at
							// its saved height and hides the panel.
							if (!moving) {
								showingContent = false;
								params.leftMargin = params.rightMargin = 0;
								params.topMargin = lastYPos;
								updateViewLayout(adBall, params);
								setContentPanelVisibility(View.INVISIBLE);
							}
						} else {
							if (!moving) {
								showingContent = true;
								// A tap on a closed panel centres the ball at the top: with
								// screenWidth 1080 and imageSize 198 both margins are 441, and a
								// top margin of a third of bottomSpace puts the ball inside the
								// panel's spacer.
								params.leftMargin = params.rightMargin = (screenWidth - imageSize) / 2;
								lastYPos = params.topMargin;
								params.topMargin = bottomSpace / 3;
								updateViewLayout(adBall, params);
								setContentPanelVisibility(View.VISIBLE);
								eMMa.onCommunicationClicked(communicationId, campaignId);
							} else {
								// Dropped over the close target, the whole ball is closed through
								// eMMa.closeAdBall.
								if (inTrash) {
									eMMa.closeAdBall();
								} else {
									// Margins count from the current gravity side, so a margin
									// past the centre means the ball was dropped on the other half
									// and flips sides; with screenWidth 1080 and imageSize 198 the
									// limit is 441.
									if (params.leftMargin > (screenWidth - imageSize)/2) {
										leftGravity = !leftGravity;
										if (leftGravity) {
											params.gravity = Gravity.TOP | Gravity.LEFT;
										} else {
											params.gravity = Gravity.TOP | Gravity.RIGHT;
										}
									}
									// Zero margins snap the ball flush to its side edge, keeping
									// only its height.
									params.leftMargin = params.rightMargin = 0;
									updateViewLayout(adBall, params);
								}
							}
						}
											
						// The close views are hidden again unless the ball was dropped on them.
						if (!inTrash) {
							closeAdBall.setVisibility(View.INVISIBLE);
							closeBackground.setVisibility(View.INVISIBLE);
							moving = false;
						}
						
						return true;
						
					case MotionEvent.ACTION_MOVE:
						// Sum of the horizontal and vertical distance from touch-down; a movement
						// of 10 px or less still counts as a tap.
						float totalMovement = Math.abs(event.getRawX()
								- initialTouchX)
								+ Math.abs(event.getRawY() - initialTouchY);
						if (totalMovement > 10) {
							moving = true;
							if (leftGravity) {
								params.leftMargin = params.rightMargin = initialX
										+ (int) (event.getRawX() - initialTouchX);
							} else {
								params.leftMargin = params.rightMargin = initialX
										- (int) (event.getRawX() - initialTouchX);
							}
							params.topMargin = initialY
									+ (int) (event.getRawY() - initialTouchY);
							updateViewLayout(adBall, params);
							// The ball is over the close target when its top is within two ball
							// sizes plus two bottomSpace units of the bottom, and its margin lies
							// between 1.5 ball sizes left of centre and half a ball size right of
							// it.
							if (params.topMargin > screenHeight
									- bottomSpace * 2 - imageSize * 2 && params.leftMargin > screenWidth / 2 - 1.5f * imageSize
										&& params.leftMargin < screenWidth / 2 + imageSize / 2) {
								inTrash = true;
								// The target grows by 30% and its bottom margin drops by 15% of
								// the ball size, which is half the growth, so its centre stays at
								// the same point.
								int bigSize = (int) (imageSize * 1.3f);
								closeParams.width = bigSize;
								closeParams.height = bigSize;
								closeParams.bottomMargin = (int) (bottomSpace * 2 - imageSize * 0.15f);
								setCloseButtonShape(true, bigSize / 2);
								updateViewLayout(closeAdBall, closeParams);
								
							} else if (inTrash) {
								// Leaving the target restores its normal size, margin and look.
								inTrash = false;
								closeParams.width = imageSize;
								closeParams.height = imageSize;
								closeParams.bottomMargin = bottomSpace * 2;
								setCloseButtonShape(false, imageSize / 2);
								updateViewLayout(closeAdBall, closeParams);
							}
							// Any drag clears showingContent, so the next tap opens the panel
							// again.
							showingContent = false;
						}
						return true;
					}
					return false;
				}
			});

			View spacer = new View(context);
			// Spacer height is the ball plus two thirds of bottomSpace, so when the ball sits at
			// top margin bottomSpace/3 the arrow starts just below it.
			contentPanel.addView(spacer, LayoutParams.MATCH_PARENT, (imageSize + bottomSpace / 3 * 2));
			
			FlechaView flecha = new FlechaView(context);
			contentPanel.addView(flecha, LayoutParams.MATCH_PARENT, imageSize/5);
			
			View divider = new View(context);
			divider.setBackgroundColor(0xFFDDDDDD);
			contentPanel.addView(divider, LayoutParams.MATCH_PARENT, 3);
			
			contentPanel.addView(web, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			//Background for the close button
			closeBackground = new View(context);
			GradientDrawable closeBackgroundDrawable = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							0x88000000, 0x88000000, 0x00000000});
			closeBackgroundDrawable.setCornerRadius(0f);
			closeBackground.setBackground(closeBackgroundDrawable);
			// The shaded strip is as tall as the ball plus four bottomSpace units, enough to cover
			// the close target and its margin.
			LayoutParams closeBParams = new LayoutParams(LayoutParams.MATCH_PARENT, (imageSize + bottomSpace * 4), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			
			// Added in drawing order: the panel at the back, then the strip, the close target, and
			// the ball on top.
			addView(contentPanel, webParams);
			addView(closeBackground, closeBParams);
			addView(closeAdBall, closeParams);
			addView(adBall, params);
			setContentPanelVisibility(View.GONE);
			adBall.setVisibility(View.GONE);
			closeAdBall.setVisibility(View.GONE);
			closeBackground.setVisibility(View.GONE);
			setVisibility(GONE);
			
			// The ball is shown in onPostExecute once the image has loaded.
			Fetcher task = new Fetcher();
			task.execute(ballImageUrl);
		}
	}
	/**
	 * Runs on the Fetcher's background thread; on a malformed URL, an I/O error or data that does
	 * not decode, it falls back to the platform's big star drawable.
	 */
	private Drawable drawableFromUrl(String url) {
		Bitmap bitmap = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.connect();
			InputStream input = connection.getInputStream();

			bitmap = BitmapFactory.decodeStream(input);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream and frees the socket, after a download or a failure alike.
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap != null ? new BitmapDrawable(bitmap) :  getResources().getDrawable(android.R.drawable.btn_star_big_on);
	}
	/**
	 * Removes each child and nulls its field; the null adBall is what makes a Fetcher that is
	 * still running skip showing the image.
	 */
	void close () {
		if (this.adBall != null) {
			this.removeView(adBall);
		}
		if (this.closeAdBall != null) {
			this.removeView(closeAdBall);
		}
		if (this.closeBackground != null) {
			this.removeView(closeBackground);
		}
		if (this.contentPanel != null) {
			this.removeView(contentPanel);
		}
		this.adBall = null;
		this.closeAdBall = null;
		this.closeBackground = null;
		this.contentPanel = null;
	}
	
}
