/*
 * Runs the shared ScreenTestBase tests against the Audio166901 screen under Robolectric.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio166901Test extends ScreenTestBase<Audio166901> {
    @Override
    Class<Audio166901> screenClass() {
        return Audio166901.class;
    }
}
