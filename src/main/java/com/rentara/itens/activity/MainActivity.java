/*
 * Hosts the single screen: a content area for Page fragments, an animated action bar with back,
 * title, subtitle and circle, a four-tab bar, and an overlay that blocks input. Pages report
 * through onFragmentResumed and onPageOpened, which set currentPage and run applyPageState to
 * animate the bar toward that page's settings. A local receiver, live between onStart and onStop,
 * turns device connection and treatment-state broadcasts into dialogs, and the tracking dialog can
 * end a treatment and push a results chart. Back presses are swallowed while busy, return to tab
 * 1, or on tab 1 offer to exit.
 */
package com.rentara.itens.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentara.itens.R;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.dialog.MessageDialog;
import com.rentara.itens.dialog.TrackResultsDialog;
import com.rentara.itens.fragment.BaseFragment;
import com.rentara.itens.fragment.ChartResultsFragment;
import com.rentara.itens.fragment.Page;
import com.rentara.itens.service.DaemonService;
import com.rentara.itens.state.Toggle;
import com.rentara.itens.updater.UpdaterFragment;
import com.rentara.itens.widget.CircleProgressView;
import com.etsmart.util.AppTaskUtils;
import com.etsmart.util.DensityUtils;
import com.etsmart.util.DialogHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements BaseFragment.FragmentHost, Page.PageHost
{
private static final String CLASS_NAME = MainActivity.class.getName();
private static final String TAG = MainActivity.class.getSimpleName();

/**
 * Action of the local broadcast that relays results of permission request code 1, one intent per
 * permission, carrying the two extras below.
 */
public static final String ACTION_PERMISSION_RESULT = CLASS_NAME + ".BROADCAST_PERMISSION_REQUEST";
public static final String EXTRA_PERMISSION = CLASS_NAME + ".EXTRA_PERMISSION";
public static final String EXTRA_GRANT_RESULTS = CLASS_NAME + ".EXTRA_GRANT_RESULTS";

protected FrameLayout contentContainer;
protected RelativeLayout actionBarBody;
protected RelativeLayout actionBarCircle;
protected ImageView actionBarPoint;
protected TextView backView;
protected TextView titleView;
protected TextView subTitleView;
protected TextView subTitleMarqueeView;
protected ImageButton deviceTab;
protected ImageButton programTab;
protected ImageButton documentTab;
protected ImageButton settingTab;
protected LinearLayout tabWidget;
protected CircleProgressView progressView;
protected FrameLayout disableLayout;

protected TextView logView;

/**
 * Created with the activity on the main thread; runs the delayed overlay release and the exit-flag
 * reset.
 */
protected Handler handler = new Handler();

protected UpdaterFragment updaterFragment;
protected DialogHelper bleHelper;

/**
 * The Page last reported by onFragmentResumed; it stays null until the first page resumes, and
 * that null is how the first page is told to apply its state with no animation.
 */
protected Page currentPage;
/**
 * True for two seconds after the unlock hint, so repeated taps inside that window show only one
 * toast.
 */
protected boolean exitPending = false;
protected boolean ready = false;
protected ArrayList<String> logEntries = new ArrayList<>();

/**
 * Handles the actions added in createReceiverFilter; both device branches act only when hasDevice
 * accepts the index and getDevice returns a non-null device, with -1 read when the index extra is
 * absent.
 */
protected BroadcastReceiver bleReceiver = new BroadcastReceiver()
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action.equals(ItensDevice.BROADCAST_CONN_NOTIFY))
		{
			int state = intent.getIntExtra(ItensDevice.EXTRA_CONN_NOTIFY, -1);
			int deviceIndex = intent.getIntExtra(ItensDevice.EXTRA_DEVICE_INDEX, -1);
			if (ItensDevice.hasDevice(deviceIndex))
			{
				ItensDevice device = ItensDevice.getDevice(deviceIndex);
				if (device != null)
				{
					// Every connection notice for a known device first calls tryInit on the
					// current page, whatever the state value.
					pauseCurrentPage();
					switch (state)
					{
					// State -5 is the only one that raises a dialog: the link-lost message with
					// the slot number and display name.
					case -5:
						String title = getString(R.string.dialog_link_lost_title, deviceIndex, device.getDisplayName());
						String message = getString(R.string.dialog_link_lost_message);
						showMessageDialog(title, message);
						break;
					default:
						break;
					}
				}
			}
		}
		else if (action.equals(ItensDevice.BROADCAST_TREAT_STATE))
		{
			int treatState = intent.getIntExtra(ItensDevice.EXTRA_TREAT_STATE, 0);
			int deviceIndex = intent.getIntExtra(ItensDevice.EXTRA_DEVICE_INDEX, -1);
			if (ItensDevice.hasDevice(deviceIndex))
			{
				ItensDevice device = ItensDevice.getDevice(deviceIndex);
				if (device != null)
				{
					// With tracking on, state 1 always opens the pain-level dialog and state 2
					// opens it only when the device already holds pain records; with tracking off,
					// only state 2 shows the finish dialog.
					if (device.isTrackingEnabled())
					{
						switch (treatState)
						{
						case 1:
						case 2:
							if (treatState != 2 || device.hasPainRecords())
							{
								showDeviceDialog(device);
							}
							break;
						default:
							break;
						}
					}
					else
					{
						if (treatState == 2)
						{
							showTreatFinishDialog(device);
						}
					}
				}
			}
		}
		else if (action.equals(ItensDevice.BROADCAST_LOG))
		{
		}
	}
};

