/*
 * Keeps home-screen battery widgets in step with broadcasts about battery level, charge status,
 * dock state and screen orientation. The broadcast receivers write the latest values into shared
 * fields under mLock, keeping each previous value in an mLast* field, and ask for a redraw only
 * when a value they check has changed. Redraws are posted to mHandler, and the message type
 * depends on Utils.getProviderType: pad/dock, phone, or phone-with-station. The handler then
 * rebuilds RemoteViews for every placed widget of the matching provider class and pushes them to
 * AppWidgetManager. Nothing is drawn until the first battery broadcast has set mContext.
 */
package com.teltario.Battery;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

public class BatteryWidgetService extends Service {
    /**
     * The running instance is stored here so other classes can reach it through getInstance; it is
     * set in onCreate and cleared in onDestroy.
     */
    private static BatteryWidgetService sService = null;
    
    private final String TAG = "BatteryWidgetService";
    /**
     * Read once per instance from a system property; only a value of exactly 1 turns on the debug
     * logging.
     */
    private final boolean DEBUG = 1 == SystemProperties.getInt("debug.asus.battery", 0);
    
    /**
     * Taken from the first battery broadcast and never replaced. While it is null,
     * sendUpdateMessage and every redraw return at once.
     */
    private Context mContext = null;
    /**
     * Held while receivers write battery, dock and orientation state and while the handler reads
     * that state to draw, so a redraw never sees a half-written update.
     */
    private Object mLock = new Object();
    
    //Pad
    private Integer mPadLevel = 0;
    /**
     * Each mLast* field holds the value its partner had before the latest update. The receivers
     * compare the pair to decide whether a redraw is needed.
     */
    private Integer mLastPadLevel = 0;
    private Integer mDockLevel = 0;
    private Integer mLastDockLevel = 0;
    private int mPadStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private int mLastPadStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private int mDockStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private int mLastDockStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * One AnimateItem per drawn pad or dock widget. addAnimateListLock replaces any entry equal to
     * a new one, and the removal methods stop an entry's animation before dropping it.
     */
    private ArrayList<AnimateItem> mAnimateList = new ArrayList<AnimateItem>();
    /**
     * Taken from the dock broadcast extra; undocked is the default when the extra is missing.
     */
    private int mDockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;
    private int mLastDockState = Intent.EXTRA_DOCK_STATE_UNDOCKED;;
    
    //Fone
    private Integer mPhoneLevel = 0;
    private Integer mLastPhoneLevel = 0;
    private Integer mPadStationLevel = 0;
    private Integer mLastPadStationLevel = 0;    
    private int mPhoneStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private int mLastPhoneStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;    
    private int mPadStationStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private int mLastPadStationStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
    /**
     * Derived from display width versus height, not from the broadcast; a change only triggers a
     * redraw.
     */
    private int mPadOriState = Configuration.ORIENTATION_LANDSCAPE;
    private int mLastPadOriState = Configuration.ORIENTATION_LANDSCAPE;
    private int mPadState = 0;
    private int mLastPadState = 0;
    private int mChargerState = 0;
    private int mLastChargerState = 0;
    /**
     * Recomputed from mChargerState on each battery broadcast in the station case; it picks the
     * charger icon in updatePadUI.
     */
    private boolean mPadStationAcOnline = false;
    private boolean mLastPadStationAcOnline = false;
 
    /**
     * Shared field that is reassigned with fresh RemoteViews for each widget in the phone and
     * station redraw loops.
     */
    private RemoteViews rv = null;
    
