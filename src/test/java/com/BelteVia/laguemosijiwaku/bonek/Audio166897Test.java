/*
 * Runs the shared ScreenTestBase tests against the Audio166897 screen under Robolectric.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio166897Test extends ScreenTestBase<Audio166897> {
    @Override
    Class<Audio166897> screenClass() {
        return Audio166897.class;
    }
}
