package com.cyvalor.goodapps;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three times over: control-bar buttons call onClick, and
 * updatePlaylistView passes this same instance to the adapter as both the row-click and the
 * row-context-menu listener.
 */
public class Audio290765 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
    static private boolean enabled = true;
    private int toolbarColor;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the fixed key "material".
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Puts the check mark on the submenu entries that match the stored shuffle and repeat modes;
     * both modes come from the named preferences file through getShuffleMode and getRepeatMode, so
     * the menu shows the last saved choice, not what the service happens to hold.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry; for example a stored
                // SHUFFLE selects shuffle_mode_on.
                MenuItem subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuResId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A mode with no case of its own falls to default together with OFF, so the "off"
                // entry is checked for it.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        menuResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuResId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuResId);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from a string-array resource, so the list of parent screens is changed in
        // resources, not here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio290765_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Gives "audio_event": the literal is lower-cased to "audio" and the suffix appended.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Row taps arrive here from the adapter with the row's position.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are dropped before playTrack can set them as the current index.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sound types sent to SetRingtoneService as RINGTONE_TYPE and mapped to labels by
     * getSoundTypeName; they differ from the request codes below, ALARM being 4 where its request
     * code is 3, so the two sets must not be mixed.
     */
    static final int RINGTONE = 1;
    static final int NOTIFICATION = 2;
    static final int ALARM = 4;
    /**
     * These codes serve three roles at once: the value stored in pendingRequestCode, the request
     * code of the storage permission request, and the case labels in onRequestPermissionsResult.
     */
    static final private int SAVE_RINGTONE_STORAGE_REQUEST = 1;
    static final private int SAVE_NOTIFICATION_STORAGE_REQUEST = 2;
    static final private int SAVE_ALARM_STORAGE_REQUEST = 3;
    /**
     * Switches for the context-menu actions; onItemContextMenu adds an entry only when its switch
     * is true and onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Stays -1 until onCreate asks AppInfoHelper for the app's label id, which the share texts
     * then use as the fallback name.
     */
    int appInfoId = -1;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu replays the animation once the item is found, and the flag is kept
     * across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; onCreate sets it for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * pendingRequestCode and pendingTrackIndex carry a set-as-sound choice across the permission
     * dialog and the system settings screen; -1 means nothing pending, and every path that ends
     * the flow resets both together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Second step of the set-as-sound flow, run once write-settings access is present: it records
     * the choice, and with storage permission already granted it calls setAsSound directly;
     * otherwise it asks for the permission, with a rationale dialog first when the system says one
     * should be shown, and returns with the choice still pending so onRequestPermissionsResult can
     * finish it.
     */
    private void requestStorageAndSet(int soundType, int listPosition)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = listPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode as the permission request
                                // code, so the result comes back under the same code that
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio290765.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                // Declining clears the pending choice, so a later return from the
                                // settings screen cannot replay it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    }
                };
                // Back or a touch outside the dialog cancels it without a button, so this listener
                // clears the pending choice the same way the negative button does.
                DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), cl, cancelListener);
                return;
            }
            // The request code is the sound request itself, so the permission result tells which
            // sound type to set without any other state.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Maps request codes to sound types; for example SAVE_ALARM_STORAGE_REQUEST (3) becomes
        // ALARM (4). Unknown codes do nothing.
        switch (soundType)
        {
            case SAVE_RINGTONE_STORAGE_REQUEST:
                setAsSound(listPosition, RINGTONE);
                break;
            case SAVE_NOTIFICATION_STORAGE_REQUEST:
                setAsSound(listPosition, NOTIFICATION);
                break;
            case SAVE_ALARM_STORAGE_REQUEST:
                setAsSound(listPosition, ALARM);
                break;
            default:
                break;
        }
        // Reached only when permission was already granted; the choice is done, so nothing stays
        // pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, with maxAge in
     * milliseconds as the age limit it is given; replies arrive as the manager broadcasts that
     * PlaylistManagerReceiver is registered for in onStart.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent("com.cyvalor.goodapps.Audio290765.PlaylistManager.action.LOAD", null, this, Audio290765_PlaylistManager.class);
        loadIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290765_playlist.json");
        loadIntent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Fills a row's context menu: the group id of each entry names the action and the item id
     * carries the track index, which onContextItemSelected reads back. An invalid index or no
     * playlist leaves the menu empty.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        AudioItem selectedItem = playlist.getItem(index);
        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            // The track-info entry is offered only when the playlist returns an item for the
            // index, since the info fetch needs that item.
            menu.add(CONTEXT_GROUP_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, so hasPhoneService hides it on devices
        // without one; notification and alarm depend only on their switches.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Null until onServiceConnected fills it; onDestroy sets it back to null, and nearly every use
     * here checks for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connection, serviceBinding as soon as a bind is requested; onStop
     * unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection to AudioService; the service instance is taken from the LocalBinder's serviceReference.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            // The service comes through a reference held by the binder, and the checks below run
            // only when its result is not null.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs first so the seek bar, times and buttons reflect the service before the
            // playlist reconciling below changes anything.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                // A service paused on this playlist makes the current-time text blink, matching
                // what the Paused broadcast does.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist simply takes this one, with the error count
                // reset and auto-resume off, the same setup every playback request here performs.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // When the service already holds the same playlist, its object is adopted and
                    // handed to the adapter, so both sides share one current index and one
                    // playback state instead of two copies drifting apart.
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track named by the launching intent wins over plain autoplay. Both are cleared
                // after the first start, so a reconnect does not restart playback. This only runs
                // when a playlist exists; a playlist that loads later is started from
                // updatePlaylistView.
                // As in the list refresh: playback that runs, or is paused on this playlist, goes on.
                boolean playerIdle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // playerIdle groups as stopped or (paused and on another playlist), because &&
                // binds tighter than ||; for example, a service paused on this very playlist gives
                // false and autoplay starts nothing.
                if (autoPlayTrack >= 0)
                {
                    if (playerIdle) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (playerIdle) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The icons follow the stored modes, not the service's, matching the options menu.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
       }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Brings the control bar in line with the service: when there is no service or it is on
     * another playlist everything resets to zero and "no track"; otherwise the seek bar takes the
     * track's duration and position and, while playing, a one-second progress tick is scheduled.
     * The seek bar is looked up again each time because onStop drops the cached view.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();
                // Redraws the rows so no row keeps showing a playing state from a playlist the
                // service has left.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view yet, no status text,
                    // or the status is the "no track" placeholder, so a message such as an error
                    // already shown there is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // -1 stands for a position the service cannot report; it is shown as 0:00
                    // instead of being formatted.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1)
                    {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying())
                    {
                        // Starts progressRunnable, which keeps re-posting itself every 1000 ms
                        // while the service reports playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A fresh listener is installed on each call and replaces the previous one on the
                // seek bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek; the setProgress calls from ticks and
                        // broadcasts arrive with fromUser false, so they never feed back into
                        // seekTo.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // When the service plays another playlist, dragging only moves the
                                // shown time and leaves that playback where it is.
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                updateControls(audioService.isPlaying());
            }
        }
    }
    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setter just before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.cyvalor.goodapps.Audio290765.PlaylistManager.action.SAVE", null, this, Audio290765_PlaylistManager.class);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290765_playlist.json");
        Audio290765_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * On connection the service switches to the shared cache file and merges in this screen's own
     * older cache file, both before CacheSyncTask starts, so the sync walks the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio290765_cache.dat");
            syncCache = new CacheSyncTask();
            syncCache.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnection only drops the flag and the session; the audioCacheService reference
            // itself is kept.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * With the refresh item present its action view is expanded at once; without it the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation()
    {
        boolean needProgressAnimation = true;
        if (refreshItem != null)
        {
            needProgressAnimation = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = needProgressAnimation;
    }

    /**
     * Clears the remembered request too, so a menu built later does not start the animation again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Follows AudioService broadcasts; every one of them is dropped while the service is on
     * another playlist, so playback started from some other screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.cyvalor.goodapps.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.cyvalor.goodapps.extra.STATE");
                intent.getIntExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the STATE extra must hold the
                // exact name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControls(false);
                        resetBlink();
                        // A stopped player blanks the title, except when it already shows the "no
                        // track" placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button already, and restarts the
                    // time at 0:00 with blinking off.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second
                        // progress tick.
                        updatePlaybackUi();
                        updateControls(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused brings back the play button and makes the current time blink
                        // until resetBlink stops it.
                        updateControls(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;

                }
                // Every state change redraws the rows so their playing, paused or stopped markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cyvalor.goodapps.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0, shown as 0:00.
                    int seekPos = intent.getIntExtra("com.cyvalor.goodapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.cyvalor.goodapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.cyvalor.goodapps.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" placeholder; a non-empty text
                // while the service is stopped is blanked instead, unless the placeholder is
                // already shown.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.cyvalor.goodapps.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cyvalor.goodapps.broadcast.ERROR".equals(action))
            {
                // Errors take the title slot only when the broadcast carries a message.
                String message = intent.getStringExtra("com.cyvalor.goodapps.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cyvalor.goodapps.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Carries the service's current track over to a freshly loaded playlist and hands it to the service.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over without both a service and a new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareMerge();
                // When the service's playlist is not equivalent to the current one, the service's
                // current track is carried into the new playlist; equivalent ones skip straight to
                // copying the state.
                if (!servicePlaylist.isEquivalent(playlist))
                {
                    // A service playing some other playlist is left alone: the method returns
                    // without handing it this playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is kept while it still points at the item
                    // the service is playing; otherwise the playing item is searched in the new
                    // playlist, first as an item and then by URI. For example, a service on index
                    // 4 whose item matches sets index 4 in the new playlist.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // A search that found nothing gives -1, which fails this check, so the new
                    // playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes the service's playback state so rows and saved
                // preferences agree with the player.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the old one, so the newly loaded playlist may take its place
                // below.
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored user modes are read first and then imposed on the loaded playlist,
                // overriding whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is taken from the manager's static holder; null leaves the
                // current playlist and view untouched.
                Playlist loadedPlaylist = Audio290765_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the playlist straight back through the manager right after loading.
                    savePlaylist();
                    if (restartPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            // As in onServiceConnected, a paused player on this playlist makes the
                            // current time blink.
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkController != null)
                                {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no stored playlist available, it is rebuilt from the resource arrays
                // through an expand request.
                expandPlaylist();
            }
            else if ("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded playlist, except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // playback UI is not refreshed.
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio290765_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh spinner always ends after
                // an expand reply.
                stopRefreshAnimation();
            }
            else if ("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.cyvalor.goodapps.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra must be the name of a PlaylistStatus constant, since
                    // valueOf throws on anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        // Only an expansion error ends the refresh animation; load and save errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds to AudioService and AudioCacheService and registers the three local receivers. onStop
     * undoes each one, so a start/stop pair leaves nothing registered.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Player type is re-read from preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already requested, for example by playTrack, is not
        // requested a second time.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.cyvalor.goodapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);

        }
        if (!cacheBound)
        {
            // cacheBound takes the return of bindService, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Receivers are created only when absent; onStop unregisters and nulls them, so each start
        // registers each receiver exactly once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyvalor.goodapps.broadcast.STATE_CHANGED");
            filter.addAction("com.cyvalor.goodapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyvalor.goodapps.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyvalor.goodapps.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyvalor.goodapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyvalor.goodapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyvalor.goodapps.Audio290765.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls even before the service connects, which shows the reset state
        // while audioService is still null.
        updatePlaybackUi();
    }

    @Override
    protected void onDestroy()
    {
        // The info task is cancelled with interruption, and the pending item cleared, so no fetch
        // outlives the activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A white swatch leaves the control bar's background as it is; any other colour paints it. The
     * header colour always goes to applyThemeColors, where white means falling back to the theme's
     * colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int headerColor)
    {
        if (swatchRgb != Color.WHITE)
        {
            toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(headerColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the write-settings screen, the setting itself is checked instead of the
        // result code; if access is now there the flow continues to the storage step, otherwise
        // the pending choice is dropped.
        if (requestCode == ACTION_WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Last step of the set-as-sound flow: the pending index names the track, since the permission
     * result carries only the request code. An empty grantResults, as for an interrupted request,
     * counts as denied, and the pending choice is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SAVE_RINGTONE_STORAGE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RINGTONE);
                }
                break;
            case SAVE_NOTIFICATION_STORAGE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, NOTIFICATION);
                }
                break;
            case SAVE_ALARM_STORAGE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or a touch outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        confirmBuilder.setMessage(messageText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = confirmBuilder.create();
        confirmDialog.show();
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Without a TelephonyManager the device is assumed to have phone service; otherwise
     * PHONE_TYPE_NONE, meaning no phone radio, gives false, which hides and refuses the ringtone
     * option.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            hasService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    /**
     * Ids for the activity's managed dialogs, used with showDialog and removeDialog and switched
     * on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from the view
     * and onCreate restores it.
     */
    int trackInfoScrollY;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Texts for the info dialog; onPrepareDialog shows a section only when its text is non-empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a request is pending, which onPrepareDialog
     * starts and onSaveInstanceState carries across recreation.
     */
    AudioItem gettingTrackInfo;
    InfoLoadingTask infoTask;
    /**
     * volatile, so a URI written by the fetch callback on whatever thread it runs is seen by the
     * reads in onPrepareDialog and onSaveInstanceState.
     */
    volatile String lastBadUri;
    boolean showingTrackInfo;
    private static final String STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
    /**
     * Bundle key under which lastBadUri is saved and restored.
     */
    private static final String STATE_TRACK_INFO_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Set in onCreate from Playlist.isExpandable or restored from saved state; expandable
     * playlists are reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;

    private boolean isPlayingThisPlaylist()
    {
        // Needs both a service and a playlist; with either missing the answer is false.
        boolean playingThis = false;
        if (audioService != null && playlist != null)
        {
            playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingThis;
    }

    private boolean cachedFileExists(String fileName)
    {
        // Short-circuits, so an unbound cache service or a null or empty file name yields false
        // without touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Pending fields are cleared at once on the calling thread, and everything that touches
     * dialogs is posted to the handler, so a callback from any thread can call this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        gettingTrackInfo = null;
        infoTask = null;
        if (handler == null)
        {
            return;
        }
handler.post(new Runnable()
{
    public void run()
    {
        String title, description;
        String shoutcast = "";
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        // The == test matches the very object TrackInfo2.empty() returns, as passed from
        // onPrepareDialog; then only the item's own title and description are shown.
        if (info == null || info == TrackInfo2.empty())
        {
            title = item.title;
            description = item.description;
        }
        else
        {
            String lineSeparator = System.getProperty("line.separator");
            String details;
            if (info.getTitle().length() > 0)
            {
                // The stream's current title goes under the item title after a blank line; for
                // example "Morning" and "Song A" give "Morning", an empty line, then "Song A".
                details = item.title + lineSeparator + lineSeparator + info.getTitle();
            }
            else
            {
                details = item.title;
            }
            title = details;
            // A non-zero status reads as online; listener counts and bitrate follow, one per line,
            // and the block is shown as its own section.
            details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            details += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners) , Integer.valueOf(info.uniqueListeners)) + lineSeparator;
            details += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator;
            details += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator;
            details += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
            shoutcast = details;
            description = item.description;
        }
        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isDifferentFromLastBadUri(item.uri);
    }
});
    }

    /**
     * False for a null URI and for the URI in lastBadUri, which the live-stream callback sets
     * after a failed fetch.
     */
    private boolean isDifferentFromLastBadUri(String uri)
    {
        boolean differentUri = uri != null;
        // equals is false against a null lastBadUri, so before any failure every non-null URI
        // counts as different.
        differentUri = differentUri && !uri.equals(lastBadUri);
        return differentUri;
    }

    /**
     * Empties the track-info texts before new ones are set; new info starts at the top.
     */
    void clearTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Puts an info dialog that is already built back at the saved scroll position.
     */
    void updateTrackInfoViews()
    {
        View trackScrollView = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (trackScrollView != null)
        {
            trackScrollView.scrollTo(0, trackInfoScrollY);
        }
    }

    /**
     * Ends the pending fetch before the info dialog shows, as showTrackInfo does, so a later state
     * save does not restore a fetch that has already finished.
     */
    void prepareTrackInfoDialog()
    {
        gettingTrackInfo = null;
        infoTask = null;
    }

    /**
     * Live-stream callback: shows the stream's status page values.
     */
    static final class TrackInfoCallback implements TrackInfoFetcher.AudioCallback {

        /**
         * Holds the activity and item so the callback can fill its fields when the fetch reports.
         */
        final Audio290765 audio;
        final AudioItem item;

        TrackInfoCallback(final Audio290765 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo2 info) {
            // Forwards to showTrackInfo, which posts its dialog work to the activity's handler.
            audio.showTrackInfo(item, info);
        }

        @Override
        public void onError(final String uri, final int trackInfoError) {
            // Only ERROR_UNREADABLE and ERROR_NOT_STATUS_PAGE keep the returned uri in lastBadUri.
            // Any other code leaves the previous value untouched.
            switch (trackInfoError) {
                case TrackInfoFetcher.ERROR_UNREADABLE: {
                    // no need for special handling -
                    // just store the uri
                    audio.lastBadUri = uri;
                    break;
                }
                case TrackInfoFetcher.ERROR_NOT_STATUS_PAGE: {
                    // no need for special handling -
                    // just store the uri
                    audio.lastBadUri = uri;
                    break;
                }
            }
        }
    }

    /**
     * Asset and HTTP callback: shows the file's tags.
     */
    static final class AssetInfoCallback implements LoadCallback {

        final Audio290765 audio;
        final AudioItem item;

        AssetInfoCallback(final Audio290765 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        /**
         * Works on dialogs directly, so this callback must be delivered on the main thread.
         */
        @Override
        public void onLoaded(final TrackInfo info) {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // clearTrackInfo resets the scroll offset to 0, so a dialog still built from an
            // earlier item opens at the top.
            audio.clearTrackInfo();
            audio.trackInfoTitle = item.title;
            // Without tag info the artist, album and year are empty, which hides those sections in
            // onPrepareDialog.
            if (info != null) {
                audio.trackInfoArtist = info.artist;
                audio.trackInfoAlbum = info.album;
                audio.trackInfoYear = info.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum  = "";
                audio.trackInfoYear   = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            // Clears the pending item before the dialog shows, so a state save from now on
            // restores the info, not a new fetch.
            audio.prepareTrackInfoDialog();
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the item's own title and description when its asset cannot be opened.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Audio290765 audio;
        final AudioItem item;

        ShowTrackInfoRunnable(final Audio290765 audio, final AudioItem item) {
            super();
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
            // Posted from the asset branch of onPrepareDialog when the asset file cannot be
            // opened, so the dialog still shows the item's title and description.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            audio.clearTrackInfo();
            audio.prepareTrackInfoDialog();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Ends a track-info request that has no item.
     */
    static final class ResetPendingRunnable implements Runnable {

        final Audio290765 audio;

        ResetPendingRunnable(final Audio290765 audio) {
            super();
            this.audio = audio;
        }

        @Override
        public void run() {
            // Posted when the progress dialog is prepared with no pending item, such as after
            // recreation without one; it closes the dialog and tells the user with a toast.
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs are created once per id and reused; onPrepareDialog refreshes their content each
        // time they are shown.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                AlertDialog.Builder builder;
                LayoutInflater factory = LayoutInflater.from(this);
                // Each creation inflates a new view and keeps it in trackInfoView, where
                // onPrepareDialog and updateTrackInfoViews look up the text views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
                // recording an open dialog and a recreated activity does not reopen it.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog;
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption and
                // clears the pending item; with no task running it does nothing.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs every time a dialog is shown, so the info dialog always takes the current texts and
        // the progress dialog starts a new fetch on each showDialog.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title falls back to the "no title" string, for example
                        // for a track whose resource title is empty.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    // Each section is a heading, a divider line and a value; all three become
                    // visible with a non-empty text and GONE otherwise, so the dialog keeps no
                    // empty gaps.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null)
                        {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null)
                        {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null)
                        {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null)
                        {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null)
                        {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null)
                        {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null)
                        {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null)
                        {
                            value.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    value = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null)
                        {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the newly set texts are
                                // laid out; scrolling earlier could stop at a shorter content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            // Returns straight after the description, the last section, which ends
                            // the method just as the break below would.
                            return;
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null)
                        {
                            value.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (gettingTrackInfo != null)
                {
                    // Works on a local copy, since the fields are reset by the callbacks and the
                    // catch branch.
                    final AudioItem item = gettingTrackInfo;
                    // Live streams fetch stream metadata, but not twice in a row for one URI.
                    // Asking again for the URI held in lastBadUri shows the item's own text
                    // without a network request.
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastBadUri(item.uri))
                        {
                            gettingTrackInfo = item;
                            TrackInfoCallback callback = new TrackInfoCallback(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            infoTask = fetchTask;
                            // The live-stream fetch gets the item's URI; its result reaches
                            // showTrackInfo, and a failure may set lastBadUri for the next
                            // request.
                            fetchTask.execute(new String[] {item.uri});
                        }
                        else
                            {
                            // The empty sentinel makes showTrackInfo show the item's own title and
                            // description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }
                    gettingTrackInfo = item;
                    AssetInfoCallback callback = new AssetInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        try
                        {
                            String filename = item.uri;
                            // Assets sit below the playlist's folder when it has one; for example
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder))
                            {
                                filename = playlist.folder + "/" + filename;
                            }
                            AssetFileDescriptor descriptor;
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed, which the catch turns into the plain fallback dialog.
                            descriptor = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] {descriptor});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // The pending state is cleared before the fallback is posted, so no
                            // half-started request survives a state save.
                            infoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                        break;
                    }
                    // Items that are neither live streams nor assets are read over HTTP from their
                    // URI, reporting to the same asset callback.
                    HttpInfoTask httpTask = new HttpInfoTask(callback);
                    infoTask = httpTask;
                    httpTask.execute(new String[] {item.uri});
                }
                else
                {
                    // A progress dialog with nothing to fetch is closed through
                    // ResetPendingRunnable.
                    if (handler != null)
                    {
                        handler.post(new ResetPendingRunnable(this));
                    }
                }
                break;
        }
    }
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause.
     */
    private boolean configChanging;

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list position and player state every time the activity leaves the front.
        savePreferences();
        configChanging = false;
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, into the activity's own
     * preferences, with the playlist's playback state name and current index when there is a
     * playlist; updatePlaylistView scrolls back to that row. commit writes synchronously, so the
     * values are on disk before the method returns.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION )
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are track indexes as set by onItemContextMenu; items with id -1 come from
        // elsewhere and go to the base class.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        int type = item.getGroupId();
        boolean recordAction = false;
        switch (type)
        {
            case CONTEXT_GROUP_GET_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem itemInfo = playlist.getItem(trackIndex);
                    if (itemInfo != null)
                    {
                        itemInfo.type.isLiveStream();
                        // Setting the pending item before showDialog matters: onPrepareDialog
                        // reads it to start the fetch for this track.
                        gettingTrackInfo = itemInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null)
                        {
                            // An item with no text to share falls back to "listening to" plus the
                            // app's name.
                            String songTitle = getListeningToText(shareItem);
                            if (songTitle.length() == 0)
                            {
                                songTitle = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appInfoId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, songTitle);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Ringtone, notification and alarm run the same chain: the write-settings
                    // screen when needed, then the storage permission, then setAsSound, with the
                    // choice held in the pending fields in between.
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(SAVE_RINGTONE_STORAGE_REQUEST, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(SAVE_RINGTONE_STORAGE_REQUEST, trackIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(SAVE_NOTIFICATION_STORAGE_REQUEST, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(SAVE_NOTIFICATION_STORAGE_REQUEST, trackIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStorageAndSet(SAVE_ALARM_STORAGE_REQUEST, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAndSet(SAVE_ALARM_STORAGE_REQUEST, trackIndex);
                    }
                    return true;
                }
                break;
            // Download-and-play wraps a PLAY intent for AudioService in a PendingIntent, which the
            // cache service receives with the download request; live streams and items that cannot
            // be cached are skipped.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise match an
                        // existing one and reuse its extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.cyvalor.goodapps.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_MANAGER_PREFIX", Audio290765_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.cyvalor.goodapps.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio290765_PlaylistManager.createLoadIntent(this, "Audio290765_playlist.json");
                        // A pending load request for the playlist manager travels inside the play
                        // intent, so whoever fires it can also have the playlist loaded.
                        playIntent.putExtra("com.cyvalor.goodapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is queued directly; otherwise
                        // the same request goes to the service as a DOWNLOAD intent with the same
                        // extras.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(cacheItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        recordAction = true;
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream())
                    {
                        // The bound service is used when available; otherwise a DOWNLOAD intent
                        // with autoplay off starts the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(cacheItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", cacheItem.uri);
                        downloadIntent.putExtra("com.cyvalor.goodapps.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection falls through
                // and nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null)
                    {
                        audioCacheService.cancelDownload(cacheItem.uri);
                        return true;
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_NOW:
                playTrack(trackIndex);
                recordAction = true;
                break;
            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only on the track the service is currently playing from this
                // playlist, and go out as start intents built from the service's own action names.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case CONTEXT_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null)
                {
                    boolean positionReset = false;
                    // For the current track the player seeks to the start as well; for any other
                    // track only the stored cache progress is reset to 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DELETE_LOCAL:
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null)
                    {
                        // Deleting uses the bound cache service when present, otherwise a DELETE
                        // intent to the same service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(cacheItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.cyvalor.goodapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.cyvalor.goodapps.extra.FROM_URI", cacheItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (recordAction)
        {
            String eventName = getEventName();
            String pageTitle = getActivityTitleForAnalytics();
        }
        // Any group handled above ends as consumed, even when its checks left nothing done.
        return true;
    }

    /**
     * First step of the set-as-sound flow when write-settings access is missing: it records the
     * choice and asks for confirmation; OK opens the system screen for this package, whose result
     * returns to onActivityResult under ACTION_WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsAndSet(final int soundType, final int listPosition)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = listPosition;
        DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings screen for this app's package
                        // directly rather than the list of all apps.
                        intent.setData(Uri.parse("package:com.cyvalor.goodapps"));
                        startActivityForResult(intent, ACTION_WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =  new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), cl, cancelListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when the share menu is on, and
        // removed otherwise.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded; keeping a reference lets start and
        // stopRefreshAnimation expand and collapse it later.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed gets its animation now.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class builds its part of the menu with the same inflater.
        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean recordAction = false;
        int itemId = item.getItemId();
        boolean wasHandled = true;
        // Shuffle entries are marked unhandled so the base class also sees them; repeat entries
        // count as handled only when there is a playlist to apply the mode to.
        switch (itemId)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    wasHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    wasHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    wasHandled = false;
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String text = "";
                // With a track loaded in the service, the share text is "listening to" plus its
                // title, skipping the "no track" placeholder, followed by its URI when shareable;
                // otherwise the playlist's current item is described instead.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem streamingLink = audioService.getCurrentItem();
                    if (streamingLink != null && streamingLink.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += streamingLink.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                // Nothing to describe leaves an empty text, replaced by "listening to" plus the
                // app's name.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfoHelper.getAppName(this, appInfoId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // The list position is saved first, so the rebuilt list can scroll back to it.
                savePreferences();
                expandPlaylist();
                recordAction = true;
                break;
            default:
                wasHandled = false;
                break;
        }
        // For unhandled items the base class decides, and its false answer is passed on.
        if (!wasHandled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        else
        {
            if (recordAction)
            {
                String eventName = getEventName();
                String pageTitle = getActivityTitleForAnalytics();
            }
        }
        return true;
    }

    /**
     * Group ids that tag context-menu entries; onContextItemSelected switches on the group while
     * the item id carries the track index.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_GET_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_NOW = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE_LOCAL = 19;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;


    /**
     * Checks in order external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio; each failure shows its own toast. Passing all of them starts
     * SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int mediaItemIndex, int requestType)
    {
        String state = Environment.getExternalStorageState();
        if (!(Environment.MEDIA_MOUNTED.equals(state)))
        {
            // The sound type's label is put into the message, so requestType must be one of
            // RINGTONE, NOTIFICATION or ALARM or getSoundTypeName throws.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(requestType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem mediaItem = null;
            if (playlist.isValidIndex(mediaItemIndex))
            {
                mediaItem = playlist.getItem(mediaItemIndex);
            }
            if (mediaItem != null)
            {
                if (mediaItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(requestType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && requestType == RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_ITEM", mediaItem);
                i.putExtra("com.cyvalor.goodapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                i.putExtra("com.cyvalor.goodapps.SetRingtoneService.RINGTONE_TYPE", requestType);
                startService(i);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three sound types are accepted; passing a request code instead, such as
     * SAVE_ALARM_STORAGE_REQUEST (3), throws IllegalArgumentException.
     */
    private String getSoundTypeName(int requestType)
    {
        int resId = 0;
        switch (requestType)
        {
            case RINGTONE:
                resId = R.string.ringtone;
                break;
            case NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + requestType);
            }
        }
        return getString(resId);
    }

    /**
     * Builds the share text for an item: its title with album, artist and year in parentheses
     * where present, then its URI when shareable. For example "Song" with album "LP" and year
     * "1999" gives "Song (LP, 1999)". An item without title uses its URI alone, and an item with
     * neither gives an empty string rather than the wrapped text.
     */
    private String getListeningToText(AudioItem mediaItem)
    {
        String mediaInfo = "";
        if (mediaItem != null)
        {
            String title = mediaItem.title;
            if (title == null || !(title.length() > 0))
            {
                if (mediaItem.uri != null && mediaItem.uri.length() > 0)
                {
                    mediaInfo = mediaItem.uri;
                }
            }
            else
            {
                String info = title;
                String album = mediaItem.album;
                String artist = mediaItem.artist;
                String year = mediaItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Commas go only between parts that exist, so any mix of the three gives a tidy
                // list, for example artist and year alone give "(Artist, 1999)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    info += " (";
                    if (haveAlbum)
                    {
                        info += album;
                        if (haveArtist)
                        {
                            info += ", " + artist;
                        }
                        if (haveYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        info += artist;
                        if (haveYear)
                        {
                            info += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        info += year;
                    }
                    info += ")";
                }
                mediaInfo = info;
                if (mediaItem.hasShareableUri())
                {
                    // The title is non-empty on this path, so the URI always follows after a
                    // space.
                    String uriText = (mediaInfo.length() > 0) ? " " + mediaItem.uri : mediaItem.uri;
                    mediaInfo += uriText;
                }
            }
        }
        return mediaInfo.length() > 0 ? getString(R.string.listening_to, mediaInfo) : "";
    }


    /**
     * Keys in the activity's own preferences file written by savePreferences; the list index is
     * read back in updatePlaylistView.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Request code of the write-settings screen, matched in onActivityResult.
     */
    private static final int ACTION_WRITE_SETTINGS_REQUEST = 50;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister the three receivers through
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds whether a cache-service bind is in effect; set from bindService's return in onStart
     * and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;
    /**
     * Filled in cacheConnection; the context actions fall back to service intents whenever it is
     * null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Views cached on first lookup; onStop drops seekBar and trackTitleView so later calls look
     * them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * 0xFFFFFFFF & 0xDFFFFFFF gives 0xDFFFFFFF, white at alpha 223 of 255; both colours start
     * there until applyThemeColors replaces them.
     */
    private int activeColor = Color.WHITE & 0xdfffffff;
    private int inactiveColor = Color.WHITE & 0xdfffffff;
    /**
     * Mirrors the text last put into the title view; saved in the instance state and compared
     * against the "no track" placeholder in several places.
     */
    private String statusText;
    private boolean blinkOn = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each run flips the current-time text between visible and invisible, so it blinks while the
     * controller runs; resetBlink stops it and leaves the text visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and time from the service and re-posts itself every 1000 ms while the
     * service reports playing; it stops once playing ends, the service is gone, or onStop has
     * dropped the seek bar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the dialog fallbacks use it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * autoPlayOnStart and autoPlayTrack come from onCreate and are spent once by
     * onServiceConnected or updatePlaylistView, whichever first has both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the plain icon in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            int tintColor;
            switch (repeatMode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon and stores the name in
     * the named preferences, where getRepeatMode reads it back; a non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored string defaults to OFF's name; valueOf throws for a stored name that is
            // no RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // The fallbacks to the playlist, the service and finally OFF apply only when getPrefs
        // returned null.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shuffles this playlist when turning shuffle on, then sets the mode on the service's playlist
     * too; a service playlist with the same tracks, which may be the very object shuffled just
     * above, is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean playlistsMatch = (playlist != null) ? servicePlaylist.hasSameTracks(playlist) : false;
                if (!playlistsMatch)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status requests a new
     * expansion, and a SAVED status reloads the saved file with a one-day limit, 1 × 24 × 60 × 60
     * × 1000 = 86,400,000 ms.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio290765_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(1 * 24 * 60 * 60 * 1000);		// allow up to a day old
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the last failed URI, the refresh and expandable flags and the
     * title text, all read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
        {
            outState.putParcelable(STATE_TRACK_INFO_ITEM, gettingTrackInfo);
        }
        outState.putString(STATE_TRACK_INFO_HTML, lastBadUri);
        outState.putBoolean(STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is showing; it also
        // updates the field.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackScrollView != null)
            {
                trackInfoScrollY = trackScrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_POS, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(STATE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Creates the adapter once with this activity as context, click listener and context-menu
     * listener, later only swapping its playlist; then scrolls to the saved row and runs the same
     * autoplay rule as onServiceConnected.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio290765));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingSelf = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only when the service is stopped, or paused on another playlist; a
                // service playing, or paused on this playlist, keeps going.
                if (audioService.isStopped() || (audioService.isPaused() && !playingSelf))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
                boolean playingSelf = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSelf))
                {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, while savePreferences and
     * updatePlaylistView use the activity's own getPreferences file; the two are separate stores.
     */
    private static final String PREFS_NAME = "com.cyvalor.goodapps.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Defaults to SEQUENTIAL's name; as with repeat, valueOf throws on a stored string
            // that is no ShuffleMode constant, and the fallbacks below run only without
            // preferences.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
               mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        int tintColor;
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            switch (shuffleMode)
            {
                // SHUFFLE keeps the drawable already set and only takes the active tint;
                // SEQUENTIAL restores the shuffle icon in the inactive colour.
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                case SEQUENTIAL:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                default:
                {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows pause instead of play only when playing is true and the service is on this
     * playlist. The buttons are looked up lazily.
     */
    private void updateControls(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetBlink()
    {
        // Needs the current-time view to have been looked up; stopping the blink also makes sure
        // the text is not left invisible.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved when leaving the screen, unless the manager is already
        // saving.
        if (playlistExpandable)
        {
            if (!Audio290765_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        // Cancelling the sync task makes its loop stop at the next isCancelled check and skips its
        // list redraw.
        if (syncCache != null)
        {
            syncCache.cancel(true);
            syncCache = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are forgotten so the next start looks them up again and progressRunnable stops
        // finding a seek bar.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and asks for its current index, or 0 without a
        // playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", index);
                intent.putExtra("com.cyvalor.goodapps.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this playlist previous and next go to the service; otherwise
            // only the playlist's selection moves and the rows redraw, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {

            // Toggles between the two shuffle modes and confirms the new one with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with
            // its own toast.
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the screen in order: control bar, button listeners, list, restored state, launch
        // extras, and then the playlist itself, which comes from the manager when it is busy, from
        // a load request when the playlist can be expanded, and otherwise straight from resources.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio290765_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            {
                stub.setLayoutResource(R.layout.music_controls);
                // With NO_ID the inflated control bar keeps the id from its own layout, which
                // onToolbarSwatchReady looks up.
                stub.setInflatedId(View.NO_ID);
                View inflatedView = stub.inflate();
                if (inflatedView == null)
                {
                    stub.setVisibility(View.GONE);
                }
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Play, pause, previous, next, shuffle and repeat all report to onClick, which tells
            // them apart by view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton iconButton = (ImageButton) findViewById(R.id.prev);
        if (iconButton != null)
        {
            iconButton.setOnClickListener(this);
        }
        iconButton = (ImageButton) findViewById(R.id.next);
        if (iconButton != null)
        {
            iconButton.setOnClickListener(this);
        }
        iconButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iconButton != null)
        {
            iconButton.setOnClickListener(this);
        }
        iconButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (iconButton != null)
        {
            iconButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appInfoId == -1)
        {
            appInfoId = AppInfoHelper.getAppLabelId(this);
        }
        // True when the info dialog was showing or a fetch was pending before recreation; either
        // one forces a fresh playlist load below.
        boolean updatingTrackInfo = false;
        if (savedInstanceState != null)
        {
            updatingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_SHOWING);
            showingTrackInfo = updatingTrackInfo;
            lastBadUri = savedInstanceState.getString(STATE_TRACK_INFO_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);
            if (gettingTrackInfo != null)
            {
                updatingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_POS, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title goes straight back into the title view.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch not opened from a notification; a rotation,
        // which brings saved state, never autoplays.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        boolean managerLoading = Audio290765_PlaylistManager.isLoading(this);
        if (!managerLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio290765_track_types, R.array.Audio290765_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Normally the saved playlist may be up to a day old, 86,400,000 ms; with info
                // shown or pending the limit is 0.
                long maxAge = !showingTrackInfo && !updatingTrackInfo ? 1 * 24 * 60 * 60 * 1000 : 0;
                startPlaylistLoad(maxAge);		// allow a day old
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio290765/playlist_773625_712673_290765";
                builder = builder.fromResources(this, R.array.Audio290765_track_files, R.array.Audio290765_track_titles, R.array.Audio290765_track_descriptions, R.array.Audio290765_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, set the same way in expandPlaylist.
                builder.id = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // Until the running request reports, the list the manager already holds is shown.
            playlist = Audio290765_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                updatePlaylistView();
            }
            // Only a fresh launch computes these again; after recreation the restored values
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio290765_track_types, R.array.Audio290765_track_files);
                refreshNeeded =  playlistExpandable;
            }
            // An expansion still running gets its refresh animation back.
            boolean isRefreshing = Audio290765_PlaylistManager.isExpanding(this);
            if (isRefreshing)
            {
                startRefreshAnimation();
            }
        }
        // While this screen is in front the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // White stands for "no swatch yet", so the controls start in the theme's contrast colours
        // until onToolbarSwatchReady supplies one.
        applyThemeColors(Color.WHITE);
    }

    private CacheSyncTask syncCache;

    private void updateControlColor(int viewId, int color)
    {
        ImageView imageTarget = (ImageView) findViewById(viewId);
        if (imageTarget != null)
        {
            imageTarget.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateTextColor(int viewId, int color)
    {
        TextView textTarget = (TextView) findViewById(viewId);
        if (textTarget != null)
        {
            textTarget.setTextColor(color);
        }
    }

    /**
     * White takes the active colour from the toolbar theme's contrast colour; any other value is
     * used as is. The inactive colour is derived from the active one when the theme attribute
     * exists; shuffle and repeat take the inactive colour and the other controls the active one.
     */
    private void applyThemeColors(int color)
    {
        if (color == Color.WHITE)
        {
            int themeResource = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                activeColor = ThemeAttributes.getContrastColor(ThemeAttributes.getThemedContext(this, themeResource));
            }
        }
        else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResource = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0)
        {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.getThemedContext(this, themeResource), activeColor);
        }

        updateControlColor(R.id.play, activeColor);
        updateControlColor(R.id.pause, activeColor);
        updateTextColor(R.id.track_title, activeColor);
        updateTextColor(R.id.time_current, activeColor);
        updateControlColor(R.id.prev, activeColor);
        updateControlColor(R.id.next, activeColor);
        updateControlColor(R.id.indicator_shuffle, inactiveColor);
        updateControlColor(R.id.indicator_repeat, inactiveColor);
        updateTextColor(R.id.time_total, activeColor);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the index on the playlist, hands it to the service and sends the play action with that
     * index. With no service or no adapter item, only the index changes.
     */
    private void playTrack(int whichTrack)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(whichTrack);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(whichTrack) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cyvalor.goodapps.extra.TRACK_INDEX", whichTrack);
            startService(intent);
            // Forgets the title view so it is looked up again on the next update.
            trackTitleView = null;
            // When no service is bound yet, the play intent is also used to bind, and
            // serviceBinding blocks a second bind from onStart.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Resets the manager's current playlist to an empty one with the same key, id and modes, then
     * asks it to rebuild from the resource arrays and save the result; PLAYLIST_EXPANDED or an
     * ERROR broadcast ends the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.cyvalor.goodapps.Audio290765.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio290765_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio290765/playlist_773625_712673_290765";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio290765_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio290765_track_files);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio290765_track_titles);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio290765_track_descriptions);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio290765_track_types);
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.FILENAME", "Audio290765_playlist.json");
        intent.putExtra("com.cyvalor.goodapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Brings the cache state of every playlist track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Runs on a background thread and returns whether any entry changed, which decides the
         * redraw in onPostExecute.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                // Caching switched off counts like a missing file, and queued downloads are
                // restarted only when automatic download is on.
                boolean storageAvailable = CachePreferences.isCachingEnabled();
                boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean playingSelf = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist playing a placeholder item is compared instead, and
                    // playingSelf being false keeps every track here from being treated as
                    // current.
                    AudioItem currentItem = playingSelf ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each track, so cancelling in onStop ends the
                    // walk quickly.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameItem(currentItem);
                            if (audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    // A track flagged cached loses the flag when caching is off or
                                    // its file is gone.
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName)))
                                    {
                                        audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download not flagged yet gets the flag if its
                                    // file exists, otherwise it is reset to NONE so it can be
                                    // fetched again.
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is restarted only when downloads are enabled and
                                // the track is cacheable and not a live stream.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                    {
                                        audioCacheService.download(trackItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingSelf || !isCurrent))
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the player's live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped player leaves
                            // its entry as it is.
                            if (playingSelf && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying())
                                {
                                    newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the files are checked; no playback states are
                    // changed on this path.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            if (audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setCachedFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName))
                                    {
                                        audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The list is redrawn only when the task ran to the end and changed something.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
