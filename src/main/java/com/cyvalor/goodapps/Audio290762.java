/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of player controls, and drives
 * playback through a bound AudioService by sending it play, pause, stop, previous and next
 * intents. The playlist is either built directly from string-array resources or, when it is
 * expandable, loaded or expanded by Audio290762_PlaylistManager, whose local broadcasts swap the
 * new playlist in and hand it to the service. onStart binds AudioService and AudioCacheService and
 * registers three local receivers, and onStop undoes all of them, so those links exist only while
 * the activity is started. Audio service broadcasts drive the seek bar, time labels, title and
 * play/pause buttons, while a background PlaylistCacheTask brings each item's cache state in line
 * with the files on disk and with the player. Context menus set ringtones after permission checks,
 * share text, download or delete cached copies, and show track info through progress dialog 3,
 * which is followed by info dialog 2.
 */
package com.cyvalor.goodapps;

import android.Manifest.permission;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvalor.goodapps.TrackInfoFetcher.AudioCallback;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every player button. refreshList passes it to
 * AudioListAdapter as both the item-click and the context-menu listener, so list taps arrive in
 * onItemClick and menu building arrives in onItemContextMenu.
 */
public class Audio290762 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    /**
     * -1 means the label has not been looked up yet; onCreate fills it once from AppInfoHelper.
     * Both share paths use it to put the app name into the text when there is nothing better to
     * say.
     */
    int appLabelId = -1;

    // The code that was requested which needed WRITE_EXTERNAL_STORAGE
    private int pendingRequestCode = -1;
    // The track index that was requested which needed WRITE_EXTERNAL_STORAGE
    private int pendingTrackIndex = -1;

    /**
     * Holds the last swatch colour reported by onToolbarSwatchReady, which also paints the
     * music-controls bar with it.
     */
    private int toolbarColor;
    private static boolean shareMenuDefault = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Xml-defined views
    private TextView currentTimeView;
    /**
     * The time and title views are looked up lazily by their setter methods the first time those
     * setters need them, so early calls before inflation simply do nothing.
     */
    private TextView totalTimeView;
    /**
     * Reset to null in playTrack and onStop. updatePlaybackUi treats a null value as "title not
     * shown yet" and then fetches the now-playing text from the service again.
     */
    private TextView trackTitleView;
    /**
     * Found again on every updatePlaybackUi call and cleared in onStop. progressUpdater checks it
     * for null, so clearing it also stops the once-a-second chain.
     */
    private SeekBar seekBar;
    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons swaps them and finds
     * them again if they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Button icon colors
    private int textColor = 0xDFFFFFFF;
    /**
     * The dimmed colour for the shuffle and repeat indicators in their off state, derived from
     * textColor in applyToolbarTheme. The indicators use textColor when a mode is on.
     */
    private int iconColor = 0xDFFFFFFF;

    // The playlist we're using to build our list and for the service
    // We keep the playlist here and send it to the service some time after
    // (not necessarily the same time) we update the UI list.
    private Playlist playlist;

    // Broadcast receivers
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers one
     * only when the field is null, and onStop unregisters it and nulls it, so repeated starts
     * never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Toast for shuffle and repeat messages
    private Toast toast = null;

    private CacheSession loadTask;

    // Player type, read from the podcast preferences in onStart()
    private PlayerType streamType = PlayerType.STREAM;

    // Audio service
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart arriving before the connection
     * callback does not bind again. serviceBound becomes true only once the callback runs; onStop
     * clears both flags.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder's serviceReference when the connection comes up and nulled in
     * onDestroy. Almost every use checks it for null, because the list and buttons can be used
     * before the service is connected.
     */
    private AudioService audioService;
    /**
     * Order matters on connect: the UI is refreshed first, then the playlists are reconciled, then
     * any auto-play request is honoured. By the time auto-play runs, the service therefore holds
     * either our playlist or the one it was already playing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the LocalBinder returned by both services. The null checks that follow
            // cover the case where the reference it holds yields nothing.
            LocalBinder localBinder = (LocalBinder) binder;
            audioService = (AudioService) localBinder.serviceReference.get();
            serviceBound = true;
            // At this point isPlayingCurrentPlaylist still compares our playlist with whatever the
            // service already held, so a service busy with another playlist makes the controls
            // look disconnected.
            updatePlaybackUi();
            // A service that is already paused on this playlist produces no state-change broadcast
            // for a newly bound activity, so the blinking time display is started here instead.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // If the service holds no tracks it simply takes ours. If it plays the same playlist,
            // we adopt its object. If it plays a different playlist it is left alone, and ours is
            // only displayed.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Sharing one Playlist object means that index moves and mode changes made by
                    // either the activity or the service are seen by both. The adapter is
                    // repointed so it draws the same object.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Same playlist as the service's: use the service's object so both stay in sync.
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Start the requested track, if any.
                // As in the list refresh: playback that runs, or is paused on this playlist, goes on.
                boolean playerIdle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // The explicit track from the launch intent's "AutoPlayTrack" extra wins over
                // autoPlayFirst. Both requests are consumed here whether or not playback actually
                // starts, so a later refreshList cannot start anything again.
                if (autoPlayTrack >= 0) {
                    if (playerIdle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (playerIdle) playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are drawn from the modes stored in the audio preferences, which take
            // priority over the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops. bindRequested stays true, so onStart will not bind again
            // until onStop has reset both flags.
            serviceBound = false;
        }
    };

    // Cache service
    private boolean cacheBindRequested;
    /**
     * cacheBindRequested holds bindService's return value, so a failed bind is tried again on the
     * next onStart and is never passed to unbindService. cacheConnected follows the connection
     * callbacks.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private Audio290762.PlaylistCacheTask cacheTask;
    /**
     * Each connection to the cache service starts a fresh PlaylistCacheTask; onStop cancels it
     * before unbinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;
            audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
            cacheConnected = true;

            // switchFile runs before mergeAndDelete, so the merge of the activity-specific file
            // happens while audio_cache.dat is already the selected file.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio290762_cache.dat");

            // Keep the cache states in sync with the player.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio290762.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            loadTask = null;
        }
    };

    // Blink helpers
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible. It starts false, so the first tick hides the time, the
            // second shows it, and so on. stopBlinking forces the view visible again afterwards.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Repeats every 1000 ms only while the service reports playing. Once paused or stopped
            // the chain ends, and updatePlaybackUi restarts it. A position of -1 means "unknown"
            // and is shown as 0:00.
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Phase of the blink: false means the next tick hides the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it from the
     * track-info code run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * True only for a fresh launch that did not come from the notification. It is cleared once an
     * auto-play attempt has been made in refreshList or onServiceConnected.
     */
    private boolean autoPlayFirst;

    /**
     * needRefreshAction decides whether the refresh menu item is kept, and playlistIsExpandable
     * whether onStop saves the playlist and onRestart reloads it. Both survive recreation through
     * the instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    private boolean retainingInstance;

    // Track info
    private boolean startProgressWhenReady;
    /**
     * Null whenever the refresh action is removed from the menu. startProgressWhenReady remembers
     * an animation requested before this item existed, and onCreateOptionsMenu starts that
     * animation once the item is found.
     */
    private MenuItem refreshItem;
    /**
     * The item whose info is being fetched. It is set when track info is chosen and cleared when
     * the lookup ends or is cancelled. It is saved in the instance state so that onCreate can tell
     * that a lookup was in progress.
     */
    private AudioItem gettingTrackItem;
    /**
     * Inflated by onCreateDialog(2). prepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and dropped by showTrackInfo and clearTrackInfo.
     */
    private InfoLoadingTask trackInfoTask;
    /**
     * Written by Audio290762TrackInfoCallback.onError, read by isNewUri, and volatile because the
     * writer and the reader may run on different threads. Holding a URI here makes later info
     * requests for that stream skip the network lookup.
     */
    private volatile String lastBadUri;
    /**
     * The dialog 2 contents. prepareDialog hides the heading, line and text of any section whose
     * value is null or empty.
     */
    private String trackInfoTitle;
    private String trackInfoAlbum;
    private String trackInfoArtist;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;
    /**
     * Saved from the dialog's ScrollView on state save and applied again after layout in
     * prepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should show its data; prepareDialog(2) returns without touching
     * the view when it is false. The OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no explicit track was requested. Any value of 0 or more is consumed once by
     * refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * The last text passed to setTrackTitle, even when the view was missing. It is saved across
     * recreation and compared with the no_track string to decide whether a title is being shown.
     */
    private String statusText;
    /**
     * These gate both the context-menu entries added in onItemContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification sound and alarm sound. The pending
     * fields are stored first so that the rationale dialog and onRequestPermissionsResult know
     * which track and type to use. If permission is already held, the sound is set immediately and
     * the pending fields are cleared.
     */
    private void requestStorageAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not yet granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {
                // It was denied before. Explain why it is needed first.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the pending field rather than the parameter; both hold the
                                // same code here because it was stored at method entry.
                                ActivityCompat.requestPermissions(Audio290762.this,
                                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // First time request
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Reached only when the storage permission is already granted; other codes do nothing
            // but still clear the pending values.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The callback carries back the code given to requestPermissions, but not the track index, so
     * pendingTrackIndex supplies it. Whatever the outcome, the pending values are cleared at the
     * end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, which happens when the request is interrupted, counts as
                // not granted, and nothing is set.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes other than 1 to 3 belong to the base class, though the pending values are
                // still reset afterwards.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // Reset the pendings
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the shared text. It starts with "title (album, artist, year)", keeping only the parts
     * that are present, and then adds the URI when the item allows sharing it. For example, title
     * "Song", no album, artist "Band" and year "1999" gives "Song (Band, 1999)". An item without a
     * title falls back to its bare URI. Null or empty input returns "" rather than a bare
     * listening_to sentence.
     */
    private String getListeningText(AudioItem item) {
        String listening = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album comes first, and each later part is prefixed by ", " only after an earlier
                // part; the if/else chain keeps the parentheses from starting with a comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is appended only for shareable items. The untitled branch below uses the
                // URI without this check.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listening = title;
            } else {
                // Without a title, the raw URI becomes the whole text if one exists; otherwise
                // listening stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listening = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to format string only when something was found.
        return listening.length() > 0 ? getString(R.string.listening_to, listening) : "";
    }

    /**
     * The manager reports back through local broadcasts: PLAYLIST_LOADED adopts the file, and
     * PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist. maxAge is in milliseconds;
     * onCreate and onRestart pass DateUtils.DAY_IN_MILLIS, which is 86,400,000.
     */
    private void loadPlaylist(long maxAge) {
        // Tell our playlist manager to load our saved playlist if it is not older than maxAge.
        Intent intent = new Intent("com.cyvalor.goodapps.Audio290762.PlaylistManager.action.LOAD", null,
                Audio290762.this, Audio290762_PlaylistManager.class);
        // The same file name is used by savePlaylist and expandPlaylist, so a load reads what
        // those wrote.
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290762_playlist.json");
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Negative positions, such as a row that no longer has an adapter position, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the track position as its item ID and its action as the group ID, and
     * onContextItemSelected decodes both. An invalid position produces no entries at all.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Group 6 is track info. It is offered only when an item exists, while the
                    // sound and share entries below are still offered for a null item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs telephony, since startSetRingtone refuses ringtones on
                // devices without a phone type.
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item ID carries the track position and the group ID the action. An ID of -1 goes
     * straight to the base class. Known groups that do nothing fall through break to the final
     * return true, so they still count as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case 1:
                // Setting a system sound needs WRITE_SETTINGS first. If that is missing, the user
                // is sent to the system screen, and onActivityResult resumes with
                // requestStorageAndSet.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String listening = getListeningText(item);
                            // Falls back to the app name when the item has neither a title nor a
                            // URI to describe it.
                            if (listening.length() == 0) {
                                listening = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else {
                            Toast.makeText(Audio290762.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Always returns true, even when no item exists and no dialog appears.
            case 6:
                // Show track info. The progress dialog starts the task that loads it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // showDialog(3) builds the progress dialog, and onPrepareDialog then calls
                        // prepareDialog(3), which starts the lookup for this item.
                        gettingTrackItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the track and asks for playback afterwards. The PLAY intent for
            // AudioService is wrapped in a PendingIntent and handed to the cache service together
            // with the download request, so starting it is left to that service. Live streams
            // cannot be downloaded and simply break out.
            case AudioListAdapter.GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isCacheable()) {
                        if (selected.type.isLiveStream()) break;
                        // A fresh request code per tap matters because PendingIntent.getService
                        // with flags 0 returns an existing PendingIntent when the intent and
                        // request code match, and extras do not take part in that match. Without a
                        // new code, two taps could share a PendingIntent carrying the first
                        // track's index.
                        int pendingRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;

                        // Create the play intent
                        String title = selected.title;
                        // PLAYER_TYPE 0 is the same value that onClick and onStart send.
                        Intent playIntent = new Intent("com.cyvalor.goodapps.audio.action.PLAY", null,
                                Audio290762.this, AudioService.class);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio290762_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cyvalor.goodapps.extra.TITLE", title);
                        }
                        // A separate PendingIntent, also with its own code, lets whoever fires it
                        // start the manager's load of the same JSON file.
                        Intent loadIntent = Audio290762_PlaylistManager.createLoadIntent(this, "Audio290762_playlist.json");
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        // Checked for null below; if it is missing, a toast is shown and no
                        // download is queued.
                        PendingIntent playPendingIntent = PendingIntent.getService(Audio290762.this,
                                pendingRequestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with the PendingIntent attached as an
                            // extra.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selected.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DOWNLOAD", null,
                                        Audio290762.this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", selected.uri);
                                cacheIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(Audio290762.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // A download with AUTOPLAY false. It follows the same bound-or-intent split as above,
            // with no playback request attached.
            case AudioListAdapter.GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null && selected.isCacheable()) {
                        // Breaking here still ends in return true.
                        if (selected.type.isLiveStream()) break;
                        if (audioCacheService != null) {
                            audioCacheService.download(selected.uri);
                            return true;
                        } else {
                            Intent serviceIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DOWNLOAD", null,
                                    Audio290762.this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", selected.uri);
                            serviceIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback, so an unbound
            // service means nothing happens.
            case AudioListAdapter.GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                        return true;
                    }
                }
                break;
            // Both group IDs mean "play this row".
            case AudioListAdapter.GROUP_PLAY:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this very playlist and the row is its
            // current index; other rows fall through to return true with no effect.
            case AudioListAdapter.GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (playingCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio290762.this,
                                audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case AudioListAdapter.GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (playingCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio290762.this,
                                audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            // For the current track, playback seeks to 0 and the stored progress is cleared. For
            // any other row, only the cache service's stored progress is reset to 0, so that track
            // later starts from the beginning. The adapter redraws only when something changed.
            case AudioListAdapter.GROUP_PLAY_FROM_START:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean updated = false;

                    if (playingCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        updated = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        // This branch runs only when the row is not the one being played.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy. It uses the bound service when one is available, and
            // otherwise sends a DELETE intent carrying the URI.
            case AudioListAdapter.GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        } else {
                            Intent serviceIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DELETE", null,
                                    Audio290762.this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", selected.uri);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            // Unknown groups belong to the base class or to other menus.
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only after a break, including branches whose conditions failed.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio290762_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent can be reached under the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system WRITE_SETTINGS screen opened by requestWriteSettingsAndSet.
     * The result code is not used; the actual permission is read back with canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set. A dialog dismissed in the meantime would
                // have reset them to -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Can't write settings, cancel.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view ID. Play hands our playlist to the service before starting, so pressing
     * play always switches the service to this playlist. Previous and next drive the service only
     * when it plays our playlist; otherwise they move the local cursor so that the next play
     * starts there.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio290762.this,
                        audioService.getClass());
                // Play resumes at the playlist's own current index, or at 0 when there is no
                // playlist.
                intent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio290762.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio290762.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist())  {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio290762.this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Not playing our playlist: only the local current index moves, and the list
                // redraws to show the new selection.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio290762.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio290762.this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio290762.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap always toggles between the
            // two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows a
            // toast for the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The setup order matters: views and the RecyclerView come first so refreshList can attach an
     * adapter, then saved state is restored, and only then is the playlist chosen. The service
     * connection comes later, in onStart, and finishes any auto-play that refreshList could not do
     * yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio290762_activity_title);

        // inflate the player controls view
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The player bar is inflated into a ViewStub. NO_ID keeps the ID from the inflated layout
        // instead of assigning a new one, which matters because onToolbarSwatchReady finds the bar
        // by R.id.music_controls.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // player control buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Finish initializing references to xml-defined views
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip relayout of itself when only the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppInfoHelper.getAppLabelId(this);
        }

        // Restore from instance state
        boolean trackInfoShowing = false;
        // The local trackInfoShowing widens showingTrackInfo to include an info lookup that was
        // still in flight when the old instance was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AudioService - auto-play
        boolean fromNotification = false;
        // A missing extra gives -1, meaning no explicit track.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a brand-new launch that did not come from the notification auto-plays the first
        // track. A recreation after rotation, or a return from the notification, leaves the player
        // as it is.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // If the playlist manager is already loading or expanding, wait for its result.
        // Otherwise, load a new playlist.
        boolean newPlaylistLoad = !Audio290762_PlaylistManager.isLoadingOrExpanding(this);
        // A manager request is already running, so the manager's current playlist is shown until
        // its broadcast replaces it.
        if (!newPlaylistLoad) {
            // Until the running request reports, the list the manager already holds is shown.
            playlist = Audio290762_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }
            if (savedInstanceState == null) {
                // Chained assignment: both flags take the expandability result, but only on a
                // fresh start; a recreation keeps the values restored above.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio290762_track_types,
                        R.array.Audio290762_track_files);
            }

            // An expansion is still running, so the refresh animation is resumed; it is deferred
            // until the menu item exists.
            if (Audio290762_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // No request is running. An expandable playlist is loaded from its saved file, and a
            // fixed one is built from the resource arrays right away.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio290762_track_types,
                    R.array.Audio290762_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Load the saved playlist: up to one day old, or with no age allowance while track info is shown.
                long maxAge = (showingTrackInfo || trackInfoShowing) ? 0L : DateUtils.DAY_IN_MILLIS;
                // maxAge is 0 when track info was shown or being fetched, and one day (86,400,000
                // ms) otherwise.
                loadPlaylist(maxAge); // 24 hours
            } else {
                // Build the playlist from the track resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The storage key and ID match those used by expandPlaylist, so a built playlist
                // and an expanded one carry the same identity.
                builder.storageKey = "Audio290762/playlist_773625_712673_290762";
                builder = builder.fromResources(this, R.array.Audio290762_track_files, R.array.Audio290762_track_titles,
                        R.array.Audio290762_track_descriptions, R.array.Audio290762_track_types);
                // Shuffle and repeat come from the stored preferences, so a rebuilt playlist keeps
                // the user's last choice.
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // At this point the service is normally not bound yet, so refreshList attaches the
                // adapter but skips auto-play, which onServiceConnected then performs.
                refreshList();
            }
        }

        // Use the music stream volume for the volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The same ad call runs again from onDelayedAdLoad.
        AdHelper.loadContentAd(Audio290762.this, layout);

        // Remember the current display rotation
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        // Recorded once here; getDefaultDisplay may return null, in which case the -1 default
        // stays.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means "derive the text colour from the toolbar theme attribute".
        applyToolbarTheme(-1);
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as ours.
     * Every control that must act only on our playback checks this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (Android M), WRITE_SETTINGS is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a known PHONE_TYPE_NONE counts as having no telephony; a missing TelephonyManager is
     * treated as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request first so onActivityResult can continue with it. A negative answer
     * or a cancel clears it.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page of this app's own package; the
                        // result returns under request code 50.
                        intent.setData(Uri.parse("package:com.cyvalor.goodapps"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. Back
     * or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // A plain dialog with no state kept, so a new one is built on every call.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Managed dialogs: onCreateDialog runs only the first time an ID is shown, and onPrepareDialog
     * runs before every showing. Dialog 3 is removed with removeDialog after each lookup, so the
     * next request builds it again and prepareDialog starts a new task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // trackInfoView is replaced only when dialog 2 is created. Later showings reuse
                // it, and prepareDialog refills its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            // Indeterminate because the lookup tasks report no progress.
            case 3:
                // Track info progress indicator.
                ProgressDialog progressIndicator = new ProgressDialog(this);
                progressIndicator.setMessage(getString(R.string.getting_track_info));
                progressIndicator.setIndeterminate(true);
                // Cancelling the dialog cancels the task with interruption allowed, drops the
                // item, and removes the dialog so the next request starts clean. If no task is
                // running, nothing happens.
                progressIndicator.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancel it and tell it to stop.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            // Without removal, the cached dialog would be shown again without
                            // onCreateDialog running.
                            removeDialog(3);
                        }
                    }
                });
                return progressIndicator;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reloads the content ad into the same layout once the base class reports that the delayed
     * load is due.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Audio290762.this, layout);
    }

    /**
     * Cancels any running metadata task before teardown so it does not finish against a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        // Only the reference is dropped; unbinding happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the list's scroll position and the playlist's playback state each time the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Resets the shown track info before a callback class fills it in. The lookup has ended, so
     * its task and item are dropped, as showTrackInfo does.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Rebuilds the options menu once the info state changes.
     */
    void updateShowInfoActions() {
        // Forces onCreateOptionsMenu and onPrepareOptionsMenu to run again.
        supportInvalidateOptionsMenu();
    }

    /**
     * Fills the info dialog's view (dialog 2) from the trackInfo fields; the track-info callback
     * classes call it.
     */
    void setTrackInfoView() {
        // prepareDialog(2) fills the view only when showingTrackInfo is already true and
        // trackInfoView exists; otherwise the call does nothing.
        prepareDialog(2);
    }

    /**
     * Delegates to prepareDialog so the same filling logic serves both the system's prepare call
     * and direct calls from the callback classes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /**
     * For ID 2, copies the trackInfo fields into the info view. For ID 3, starts the lookup that
     * matches the item's kind. Any other ID is ignored.
     */
    private void prepareDialog(int id) {
        if (id == 2) {
            // Dialog 2 can be prepared by the system before any info exists; the flag keeps stale
            // or empty data from being drawn.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // Show all nonempty metadata elements.
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A missing title is replaced by the track_has_no_title string, while the other
            // sections are hidden instead.
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist, album, year, Shoutcast and description each have a heading, a divider line
            // and a text. All three are shown together when the value is non-empty and hidden
            // together otherwise.
            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // The description also restores the scroll offset, since it is the only section that
            // can be long enough to scroll.
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // Set the position after a delay so it has a chance to layout.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling earlier could be clamped to the old height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A stream URI that failed before is answered at once with empty info, and no lookup
            // is made.
            if (gettingTrackItem != null) {
                // We have an item to get the info for. Start the task.
                // Live streams, assets and other files each use their own metadata task.
                if (gettingTrackItem.type.isLiveStream()) {
                    // Skip the lookup for a stream that already failed.
                    if (!isNewUri(gettingTrackItem.uri)) {
                        // showTrackInfo removes dialog 3 and shows dialog 2, so the progress
                        // dialog never hangs for a known-bad stream.
                        this.showTrackInfo(gettingTrackItem, TrackInfo2.empty());
                        return;
                    }
                    final AudioItem item = gettingTrackItem;
                    this.gettingTrackItem = item;
                    // The stream lookup ends in showTrackInfo, so the progress dialog is always
                    // replaced by the info dialog, with empty info when the lookup fails.
                    Audio290762TrackInfoCallback cb = new Audio290762TrackInfoCallback(this, item);
                    // Kept in trackInfoTask so a cancel of the progress dialog, or onDestroy, can
                    // stop it.
                    MetadataFetchTask metadataTask = new MetadataFetchTask(cb);
                    trackInfoTask = metadataTask;
                    // The lookup reads the stream URL itself.
                    metadataTask.execute(new String[]{item.uri});
                } else {
                    final AudioItem item = gettingTrackItem;
                    this.gettingTrackItem = item;
                    // The file's tags (artist, album, year) are shown with the item's own fields.
                    Audio290762LoadCallback cb = new Audio290762LoadCallback(this, item);
                    // Assets are opened by file descriptor, read from the app's assets under the
                    // playlist folder.
                    if (item.isAsset()) {
                        // Asset item. Get the AssetFileDescriptor and use that.
                        AssetMetadataTask assetTask = new AssetMetadataTask(cb);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String samplePath = playlist.folder;
                            // With folder "audio" and URI "a.mp3", the asset path becomes
                            // "audio/a.mp3". A null or empty folder leaves the URI as is.
                            if (samplePath != null && !"".equals(samplePath)) {
                                fileName = samplePath + "/" + fileName;
                            }
                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor, such as a missing file. The catch then shows the item's
                            // own fields.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                // Show the info that the item itself has.
                                handler.post(new Audio290762ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Any other file is read over HTTP from its URI.
                        HttpInfoTask httpTask = new HttpInfoTask(cb);
                        trackInfoTask = httpTask;
                        httpTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item, nothing to show.
                if (handler != null) {
                    // Posted rather than run inline, so the dialog change happens after the
                    // current prepare call has returned.
                    handler.post(new Audio290762UnableToGetInfoTask(this));
                }
            }
        }
    }

    /**
     * The share and refresh items are added or removed here, so every invalidate rebuilds them
     * from the current flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only while the action is wanted. A pending animation request
        // (startProgressWhenReady) is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items this method handles return true. Anything left unhandled is offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This action always answers with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Sends the stop intent only when a service is bound, but reports the item as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio290762.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Expand the playlist again and save it.
                savePlaybackState();
                // Saves the scroll position and playback state first, then asks the manager to
                // rebuild the playlist. The result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the service's now-playing text and the playing item's shareable URI. Only
            // without a loaded track does it describe our playlist's current item. It always ends
            // with some text, and falls back to the app name.
            case R.id.share: {
                String listening = "";
                if (audioService != null && audioService.hasTrack()) {
                    listening = audioService.getNowPlayingText();
                    // The no_track placeholder is treated as "nothing playing", so it is never
                    // shared.
                    if (listening != null && listening.length() > 0 &&
                            !listening.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, listening);
                    } else {
                        listening = "";
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += playingItem.uri;
                    }
                } else {
                    // -1 means no current item, in which case the text stays empty and the
                    // fallback below applies.
                    if (playlist != null && playlist.getCurrentIndex() != -1)  {
                        listening = getListeningText(playlist.getCurrentItem());
                    }
                }
                if (listening.length() == 0) {
                    listening = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the checked entries in the shuffle and repeat submenus from the stored modes each
        // time the menu is about to show.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem selectedModeMenuItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedModeMenuItem != null) {
                    selectedModeMenuItem.setChecked(true);
                }
            }
        }
        // id starts as repeat_mode_off, so any mode without a case still checks "off".
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedModeMenuItem = subMenu.findItem(id);
                if (selectedModeMenuItem != null) {
                    selectedModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable playlist reacts to a restart. An EXPANDED status expands again; a SAVED
     * status loads the file if it is at most one day old. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload our playlist if it's subject to expansion.
        if (playlistIsExpandable) {
            // Called only inside the expandable branch, so fixed playlists never trigger it.
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio290762_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 24 hours
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The flag is set when the system retains state across a configuration change and cleared
     * again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match the ones onCreate reads back. The scroll offset is taken live from the dialog
     * only while it is shown; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A lookup in flight is saved so the next onCreate can treat track info as showing.
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binding and receiver registration are guarded by their flags and fields, so repeated starts
     * without a stop do not duplicate them. updatePlaybackUi at the end shows the disconnected
     * state until the connection callback arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current stream mode setting.
        streamType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed.
        // onServiceConnected then reconciles playlists and auto-plays.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.cyvalor.goodapps.audio.action.START", null, Audio290762.this, AudioService.class);
            intent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the AudioCacheService; its connection starts the cache-sync task.
        if (!cacheBindRequested) {
            // Stored so that a failed bind is retried on the next start and skipped by onStop.
            cacheBindRequested = bindService(new Intent("com.cyvalor.goodapps.AudioCache.action.START", null,
                    Audio290762.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen to the AudioService
        if (audioServiceReceiver == null) {
            // Matches the five broadcast actions that AudioServiceReceiver handles.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.cyvalor.goodapps.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.cyvalor.goodapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.cyvalor.goodapps.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.cyvalor.goodapps.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.cyvalor.goodapps.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        // Listen to the SetRingtoneService
        if (setRingtoneReceiver == null) {
            // Ringtone results are received while the activity is started.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_SET");
            audioServiceIntentFilter.addAction("com.cyvalor.goodapps.SetRingtoneService.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, audioServiceIntentFilter);
            }
        }

        // Listen to the playlist manager
        if (playlistManagerReceiver == null) {
            // Covers the five manager outcomes handled by PlaylistManagerReceiver.
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved only when the manager is neither saving nor expanding, so
     * two writes to the playlist file never overlap. The cache task is cancelled before its
     * service is unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio290762_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop maintaining cache.
        if (cacheTask != null) {
            // Cancelling with interruption allows the per-item loop in doInBackground to stop
            // early through its isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect the AudioCacheService
        if (cacheBindRequested) {
            // Unbinds only when bindService succeeded, and clears both flags so the next onStart
            // binds again.
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheConnected = false;
        }

        // Disconnect the AudioService
        if (serviceBound || bindRequested) {
            // A pending bind is undone too, because the connection may still be on its way.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release text views.
        trackTitleView = null;
        // With seekBar null, progressUpdater stops rescheduling, and the next updatePlaybackUi
        // looks the views up again.
        seekBar = null;

        // Make sure progress indicators don't linger.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found, so the bar keeps its colour. textTheme goes to
     * applyToolbarTheme, where -1 again means "derive it from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textTheme) {
        // Use this to highlight the toolbar
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textTheme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * textColor comes from the given theme colour or from the toolbar theme's contrast colour.
     * iconColor is then its inactive variant, used for the shuffle and repeat icons. If the theme
     * attribute is missing and -1 is passed, textColor keeps its previous value, which is
     * initially 0xDFFFFFFF.
     */
    private void applyToolbarTheme(int textTheme) {
        if (textTheme == -1) {
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textTheme = ThemeAttributes.getContrastColor(ThemeAttributes.getThemedContext(this, themeId));
                textColor = textTheme;
            }
        } else {
            textColor = textTheme;
        }
        iconColor = textColor;

        // Looked up again so iconColor is derived even when a textTheme was passed in.
        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, themeId), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(textColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(textColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in their "off" colour; updateShuffleIndicator and
        // updateRepeatIndicator repaint them when a mode is on.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTimeTextView = (TextView) findViewById(R.id.time_total);
        if (trackTimeTextView != null) {
            trackTimeTextView.setTextColor(textColor);
        }
    }

    /**
     * A null URI counts as not new, so a stream without a URI gets empty info with no lookup.
     */
    private boolean isNewUri(String pathOrUrl) {
        return pathOrUrl != null && !pathOrUrl.equals(lastBadUri);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file exists at the
     * path the service gives for it. The cache task uses it to confirm cached flags.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Caches the view after the first successful lookup. Calls made before the controls are
     * inflated do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps in the new playlist, so the RecyclerView
     * keeps its adapter across reloads. It then restores the scroll position saved by
     * savePlaybackState and makes any pending auto-play attempt.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio290762));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The "listIndex" key is the first fully visible row written by savePlaybackState; 0
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            // Restore the last list index - actually the index of the top item.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play the requested track (or the first one) unless the service is busy with this playlist.
        if (playlist != null && audioService != null) {
            // Without a bound service or a playlist this whole block is skipped and the requests
            // stay pending for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The same rule as onServiceConnected: start only if the player is stopped, or
                // paused on some other playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            } else {
                // No request pending, so there is nothing to clear.
                return;
            }
            // Cleared after either auto-play attempt, including one that did not start playback.
            autoPlayFirst = false;
        }
    }

    /**
     * Moves our playlist's cursor first, so both the adapter and the service see the new index.
     * Playback starts only when the adapter has an item at that position and the service is known;
     * otherwise only the cursor moves.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio290762.this,
                        audioService.getClass());
                intent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", position);
                // The service receives the shared Playlist object and the track index, with no
                // PLAYER_TYPE extra.
                startService(intent);

                // Look the title view up again on the next update.
                trackTitleView = null;

                // If the connection dropped, binding again with the same intent lets
                // onServiceConnected refresh the UI once it reconnects.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, where -1 means none is fully visible and becomes 0,
     * together with the playlist's state name and current index. commit writes synchronously, so
     * the values are on disk when onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name wins whenever preferences are available. The playlist, then the service,
     * then SEQUENTIAL are consulted only if no mode was read. valueOf throws
     * IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Mirrors getShuffleMode, with key REPEAT_MODE and default OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named preferences file rather than getPreferences, so these modes are kept apart from the
     * activity's own list-position preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.cyvalor.goodapps.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Clears the task fields at once and posts the dialog swap to the handler. Posting lets the
     * method be called from a callback that is still inside a prepare or task-completion call.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The identity check against TrackInfo2.empty() relies on the callers passing
                    // that exact object when they have nothing. Any other TrackInfo2 counts as real
                    // stream data.
                    if (info != null && info != TrackInfo2.empty()) {
                        // Example: an item titled "Radio" whose stream reports "Song" gets the
                        // title "Radio", two line separators, then "Song". An empty stream title
                        // leaves only "Radio".
                        String line = System.getProperty("line.separator");
                        trackInfoTitle = (info.getTitle().length() > 0)
                                ? item.title + line + line + info.getTitle() : item.title;
                        // The status block has five lines: online or offline (any non-zero status
                        // means online), current and unique listeners, the peak, the maximum, and
                        // the bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + line +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + line +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                line +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No stream info. Show only what the item has.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Tag fields are blanked because streams have none; the item's own description
                    // is kept.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be true before showDialog(2), because prepareDialog(2) leaves
                    // the view untouched while it is false.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Two states. When the service plays our playlist, the seek bar, times, title and buttons
     * mirror the service. Otherwise everything is reset to a disconnected look and the list
     * redraws.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar's maximum is the service's duration, so progress values are positions
            // in the same unit that seekTo takes.
            if (audioService != null && isPlayingCurrentPlaylist()){
                // We've bound to the service, so we can directly update the UI.

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Title not set yet. Get it from the service.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Asks the service for the title only when none is shown yet, so a title
                        // set by a broadcast is not overwritten.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    // -1 from the service means "no position", shown as 0:00 with the bar at the
                    // start.
                    if (position == -1) {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    } else {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    // Starts the once-a-second updater while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every call. Only user drags seek, and only while our playlist is
                // playing; programmatic progress updates do not seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Update the text and seek to this point in the AudioService.
                        if (fromUser && audioService != null) {
                            // A drag on another playlist's playback still moves the label, but
                            // does not seek.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // no op
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // no op
                    }
                });

                // Passes the service's playing flag; updatePlayPauseButtons checks again that the
                // playlist is ours.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // We're disconnected from the service, just make the UI look disconnected.
                seekBar.setEnabled(false);
                // The no_track title here is what several other checks compare statusText against.
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redrawn so row state indicators drop any playing marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs only when the time view exists. It forces the view visible because a blink may have
     * left it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registers an empty playlist with the same storage key, ID and modes as the resource-built
     * one as the manager's current playlist, and sends the resource IDs so the manager builds and
     * saves the tracks. The local playlist shadows the field, so the activity keeps showing its
     * old list until PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyvalor.goodapps.Audio290762.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio290762_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio290762/playlist_773625_712673_290762";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Audio290762_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager gets resource IDs rather than strings, and reads the four arrays itself.
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio290762_track_files);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio290762_track_titles);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio290762_track_descriptions);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio290762_track_types);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290762_playlist.json");
        // Asks the manager to write the expanded playlist to the file that loadPlaylist reads.
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop stops
        // it.
        startRefreshAnimation();
    }

    /**
     * If the menu item does not exist yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu. Once the action view expands, the flag is cleared.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears a deferred request, so an animation asked for earlier does not start after it
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager saves whatever it holds as current, so our playlist is registered as current
     * right before the SAVE intent is sent.
     */
    private void savePlaylist() {
        // Tell our playlist manager to save our playlist.
        Intent intent = new Intent("com.cyvalor.goodapps.Audio290762.PlaylistManager.action.SAVE", null,
                Audio290762.this, Audio290762_PlaylistManager.class);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290762_playlist.json");
        Audio290762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the shown text rather than queue
     * several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio290762.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with textColor. Every other mode sets the
     * shuffle drawable again with iconColor. A missing view makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        switch (shuffleMode) {
            case SHUFFLE:
                indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Shuffles our playlist when the mode is switched on. The service's playlist is shuffled
     * separately only when there is no local playlist or its tracks differ from ours; when they
     * match, it is not shuffled a second time, since in that case it can be the very object
     * adopted in onServiceConnected. The mode is then persisted under PLAYLIST_MODE, where
     * getShuffleMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SEQUENTIAL only changes the mode field; no playlist is reordered
                // here.
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted with
     * textColor. OFF and any other mode use the repeat drawable with iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        switch (repeatMode) {
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service is told through its setter and our playlist through its field, and the mode is
     * persisted under REPEAT_MODE. With no service and no playlist, only the stored value and the
     * indicator change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state reflect the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows pause only when the service is playing and playing our playlist; otherwise play is
     * shown. Each button is looked up again if it has not been found yet.
     */
    private void updatePlayPauseButtons(boolean servicePlaying) {
        boolean playing = servicePlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones. Each failure shows its own toast. Only when every check
     * passes does SetRingtoneService get the item, the playlist folder and the sound type.
     */
    private void startSetRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio290762.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without
                    // telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio290762.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(Audio290762.this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    // invalid position: error
                    Toast.makeText(Audio290762.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // no playlist: error
                Toast.makeText(Audio290762.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage available
            Toast.makeText(Audio290762.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Callers here pass only those three,
     * and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyvalor.goodapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyvalor.goodapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing our playlist, so another playlist's
     * playback never touches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String timeText;

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.cyvalor.goodapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyvalor.goodapps.extra.STATE");
                intent.getIntExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws on null or
                // on an unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Resets the bar and time, shows play, and stops blinking. Any title other
                    // than no_track is cleared.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Keep "no track" as it is; clear any other title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The pause button appears as soon as preparation starts, before any audio is
                    // heard.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi also restarts the once-a-second progress updater.
                    case Playing:
                        // Update the rest of the UI (text elements, position)
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The time display starts blinking to mark the pause; the Playing, Preparing
                    // and Stopped cases stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows redraw on every state change so their play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyvalor.goodapps.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known, which is between
                // updatePlaybackUi and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cyvalor.goodapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.cyvalor.goodapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.cyvalor.goodapps.extra.NOW_PLAYING_TEXT");
                String title;
                // A stopped service replaces any real title with an empty string instead of the
                // new text. An empty or missing text becomes no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopped: clear the title instead of showing the new text.
                            title = "";
                        } else {
                            title = nowPlaying;
                        }
                    } else {
                        title = nowPlaying;
                    }

                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.cyvalor.goodapps.broadcast.TRACK_CHANGED".equals(action)) {
                //noinspection UnnecessaryReturnStatement
                return;
            } else if ("com.cyvalor.goodapps.broadcast.ERROR".equals(action)) {
                // Show the error message as the track title.
                String message;
                // The error message replaces the title until the next title update; a missing
                // message leaves the title as it is.
                message = intent.getStringExtra("com.cyvalor.goodapps.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the manager's outcomes. Load and expand results replace the activity's playlist and
     * reconcile it with the service; a failed load falls back to expansion, and an expansion error
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service only if it has none or already plays ours.
                boolean triggerPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // triggerPlay was computed above, before the swap, so it compares the service with
                // the playlist that was shown before this load.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio290762_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored modes override whatever the loaded file contained.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // We may already be running a playlist but now we sync ours up with the running one
                    mergePlaylist(playlist);

                    // Refresh the adapter with the loaded playlist.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the newly loaded playlist so we'll have something we can restore.
                    savePlaylist();

                    // The service gets the new playlist only if it had none or was playing the
                    // previous one, so playback of another playlist is left alone.
                    if (triggerPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();
                    // A service already paused on this playlist produces no new Paused broadcast,
                    // so blinking is started here.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file leads to a fresh expansion from the resources.
                expandPlaylist();
            } else if ("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the result is not saved again here and no blink
                // check follows.
                boolean triggerPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio290762_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Keep the service's current track position in the expanded playlist.
                    mergePlaylist(playlist);

                    // Refresh the adapter with the expanded playlist.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (triggerPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.cyvalor.goodapps.Audio290762.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything here.
                String status = intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new playlist to the audio service. When the service is playing another
         * playlist object with the same contents, the current track index and the playback
         * state are carried over to the new playlist first.
         */
        private void mergePlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    Playlist.prepareMerge();
                    // Compares with the field, which both callers have just set to newPlaylist. An
                    // equivalent playlist keeps its own index, and only the state is copied below.
                    if (currentPlaylist.isEquivalent(playlist)) {
                        // The service already has our playlist; nothing to carry over.
                    } else {
                        // A different playlist causes an early return, so the service keeps its
                        // own playlist and is not given ours.
                        if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                            // Don't merge the current list with a different list.
                            return;
                        }
                        // Find the service's current item in the new playlist.
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        // If the service's index is -1, or the item at that index is not the one
                        // the service reports as current, the playing item is looked up in the new
                        // playlist, first by item and then by URI. For example, a stale index 3
                        // whose item changed during expansion is replaced by the index where the
                        // playing track now sits.
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                currentIndex = newPlaylist.indexOf(audioItem);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // Save the index in the new playlist.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            // -1 or any out-of-range result leaves the new playlist's own index
                            // unchanged.
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }

                    // The playback state is copied whenever the service held a playlist, whether
                    // equivalent or merged.
                    newPlaylist.playbackState = audioService.getState();
                }

                // Now set it into the audio service.
                audioService.setPlaylist(newPlaylist);
                // Reached when the service had no playlist or after a successful merge; the early
                // return skips it.
                audioService.errorCount = 0;
            }
        }
    }

    /**
     * Runs on a background thread and reads the playlist and both services through the activity
     * reference. It returns true when any cache entry changed, so the list is redrawn only when
     * needed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute(), because doInBackground dereferences it without a null
         * check.
         */
        Audio290762 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Bring the cache states of the playlist items in line with the cached files and the player.
            Playlist playlist = activity.playlist;
            // Becomes true for any entry whose cache flag or state was written.
            boolean updated = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run and apply to every item.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist, AudioItem.empty() is compared instead, and samePlaylist
                    // also blocks the state copy below.
                    AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The cancel check runs before each item, so onStop's cancel ends the scan
                    // between items.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean isCurrentItem = item.isSameItem(playingItem);
                            if (activity.audioCacheService.hasEntry(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                                // A cached flag is kept only while caching is on and the file
                                // exists. Otherwise it is dropped.
                                if (cacheItem.cached) {
                                    // Drop the cached flag when caching is off or the file is gone.
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(from, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED without the flag: the flag is set if the file is
                                    // really there; otherwise the state goes back to NONE.
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(from, true);
                                    } else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, entries left QUEUED are downloaded again,
                                // except items that cannot be cached and live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // Only the player's current item can be playing.
                                    activity.audioCacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING mark on anything but the player's
                                    // current item of this playlist is reset to STOPPED.
                                    updated = true;
                                }
                            }
                            // Runs even for items without a cache entry, so the current track
                            // always carries the player's state.
                            if (samePlaylist && isCurrentItem) {
                                // Copy the player's state to the current item.
                                CacheItem.CacheState playState;
                                // Playing maps to STREAMING or PLAYING depending on the source;
                                // paused maps to PAUSED. Any other state skips the item without
                                // writing.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(from, playState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // No player: only check the cached files.
                    int count = activity.playlist.size();
                    // Without a bound player, only the cached flags are checked; play states are
                    // left as they are.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            if (activity.audioCacheService.hasEntry(from)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(from);
                                // A valid cached file needs no change. A missing file, or caching
                                // being off, drops the flag.
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(from, false);
                                } else {
                                    // Only DOWNLOADED entries without the flag are examined; other
                                    // states are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(from, true);
                                    } else {
                                        activity.audioCacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Every path that reaches this line wrote to the entry.
                                updated = true;
                            }
                        }
                    }
                }
            }
            // onPostExecute uses this to decide whether the list needs redrawing.
            return updated;
        }

        /**
         * Runs on the main thread. It redraws only if the task was not cancelled, something
         * changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated && activity.recyclerView != null) {
                // Redraw the list with the new cache states.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the stream lookup's result and passes it to the owning activity.
     */
    static final class Audio290762TrackInfoCallback implements AudioCallback {
        final Audio290762 owner;
        final AudioItem item;

        Audio290762TrackInfoCallback(final Audio290762 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo2 trackInfo) {
            // showTrackInfo removes the progress dialog and shows dialog 2, with the stream data
            // if any.
            owner.showTrackInfo(item, trackInfo);
        }

        /**
         * Recording the URI makes isNewUri false for it, so the next info request for the same
         * stream shows empty info at once without a lookup.
         */
        @Override
        public final void onError(final String uri, final int errorId) {
            // Only ERROR_UNREADABLE and ERROR_NOT_STATUS_PAGE record the failed stream's URI on the
            // owner; other codes are ignored.
            switch (errorId) {
            case TrackInfoFetcher.ERROR_UNREADABLE:
            case TrackInfoFetcher.ERROR_NOT_STATUS_PAGE:
                owner.lastBadUri = uri;
                break;
            }
        }
    }

    /**
     * Used for asset and HTTP file lookups. It replaces the progress dialog with the info dialog,
     * using the file's tags; a null result leaves those tag fields blank.
     */
    static final class Audio290762LoadCallback implements LoadCallback {
        final Audio290762 owner;
        final AudioItem item;

        Audio290762LoadCallback(final Audio290762 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(final TrackInfo trackInfo) {
            // Dialog 3 is removed rather than dismissed, so the next request builds it again and
            // starts a new task.
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            // Only artist, album and year come from the tags; the title and description come from
            // the playlist item.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.setTrackInfoView();
            owner.showingTrackInfo = true;
            owner.updateShowInfoActions();
            // showDialog(2) runs onPrepareDialog, which fills the view now that showingTrackInfo
            // is true.
            owner.showDialog(2);
        }
    }

    /**
     * Posted when an asset cannot be opened. It shows the item's title and description with every
     * tag section hidden, following the same dialog sequence as the load callback.
     */
    static final class Audio290762ShowTrackInfoTask implements Runnable {
        final Audio290762 owner;
        final AudioItem item;

        Audio290762ShowTrackInfoTask(final Audio290762 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist =  "";
            owner.trackInfoAlbum =  "";
            owner.trackInfoYear =  "";
            owner.trackInfoShoutcast =  "";
            owner.trackInfoDescription =  item.description;
            owner.setTrackInfoView();
            owner.showingTrackInfo = true;
            owner.updateShowInfoActions();
            owner.showDialog(2);
        }
    }
}
