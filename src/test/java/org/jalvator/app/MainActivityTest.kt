package org.jalvator.app

import org.jalvator.stub.AndroidKeyStoreStandIn
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun appStartsFromMainActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
    }
}