/**
 * Built fresh on each onStart; because it is registered with LocalBroadcastManager, only
 * broadcasts sent inside this app reach bleReceiver.
 */
protected static IntentFilter createReceiverFilter()
{
	IntentFilter filter = new IntentFilter();
	filter.addAction(ItensDevice.BROADCAST_CONN_NOTIFY);
	filter.addAction(ItensDevice.BROADCAST_TREAT_STATE);
	filter.addAction(ItensDevice.BROADCAST_LOG);
	return filter;
}

@Override
public void onPageRefresh()
{
	progressView.accelerate();
}

@Override
public void onTabSelected(final int duration)
{
	// The overlay absorbs touches for the tab switch's duration in ms until the delayed runnable
	// releases it; while it is clickable, onKeyDown also swallows the back key.
	disableLayout.setClickable(true);
	handler.postDelayed(new Runnable()
	{
		@Override
		public void run()
		{
			disableLayout.setClickable(false);
		}
	}, duration);
}

protected void showDeviceDialog(final ItensDevice device)
{
	if (device == null)
	{
		return;
	}

	// Each chosen pain level is recorded; once the device has a finish time, the result is saved,
	// the treatment stopped and cleared, the device selected and a results chart pushed.
	// Cancelling after the finish time stops and clears the treatment without saving a result.
	TrackResultsDialog dialog = new TrackResultsDialog();
	dialog.setListener(new TrackResultsDialog.TrackResultsListener()
	{
		@Override
		public void onLevelSelected(int level)
		{
			device.addPainRecord(level);

			if (device.hasFinishTime())
			{
				device.saveTreatResult();
				device.stopTreatment();
				device.clearTreatment();
				ItensDevice.setSelectedIndex(device.getIndex());

				ChartResultsFragment resultsFragment = new ChartResultsFragment();
				resultsFragment.pushOnto(MainActivity.this);
			}
		}

		@Override
		public void onCancelled()
		{
			if (device.hasFinishTime())
			{
				device.stopTreatment();
				device.clearTreatment();
			}
		}
	});

	dialog.show(getFragmentManager(), null);
}

@Override
public void onFragmentResumed(BaseFragment fragment)
{
	// Only Page fragments count; the first applies its state with duration 0 so the bar snaps into
	// place, and later ones animate over 500 ms through refreshCurrentPage.
	if (fragment instanceof Page)
	{
		if (currentPage == null)
		{
			// First page showing
			currentPage = (Page) fragment;
			animateCurrentPage(0);
		}
		else
		{
			currentPage = (Page) fragment;
			refreshCurrentPage();
		}
	}
}

@Override
public void onPageOpened(Page page)
{
	// A page that is not the current one is ignored, so a page opening out of view does not drive
	// the action bar.
	if (page != null && page == currentPage)
	{
		refreshCurrentPage();
	}
}

