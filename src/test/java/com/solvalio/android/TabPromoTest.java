/*
 * Tests of promo campaigns shown in tabs, through a TabHost of intent tabs and through a fragment
 * host. Both paths expect the campaign labelled "Offers" with promo.html, and a
 * setcommunicationinteract request for communication "3" and campaign "21". Back counts back
 * presses that eMMaTabWebView forwards.
 */
package com.solvalio.android;

import static com.solvalio.android.SdkTestSupport.KEY;
import static com.solvalio.android.SdkTestSupport.await;
import static com.solvalio.android.SdkTestSupport.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import emma.server.EmmaServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * TabHost intent tabs need LocalActivityManager, which Android marks as deprecated.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class TabPromoTest {

    /** A host whose TabHost is set up for intent tabs, with a LocalActivityManager. */
    public static class TabsActivity extends Activity {
        TabHost host;
        LocalActivityManager manager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            host = new TabHost(this);
            // TabHost.setup finds its parts by these framework ids (tabhost, tabs, tabcontent), so
            // they must be set before setup runs.
            host.setId(android.R.id.tabhost);
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            TabWidget tabs = new TabWidget(this);
            tabs.setId(android.R.id.tabs);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(android.R.id.tabcontent);
            column.addView(tabs);
            column.addView(frame);
            host.addView(column);
            setContentView(host);
            manager = new LocalActivityManager(this, false);
            // The manager must have dispatchCreate called before host.setup(manager), so that
            // intent tabs can launch their activities in it.
            manager.dispatchCreate(savedInstanceState);
            host.setup(manager);
        }
    }

    public static class FragmentHost extends FragmentActivity implements eMMaPromoFragmentInterface {
        final List<String> tabs = new ArrayList<String>();

        public void onAddeMMaTab(String url, String title, String image) {
            // The parts are joined with spaces, so a null image shows up as the text "null".
            tabs.add(url + " " + title + " " + image);
        }
    }

    static class Back implements eMMaOnBackInterface {
        /**
         * Static, so it outlives a single test; the test resets it just before the press it
         * counts.
         */
        static int calls;

        public void onBack(Activity activity) {
            calls++;
        }
    }

    private EmmaServer server;

    @Before
    public void setUp() throws Exception {
        server = fresh();
        eMMa.disableReportLocation();
    }

    private void interacted(String communication, String campaign) throws Exception {
        // Matches a request only when both the communication id and the campaign id agree.
        await(() -> server.requests("setcommunicationinteract").stream().anyMatch(r ->
                communication.equals(r.json.optString("emma_communication_id")) && campaign.equals(r.json.optString("emma_campaign_id"))));
    }

    @Test
    public void promoTabShowsTheCampaignInTabWebView() throws Exception {
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
        eMMa.starteMMaSession(activity, KEY);
        // The test expects the SDK to add a tab tagged TAG_PROMO_EMMA, make it current, label it
        // "Offers", and fill it from an intent to eMMaTabWebView.
        eMMa.checkForPromoOnTabHost(activity, activity.host, null, new Back(), android.R.layout.simple_list_item_1);
        await(() -> "TAG_PROMO_EMMA".equals(activity.host.getCurrentTabTag()));
        TabHost.TabSpec spec = shadowOf(activity.host).getSpecByTag("TAG_PROMO_EMMA");
        assertEquals("Offers", shadowOf(spec).getIndicatorLabel());
        Intent content = shadowOf(spec).getContentAsIntent();
        assertEquals(eMMaTabWebView.class.getName(), content.getComponent().getClassName());

        // The tab's activity is built by hand from that intent, because Robolectric does not
        // launch it. Its creation reports the interaction awaited next.
        eMMaTabWebView tab = Robolectric.buildActivity(eMMaTabWebView.class, content).setup().get();
        interacted("3", "21");
        ViewGroup column = (ViewGroup) ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
        // The layout is a column holding a title TextView above the WebView that loads promo.html.
        assertTrue(column.getChildAt(0) instanceof TextView);
        assertEquals(server.base() + "files/promo.html", shadowOf((WebView) column.getChildAt(1)).getLastLoadedUrl());
        Back.calls = 0;
        // Pressing back in the tab calls the Back handler passed to checkForPromoOnTabHost exactly
        // once.
        tab.onBackPressed();
        assertEquals(1, Back.calls);
    }

    @Test
    public void fragmentHostGetsThePromoAndItsFragmentShowsIt() throws Exception {
        FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();
        eMMa.starteMMaSession(host, KEY);
        // The SDK is expected to call onAddeMMaTab once, with the promo URL, the title "Offers"
        // and no image.
        eMMa.checkForPromoFragment(host);
        await(() -> host.tabs.size() == 1);
        assertEquals(server.base() + "files/promo.html Offers null", host.tabs.get(0));

        eMMaFragmentWebView fragment = new eMMaFragmentWebView();
        Bundle args = new Bundle();
        args.putString("url", server.base() + "files/promo.html");
        fragment.setArguments(args);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the commit at once, so fragment.getView() is available on the next line.
        host.getSupportFragmentManager().executePendingTransactions();
        WebView web = PromotionsTest.find((ViewGroup) fragment.getView(), WebView.class);
        assertEquals(server.base() + "files/promo.html", shadowOf(web).getLastLoadedUrl());
        // The fragment reports the interaction itself, separately from the tab path above.
        interacted("3", "21");
    }
}
