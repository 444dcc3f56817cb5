/*
 * Runs the shared ScreenTestBase tests against the Audio166907 screen under Robolectric.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio166907Test extends ScreenTestBase<Audio166907> {
    @Override
    Class<Audio166907> screenClass() {
        return Audio166907.class;
    }
}
