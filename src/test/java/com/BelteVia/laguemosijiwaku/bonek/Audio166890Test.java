/*
 * Runs the shared ScreenTestBase tests against the Audio166890 screen under Robolectric.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio166890Test extends ScreenTestBase<Audio166890> {
    @Override
    Class<Audio166890> screenClass() {
        return Audio166890.class;
    }
}
