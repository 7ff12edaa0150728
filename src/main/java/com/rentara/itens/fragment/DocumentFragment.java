/*
 * Lists seven help entries and opens the one that is tapped. Five of them push a PdfFragment set
 * up with the row's title and a document string from resources. The last two open a video address
 * with ACTION_VIEW, which hands it to another app.
 */
package com.rentara.itens.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rentara.itens.R;
import com.rentara.itens.adapter.SelectableAdapter;

/**
 * A page with no state of its own beyond the list view; it sits at tab 3 of the Page navigation.
 */
public class DocumentFragment extends Page {
    protected ListView documentList;

    @Override
    protected void resetFields() {
        super.resetFields();

        title = currentActivity().getString(R.string.fragment_document_title);
        circleShiftX = 0.5f;
        circleShiftY = -2.0f;
        circleScale = 5.0f;
        sideMenu = true;
        tabIndex = 3;
        topInsetDp = 70;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflateContent(inflater, container, R.layout.fragment_document);

        documentList = (ListView) contentView.findViewById(R.id.fragment_document_list);

        // Rows use the purple item layout. Their text colours come from a colour state list, so a
        // row can change colour when its state changes.
        final SelectableAdapter adapter = new SelectableAdapter(currentActivity(), R.layout.item_common_purple, R.id.item_common_purple_text);
        adapter.setTextColor(getResources().getColorStateList(R.color.n_black_ps_white));
        // The arguments are string resource ids, which supply both the row texts and the ids that
        // the click handler switches on.
        adapter.setItemIds(
                R.string.fragment_document_item_0,
                R.string.fragment_document_item_1,
                R.string.fragment_document_item_2,
                R.string.fragment_document_item_3,
                R.string.fragment_document_item_4,
                R.string.fragment_document_item_5,
                R.string.fragment_document_item_6
        );
        documentList.setAdapter(adapter);
        documentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's shown text becomes the title of the pushed page.
                final String title = (String) adapter.getItem(position);
                // The row id is matched against the same string ids passed to setItemIds. An id
                // that matches none of them does nothing.
                switch ((int) id) {
                    case R.string.fragment_document_item_0:
                        pushFragment(new PdfFragment().configure(title, currentActivity().getString(R.string.pdf_quick_start)));
                        break;
                    case R.string.fragment_document_item_1:
                        pushFragment(new PdfFragment().configure(title, currentActivity().getString(R.string.pdf_instructions)));
                        break;
                    case R.string.fragment_document_item_2:
                        pushFragment(new PdfFragment().configure(title, currentActivity().getString(R.string.pdf_privacy_statement)));
                        break;
                    case R.string.fragment_document_item_3:
                        pushFragment(new PdfFragment().configure(title, currentActivity().getString(R.string.pdf_eula)));
                        break;
                    case R.string.fragment_document_item_4:
                        pushFragment(new PdfFragment().configure(title, currentActivity().getString(R.string.pdf_electrode_placement)));
                        break;
                    case R.string.fragment_document_item_5:
                        // The last two entries leave the app and open an external viewer instead
                        // of pushing a page.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=lX8z_-o5R78"));
                        startActivity(intent);
                        break;
                    case R.string.fragment_document_item_6:
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=9smNpphT5VE"));
                        startActivity(intent);
                        break;
                }
            }
        });

        return contentView;
    }
}
