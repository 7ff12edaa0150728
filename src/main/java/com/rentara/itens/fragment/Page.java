/*
 * Base for the app's full-screen pages. Each page keeps display settings that the hosting activity
 * reads through getters, and subclasses set them by overriding resetFields, with each subclass
 * shown calling super first. resetFields runs in onCreate, in tryInit and before each resume
 * notification, so settings that depend on the device are re-read at those points. Host callbacks
 * reach the current activity only when it implements PageHost, and a static map hands out one
 * shared page per tab.
 */
package com.rentara.itens.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentara.itens.R;
import com.rentara.itens.device.ItensDevice;
import com.etsmart.util.DensityUtils;

import java.util.HashMap;

public class Page extends BaseFragment {
    /**
     * Shared pages keyed by tab. The map is created lazily in forTab and guarded by the class
     * lock.
     */
    protected static volatile HashMap<Integer, Page> instances;
    protected boolean backVisible;
    protected boolean footerHidden;
    protected boolean headerVisible;
    protected String title;
    protected String subtitle;
    /**
     * Circle shift and scale are only stored here and read back through getters; the defaults are
     * -1, -1 and 3.
     */
    protected float circleShiftX;
    protected float circleShiftY;
    protected float circleScale;
    /**
     * Top inset in dp; getTopInsetPx converts it, and inflateContent adds the result to the
     * content padding.
     */
    protected int topInsetDp;
    /**
     * Reported through getTabIndex; it is 0 by default, and the pages shown set 2, 3 or 4.
     */
    protected int tabIndex;
    protected boolean sideMenu;
    private static final String TAG = "i";


    public interface PageHost {
        void onPageRefresh();

        void onMessage(String message, int showTimeMs);

        void onPageOpened(Page page);

        void onTabSelected(int tabIndex);

        void onPageClose();
    }

    /**
     * Every page targets the same container view id.
     */
    public Page() {
        containerId = R.id.activity_main_content;
    }

    /**
     * Returns false before forTab has ever run, since the map is still null. The containsValue
     * lookup compares by identity, because Fragment's equals is final.
     */
    public static synchronized boolean isRegistered(Page page) {
        return instances != null && instances.containsValue(page);
    }

    /**
     * Returns one shared page per tab: 1 device, 2 program, 3 document, 4 setting. It is created
     * on first request and reused after that, so callers get the same instance each time. Any
     * other tab stores nothing and returns null.
     */
    public static Page forTab(int tab) {
        synchronized (Page.class) {
            if (null == instances) {
                instances = new HashMap<Integer, Page>();
            }
            if (!instances.containsKey(tab)) {
                switch (tab) {
                    case 1:
                        instances.put(tab, new DeviceFragment());
                        break;
                    case 2:
                        instances.put(tab, new ProgramFragment());
                        break;
                    case 3:
                        instances.put(tab, new DocumentFragment());
                        break;
                    case 4:
                        instances.put(tab, new SettingFragment());
                        break;
                }
            }

            return instances.get(tab);
        }
    }

    public boolean isBackVisible() {
        return backVisible;
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    protected String resolveSubtitle() {
        ItensDevice device = ItensDevice.getSelected();
        // Falls back to the unconnected string only when no device is selected; a selected device
        // supplies its own status text whatever its connection state.
        return device != null ? device.getStatusText()
                                : currentActivity().getString(R.string.unconnected);
    }

    public float getCircleShiftX() {
        return circleShiftX;
    }

    public float getCircleShiftY() {
        return circleShiftY;
    }

    public float getCircleScale() {
        return circleScale;
    }

    public int getTopInsetDp() {
        return topInsetDp;
    }

    public int getTopInsetPx() {
        return DensityUtils.dpToPx(currentActivity(), topInsetDp);
    }

    /**
     * The notification is dropped when the current activity is null or does not implement
     * PageHost, since instanceof is false in both cases.
     */
    protected void notifyHostAttached() {
        if (currentActivity() instanceof PageHost) {
            ((PageHost) currentActivity()).onPageOpened(this);
        }
    }

    protected void notifyHostRefresh() {
        if (currentActivity() instanceof PageHost) {
            ((PageHost) currentActivity()).onPageRefresh();
        }
    }

    protected void notifyHostClose() {
        if (currentActivity() instanceof PageHost) {
            ((PageHost) currentActivity()).onPageClose();
        }
    }

    /**
     * Top padding is the converted inset plus the status bar height, plus 20 dp more for side-menu
     * pages. For example, if 70 dp converts to 140 px, 20 dp to 40 px and the status bar is 48 px,
     * 228 px are added at the top.
     */
    public View inflateContent(LayoutInflater inflater, ViewGroup container, int layoutId) {
        View content = inflater.inflate(layoutId, container, false);
        Resources res = currentActivity().getResources();
        // Reserves the tab widget height at the bottom of the content.
        int bottomPadding = res.getDimensionPixelOffset(R.dimen.activity_main_tab_widget_height);
        int topPadding = getTopInsetPx() + DensityUtils.getStatusBarHeight(currentActivity());
        if (isSideMenu()) {
            topPadding += DensityUtils.dpToPx(currentActivity(), 20f);
        }

        // The extra padding is added to the layout's own padding rather than replacing it, so
        // padding set in XML is kept.
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop() + topPadding,
                           content.getPaddingRight(), content.getPaddingBottom() + bottomPadding);
        return content;
    }

    protected void showMessageRes(int resId, int showTimeMs) {
        showMessage(getString(resId), showTimeMs);
    }

    public void attachTo(Activity activity) {
        replaceFragment(activity, this);
    }

    public void onMessageEnded(boolean ranOut) {
    }

    @Override
    protected void notifyHostResumed() {
        // The fields are reset before the inherited resume handling runs, so the subtitle is
        // re-resolved at each resume.
        resetFields();
        super.notifyHostResumed();
    }

    public void pushOnto(Activity activity) {
        pushFragmentAnimated(activity, this);
    }

    protected void showMessage(String msg, int showTimeMs) {
        if (currentActivity() instanceof PageHost) {
            ((PageHost) currentActivity()).onMessage(msg, showTimeMs);
        }
    }

    /**
     * Defaults restored on each reset; subclasses call this first and then overwrite only the
     * fields they use.
     */
    protected void resetFields() {
        sideMenu = false;
        backVisible = footerHidden = false;
        headerVisible = true;
        title = subtitle = "";
        circleShiftX = circleShiftY = -1;
        circleScale = 3;
        topInsetDp = 50;
        tabIndex = 0;
    }

    public void onSubtitleTapped() {

    }

    protected void notifyHostSelected(int tabIndex) {
        if (currentActivity() instanceof PageHost) {
            ((PageHost) currentActivity()).onTabSelected(tabIndex);
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        resetFields();
    }

    /**
     * Returns false and changes nothing while the page has no activity. Otherwise it re-applies
     * resetFields and tells the host that the page was opened.
     */
    public boolean tryInit() {
        if (null == currentActivity()) {
            return false;
        }

        resetFields();
        notifyHostAttached();
        return true;
    }

    public void goBack() {
        popFragment();
    }

    public int getTabIndex() {
        return tabIndex;
    }

    public boolean isSideMenu() {
        return sideMenu;
    }

    public boolean isFooterHidden() {
        return footerHidden;
    }

}
