/*
 * Plays a looping alarm sound on the alarm stream, optionally vibrates and ramps the volume up,
 * and stops itself after a preference-based timeout. Each start command merges its extras into a
 * shared Features object and builds the MediaPlayer once. When nothing is playing, it tries the
 * intent's sound, then the system default ringtone, then a bundled sound. onPrepared starts
 * playback, arms auto silence and may start the inherited ticker, whose onTick calls raise the
 * volume. A CPU wake lock is held from onCreate to onDestroy.
 */
package com.tjeannin.alarm.services;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.facades.NotificationManagerFacade;
import com.tjeannin.alarm.facades.PreferencesFacade;
import com.tjeannin.alarm.models.AlarmWakeLock;

import java.lang.ref.WeakReference;

/**
 * Plays the alarm ring tone and vibrates the device. Automatically
 * stops ringing and vibrating after a given timeout.
 */
public class RingService extends TickerService implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	public static final String TAG = "RingService";

	public static final Uri SILENT_RINGTONE_URI = Uri.parse("silent_ringtone_uri");

	public static final String EXTRA_CAN_VIBRATE = "extra_can_vibrate";
	public static final String EXTRA_CAN_AUTO_INCREASE_VOLUME = "extra_can_auto_increase_volume";
	public static final String EXTRA_ALARM_URI = "extra_alarm_uri";
	public static final String EXTRA_FOREGROUND_NOTIFICATION = "extra_foreground_notification";
	public static final String EXTRA_RESET_CURRENT_MEDIA_PLAYER = "extra_reset_current_media_player";

	private static final int HANDLER_MESSAGE_AUTO_SILENCE = 1000;

	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;

	public class Features {

		public Uri alarmUri = null;

		public boolean notification = false;
		boolean resetMediaPlayer = false;
		boolean autoIncreaseVolume = false;
		boolean vibrate = false;

		/**
		 * Each field is overwritten only when its extra is present, so a later intent without that
		 * extra leaves the earlier value in place. Volume ramping also needs a non-zero ramp-time
		 * preference, and vibration also needs the vibrator preference enabled.
		 */
		void initialize(Context context, Intent intent) {

			if (intent.hasExtra(EXTRA_ALARM_URI)) {
				alarmUri = Uri.parse(intent.getStringExtra(EXTRA_ALARM_URI));
			}
			if (intent.hasExtra(EXTRA_FOREGROUND_NOTIFICATION)) {
				this.notification = intent.getBooleanExtra(EXTRA_FOREGROUND_NOTIFICATION, false);
			}
			if (intent.hasExtra(EXTRA_RESET_CURRENT_MEDIA_PLAYER)) {
				this.resetMediaPlayer = intent.getBooleanExtra(EXTRA_RESET_CURRENT_MEDIA_PLAYER, false);
			}
			if (intent.hasExtra(EXTRA_CAN_AUTO_INCREASE_VOLUME)) {
				this.autoIncreaseVolume = intent.getBooleanExtra(EXTRA_CAN_AUTO_INCREASE_VOLUME, false)
						&& PreferencesFacade.getAutoIncreaseVolumeTime(context) != 0;
			}
			if (intent.hasExtra(EXTRA_CAN_VIBRATE)) {
				this.vibrate = intent.getBooleanExtra(EXTRA_CAN_VIBRATE, false)
						&& PreferencesFacade.isVibratorEnabled(context);
			}
		}
	}

	private Features features = new Features();

	private static class AutoSilenceHandler extends Handler {

		private final WeakReference<RingService> ringService;

		AutoSilenceHandler(final RingService ringService) {
			// Weak reference so the service can still be garbage collected
			this.ringService = new WeakReference<RingService>(ringService);

			LogFacade.d(TAG, "Auto silence handler created.");
		}

		@Override
		public void handleMessage(Message message) {

			RingService ringService = this.ringService.get();

			// Acts only on the auto-silence message and only while the service is still reachable;
			// other message codes are ignored.
			if (ringService != null && message.what == HANDLER_MESSAGE_AUTO_SILENCE) {

				LogFacade.w(TAG, "Auto silence triggered.");

				if (ringService.features.notification) {
					ringService.stopForeground(true);
				}

				// Notify the user that the alarm is silenced.
				if (ringService.features.alarmUri != null) {
					NotificationManagerFacade notificationManagerFacade = new NotificationManagerFacade(ringService);
					notificationManagerFacade.showSilencedAlarmNotification(ringService.features.alarmUri);
				}

				// Stopping the service leads to onDestroy, which stops and releases the player and
				// cancels vibration.
				ringService.stopSelf();
			}
		}
	}

	private AutoSilenceHandler autoSilenceHandler;

	/**
	 * Auto silence means scheduled automatic stop of this service after a
	 * preference determined number of minutes.
	 */
	private void enableAutoSilence() {

		// The delay is minutes converted to milliseconds with a long factor, so 5 minutes gives
		// 300000 ms; zero or a negative value leaves auto silence off.
		int autoSilenceInMinutes = PreferencesFacade.getAutoSilenceTime(getApplicationContext());

		if (autoSilenceInMinutes > 0) {
			if (autoSilenceHandler != null) {
				LogFacade.d(TAG, "Auto silence in " + autoSilenceInMinutes + " minutes.");
				autoSilenceHandler.sendMessageDelayed(autoSilenceHandler.obtainMessage(HANDLER_MESSAGE_AUTO_SILENCE),
						autoSilenceInMinutes * 60 * 1000L);
			}
		}
	}

	private void disableAutoSilence() {

		if (autoSilenceHandler != null) {
			autoSilenceHandler.removeMessages(HANDLER_MESSAGE_AUTO_SILENCE);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AlarmWakeLock.acquireCpuWakeLock(this);

		autoSilenceHandler = new AutoSilenceHandler(this);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		LogFacade.v(TAG, "Created.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			features.initialize(RingService.this, intent);
		}

		// Setup MediaPlayer instance.
		if (mediaPlayer == null) {
			// Created once per service instance and reused by later start commands; looping keeps
			// the tone playing until the service stops or auto silence fires.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(true);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		}

		// A reset happens only when it is requested and something is playing. Stop then reset
		// returns the player to idle, so the block below can load the new sound.
		if (features.resetMediaPlayer && mediaPlayer.isPlaying()) {

			mediaPlayer.stop();
			mediaPlayer.reset();
			// The reloaded player's onPrepared schedules its own auto silence and volume ramp.
			disableAutoSilence();
			if (isTicking()) {
				stopTick();
			}

			LogFacade.d(TAG, "Reset current mediaPlayer.");
		}

		// If a sound is already playing and no reset was requested, loading and vibration are
		// skipped and only the foreground notification step runs.
		if (!mediaPlayer.isPlaying()) {

			AssetFileDescriptor assetFileDescriptor = null;

			// No data, or the silent marker URI, skips loading, so the player stays idle and the
			// ring is silent apart from any vibration.
			if (intent != null && intent.getData() != null && !SILENT_RINGTONE_URI.equals(intent.getData())) {

				try {

					LogFacade.d(TAG, "Setting data source Uri: " + intent.getDataString());
					mediaPlayer.setDataSource(getApplicationContext(), intent.getData());
					mediaPlayer.prepare();

				}
				catch (Exception e) {

					LogFacade.w(TAG, "Try using system default ringtone as fallback ringtone");

					try {

						// Reset is needed because a failed setDataSource or prepare leaves the
						// player in a state that rejects a new source.
						mediaPlayer.reset();
						mediaPlayer.setDataSource(getApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);
						mediaPlayer.prepare();

					}
					catch (Exception e3) {

						LogFacade.w(TAG, "Try using in app resource fallback ringtone");

						try {

							mediaPlayer.reset();

							assetFileDescriptor = getResources().openRawResourceFd(R.raw.fallbackring);

							if (assetFileDescriptor != null) {
								mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
										assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
								assetFileDescriptor.close();
							}
							mediaPlayer.prepare();

						}
						catch (Exception e2) {

							// Last resort: vibrate so the alarm is never silent.
							LogFacade.e(TAG, "Failed to play fallback ringtone", e2);
							if (vibrator != null) {
								vibrator.vibrate(new long[] { 0, 1000, 1000 }, 1);
							}
						}
					}
				}
			}

			if (vibrator != null && features.vibrate) {
				// The pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms. Repeat index 1
				// loops the on/off pair until cancel in onDestroy.
				vibrator.vibrate(new long[] { 0, 1000, 1000 }, 1);
			}
		}

		// Start foreground notification
		if (features.notification) {

			Context applicationContext = getApplicationContext();

			if (applicationContext != null) {
				NotificationManagerFacade notificationManagerFacade = new NotificationManagerFacade(applicationContext);
				startForeground(notificationManagerFacade.getNotificationIdRing(),
						notificationManagerFacade.createRingServiceNotification(applicationContext));
			}
		}

		// START_REDELIVER_INTENT makes the system recreate the service after a kill with the
		// intents it was started with, so the alarm rings again; earlier features are kept across
		// start commands.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starting from silence, 2 × the ramp time ticks are scheduled 500 ms apart. A ramp time
		// of 10 gives 20 ticks, with the last one about 9.5 s after playback starts.
		if (features.autoIncreaseVolume) {
			mp.setVolume(.0f, .0f);
			startTick(2 * PreferencesFacade.getAutoIncreaseVolumeTime(RingService.this), 500);
		}
		mp.start();
		// Armed here, so the timeout counts from when the sound actually starts; a reset removes
		// the old message before the next prepare arms a new one.
		enableAutoSilence();

		LogFacade.d(TAG, "MediaPlayer started.");
	}

	@Override
	protected void onTick(int remaining) {

		// x grows from near 0 to 1 as remaining falls to 0, and y = (e^x − 1)/(e − 1) maps it onto
		// 0..1, rising slowly at first. With a ramp time of 10, the first tick has remaining 19,
		// giving x = 0.05 and y ≈ 0.03; the last has remaining 0 and y = 1.
		double x = 1 - (remaining / (2.0 * PreferencesFacade.getAutoIncreaseVolumeTime(RingService.this)));
		float y = (float) ((Math.exp(x) - 1) / (Math.exp(1.0) - 1));

		if (0.0f <= y && y <= 1.0f) {
			mediaPlayer.setVolume(y, y);
		}
		else {
			// A value outside 0..1 ends the ramp instead of being applied.
			stopTick();
		}

		LogFacade.d(TAG, "onTick with volume: " + y);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		LogFacade.e(TAG, "Error occurred while playing audio.");

		Toast.makeText(getApplicationContext(), R.string.cannot_play_media_file, Toast.LENGTH_SHORT).show();

		mp.reset();

		if (isTicking()) {
			stopTick();
		}

		// Returning true marks the error as handled, so no completion callback follows. After
		// reset, the player stays idle until a later start command loads a sound.
		return true;
	}

	@Override
	public void onDestroy() {

		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;

			disableAutoSilence();
		}

		if (isTicking()) {
			stopTick();
		}

		if (vibrator != null) {
			vibrator.cancel();
		}

		// Released before super.onDestroy, which also clears any tick still pending in
		// TickerService.
		AlarmWakeLock.releaseCpuLock();

		super.onDestroy();

		LogFacade.d(TAG, "Ring service is destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
