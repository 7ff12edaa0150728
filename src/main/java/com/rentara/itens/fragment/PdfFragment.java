/*
 * Shows a PDF bundled as an app asset, opened on its first page with vertical swiping. configure
 * must be called before the page is created, because onCreate's resetFields copies pageTitle into
 * title and onCreateView loads assetPath.
 */
package com.rentara.itens.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentara.itens.R;
import com.joanzapata.pdfview.PDFView;

public class PdfFragment extends Page {
    protected PDFView pdfView;
    protected String assetPath;
    protected String pageTitle;


    /**
     * Returns this so the call can be chained after construction.
     */
    public PdfFragment configure(String pageTitle, String assetPath) {
        this.pageTitle = pageTitle;
        this.assetPath = assetPath;
        return this;
    }

    @Override
    protected void resetFields() {
        super.resetFields();
        title = pageTitle;
        circleShiftX = 0.5f;
        // sideMenu is left at the base default of false, so inflateContent adds no extra 20 dp at
        // the top.
        circleShiftY = -2;
        circleScale = 5;
        footerHidden = true;
        topInsetDp = 70;
        tabIndex = 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View content = inflateContent(inflater, container, R.layout.fragment_pdf);
        pdfView = (PDFView) content.findViewById(R.id.fragment_pdf);
        pdfView.fromAsset(assetPath).defaultPage(1).showMinimap(false).enableSwipe(true).swipeVertical(true).load();
        return content;
    }
}
