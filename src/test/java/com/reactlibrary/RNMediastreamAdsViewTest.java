package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RelativeLayout;

import com.facebook.react.bridge.JavaOnlyMap;
import com.norvira.host.ReactHost;
import com.norvira.host.ShadowArguments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class RNMediastreamAdsViewTest {
    private final ReactHost host = new ReactHost(new RNMediastreamAdsPackage());

    private RNMediastreamAdsView ads(Object... config) throws Exception {
        RNMediastreamAdsView view = host.createView("RNMediastreamAds", 7);
        host.setProps("RNMediastreamAds", view, JavaOnlyMap.of("config", JavaOnlyMap.of(config)));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void aBannerLoadsAndIsAddedBottomCentreInItsSize() throws Exception {
        RNMediastreamAdsView view = ads("type", "banner", "id", "/unit/banner", "size", "LARGE_BANNER");
        assertEquals(List.of("onAdLoaded"), host.eventNames());
        assertSame(view, view.adView.getParent());
        int[] rules = ((RelativeLayout.LayoutParams) view.adView.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        // LARGE_BANNER is 320 by 100 dp; a measured height of 100 px means a density of 1 here.
        assertEquals(100, view.adView.getMeasuredHeight());
        // An unknown size name falls back to a 50 dp height, the height of BANNER.
        assertEquals(50, ads("type", "banner", "id", "/unit/banner", "size", "HUGE").adView.getMeasuredHeight());
    }

    @Test
    public void aBannerWithAnEmptyIdFailsToLoad() throws Exception {
        RNMediastreamAdsView view = ads("type", "banner", "id", "");
        assertEquals(List.of("onAdFailedToLoad"), host.eventNames());
        // On failure the banner is never added to the view.
        assertNull(view.adView.getParent());
    }

    @Test
    public void anInterstitialLoadsAndShowsItself() throws Exception {
        ads("type", "interstitial", "id", "/unit/interstitial");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aConfigWithoutTypeOrIdDoesNothing() throws Exception {
        assertEquals(0, ads("id", "/unit/banner").getChildCount());
        assertEquals(0, ads("type", "interstitial").getChildCount());
        assertTrue(host.eventNames().isEmpty());
        // Neither config opened an interstitial dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
