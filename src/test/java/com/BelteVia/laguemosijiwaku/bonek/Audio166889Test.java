/*
 * Runs the shared ScreenTestBase tests against the Audio166889 screen under Robolectric.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio166889Test extends ScreenTestBase<Audio166889> {
    @Override
    Class<Audio166889> screenClass() {
        return Audio166889.class;
    }
}
