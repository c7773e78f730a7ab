/*
 * Checks what each package registers in a ReactHost. ValneZaPackage gives exactly one module,
 * RNValneZa, and no view managers, while the player and ads modules both export the same single
 * constant.
 */
package com.valneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.BaseJavaModule;
import com.norvira.host.ReactHost;
import com.norvira.host.ShadowArguments;
import com.norvira.player.RNMediastreamPlayerPackage;
import com.reactlibrary.RNMediastreamAdsPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class PackagesTest {

    @Test
    public void theStorySharePackageRegistersItsOneModuleAndNoViews() {
        ReactHost host = new ReactHost(new ValneZaPackage());
        // get(0) is read before the size is checked, so an empty list fails with an exception
        // rather than this assertion.
        assertEquals("RNValneZa", host.modules().get(0).getName());
        assertEquals(1, host.modules().size());
        assertTrue(host.viewManagers().isEmpty());
    }

    @Test
    public void thePlayerAndAdsModulesExportTheirConstant() {
        ReactHost host = new ReactHost(new RNMediastreamPlayerPackage(), new RNMediastreamAdsPackage());
        for (String module : List.of("RNMediastreamPlayer", "RNMediastreamAds")) {
            // Map.of equality requires exactly this one entry, so any extra constant fails.
            assertEquals(Map.of("EXAMPLE_CONSTANT", "example"), ((BaseJavaModule) host.module(module)).getConstants());
        }
    }
}
