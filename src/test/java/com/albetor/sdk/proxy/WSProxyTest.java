package com.albetor.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.albetor.sdk.proxy.state.MaaAgent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MaaServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WSProxyTest {

    @After
    public void stop() {
        if (ProxyManager.getAgent() instanceof MaaAgent) {
            ((MaaAgent) ProxyManager.getAgent()).stop(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedTokenFallsBackToMaaThroughTheFastestNode() throws Exception {
        FDNProxyTest.servers();
        FDNProxyTest test = new FDNProxyTest();
        test.device();
        WSProxy.saveFDNInfo(RuntimeEnvironment.getApplication(), FDNProxyTest.PHONE, "ffffffffffffffffffffffffffffffff");
        WSProxy.start(RuntimeEnvironment.getApplication(), test.callback);
        // Waits up to 500 × 20 ms, about 10 s, for an address rather than for the start callback.
        for (int i = 0; i < 500 && WSProxy.getAddress() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, test.starts.size());
        assertEquals(1006, (int) test.starts.get(0));
        Address address = WSProxy.getAddress();
        assertNotNull(address);
        assertEquals("127.0.0.1", MaaServer.bestIp());
        assertEquals("page via 1.1 maa-node 127.0.0.1", FDNProxyTest.get(address));
    }
}
