/*
 * Runs the shared ScreenTestBase tests against the Audio166895 screen under Robolectric.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio166895Test extends ScreenTestBase<Audio166895> {
    @Override
    Class<Audio166895> screenClass() {
        return Audio166895.class;
    }
}
