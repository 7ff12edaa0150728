/*
 * Program tab page, and the shared page for tab 2 in Page.forTab. Four scaled tiles lead to the
 * body part, condition, manual mode and favorite screens through one click listener that picks the
 * page from the clicked view's id. The page itself sends nothing to the device.
 */
package com.rentara.itens.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentara.itens.R;
import com.etsmart.widget.FixScaleLayout;

public class ProgramFragment extends Page {
    protected FixScaleLayout bodyLayout;
    protected FixScaleLayout conditionLayout;
    protected FixScaleLayout manualLayout;
    protected FixScaleLayout favoriteLayout;
    /**
     * Each tap pushes a new page instance rather than a shared forTab page. A view id outside the
     * four tiles pushes nothing.
     */
    protected View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Page page = null;
            switch (v.getId()) {
                case R.id.fragment_program_body:
                    page = new BodyPartFragment();
                    break;
                case R.id.fragment_program_condition:
                    page = new ConditionFragment();
                    break;
                case R.id.fragment_program_manual:
                    page = new ManualModeFragment();
                    break;
                case R.id.fragment_program_favorite:
                    page = new FavoriteFragment();
                    break;
            }
            if (null != page) {
                pushFragment(page);
            }
        }
    };

    @Override
    protected void resetFields() {
        // The base reset runs first, so fields not set here, such as footerHidden and
        // headerVisible, keep the base defaults of false and true.
        super.resetFields();
        title = currentActivity().getString(R.string.fragment_program_title);
        subtitle = resolveSubtitle();
        circleShiftX = -0.5f;
        circleShiftY = -4f;
        circleScale = 11;
        sideMenu = true;
        backVisible = true;
        topInsetDp = 70;
        tabIndex = 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Each tile is looked up by the same id that navClickListener's switch expects, so a
        // renamed layout id needs the same change in both places.
        View content = inflateContent(inflater, container, R.layout.fragment_program);
        bodyLayout = (FixScaleLayout) content.findViewById(R.id.fragment_program_body);
        conditionLayout = (FixScaleLayout) content.findViewById(R.id.fragment_program_condition);
        manualLayout = (FixScaleLayout) content.findViewById(R.id.fragment_program_manual);
        favoriteLayout = (FixScaleLayout) content.findViewById(R.id.fragment_program_favorite);
        bodyLayout.setOnClickListener(navClickListener);
        conditionLayout.setOnClickListener(navClickListener);
        manualLayout.setOnClickListener(navClickListener);
        favoriteLayout.setOnClickListener(navClickListener);
        return content;
    }
}
