/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every state change goes through setStatus. It
 * keeps the status in memory and also writes it to private SharedPreferences, so the static
 * helpers such as isExpanding can read it from any context. A loaded or expanded playlist is kept
 * in the static currentPlaylist, and SAVE and EXPAND read it from there, so they need an earlier
 * load or a setCurrentPlaylist call. Cancel intents skip the queue: onStartCommand flags the
 * service, marks the active store or builder cancelled, and stops the service.
 */
package com.normerio.billieeilishbestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService automatically stops itself when it finishes
public class Audio594721_PlaylistManager extends IntentService {
	private static final String MY_PKG_NAME = "com.normerio.billieeilishbestsongs";
	private static final String PLAYLIST_MANAGER_PKG = MY_PKG_NAME + ".Audio594721.";
	private static final String PLAYLIST_MANAGER_NAME = PLAYLIST_MANAGER_PKG + "PlaylistManager";
	/**
	 * The action strings sit under the package prefix plus "Audio594721.", but the extras below
	 * use only the package prefix, so the two sets of names do not share a namespace.
	 */
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PKG + "PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PKG + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PKG + "PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PKG + "PlaylistManager.action.EXPAND";

	public static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_PKG + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_PKG + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_PKG + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = PLAYLIST_MANAGER_PKG + "PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_PKG + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String MAX_AGE_MILLISECS_EXTRA = MY_PKG_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = MY_PKG_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = MY_PKG_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = MY_PKG_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = MY_PKG_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String FILENAME_EXTRA = MY_PKG_NAME + ".PlaylistManager.extra.FILENAME";

	public static final String STATUS_EXTRA = MY_PKG_NAME + ".PlaylistManager.extra.STATUS";

	public static final String PLAYLIST_ID_EXTRA = MY_PKG_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String SAVE_AFTER_EXPANDING_EXTRA = MY_PKG_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.Builder playlistExpander;

	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance for as long as the process lives, and each
	 * new instance reads the same playlist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Audio594721_PlaylistManager() {
		super("Audio594721_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the freshness check off in loadPlaylist, so any stored playlist counts
	 * as fresh. Without this extra, onHandleIntent uses one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio594721_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, store failure, stale data, a missing file or an I/O error, and the
	 * status says which of the last four it was (a store failure is ERROR_LOADING). Only the FRESH
	 * path notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// The time is taken before the load, so the time the load takes does not count
				// toward the playlist's age.
				final long currentTimeMillisecs = System.currentTimeMillis();

				playlistStore.load(this, filename);

				if (playlistStore.isCancelled()) {
					// Returns no result
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with a one-day limit (86,400,000 ms) and a timestamp from two hours
					// ago, the age is 7,200,000 ms, so the playlist is FRESH. A timestamp later
					// than now gives a negative age, which counts as STALE unless the limit is 0
					// or less.
					final long ageMillisecs = currentTimeMillisecs - playlistStore.timestampMillis;
					if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
						result = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Uses the same preferences file that persistStatus writes, so every status set by a
		// running instance can be seen here.
		final SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				// The stored name must match a PlaylistStatus constant, because valueOf throws on
				// any other name. The contains check means a missing key leaves the status
				// UNKNOWN.
				result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getPreferenceKeyPrefix() {
		return PLAYLIST_MANAGER_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename or a missing playlist is reported as a save error, and no store is
		// created.
		if ((playlist == null) || (filename == null) || (filename.equals(""))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// The SAVED broadcast goes out only after save returns without an IOException, so
				// receivers never see SAVED for a write that failed.
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;

		// Writes on every change with commit, which blocks until the preferences are written.
		persistStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the failure kind from this extra. It carries whatever status was set just
		// before the call, for example ERROR_SAVING or CANCELLED_EXPANDING.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left running, so that destroying the service does not cancel a
		// write.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
		}

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request != null) {
			final String action = request.getAction();
			String filename;
			// Applies only when a LOAD intent has no max-age extra.
			final long defaultMaxAgeMillisecs = DateUtils.DAY_IN_MILLIS;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				filename = request.getStringExtra(FILENAME_EXTRA);

				final long maxAgeMillisecs = request.getLongExtra(MAX_AGE_MILLISECS_EXTRA, defaultMaxAgeMillisecs);

				if ((filename == null) || (filename.equals(""))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel signal overrides the load result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent intent = new Intent();
						intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(STATUS_EXTRA, status.name());
						intent.putExtra(FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(intent);
					} else {
						if (playlist != null) {
							final Intent intent = new Intent();
							intent.setAction(PLAYLIST_LOADED_BROADCAST);
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast is sent, so a receiver that calls
							// getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;

							intent.putExtra(FILENAME_EXTRA, filename);
							intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(intent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist original = currentPlaylist;

				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;

					final String playlistId = original.id;

					int filesResId = request.getIntExtra(FILES_RES_ID_EXTRA, 0);
					int titlesResId = request.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = request.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = request.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					filename = request.getStringExtra(FILENAME_EXTRA);

					// An empty filename turns saving off. A null filename still lets the boolean
					// extra decide, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && request.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					// The cancelled flag is checked before any resource arrays are read, so a
					// cancel that has already arrived skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						if (original != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlist = null;
								// The builder keeps the original id and name. Folder and modes are
								// copied below, so the expanded playlist only adds the tracks from
								// the four resource arrays.
								playlistExpander = new Playlist.Builder(original.id, original.name);
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.folder = original.folder;
									playlistExpander.updateMode = original.updateMode;
									playlistExpander.shuffleMode = original.shuffleMode;
									playlistExpander.repeatMode = original.repeatMode;
									playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// The builder's own cancel state is checked first, because a cancel during
					// build can leave a non-null playlist that must not be published.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent intent = new Intent();
							intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(intent);
						}

						if (saveAfterExpanding) {
							// Saves under the filename from the request once the expanded playlist
							// has been broadcast and made current.
							savePlaylist(playlist, request.getStringExtra(FILENAME_EXTRA));
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Also set inside savePlaylist, so isSavingOrExpanding is already true before the
				// argument checks there run.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, request.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, not behind the queued work, so a
		// load or expand in progress can see the cancel.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}


			// The intent is still passed to super, which queues it, and onHandleIntent does
			// nothing with ACTION_CANCEL.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