/**
 * Works out a target for every part of the action bar from the page, then animates each from its
 * present value over duration ms, so a change that interrupts a running animation carries on from
 * where the views are rather than jumping.
 */
protected void applyPageState(Page page, int duration)
{
	if (page == null)
	{
		return;
	}

	int tabIndex = page.getTabIndex();
	// Tab index -1 leaves the tab selection as it is; 1 to 4 select the device, program, document
	// and setting tabs.
	if (tabIndex != -1)
	{
		deviceTab.setSelected(1 == tabIndex);
		programTab.setSelected(2 == tabIndex);
		documentTab.setSelected(3 == tabIndex);
		settingTab.setSelected(4 == tabIndex);
	}

	String title = page.getTitle();

	// Titles over 30 characters use size 18 instead of 24; a title of exactly 30 still gets 24.
	if (title.length() > 30)
	{
		titleView.setTextSize(18);
	}
	else
	{
		titleView.setTextSize(24);
	}

	titleView.setText(title);

	float circleAlpha;
	float circleOffY;
	// Side-menu pages show the point at rest; all other pages fade it out and lift it by its own
	// height.
	if (page.isSideMenu())
	{
		circleAlpha = 1f;
		circleOffY = 0;
	}
	else
	{
		circleAlpha = 0f;
		circleOffY = -actionBarPoint.getHeight();
	}

	float backAlpha;
	if (page.isBackVisible())
	{
		// The back view takes clicks only while shown, so a faded-out back view cannot trigger
		// goBack.
		backView.setClickable(true);
		backAlpha = 1f;
	}
	else
	{
		backView.setClickable(false);
		backAlpha = 0f;
	}

	float subTitleAlpha;
	float subMarqueeAlpha;
	if (page.isHeaderVisible())
	{
		// Both subtitle views get the same text; a top inset of exactly 50 dp shows the marquee
		// version and any other inset shows the plain one, so only one is opaque at a time.
		subTitleMarqueeView.setText(page.getSubtitle());
		subTitleView.setText(page.getSubtitle());
		subTitleView.setClickable(true);

		if (page.getTopInsetDp() == 50)
		{
			subTitleAlpha = 0f;
			subMarqueeAlpha = 1f;
		}
		else
		{
			subTitleAlpha = 1f;
			subMarqueeAlpha = 0f;
		}
	}
	else
	{
		// Without a header neither subtitle is shown and subtitle taps are ignored.
		subTitleView.setClickable(false);
		subTitleAlpha = 0;
		subMarqueeAlpha = 0;
	}

	float tabOffY;
	// The four tab pages leave footerHidden unset and keep the tab bar; the pages pushed over them
	// set it and take the whole height.
	if (!page.isFooterHidden())
	{
		tabWidget.setClickable(true);
		tabOffY = 0;
	}
	else
	{
		tabWidget.setClickable(false);
		// A hidden tab bar slides down by exactly the tab widget's height, out of view.
		tabOffY = getResources().getDimension(R.dimen.activity_main_tab_widget_height);
	}

	// widthPixels / 2 is integer division before the float multiply; 1080 px wide with circle shift
	// 0.5 gives 270.
	float circleOffsetX = DensityUtils.getDisplayMetrics(this).widthPixels / 2 * page.getCircleShiftX();
	// getTopInsetPx() is an int, so halving truncates: 151 gives 75 before the circle-shift
	// multiply.
	float circleOffsetY = page.getTopInsetPx() / 2 * page.getCircleShiftY();

	// Each frame writes the animated int into the layout params and sets them again, which re-lays
	// out the bar at that height; the start value is the bar's current measured height, which is 0
	// before the first layout.
	ValueAnimator animator = ValueAnimator.ofInt(actionBarBody.getHeight(), page.getTopInsetPx());
	animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
	{
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator)
		{
			ViewGroup.LayoutParams layoutParams = actionBarBody.getLayoutParams();
			layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
			actionBarBody.setLayoutParams(layoutParams);
		}
	});
	animator.setInterpolator(new DecelerateInterpolator(2));
	animator.setDuration(duration);
	animator.start();

	// Play ObjectAnimator
	AnimatorSet set = new AnimatorSet();
	set.playTogether(
		ObjectAnimator.ofFloat(actionBarPoint, View.TRANSLATION_Y, actionBarPoint.getTranslationY(), circleOffY),
		ObjectAnimator.ofFloat(actionBarPoint, View.ALPHA, actionBarPoint.getAlpha(), circleAlpha),
		ObjectAnimator.ofFloat(backView, View.ALPHA, backView.getAlpha(), backAlpha),
		ObjectAnimator.ofFloat(subTitleView, View.ALPHA, subTitleView.getAlpha(), subTitleAlpha),
		ObjectAnimator.ofFloat(subTitleMarqueeView, View.ALPHA, subTitleMarqueeView.getAlpha(), subMarqueeAlpha),
		ObjectAnimator.ofFloat(actionBarCircle, View.TRANSLATION_X, actionBarCircle.getTranslationX(), circleOffsetX),
		ObjectAnimator.ofFloat(actionBarCircle, View.TRANSLATION_Y, actionBarCircle.getTranslationY(), circleOffsetY),
		ObjectAnimator.ofFloat(actionBarCircle, View.SCALE_X, actionBarCircle.getScaleX(), page.getCircleScale()),
		ObjectAnimator.ofFloat(actionBarCircle, View.SCALE_Y, actionBarCircle.getScaleY(), page.getCircleScale()),
		ObjectAnimator.ofFloat(tabWidget, View.TRANSLATION_Y, tabWidget.getTranslationY(), tabOffY));
	// Same interpolator and duration as the height animator, so both parts of the bar move
	// together and finish at the same time.
	set.setInterpolator(new DecelerateInterpolator(2));
	set.setDuration(duration);
	set.start();
}

