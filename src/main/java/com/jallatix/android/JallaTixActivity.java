/*
 * Shows an ad full screen, either as a video or as a web page, chosen by the intent's "type"
 * extra. "vad" builds a video view with a remaining-seconds label; any other value builds a web
 * view with a context menu and back, forward and close menu items. A Timer thread posts to the UI
 * handler every 100 ms to refresh the countdown, while the media listeners set the completed and
 * playbackError flags that the back key and the completion report read. The ad instance is looked
 * up in the static registry by the adview_id extra, notified on create and destroy, then removed
 * from the registry.
 */
package com.jallatix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class JallaTixActivity extends Activity {

	/**
	 * Key of the int extra that selects the entry in adRegistry; a missing extra gives 0.
	 */
	public static final String EXTRA_ADVIEW_ID = "adview_id";

	// 放视频层的容器
	private RelativeLayout videoContainer;
	// 播放视频的播放器
	AdVideoView videoView;
	/**
	 * Non-null only on the web-page path; back and pause use it to close a full-screen custom
	 * view.
	 */
	private FullscreenChromeClient webChromeClient;
	private BaseWebView webView;
	private TextView timeRemainingView = null;
	private String landingPageUrl = "";
	private int durationSeconds = 0;
	// 是否已经播放完毕
	private boolean completed = false;

	/**
	 * Playback position in milliseconds, saved by the back key, onPause and onSaveInstanceState
	 * and passed to seekTo by onCreate, onResume and the dialog handlers.
	 */
	private int seekTime = 0;

	/**
	 * True while the cancel dialog should be up; it is saved across recreation so onCreate seeks
	 * without starting and onResume does not restart playback under a visible dialog.
	 */
	private boolean dialogShowing = false;

	/**
	 * Only one timer should tick, so onCreate cancels any previous one before making a new one;
	 * error, back after completion and onVideoViewDestroy also cancel it.
	 */
	private Timer timer = null;

	/**
	 * Created during construction on the UI thread, so runnables posted from the Timer thread run
	 * where views may be changed.
	 */
	final Handler handler = new Handler();

	// 视频播放统计上报用到的参数
	String adId, adGroupId, token, publisherId;
	String customData;

	/**
	 * Static, so every instance shares it; onCreate and onVideoViewDestroy reset it.
	 */
	private static boolean hasStarted = false;
	/**
	 * Static flag set by ErrorListener so that the following onCompletion skips the report;
	 * cleared after each completion and in onVideoViewDestroy.
	 */
	static boolean playbackError = false;

	static boolean configChanged = false;

	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

	private Dialog cancelDialog;

	private int adViewId;

	/**
	 * Maps adview_id values to ad instances; onCreate notifies the listener and onDestroy notifies
	 * it again and removes the entry.
	 */
	static final ConcurrentHashMap<Integer, AdInstance> adRegistry = new ConcurrentHashMap<Integer, AdInstance>(4);

	/**
	 * Save-image handler: starts JallaTixApkService with the URL bundled under ExtraData, so the
	 * download runs in the service rather than in this activity.
	 */
	final class DownloadMenuItemListener implements MenuItem.OnMenuItemClickListener {
		private final Activity activity;
		private final String url;

		public DownloadMenuItemListener(Activity activity, String url) {
			this.activity = activity;
			this.url = url;
		}

		public boolean onMenuItemClick(MenuItem item) {
			try {
				// 使用service处理下载
				final Intent intent = new Intent(activity, JallaTixApkService.class);
				final Bundle bundle = new Bundle();
				bundle.putInt("action", 5);
				bundle.putString("lpg", url);
				intent.putExtra("ExtraData", bundle);
				activity.startService(intent);
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			return true;
		}
	}

	/**
	 * Countdown text size, in the scaled-pixel unit setTextSize(float) uses.
	 */
	private static int timerTextSize = 16;

	private static final int START_AD_DIALOG = 0;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any setContentView call, so they come first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		// 底部显示进度条
		this.setProgressBarIndeterminateVisibility(true);
		this.setProgressBarVisibility(true);

		// 开启硬件加速
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		final Intent intent = getIntent();
		final String intentType = intent.getStringExtra("type");
		adViewId = intent.getIntExtra(EXTRA_ADVIEW_ID, 0);
		// Null when nothing is registered for the id; then no listener is notified.
		final AdInstance adInstance = adRegistry.get(adViewId);
		if (adInstance != null && adInstance.mListener != null) {
			adInstance.mListener.onAdActivityCreate(adInstance);
		}
		// 如果属性中包含Orientation 设置屏幕方向
		if (intent.hasExtra("orientation")) {
			// The extra is a String parsed to an int, so a non-numeric value throws
			// NumberFormatException; 1 gives sensor portrait, 2 sensor landscape, anything else
			// unspecified.
			final int orientation = Integer.parseInt(intent.getStringExtra("orientation"));
			final int screenOrientation;
			switch (orientation) {
			case 1:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				break;
			case 2:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				break;
			default:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				break;
			}
			this.setRequestedOrientation(screenOrientation);
		}

		// 如果是视频播放类型
		if (intentType.equals("vad")) {
			// These keys come from onSaveInstanceState, so a recreated activity resumes at the
			// same position and keeps the dialog state.
			if (savedInstanceState != null) {
				seekTime = savedInstanceState.getInt("seek_time");
				dialogShowing = savedInstanceState.getBoolean("dialog_showing");
			}
			// 定义一个放置视频播放控件的布局
			videoContainer = new RelativeLayout(this);
			videoContainer.setLayoutParams(COVER_SCREEN_PARAMS);
			// 设置界面	播放界面
			this.setContentView(videoContainer);

			// 重置hasStarted
			hasStarted = false;

			// 得到传入的参数，用于视频播放统计上报
			landingPageUrl = intent.getStringExtra("lpg");
			publisherId = intent.getStringExtra("pid");
			adId = intent.getStringExtra("adid");
			adGroupId = intent.getStringExtra("adgroupid");
			token = intent.getStringExtra("token");

			if (intent.hasExtra("customdata")) {
				customData = intent.getStringExtra("customdata");
			}

			videoContainer.removeAllViews();
			videoContainer.setBackgroundColor(Color.BLACK);

			// On a new instance both fields are still null, so the views are built here.
			if (videoView == null && timeRemainingView == null) {
				videoView = new AdVideoView(this);

				videoView.setOnPreparedListener(new PreparedListener());
				videoView.setMediaController(new MediaController(this));
				videoView.setOnCompletionListener(new CompletionListener());
				videoView.setOnErrorListener(new ErrorListener());
				// The callback ties the view to this activity; onVideoViewDestroy detaches it with
				// setCallback(null).
				videoView.setCallback(new AdVideoView.Callback(this));
				videoView.setVideoPath(landingPageUrl);

				RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				videoView.setLayoutParams(videoParams);

				durationSeconds = videoView.getDuration() / 1000;

				timeRemainingView = new TextView(this);
				timeRemainingView.setTextSize(timerTextSize);
				timeRemainingView.setTypeface(Typeface.create("default", Typeface.BOLD), Typeface.BOLD);

				RelativeLayout.LayoutParams timeViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				timeViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				timeRemainingView.setLayoutParams(timeViewParams);
			}
			videoView.requestFocus();
			// If recreated while the dialog was up, only seek and stay paused: seek_time 12000
			// with dialog_showing true gives seekTo(12000) and no start; otherwise play from 0.
			if (dialogShowing) {
				videoView.seekTo(seekTime);
			} else {
				videoView.seekTo(0);
				videoView.start();
			}

			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			// First tick after 500 ms, then every 100 ms; each run only posts timeTickTask to the
			// handler.
			timer.schedule(new ProgressTimerTask(), 500, 100);

			// The label is added after the video so it draws on top, pinned to the bottom edge.
			videoContainer.addView(videoView);
			videoContainer.addView(timeRemainingView);
		} else {
			// The chrome client is kept in a field so back and pause can close its full-screen
			// view; registering enables long-press menus.
			webView = new AdWebView(this, intent);

			this.webChromeClient = new FullscreenChromeClient(this);
			this.webView.setWebChromeClient(this.webChromeClient);
			registerForContextMenu(this.webView);

			this.setContentView(webView);
		}
	}

	/**
	 * Runs on the Timer's background thread, so it touches no views itself.
	 */
	final class ProgressTimerTask extends TimerTask {
		private JallaTixActivity activity = JallaTixActivity.this;

		@Override
		public final void run() {
			activity.handler.post(timeTickTask);
		}
	}

	final Runnable timeTickTask = new Runnable() {
		@Override
		public final void run() {
			int remainingSeconds = 0;
			if (videoView != null) {
				// Whole seconds left, truncated: duration 30500 ms at position 10200 ms gives
				// 20300 / 1000 = 20; a negative result is shown as 0.
				remainingSeconds = (videoView.getDuration() - videoView.getCurrentPosition()) / 1000;
				if (remainingSeconds < 0)
					remainingSeconds = 0;
			}
			if (timeRemainingView != null) {
				timeRemainingView.setText(remainingSeconds + " 秒");
			}
		}
	};

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		// Only long presses on a WebView build a menu; unknown and editable-text hits are ignored.
		if (v instanceof WebView) {
			final WebView webview = (WebView) v;
			final WebView.HitTestResult result = webview.getHitTestResult();
			if (result != null) {
				final int type = result.getType();
				if (type != WebView.HitTestResult.UNKNOWN_TYPE && type != WebView.HitTestResult.EDIT_TEXT_TYPE) {
					// For an image hit this is the image URL, used as the header and as the
					// download target.
					final String url = result.getExtra();
					switch (type) {
					// Phone, email, geo and anchor hits add no items.
					case WebView.HitTestResult.PHONE_TYPE:
						break;
					case WebView.HitTestResult.EMAIL_TYPE:
						break;
					case WebView.HitTestResult.GEO_TYPE:
						break;
					case WebView.HitTestResult.SRC_ANCHOR_TYPE:
						break;
					case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
						break;
					case WebView.HitTestResult.IMAGE_TYPE:
						menu.setHeaderTitle(url);
						menu.add(0, 0, 0, "保存图片").setOnMenuItemClickListener(new DownloadMenuItemListener(this, url));
					default:
						break;
					}
					super.onCreateContextMenu(menu, v, menuInfo);
				}
			}
		}
	}

	/**
	 * Reports finished playback unless an error came first, and always marks the video completed
	 * so back then leaves instead of asking.
	 */
	final class CompletionListener implements MediaPlayer.OnCompletionListener {
		private JallaTixActivity activity = JallaTixActivity.this;

		@Override
		public final void onCompletion(MediaPlayer mp) {
			if (!playbackError) {
				// 如果播放完毕，告诉服务器统计一次
				final int duration = activity.videoView.getDuration() / 1000;
				if (duration != 0) {
					final JallaTixAction adcomplete = new JallaTixAction();
					adcomplete.params.putString("AdGroupID", activity.adGroupId);
					adcomplete.params.putString("AdID", activity.adId);
					adcomplete.params.putString("Token", activity.token);
					if (activity.customData != null)
						adcomplete.params.putString("CustomData", activity.customData);
					adcomplete.params.putString("ve", "2");// ve 2表示播放完毕
					// ct is the position at completion and wt the full duration, both in whole
					// seconds.
					adcomplete.params.putString("ct", String.valueOf(activity.videoView.getCurrentPosition() / 1000));
					adcomplete.params.putString("wt", String.valueOf(duration));
					adcomplete.params.putString("pid", activity.publisherId);
					JallaTixTrackModule.getInstance().pushJallaTixAction(2009, adcomplete);

					final JallaTixAction completeAction = new JallaTixAction();
					completeAction.params.putString("EventType", String.valueOf(2));
					completeAction.params.putString("Token", activity.token);
					completeAction.params.putString("AdID", activity.adId);
					completeAction.params.putString("AdGroupID", activity.adGroupId);
					completeAction.params.putString("Tag", "");
					if (activity.customData != null)
						completeAction.params.putString("CustomData", activity.customData);
					completeAction.params.putString("PublisherID", activity.publisherId);
					JallaTixTrackModule.getInstance().pushJallaTixAction(2010, completeAction);
				}
			}
			// Clearing the static flag lets the next playback report normally.
			playbackError = false;
			activity.completed = true;
		}
	}

	/**
	 * Returning false makes the player call onCompletion next, which sees playbackError and skips
	 * the report.
	 */
	final class ErrorListener implements MediaPlayer.OnErrorListener {
		private JallaTixActivity activity = JallaTixActivity.this;

		@Override
		public final boolean onError(MediaPlayer mp, int what, int extra) {
			playbackError = true;
			activity.completed = true;
			if (activity.timer != null)
				activity.timer.cancel();
			return false;
		}
	}

	final class PreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public final void onPrepared(MediaPlayer mp) {
		}
	}

	/**
	 * Back key: first closes a full-screen web view; for an unfinished video, saves the position,
	 * pauses and asks through the dialog; for a finished video still playing, stops it and
	 * finishes; otherwise falls through to the default handling.
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 三种情况，网页全屏，未播放完的视频， 播放完的视频
			if (webChromeClient != null && webChromeClient.isCustomViewShowing()) {
				webChromeClient.onHideCustomView();
				return true;
			} else if (videoView != null) {
				if (!completed) {
					seekTime = videoView.getCurrentPosition();
					videoView.pause();
					dialogShowing = true;
					showDialog(START_AD_DIALOG);
					return true;
				} else if (videoView.isPlaying()) {
					videoView.stopPlayback();
					videoView.clearFocus();
					if (timer != null)
						timer.cancel();
					finish();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		configChanged = true;
	}

	/**
	 * 视频播放用到的
	 */
	protected final void onVideoViewDestroy() {
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			if (videoView != null) {
				videoView.destroyDrawingCache();
				videoView.setCallback(null);
				videoView = null;
			}

			if (timeRemainingView != null) {
				timeRemainingView.destroyDrawingCache();
				timeRemainingView = null;
			}

			hasStarted = false;
			playbackError = false;

			if (videoContainer != null) {
				videoContainer.removeAllViews();
				videoContainer = null;
			}

		} catch (Exception e) {
		}
	}

	@Override
	protected final void onPause() {
		super.onPause();
		if (videoView != null) {
			if (videoView.isPlaying()) {
				this.seekTime = videoView.getCurrentPosition();
				videoView.pause();
			}
		}
		// A full-screen web view is closed when the activity leaves the foreground.
		if (webChromeClient != null && webChromeClient.isCustomViewShowing()) {
			webChromeClient.onHideCustomView();
		}
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (videoView != null) {
			// Also pauses, so playback does not run on while the state is being saved.
			seekTime = videoView.getCurrentPosition();
			outState.putBoolean("dialog_showing", dialogShowing);
			outState.putInt("seek_time", seekTime);
			if (videoView.isPlaying()) {
				videoView.pause();
			}
		}
	}

	@Override
	protected final Dialog onCreateDialog(final int id) {
		Dialog dialog;
		if (!dialogShowing) {
			dialog = cancelDialog;
		} else {
			switch (id) {
			case START_AD_DIALOG:
				final JallaTixActivity activity = JallaTixActivity.this;
				// "Continue" resumes from seekTime and clears dialogShowing; "stop" ends playback
				// and finishes the activity.
				cancelDialog = new AlertDialog.Builder(JallaTixActivity.this).setTitle("取消播放?").setMessage("视频未播放完毕,是否要取消播放视频?")
						.setNegativeButton("继续播放",

								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
										activity.videoView.seekTo(activity.seekTime);
										activity.videoView.requestFocus();
										activity.videoView.start();
										activity.dialogShowing = false;
									}
								}).setPositiveButton("不再播放",

								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int whichButton) {
										activity.videoView.stopPlayback();
										activity.videoView.clearFocus();
										activity.finish();
									}
								}).create();
				// Cancelling with back behaves like "continue".
				cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						activity.videoView.seekTo(activity.seekTime);
						activity.videoView.requestFocus();
						activity.videoView.start();
						activity.dialogShowing = false;
					}
				});

				cancelDialog.show();
				dialogShowing = true;
				dialog = cancelDialog;
				break;
			default:
				// Unknown ids yield no dialog.
				cancelDialog = null;
				dialog = cancelDialog;
				break;
			}
		}
		return dialog;
	}

	@Override
	protected final void onDestroy() {
		// The video is released first, then the ad listener is notified and the entry is
		// unregistered.
		onVideoViewDestroy();
		final AdInstance adInstance = adRegistry.get(adViewId);
		if (adInstance != null) {
			if (adInstance.mListener != null) {
				adInstance.mListener.onAdActivityDestroy(adInstance);
			}
			// After removal, a later activity with the same id finds no instance unless it is
			// registered again.
			adRegistry.remove(adViewId);
		}
		super.onDestroy();

	}

	@Override
	protected final void onResume() {
		super.onResume();
		// A seekTime of 0 skips this, so the first resume after onCreate does not start playback a
		// second time.
		if (videoView != null && this.seekTime > 0) {
			videoView.seekTo(seekTime);
			// Start unless the cancel dialog is actually on screen.
			if (!dialogShowing || cancelDialog == null || !cancelDialog.isShowing()) {
				videoView.start();
			}
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		try {
			final MenuItem backItem = menu.add(0, 0, 0, "后退");
			final InputStream backStream = this.getAssets().open("jallatix/back.png");
			final Drawable backButton = Drawable.createFromStream(backStream, null);
			backStream.close();
			backItem.setIcon(backButton);

			final MenuItem forwardItem = menu.add(0, 1, 0, "前进");
			final InputStream forwardStream = this.getAssets().open("jallatix/foward.png");
			final Drawable forwardButton = Drawable.createFromStream(forwardStream, null);
			forwardStream.close();
			forwardItem.setIcon(forwardButton);

			final MenuItem closeItem = menu.add(0, 2, 0, "关闭");
			final InputStream stopStream = this.getAssets().open("jallatix/close.png");
			final Drawable stopButton = Drawable.createFromStream(stopStream, null);
			stopStream.close();
			closeItem.setIcon(stopButton);
		} catch (final IOException ex) {
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;
		// Item ids 0, 1 and 2 match the items added in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 0:
			if (webView != null)
				webView.goBack();
			result = true;
			break;
		case 1:
			if (webView != null)
				webView.goForward();
			result = true;
			break;
		case 2:
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