    public BatteryWidgetService() {
        
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind to this service; it runs only as a started
        // service.
        return null;
    }    
    
    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;
    }    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the three registrations made in onStartCommand before the instance reference is
        // dropped.
        unregisterReceiver(mBatteryReceiver);
        unregisterReceiver(mDockReceiver);
        unregisterReceiver(mOriChangeReceiver);
        sService = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_BATTERY_CHANGED is sticky, so the receiver soon gets the current battery state
        // even if nothing changes. That first delivery is what sets mContext.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mDockReceiver, new IntentFilter(Intent.ACTION_DOCK_EVENT));
        registerReceiver(mOriChangeReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        
        // Does nothing until mContext is set, so on a first start the redraw actually comes from
        // the first battery broadcast.
        sendUpdateMessage();
        // START_STICKY asks the system to restart the service after it is killed. The start intent
        // is not read here, so a null restart intent is harmless.
        return Service.START_STICKY;
    }
    
    public static BatteryWidgetService  getInstance() {
        // Returns null before onCreate and after onDestroy, so callers must check for null.
        return sService;
    }
    BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) {
                Log.d(TAG, "mBatteryReceiver");
            }
            // State must be updated before the comparisons below, because they read the new value
            // against the mLast* copy made inside updateBatteryInfo.
            updateBatteryInfo(context, intent);
            // Each provider type compares only the fields that updateBatteryInfo refreshes for
            // that type; any other type falls through without a redraw.
            switch (Utils.getProviderType(context)) {
            case Utils.ASUS_PAD:
            case Utils.ASUS_DOCK:
                if (mLastPadLevel == mPadLevel 
                    && mLastPadStatus == mPadStatus 
                    && mLastDockLevel == mDockLevel 
                    && mLastDockStatus == mDockStatus) {
                    // Every checked value is unchanged, so the widgets are left as they are.
                    return;
                }
                sendUpdateMessage();
                break;
            case Utils.ASUS_PADFONE_PHONE:
            case Utils.ASUS_PHONE:
                if (mLastPhoneLevel == mPhoneLevel 
                    && mLastPhoneStatus == mPhoneStatus 
                    && mLastChargerState == mChargerState) {
                    return;
                }
                sendUpdateMessage();
                break;
            case Utils.ASUS_PADFONE_PAD:
                if (mLastPadStationLevel == mPadStationLevel 
                    && mLastPadStationStatus == mPadStationStatus 
                    && mLastPhoneLevel == mPhoneLevel 
                    && mLastPhoneStatus == mPhoneStatus 
                    && mLastPadStationAcOnline == mPadStationAcOnline 
                    && mLastChargerState == mChargerState) {
                    return;
                }
                sendUpdateMessage();
                break;
            }
        }
    };
    
    BroadcastReceiver mDockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) {
                Log.d(TAG, "mDockReceiver");
            }
            // updateDock saves the old state first, so the comparison below sees the previous and
            // the new dock state.
            updateDock(intent);
            if (mLastDockState != mDockState) {
                sendUpdateMessage();
            }
        }
    };
    
    BroadcastReceiver mOriChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) {
                Log.d(TAG, "mOriChangeReceiver");
            }
            updatePadOriInfo(context, intent);
            // Only a switch between landscape and portrait, as judged from the display size,
            // causes a redraw.
            if (mPadOriState != mLastPadOriState) {
                sendUpdateMessage();
            }
        }
    };
    
    private void updatePadOriInfo(Context context, Intent intent) {
        synchronized (mLock) {
            // Saved before recomputing so the receiver can detect a change.
            mLastPadOriState = mPadOriState;
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // A square display (width equal to height) counts as portrait.
            if(screenWidth > screenHeight)
                mPadOriState = Configuration.ORIENTATION_LANDSCAPE;
            else
                mPadOriState = Configuration.ORIENTATION_PORTRAIT;
            if (DEBUG) 
                Log.d(TAG, "updatePadOriInfo :mPadOriState" + mPadOriState);
        }
    }
    
    public void updateWidget(int widgetId) {
        // widgetId is not used: the redraw covers every widget of the current provider type.
        sendUpdateMessage();
    }

    /**
     * The caller has already stored isVisible; the redraw skips widgets stored as hidden.
     */
    public void updateWidget(int widgetId, boolean isVisible) {
        // isVisible is not read here; the redraw takes visibility from PreferenceUtility.
        updateWidget(widgetId);
    }
    
    private void updateDock(Intent intent) {
        synchronized (mLock) {
            // The previous state is copied first so mDockReceiver can compare it with the new one.
            mLastDockState = mDockState;
            mDockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE,
                    Intent.EXTRA_DOCK_STATE_UNDOCKED);
        }
    }
    
    /**
     * Maps a percentage to a drawable. It returns the icon at the first index whose threshold in
     * Utils.mBatteryLevels is at least the level. Out-of-range values are clamped, so -5 gives
     * icons[0] and 150 gives the last icon. icons needs at least as many entries as
     * mBatteryLevels.
     */
    private int getIcon(int[] icons, int level) {
        if (level < 0)
            return icons[0];
        if (level > 100)
            return icons[icons.length - 1];
        for (int i = 0; i < Utils.mBatteryLevels.length; i ++) {
            if (level <= Utils.mBatteryLevels[i]) {
                return icons[i];
            }
        }
        return icons[icons.length - 1];
    }
    
    /**
     * Same scan as getIcon, but it returns the band index instead of an icon. A level of -3
     * returns band 0 and a level above 100 returns the last band.
     */
    private int getBand(int level) {
        if (level < 0)
            return 0;
        if (level > 100)
            return Utils.mBatteryLevels.length - 1;
        for (int i = 0; i < Utils.mBatteryLevels.length; i ++) {
            if (level <= Utils.mBatteryLevels[i]) {
                return i;
            }
        }
        return Utils.mBatteryLevels.length - 1;
    }
    
    /**
     * The two lowest bands use the red charging frames; every other band uses the green ones.
     */
    private boolean isRedBand(int level) {
        return getBand(level) <= 1;
    }
    
    private void updateBatteryInfo(Context context, Intent batteryChangedIntent) {
        synchronized (mLock) {
            // The first broadcast context is kept for good. Later broadcasts update only the
            // values below.
            if (mContext == null) {
                mContext = context;
            }
 
            switch (Utils.getProviderType(context)) {
            case Utils.ASUS_PAD:
            case Utils.ASUS_DOCK: {
                // Every current value is copied into its mLast* field before being overwritten.
                // The receiver's change test depends on this ordering.
                mLastPadLevel = mPadLevel;
                mLastPadStatus = mPadStatus;
                mLastDockLevel = mDockLevel;
                mLastDockStatus = mDockStatus;
                mPadLevel = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                mPadStatus = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
                // The dock values come from extra keys on the same battery intent; a missing key
                // gives level 0 and unknown status.
                mDockLevel = batteryChangedIntent.getIntExtra("dock_level", 0);
                mDockStatus = batteryChangedIntent.getIntExtra("dock_status", 
                    BatteryManager.BATTERY_STATUS_UNKNOWN);
                break;
            }
            case Utils.ASUS_PADFONE_PHONE:
            case Utils.ASUS_PHONE: {
                mLastPhoneLevel = mPhoneLevel;
                mLastPhoneStatus = mPhoneStatus;
                mPhoneLevel = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                mPhoneStatus = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                mLastChargerState = mChargerState;
                // The raw plugged value is stored. updatePhoneUI later treats only the exact AC or
                // USB values as charging from a charger.
                mChargerState = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                break;
            }
            case Utils.ASUS_PADFONE_PAD: {
                mLastPhoneLevel = mPhoneLevel;
                mLastPhoneStatus = mPhoneStatus;
                mPhoneLevel = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                mPhoneStatus = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                mLastPadStationLevel = mPadStationLevel;
                mLastPadStationStatus = mPadStationStatus;
                // The station's level and status come from their own extra keys on the battery
                // intent, beside the phone's standard extras.
                mPadStationLevel = batteryChangedIntent.getIntExtra("pad_level", 0);
                mPadStationStatus = batteryChangedIntent.getIntExtra("pad_status", 
                        BatteryManager.BATTERY_STATUS_UNKNOWN);
                mLastChargerState = mChargerState;
                mChargerState = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                
                mLastPadStationAcOnline = mPadStationAcOnline;
                // Bit 0x10 of the plugged value alone decides mPadStationAcOnline.
                if ((mChargerState & 0x10) != 0) {
                    mPadStationAcOnline = true;
                } else {
                    mPadStationAcOnline = false;
                }
                break;
            }
            // Any other provider type leaves all fields untouched, so the receiver's switch finds
            // nothing to compare.
            default:
                break;
            }
            if (DEBUG) {
                Log.d(TAG, " mLastPhoneLevel:" + mLastPhoneLevel + 
                        " mPhoneLevel:" + mPhoneLevel + 
                        " mLastPhoneStatus:" + mLastPhoneStatus + 
                        " mPhoneStatus:" + mPhoneStatus + 
                        " mLastPadStationLevel:" + mLastPadStationLevel + 
                        " mPadStationLevel:" + mPadStationLevel + 
                        " mPadStationStatus:" + mPadStationStatus + 
                        " mLastPadStationStatus:" + mLastPadStationStatus + 
                        " mLastPadLevel:" + mLastPadLevel + 
                        " mPadLevel:" + mPadLevel + 
                        " mLastPadStatus:" + mLastPadStatus + 
                        " mPadStatus:" + mPadStatus + 
                        " mLastDockLevel:" + mLastDockLevel + 
                        " mDockLevel:" + mDockLevel + 
                        " mLastDockStatus:" + mLastDockStatus + 
                        " mDockStatus:" + mDockStatus);
            }
        }
    }
    
    private void sendUpdateMessage() {
        // Returns quietly while mContext is null, which is the case until the first battery
        // broadcast.
        if (mHandler == null || mContext == null)
            return;
        if (DEBUG) {
            Log.d(TAG, "sendUpdateMessage");
        }
        switch (Utils.getProviderType(mContext)) {
        case Utils.ASUS_PAD:
        case Utils.ASUS_DOCK:
            // Any pending message of the same type is removed before sending, so a burst of
            // changes leads to a single redraw with the latest state.
            mHandler.removeMessages(MESSAGE_TYPE_UPDATE_BATTERY_PAD);
            mHandler.sendEmptyMessage(MESSAGE_TYPE_UPDATE_BATTERY_PAD);
            break;
        case Utils.ASUS_PADFONE_PHONE:
        case Utils.ASUS_PHONE:
            mHandler.removeMessages(MESSAGE_TYPE_UPDATE_BATTERY_PHONE);
            mHandler.sendEmptyMessage(MESSAGE_TYPE_UPDATE_BATTERY_PHONE);
            break;
        case Utils.ASUS_PADFONE_PAD:
            mHandler.removeMessages(MESSAGE_TYPE_UPDATE_BATTERY_PAD_STATTION);
            mHandler.sendEmptyMessage(MESSAGE_TYPE_UPDATE_BATTERY_PAD_STATTION);
            break;
        }
       
    }
    
    //Pad&Dock
    private static final int MESSAGE_TYPE_UPDATE_BATTERY_PAD = 0;
    /**
     * Redraws pad or dock widgets. Dock widgets use their stored layout choice (default 1), while
     * pad widgets always use layout 0. Each visible widget gets its views built, is registered for
     * animation and is pushed to AppWidgetManager. Animation starts once after the loop if either
     * battery is charging.
     */
    private void updateBatteryLockPad() {
        if (mContext == null)
            return;
        ComponentName widgetComponent;
        boolean isDockWidget = false;
        if (Utils.getProviderType(mContext) == Utils.ASUS_DOCK) {
            isDockWidget = true;
            widgetComponent = new ComponentName(this, BatteryWidgetProviderDock.class);
        } else if (Utils.getProviderType(mContext) == Utils.ASUS_PAD) {
            widgetComponent = new ComponentName(this, BatteryWidgetProviderPad.class);
        } else {
            return;
        }
        
        // Returns every placed instance of the chosen provider; an empty array means nothing is
        // drawn.
        int[] widgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(widgetComponent);

        // Only the dock state value 10 counts as docked in this method and in applyRemoteViews.
        boolean isOnDock = mDockState == 10;
        boolean isPadCharging = (mPadStatus == BatteryManager.BATTERY_STATUS_CHARGING);
        boolean isDockCharging = (mDockStatus == BatteryManager.BATTERY_STATUS_CHARGING);

        for (int i = 0; i < widgetIds.length; i++) {
            RemoteViews views = null;
            // Layout 1 shows the pad and dock batteries together; layout 0, and any unknown value
            // (through the default case), shows only the pad battery.
            int layout = isDockWidget ? 
                    PreferenceUtility.getLayout(mContext, widgetIds[i], 1) : 0;           
                
            if (PreferenceUtility.getVisible(mContext, widgetIds[i], true)) {
                switch(layout) {
                case 0:
                    views = new RemoteViews(mContext.getPackageName(), R.layout.widget_charger_no_dock_battery);                  
                    break;
                case 1:
                    // When undocked and the pad is charging, the "top" layout is used; otherwise,
                    // including any docked case, the "down" layout is used.
                    if (!isOnDock && mPadStatus == BatteryManager.BATTERY_STATUS_CHARGING)
                        views = new RemoteViews(mContext.getPackageName(), R.layout.widget_charger_top);
                    else
                        views = new RemoteViews(mContext.getPackageName(), R.layout.widget_charger_down);
                    break;
                default:
                    views = new RemoteViews(mContext.getPackageName(), R.layout.widget_charger_no_dock_battery);
                }
                
                // Registration comes before the views are filled in, with the charging flags and
                // red-band flags taken from the current levels.
                addAnimateListLock(views, widgetIds[i], isPadCharging, isDockCharging, isRedBand(mPadLevel), isRedBand(mDockLevel));
                
                // The views must be filled in before updateAppWidget, which sends the RemoteViews
                // as they are at that moment.
                applyRemoteViews(views, layout);
               
                AppWidgetManager.getInstance(this).updateAppWidget(widgetIds[i], views);
            }
        }
        // startAllAnimation walks the whole list, so items kept from earlier passes are started
        // again as well.
        if (isPadCharging || isDockCharging)
            startAllAnimation();
    }
    
    /**
     * Fills the pad section always, and the dock section only for layout 1. It then sets the
     * shared charger icon and label from the dock state and both charging statuses. layout must
     * match the layout the views were inflated from.
     */
    private void applyRemoteViews(RemoteViews rv, int layout) {
        int iconRes = 0;
        
        boolean isOnDock = mDockState == 10;
        // Charging icons are set to frame 0; later frames are left to the AnimateItem animation.
        int startFrame = 0;

        //Pad
        iconRes = getIcon(Utils.mPadBatteryIcons, mPadLevel);
        rv.setImageViewResource(R.id.pad_battery, iconRes);
        rv.setTextViewText(R.id.pad_level, mPadLevel.toString());
        rv.setTextViewText(R.id.pad_level_percent, "%");
        // In layout 1, the image in the dock_battery slot depends on whether the pad is charging.
        // When docked, the dock section below overwrites it with the dock level icon.
        if (mPadStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
            rv.setViewVisibility(R.id.pad_charging, View.INVISIBLE);
            if (layout == 1)
                rv.setImageViewResource(R.id.dock_battery, R.drawable.asus_keyboard_disable_up);
        } else {
            if (isRedBand(mPadLevel))
                rv.setImageViewResource(R.id.pad_charging, Utils.mChargingIconsRed[startFrame]);
            else
                rv.setImageViewResource(R.id.pad_charging, Utils.mChargingIconsGreen[startFrame]);
            rv.setViewVisibility(R.id.pad_charging, View.VISIBLE);
            if (layout == 1)
                rv.setImageViewResource(R.id.dock_battery, R.drawable.asus_keyboard_disable_down);
        }
        // Tapping the pad battery opens the system power usage summary in a new task.
        Intent intent = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,intent, 0);
        rv.setOnClickPendingIntent(R.id.pad_battery, pendingIntent);       
        
        //Dock
        if (layout == 1) {
            // Undocked dock widgets hide the level and charging views and gray out the dock name
            // (0xff888888); when docked the name is opaque white.
            if (isOnDock) {
                iconRes = getIcon(Utils.mDockBatteryIcons, mDockLevel);
                rv.setImageViewResource(R.id.dock_battery, iconRes);
                rv.setViewVisibility(R.id.dock_level, View.VISIBLE);
                rv.setTextViewText(R.id.dock_level, mDockLevel.toString());
                rv.setViewVisibility(R.id.dock_level_percent, View.VISIBLE);
                rv.setTextViewText(R.id.dock_level_percent, "%");
                rv.setTextColor(R.id.dock_name, 0xffffffff);
                
                if (mDockStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
                    rv.setViewVisibility(R.id.dock_charging, View.INVISIBLE);
                } else {
                    if (isRedBand(mDockLevel))
                        rv.setImageViewResource(R.id.dock_charging, Utils.mChargingIconsRed[startFrame]);
                    else
                        rv.setImageViewResource(R.id.dock_charging, Utils.mChargingIconsGreen[startFrame]);
                    rv.setViewVisibility(R.id.dock_charging, View.VISIBLE);
                }
            } else {                
                rv.setViewVisibility(R.id.dock_charging, View.INVISIBLE);
                rv.setViewVisibility(R.id.dock_level, View.INVISIBLE);
                rv.setViewVisibility(R.id.dock_level_percent, View.INVISIBLE);
                rv.setTextColor(R.id.dock_name, 0xff888888);
            }
        }
        // The charger label starts white, and each branch below turns it gray when no relevant
        // battery is charging.
        rv.setTextColor(R.id.both_charger_text, 0xFFFFFFFF);
        // When docked, either battery charging lights the charger. When undocked, only the pad
        // status counts, and the icon variant follows the layout.
        if (isOnDock) {
            if ((mDockStatus != BatteryManager.BATTERY_STATUS_CHARGING)
                    && (mPadStatus != BatteryManager.BATTERY_STATUS_CHARGING)) {
                rv.setImageViewResource(R.id.both_charger, R.drawable.asus_charger_disable_down);
                rv.setTextColor(R.id.both_charger_text, 0xff888888);
            }
            else rv.setImageViewResource(R.id.both_charger, R.drawable.asus_charger_down);
        } else {
            if (mPadStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                if (layout == 0) {
                    rv.setImageViewResource(R.id.both_charger, R.drawable.asus_charger_down);
                } else {
                    rv.setImageViewResource(R.id.both_charger, R.drawable.asus_charger_top);
                }
            }
            else  {
                rv.setImageViewResource(R.id.both_charger, R.drawable.asus_charger_disable_down);
                rv.setTextColor(R.id.both_charger_text, 0xff888888);
            }
        }

    }
    
    /**
     * Starts every item in mAnimateList, not only the ones added in the current redraw.
     */
    private void startAllAnimation() {
        Iterator<AnimateItem> itItems = mAnimateList.iterator();
        while(itItems.hasNext())
        {
            AnimateItem ai = itItems.next();
            ai.startAnimation();
        }
    }
    
    /**
     * The name's Lock suffix matches its only caller here, updateBatteryLockPad, which runs inside
     * the handler while holding mLock.
     */
    private void addAnimateListLock(RemoteViews rv, int appWidgetId,
            boolean isPadCharging, boolean isDockCharging, boolean isPadRed,
            boolean isDockRed) {
        AnimateItem item = new AnimateItem();
        item.init(rv, appWidgetId, isPadCharging, isDockCharging, isPadRed, isDockRed);
        // Matching relies on AnimateItem equality; an older equal entry has its animation stopped
        // before the new one is added.
        if (mAnimateList.contains(item)) {
            removeAnimateListLock(item);
        }
        mAnimateList.add(item);
    }
    
    /**
     * One probe item is re-initialised for each id with null views and all flags false, so only
     * the widget id can matter for matching. The lock is taken once per id.
     */
    public void removeAnimateList(int[] appWidgetIds) {
        AnimateItem item = new AnimateItem();
        for (int i = 0; i < appWidgetIds.length; i++) {
            item.init(null, appWidgetIds[i], false, false, false, false);
            synchronized (mLock) {
                removeAnimateListLock(item);
            }
        }
    }
    
    /**
     * Callers in this class hold mLock. Only the first matching entry is stopped and removed.
     */
    public void removeAnimateListLock(AnimateItem item) {
        int index = mAnimateList.indexOf(item);
        if (index >= 0) {
            AnimateItem ai = mAnimateList.get(index);
            ai.stopAnimation();
            mAnimateList.remove(ai);
        }
    }
    
    public Context getContext() {
        return mContext;
    }
    
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created the service. Each redraw runs under mLock.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_TYPE_UPDATE_BATTERY_PAD:
                synchronized (mLock) {
                    updateBatteryLockPad();
                }
                break;
            case MESSAGE_TYPE_UPDATE_BATTERY_PHONE:
                synchronized (mLock) {
                    updateBatteryLockPhone();
                }
                break;
            case MESSAGE_TYPE_UPDATE_BATTERY_PAD_STATTION:
                synchronized (mLock) {
                    updateBatteryLockPadStation();
                }
                break;
            
            default:
                break;
            } 
        }
    };
    
    //Phone
    private static final int MESSAGE_TYPE_UPDATE_BATTERY_PHONE = 1;
    /**
     * Phone redraw entry point; like the other redraws it returns while mContext is null.
     */
    private void updateBatteryLockPhone() {
        if (mContext == null)
            return;
        if (DEBUG)
            Log.d(TAG, "updateBatteryLock");
        updatePhoneUI();
    }
    
    /**
     * Picks the provider class from the provider type and rebuilds each widget's views from the
     * phone fields. A widget is updated only when the phone status is known; otherwise it keeps
     * whatever it showed before.
     */
    private void updatePhoneUI() {
            if (DEBUG)
                Log.d(TAG, "updatePhoneUI:Phone");
            AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
            ComponentName widgetComponent;
            int []widgetIds ;
            if (Utils.getProviderType(mContext) == Utils.ASUS_PADFONE_PHONE) {
                widgetComponent = new ComponentName(mContext, BatteryWidgetProviderPadFone.class);
                widgetIds = mgr.getAppWidgetIds(widgetComponent);
            } else if (Utils.getProviderType(mContext) == Utils.ASUS_PHONE) {
                widgetComponent = new ComponentName(mContext, BatteryWidgetProviderRegularPhone.class);
                widgetIds = mgr.getAppWidgetIds(widgetComponent);
            } else {
                return;
            }
            
            for (int widgetId : widgetIds) {
                // A fresh RemoteViews is made for each widget, so no settings carry over from one
                // widget to the next.
                rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_charger_padfone);
                // An unknown status skips the updateAppWidget call inside this block entirely.
                if (mPhoneStatus != BatteryManager.BATTERY_STATUS_UNKNOWN) {
                    int index = getIndex(mPhoneLevel);
                    rv.setViewVisibility(R.id.phone1_unknow, View.GONE);
                    rv.setImageViewResource(R.id.phone_battery, Utils.PHONE_PHONE[index]);
                    // Only the phone-with-station type replaces the phone name; regular phones
                    // keep the name from the layout.
                    if (Utils.getProviderType(mContext) == Utils.ASUS_PADFONE_PHONE)
                        rv.setTextViewText(R.id.phone_name, getText(R.string.padfone));
                    rv.setTextViewText(R.id.phone_level, mPhoneLevel.toString());
                    rv.setTextViewText(R.id.phone_level_percent, "%");
                    if (mPhoneStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
                        rv.setImageViewResource(R.id.phone_charging, R.drawable.thunder_ic);
                        rv.setViewVisibility(R.id.phone_charging, View.VISIBLE);
                    }
                    else {
                        rv.setImageViewResource(R.id.phone_charging, R.drawable.thunder_ic);
                        rv.setViewVisibility(R.id.phone_charging, View.INVISIBLE);
                    }
                
                    // Only an exact AC or USB plugged value lights the charger. Zero, or any other
                    // value such as one with extra bits set, shows the disabled charger and a gray
                    // label.
                    if((mChargerState == BatteryManager.BATTERY_PLUGGED_AC) ||
                            (mChargerState == BatteryManager.BATTERY_PLUGGED_USB)){
                        rv.setImageViewResource(R.id.both_charger, R.drawable.charger);
                        rv.setTextColor(R.id.both_charger_text, 0xFFFFFFFF);
                    }
                    else {
                        rv.setImageViewResource(R.id.both_charger, R.drawable.charger_disable);
                        rv.setTextColor(R.id.both_charger_text, 0xff888888);
                    }

                    AppWidgetManager.getInstance(this).updateAppWidget(widgetId, rv);
                }
            }
            
    }
    /**
     * Returns the first i where the level lies in (table[i], table[i+1]], checking i up to length
     * minus 3. Each miss sets index to i + 1, so a level that matches no interval ends at length
     * minus 2. With a table of length 2 or less the loop does not run and 0 is returned. The
     * result indexes PHONE_PHONE, PAD_PHONE, PAD_PAD and INDEX_LEVEL.
     */
    private int getIndex(int batterylevel) {
        int index = 0;
        for(int i = 0 ; i < Utils.batteryvaluetable.length - 2 ; i++) {
            if((batterylevel > Utils.batteryvaluetable[i]) && 
                    (batterylevel <= Utils.batteryvaluetable[i + 1])) {
                index = i;
                break;
            }
            index = i + 1 ;
        }
        if (DEBUG)
            Log.d(TAG, "getIndex index:" + index + "Battery Level Range:" + Utils.INDEX_LEVEL[index]);
        
        return index;        
    }
    
    //Pad Station
    private static final int MESSAGE_TYPE_UPDATE_BATTERY_PAD_STATTION = 2;
    /**
     * Station redraw entry point; it returns while mContext is null.
     */
    private void updateBatteryLockPadStation() {
        if (mContext == null)
            return;
        if (DEBUG)
            Log.d(TAG, "updateBatteryLock");
        updatePadUI();
    }
    
    /**
     * Rebuilds every widget of one provider class, filling the phone and station sections
     * separately, each only when its status is known. The charger part and updateAppWidget run for
     * every widget whether or not either status is known.
     */
    private void updatePadUI(){
        if (DEBUG)
            Log.d(TAG, "updatePadUI:Pad");
        AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
        ComponentName widgetComponent = new ComponentName(mContext, BatteryWidgetProviderPadFone.class);
        int []widgetIds = mgr.getAppWidgetIds(widgetComponent);
        int index;
        for (int widgetId : widgetIds) {
            // A fresh RemoteViews per widget, so sections skipped for an unknown status show the
            // layout's default views.
            rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_charger_padfone);
            //Phone
            if (mPhoneStatus != BatteryManager.BATTERY_STATUS_UNKNOWN) {
                // Hiding the unknown placeholder shows the phone's real values instead.
                rv.setViewVisibility(R.id.phone_unknow, View.GONE);
                index = getIndex(mPhoneLevel);
                rv.setImageViewResource(R.id.pad_phone, Utils.PAD_PHONE[index]);
                rv.setTextViewText(R.id.phone_name, getText(R.string.padfone));
                rv.setTextViewText(R.id.phone_level, mPhoneLevel.toString());
                rv.setTextViewText(R.id.phone_level_percent, "%");
                if (mPhoneStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
                    rv.setImageViewResource(R.id.phone_charging, R.drawable.thunder_ic);
                    rv.setViewVisibility(R.id.phone_charging, View.INVISIBLE);
                    
                } else {
                    rv.setImageViewResource(R.id.phone_charging, R.drawable.thunder_ic);
                    rv.setViewVisibility(R.id.phone_charging, View.VISIBLE);
                  }
            }
            
            //PadStation
            if (mPadStationStatus != BatteryManager.BATTERY_STATUS_UNKNOWN) {
                // Same pattern as the phone section, but for the station's level, status and icon
                // table.
                rv.setViewVisibility(R.id.pad_unknow, View.GONE);
                index = getIndex(mPadStationLevel);
                rv.setImageViewResource(R.id.pad_pad, Utils.PAD_PAD[index]);
                rv.setTextViewText(R.id.pad_name, getText(R.string.padfonestation));
                // A negative station level keeps the icon but blanks both the number and the
                // percent sign.
                if (mPadStationLevel >= 0) {
                    rv.setTextViewText(R.id.pad_level, mPadStationLevel.toString());
                    rv.setTextViewText(R.id.pad_level_percent, "%");
                } else {
                    rv.setTextViewText(R.id.pad_level, "");
                    rv.setTextViewText(R.id.pad_level_percent, "");                
                }

                if (mPadStationStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
                    rv.setImageViewResource(R.id.pad_charging, R.drawable.thunder_ic);
                    rv.setViewVisibility(R.id.pad_charging, View.INVISIBLE);
                } else {
                    rv.setImageViewResource(R.id.pad_charging, R.drawable.thunder_ic);
                    rv.setViewVisibility(R.id.pad_charging, View.VISIBLE);
                }
            }
            
            // Only the bit-derived AC flag chooses the charger icon here; the phone's plugged
            // value is not checked.
            if (mPadStationAcOnline) {
                rv.setImageViewResource(R.id.both_charger, R.drawable.charger_on);
                rv.setTextColor(R.id.both_charger_text, 0xFFFFFFFF);
            }
            else {
                rv.setImageViewResource(R.id.both_charger, R.drawable.charger_off);
                rv.setTextColor(R.id.both_charger_text, 0xff888888);
            }

            // Pushed for every widget, including when both sections were skipped.
            AppWidgetManager.getInstance(this).updateAppWidget(widgetId, rv);
        }
        
    }
}