/**
 * Blocks input behind a fading overlay while the progress message runs. The page hears true when
 * the message runs out (finish, skipped once it was sped up) and false when it goes (dismiss).
 */
@Override
public void onMessage(String message, int duration)
{
	// The overlay fades in over a fixed 500 ms, whatever the message duration.
	disableLayout.setClickable(true);
	disableLayout.animate().alpha(1).setDuration(500).start();

	// Both callbacks release and fade out the overlay in the same way and differ only in the flag
	// passed to the page; while currentPage is still null, no page is notified.
	progressView.startAnimation(message, duration, new CircleProgressView.Callback()
	{
		@Override
		public void onFinish()
		{
			disableLayout.setClickable(false);
			disableLayout.animate().alpha(0).setDuration(500).start();
			if (currentPage != null)
			{
				currentPage.onMessageEnded(true);
			}
		}

		@Override
		public void onDismiss()
		{
			disableLayout.setClickable(false);
			disableLayout.animate().alpha(0).setDuration(500).start();
			if (currentPage != null)
			{
				currentPage.onMessageEnded(false);
			}
		}
	});
}

protected void showMessageDialog(String title, String message)
{
	MessageDialog dialog = new MessageDialog();
	dialog.setTitle(title);
	dialog.setMessage(message);
	dialog.setButtonsVisible(false);
	dialog.show(getFragmentManager(), null);
}

@Override
public void onPageClose()
{
	logView.setVisibility(View.GONE);
}

protected void animateCurrentPage(int duration)
{
	applyPageState(currentPage, duration);
}

protected void showTreatFinishDialog(final ItensDevice device)
{
	MessageDialog dialog = new MessageDialog();
	// Title is the device index in parentheses followed by its status text: index 2 with status
	// "Running" gives "(2)Running".
	dialog.setTitle(String.format("(%d)%s", device.getIndex(), device.getStatusText()));
	dialog.setMessage(getString(R.string.dialog_treat_finish_message));
	dialog.setButtonsVisible(false);
	// Whatever button id arrives, the listener stops and clears the treatment.
	dialog.setListener(new MessageDialog.MessageListener()
	{
		@Override
		public void onButtonClicked(int id)
		{
			device.stopTreatment();
			device.clearTreatment();
		}
	});
	dialog.show(getFragmentManager(), null);
}

protected void animatePageIn(Page page)
{
	// Fixed 500 ms, used for every page change after the first.
	applyPageState(page, 500);
}

