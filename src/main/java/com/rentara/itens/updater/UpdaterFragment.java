/*
 * Shows an overlay that offers a firmware update for a device and then follows its progress. While
 * started, it listens on EventBus for request, progress and status events and turns them into
 * calls on UpdateOverlay, which holds the panel state. showPanel uses that state to animate in the
 * choice dialog or the progress ring, or fades out everything and hides the container, posting
 * view work through handler. Toggle events go out as true when progress display starts and as
 * false whenever the progress layout fades out.
 */
package com.rentara.itens.updater;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rentara.itens.R;
import com.rentara.itens.device.ItensDevice;
import com.rentara.itens.state.Toggle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdaterFragment extends Fragment{
	private Handler handler = new Handler();
	
	private ItensDevice device;
    
    private ViewGroup container;
	
    private View rootView;
	private View maskView;
	private View messageLayout;
	private TextView subtitleView;
	private Button okButton;
	private Button cancelButton;
	private View progressLayout;
	private CircleProgressView progressView;
	private TextView tipsView;
	
	private final UpdateOverlay overlay = new UpdateOverlay();
	
	/**
	 * hasChoices takes priority over showingProgress in showPanel; with both false the whole
	 * overlay is hidden.
	 */
	private class UpdateOverlay {
        private String title = "iTens";
        private float progress = 0;
        private String message = "";
        private OnClickListener okListener = null;
        private OnClickListener cancelListener = null;
        private boolean hasChoices = false;
        private boolean showingProgress = false;
        
        /**
         * The layout is set to GONE only after the fade ends, and showPanel checks GONE to decide
         * whether to replay the pop-in scaling.
         */
        private void fadeOutMessage(long duration) {
        	messageLayout.animate().alpha(0).scaleX(0.7f).scaleY(0.7f).setDuration(duration).withEndAction(new Runnable() {
				@Override
				public void run() {
					messageLayout.setVisibility(View.GONE);
				}
			});
        }
        
        private void fadeOutProgress(long duration) {
        	progressLayout.animate().alpha(0).scaleX(0.7f).scaleY(0.7f).setDuration(duration).withEndAction(new Runnable() {
				@Override
				public void run() {
					progressLayout.setVisibility(View.GONE);
				}
			});
        	// Toggle(false) is posted every time this runs, including when choices are shown and
        	// when the panel is hidden.
        	EventBus.getDefault().post(new Toggle(false));
        }
        
        private void fadeInMask() {
        	maskView.animate().alpha(1).setDuration(300);
        	container.setVisibility(View.VISIBLE);
        }
        
        public void setProgress(float value) {
            // Repeated values are skipped; otherwise the ring update is posted to run with the
            // view thread.
            if (this.progress == value) {
                return;
            }
            this.progress = value;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressView != null) {
                        progressView.setProgress(progress);
                    }
                }
            });
        }

        public void showPanel(final long duration) {
        	// Before onCreateView there are no views, so nothing is drawn; the state flags are
        	// still kept and applied by the showPanel(0) call there.
        	if (rootView == null) {
        		return;
        	}
        	handler.post(new Runnable() {
				@Override
				public void run() {
					if (hasChoices) {
						subtitleView.setText(String.format(getString(R.string.update_subtitle), title));
						okButton.setOnClickListener(okListener);
						cancelButton.setOnClickListener(cancelListener);
						messageLayout.animate().alpha(1).setDuration(duration);
						// Pop-in runs only when the layout was hidden: scale to 1.05 over
						// duration, then back to 1 over a third of it, for example 300 ms then 100
						// ms.
						if (messageLayout.getVisibility() == View.GONE) {
							messageLayout.setVisibility(View.VISIBLE);
							messageLayout.animate().scaleX(1.05f).scaleY(1.05f).setDuration(duration).withEndAction(new Runnable() {
								@Override
								public void run() {
									messageLayout.animate().scaleX(1).scaleY(1).setDuration(duration / 3);
								}
							});
						}
						// Only one of the message and progress layouts is shown at a time.
						fadeOutProgress(duration);
					} else if (showingProgress) {
						progressView.setProgress(progress);
						tipsView.setText(message);
						progressLayout.animate().alpha(1).setDuration(duration);
						if (progressLayout.getVisibility() == View.GONE) {
							progressLayout.setVisibility(View.VISIBLE);
							progressLayout.animate().scaleX(1.05f).scaleY(1.05f).setDuration(duration).withEndAction(new Runnable() {
								@Override
								public void run() {
									progressLayout.animate().scaleX(1).scaleY(1).setDuration(duration / 3);
								}
							});
						}
						fadeOutMessage(duration);
					} else {
			        	// This branch returns early so fadeInMask is skipped, and the container is
			        	// set to GONE only after the mask has faded out.
			        	container.setEnabled(false);
			        	fadeOutMessage(duration);
			        	fadeOutProgress(duration);
			        	maskView.animate().alpha(0).setDuration(duration).withEndAction(new Runnable() {
							@Override
							public void run() {
								container.setVisibility(View.GONE);
							}
						});
			        	return;
					}
					
					fadeInMask();
				}
			});
        }
        
        public void showProgressText(String message) {
        	// The call is skipped only when both messages are null; otherwise progress restarts at
        	// 0.
        	if (this.message == null && message == null) {
        		return;
        	}
        	this.message = message;
        	progress = 0;
        	hasChoices = false;
        	showingProgress = true;
        	showPanelDefault();
        	EventBus.getDefault().post(new Toggle(true));
        }
        
        public void showChoices(String title, OnClickListener okListener, OnClickListener cancelListener) {
			this.title = title;
			this.okListener = okListener;
			this.cancelListener = cancelListener;
			hasChoices = true;
			showingProgress = false;
			showPanelDefault();
		}
        
        public boolean isActive() {
        	return hasChoices || showingProgress;
        }
        
        public void hidePanel() {
			hasChoices = false;
			showingProgress = false;
			showPanelDefault();
		}
        
        public void setMessage(String message) {
            if (message == null && this.message == null) {
                return;
            }
            // An unchanged message is skipped; the posted Runnable reads the field when it runs,
            // so the latest message wins.
            if (this.message != null && this.message.equals(message)) {
                return;
            }
            this.message = message;
            handler.post(new Runnable() {
                @Override
                public void run() {
                	if (tipsView != null) {
                		tipsView.setText(UpdateOverlay.this.message);
                	}
                }
            });
        }
        
        public void showPanelDefault() {
        	showPanel(300);
        }
    }
	
	public void showToast(final String message) {
		handler.post(new java.lang.Runnable() {
			@Override
			public void run() {
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Setting a listener makes the root view clickable, so it consumes taps that would otherwise
	 * reach views under the overlay.
	 */
	private OnClickListener emptyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

    public boolean isBusy() {
        return overlay.isActive();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		// The container is refreshed on each call, but the views are inflated only once and reused
		// later.
		this.container = container;
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_updater, container, false);
			rootView.setOnClickListener(emptyClickListener);
			maskView = rootView.findViewById(R.id.mask);
			messageLayout = rootView.findViewById(R.id.message_layout);
			subtitleView = (TextView)rootView.findViewById(R.id.subtitle);
			okButton = (Button)rootView.findViewById(R.id.ok);
			cancelButton = (Button)rootView.findViewById(R.id.cancel);
			progressLayout = rootView.findViewById(R.id.progress_layout);
			progressView = (CircleProgressView)rootView.findViewById(R.id.progress);
			tipsView = (TextView)rootView.findViewById(R.id.tips);
			this.container.setVisibility(View.GONE);
			// With both flags false this runs the hide branch, so the overlay starts hidden and
			// Toggle(false) is posted.
			overlay.showPanel(0);
		}
		return rootView;
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateRequestEvent event) {
		device = ItensDevice.getDevice(event.value);
		// OK switches the overlay to progress text and then starts the device's firmware update;
		// Cancel only hides the panel.
		overlay.showChoices(device.getDisplayName(), new OnClickListener() {
			@Override
			public void onClick(View v) {
				overlay.showProgressText("准备升级");
				device.startFirmwareUpdate();
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				overlay.hidePanel();
			}
		});
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateProgressEvent event) {
		overlay.setProgress(event.value);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(UpdateStatusEvent event) {
		// Codes 3 and 4 change the text, 5 also fills the ring, -1 hides the panel with a success
		// toast, -2 shows a failure toast with any message then hides; other codes are ignored.
		switch (event.status) {
		case 3:
			overlay.setMessage("等待设备");
			break;
		case 4:
			overlay.setMessage("正在升级");
			break;
		case 5:
			overlay.setProgress(1f);
			overlay.setMessage("升级完成");
			break;
		case -1:
			overlay.hidePanel();
			showToast("升级成功");
			break;
		case -2:
			showToast("升级失败" + (event.message != null ? "," + event.message : ","));
			overlay.hidePanel();
			break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registering in onStart and unregistering in onStop limits event delivery to the period
		// when the fragment is started.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
}
