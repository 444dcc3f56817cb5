/*
 * Runs the shared ScreenTestBase tests against the Audio166894 screen under Robolectric.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio166894Test extends ScreenTestBase<Audio166894> {
    @Override
    Class<Audio166894> screenClass() {
        return Audio166894.class;
    }
}