/**
 * Views are looked up once here; the overlay and the progress view start fully transparent, and
 * the overlay starts out not absorbing touches.
 */
protected void initViews()
{
	contentContainer = (FrameLayout) findViewById(R.id.activity_main_content);

	actionBarBody = (RelativeLayout) findViewById(R.id.activity_main_action_bar_body);
	actionBarCircle = (RelativeLayout) findViewById(R.id.activity_main_action_bar_circle_layout);
	actionBarPoint = (ImageView) findViewById(R.id.activity_main_action_bar_point);
	backView = (TextView) findViewById(R.id.activity_main_back);
	titleView = (TextView) findViewById(R.id.activity_main_title);
	subTitleView = (TextView) findViewById(R.id.activity_main_sub_title);
	subTitleMarqueeView = (TextView) findViewById(R.id.activity_main_sub_title_marquee);

	deviceTab = (ImageButton) findViewById(R.id.activity_main_tab_device);
	programTab = (ImageButton) findViewById(R.id.activity_main_tab_program);
	documentTab = (ImageButton) findViewById(R.id.activity_main_tab_document);
	settingTab = (ImageButton) findViewById(R.id.activity_main_tab_setting);
	tabWidget = (LinearLayout) findViewById(R.id.activity_main_tab_widget);

	disableLayout = (FrameLayout) findViewById(R.id.activity_main_disable_layout);
	disableLayout.setClickable(false);
	disableLayout.setAlpha(0);

	progressView = (CircleProgressView) findViewById(R.id.activity_main_progress);
	progressView.setAlpha(0);

	logView = (TextView) findViewById(R.id.activity_main_log);
	logView.setVisibility(View.GONE);

	updaterFragment = new UpdaterFragment();
	// commit() is asynchronous, so the updater fragment may not be attached yet when initViews
	// returns.
	getFragmentManager().beginTransaction().replace(R.id.updater_container, updaterFragment).commit();

	// The device tab is marked selected to match the tab-1 page attached just below.
	deviceTab.setSelected(true);
	Page page = Page.forTab(1);
	page.attachTo(this);
}

protected void pauseCurrentPage()
{
	// Calls tryInit on the current page, if any; used on every resume and on every connection
	// notice for a known device.
	if (currentPage != null)
	{
		currentPage.tryInit();
	}
}

protected void refreshCurrentPage()
{
	animatePageIn(currentPage);
}

protected void showUnlockHint()
{
	// First call shows the toast and opens a 2000 ms window; calls inside that window do nothing.
	if (!exitPending)
	{
		exitPending = true;
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				exitPending = false;
			}
		}, 2000);
		Toast.makeText(this, R.string.toast_unlock, Toast.LENGTH_SHORT).show();
	}
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
	// The theme is set before super.onCreate so the window is created with it, and
	// requestWindowFeature has to precede setContentView, which would otherwise throw.
	setTheme(R.style.NoTranslucent);
	super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_NO_TITLE);

	setContentView(R.layout.activity_main);

	// Handle immersive systemUI
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	bleHelper = DialogHelper.create(this);
	// The daemon service is started on every creation of this activity; only the OK choice in the
	// exit dialog stops it.
	DaemonService.startDaemon(this);

	initViews();

	// getSelected is read here after App.onCreate has already selected index 1.
	if (!ItensDevice.getSelected().isBluetoothLeSupported())
	{
		bleHelper.showMessage(R.string.unsupportBle);
	}

	// Registered last and unregistered in onDestroy, so Toggle events are delivered on the main
	// thread for the activity's whole lifetime.
	EventBus.getDefault().register(this);
}

