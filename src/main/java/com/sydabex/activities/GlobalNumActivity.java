/*
 * Shows the conference reference and PIN carried by the link in DispatcherActivity.uri, then
 * fetches and lists that conference's dial-in numbers. onCreate reads the query parameters,
 * preferring the values decoded from "P" when it is present, and writes them into the info text.
 * It then starts an asynchronous GET whose URL joins the server host from shared preferences with
 * the encoded reference. The body is parsed as XML into entries, which showNumbers sorts and turns
 * into one two-line row each. A parse error or a failed request replaces the info text with the
 * network message.
 */
package com.sydabex.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Xml;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydabex.FragmentActivityBase;
import com.sydabex.R;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumberComparator;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumberListParser;
import com.sydabex.common.tools.network.HttpRequestHelper;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWUrlParameters;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The global numbers page of a GlobalNum link (DispatcherActivity.uri): the conference and PIN
 * that the link's parameters name, and the conference's dial-in numbers, read from the MWP
 * portal's list.
 */
public class GlobalNumActivity extends FragmentActivityBase {

    private static final String TAG = "GlobalNumActivity";
    /**
     * %1$s takes the server host and %2$s the URL-encoded reference; the scheme is already part of
     * the pattern, so the host value must not carry one.
     */
    private static final String URL_DDI_LIST = "https://%1$s/mobile/mwp.asmx/GetDDIPhoneNumberList?conferenceRef=%2$s";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_num);

        // The link's parameters come crypted in "P" (WebLogin, PPIN), else in clear.
        Uri link = Uri.parse(DispatcherActivity.uri);
        String confRef = link.getQueryParameter("WebLogin");
        String pin = link.getQueryParameter("PPIN");
        // If decoding "P" throws, the values read so far stay: a failure in the constructor keeps
        // both clear values, while a failure on "PPIN" keeps confRef from "P" and the clear pin.
        try {
            if (link.getQueryParameter("P") != null) {
                ANWUrlParameters params = new ANWUrlParameters(link.getQueryParameter("P"));
                confRef = params.getValue("WebLogin");
                pin = params.getValue("PPIN");
            }
        } catch (Exception e) {
            ANWDebug.log(TAG, e);
        }
        final TextView info = findViewById(R.id.global_num_info);
        // Null parameters are shown as empty strings, so the text never reads "null".
        info.setText(getString(R.string.global_num_conference, confRef == null ? "" : confRef, pin == null ? "" : pin));

        // A missing reference still sends the request, with an empty conferenceRef; Uri.encode
        // escapes characters such as spaces or "&" in the reference.
        String url = String.format(URL_DDI_LIST, SharedPreferencesController.getInstance().getMWPServerUrl(this), Uri.encode(confRef == null ? "" : confRef));
        new HttpRequestHelper().getASync(url, new HttpRequestHelper.Callbacks() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> responseHeaders, byte[] body) {
                try {
                    DDIPhoneNumberListParser parser = new DDIPhoneNumberListParser();
                    // The body is always decoded as UTF-8, whatever the response headers say;
                    // malformed XML throws into the catch below.
                    Xml.parse(new String(body, StandardCharsets.UTF_8), parser);
                    showNumbers(parser.getEntries());
                } catch (Exception e) {
                    ANWDebug.log(TAG, e);
                    // This overwrites the conference and PIN text, so after a failure only the
                    // network message shows.
                    info.setText(R.string.network_issue);
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> responseHeaders, byte[] body, Throwable error) {
                ANWDebug.log(TAG, "DDI list not received: " + statusCode);
                info.setText(R.string.network_issue);
            }
        });
    }

    /**
     * One row a number: its country and kind, then the number.
     */
    private void showNumbers(List<DDIPhoneNumber> numbers) {
        // The entries are sorted in a copy, so the list returned by getEntries keeps its own
        // order.
        List<DDIPhoneNumber> sorted = new ArrayList<>(numbers);
        Collections.sort(sorted, DDIPhoneNumberComparator.COMPARATOR);
        List<String> rows = new ArrayList<>();
        for (DDIPhoneNumber number : sorted) {
            // Each row reads "country (type)", then a newline and the number; simple_list_item_1
            // shows both lines in its one text view.
            rows.add(number.getCountry() + " (" + number.getType() + ")\n" + number.getPhoneNumber());
        }
        ListView list = findViewById(R.id.global_num_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
