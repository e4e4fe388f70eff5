/*
 * Shows a bundled HTML page. Once the views are bound, the raw resource named by pageResId is read
 * into a string line by line and loaded into the WebView.
 */
package com.renrolix.hypervibe2.fragments;

import android.support.annotation.RawRes;
import android.webkit.WebView;

import com.renrolix.hypervibe2.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_webview)
public class WebViewFragment extends BaseFragment {

    @ViewById(R.id.webView)
    protected WebView webView;

    @FragmentArg
    @RawRes
    protected int pageResId;

    @AfterViews
    protected void init(){
        // Given as is, not as a data URL, so characters such as % and # in the page stay text.
        webView.loadDataWithBaseURL(null, readRawHtml(), "text/html", "UTF-8", null);
    }

    private String readRawHtml(){
        // Stays null if reading throws IOException, and is reset to null when a read fails
        // partway, so any text read so far is dropped.
        String html = null;
        try {
            InputStream inputStream = getActivity().getResources().openRawResource(pageResId);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

            html = "";
            String line;
            // readLine strips line endings, so each line, the last included, gets a "\n" back. The
            // reader decodes with the platform default charset.
            while ((line = in.readLine()) != null) {
                html += line + "\n";
            }
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
            html = null;
        }
        return html;
    }
}