@Override
protected void onDestroy()
{
	EventBus.getDefault().unregister(this);
	super.onDestroy();
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
	switch (keyCode)
	{
	case KeyEvent.KEYCODE_BACK:
		// Back is consumed with no action while the overlay blocks input or the updater is busy.
		if (disableLayout.isClickable())
		{
			return true;
		}

		if (updaterFragment.isBusy())
		{
			return true;
		}

		// For a registered current page, back returns to the tab-1 page, or on that page asks
		// whether to minimise, stop everything or cancel; for any other page the default back
		// handling runs.
		if (Page.isRegistered(currentPage))
		{
			final Page defaultPage = Page.forTab(1);
			// Compared by reference with the instance forTab returns.
			if (currentPage != defaultPage)
			{
				defaultPage.attachTo(this);
			}
			else
			{
				// Minimise only moves the task to the back, leaving the daemon service and the
				// devices running.
				new AlertDialog.Builder(this).setMessage("\n" + getString(R.string.dialog_exit) + "\n")
											.setPositiveButton(
												getString(R.string.minimize), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					moveTaskToBack(true);
				}
			}
												)
											.setNeutralButton(
												getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int idx)
				{
					// OK stops the daemon service, stops every device and finishes the activity,
					// in that order.
					Intent serviceIntent = new Intent(MainActivity.this, DaemonService.class);
					stopService(serviceIntent);

					ItensDevice.stopAll();
					finish();
				}
			}
												)
											.setNegativeButton(getResources().getString(R.string.cancel), null)
											.create()
											.show();
			}
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	default:
		return super.onKeyDown(keyCode, event);
	}
}

@Subscribe(threadMode = ThreadMode.MAIN)
public void onMessageEvent(Toggle toggle)
{
	// Enabled keeps the screen on while this window is shown; disabled lets it sleep again.
	if (toggle.enabled)
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	else
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}

@Override
public void onRequestPermissionsResult(int requestCode,
									   String permissions[], int[] grantResults)
{
	switch (requestCode)
	{
	// Only request code 1 is relayed, and each permission gets its own local broadcast with its
	// name and grant result, so two permissions give two broadcasts; other codes are dropped.
	case 1:
	{
		for (int i = 0; i < permissions.length; i++)
		{
			Intent intent = new Intent(ACTION_PERMISSION_RESULT);
			intent.putExtra(EXTRA_PERMISSION, permissions[i]);
			intent.putExtra(EXTRA_GRANT_RESULTS, grantResults[i]);
			AppTaskUtils.sendLocalBroadcast(this, intent);
		}
		break;
	}
	}
}

@Override
protected void onResume()
{
	super.onResume();
	pauseCurrentPage();
	// onStart has registered bleReceiver by the time onResume runs, so a finish broadcast raised
	// here can reach it.
	ItensDevice.getSelected().rebroadcastFinish();
}

@Override
public void onStart()
{
	super.onStart();

	// Registered in onStart and removed in onStop, so device dialogs are raised only while the
	// activity is visible; LocalBroadcastManager does not queue broadcasts for a receiver that is
	// not registered.
	LocalBroadcastManager.getInstance(this).registerReceiver(bleReceiver, createReceiverFilter());
}

@Override
public void onStop()
{
	LocalBroadcastManager.getInstance(this).unregisterReceiver(bleReceiver);
	super.onStop();
}

public void onBackClicked(View view)
{
	if (currentPage != null)
	{
		currentPage.goBack();
	}
}

public void onSubTitleClicked(View view)
{
	if (currentPage != null)
	{
		currentPage.onSubtitleTapped();
	}
}

public void onTabWidgetClicked(View view)
{
	// Tab widget is disabled while the selected device is locked
	ItensDevice device = ItensDevice.getSelected();
	if (device.isMuted())
	{
		showUnlockHint();
		return;
	}

	// Disables double-clicks on same tab
	if (view.isSelected())
	{
		return;
	}

	Page page = null;
	switch (view.getId())
	{
	case R.id.activity_main_tab_device:
		page = Page.forTab(1);
		break;
	case R.id.activity_main_tab_program:
		page = Page.forTab(2);
		break;
	case R.id.activity_main_tab_document:
		page = Page.forTab(3);
		break;
	case R.id.activity_main_tab_setting:
		page = Page.forTab(4);
		break;
	default:
		break;
	}

	// page stays null only for a view id that is not one of the four tabs, and then the tab
	// selection is left unchanged.
	if (page != null)
	{
		page.attachTo(this);

		// Set new selected tab
		deviceTab.setSelected(false);
		programTab.setSelected(false);
		documentTab.setSelected(false);
		settingTab.setSelected(false);
		view.setSelected(true);
	}
}
}
