/*
 * Checks that ProxyClient, started after saving the phone and token, goes through the bound
 * FDNService. It expects a start code of 0, one quota whose limit is 30 MiB, and the same address
 * that FDNProxy holds. The test reuses FDNProxyTest's server and device setup. The shadow
 * application hands back the service's binder on bind, and the test passes the started-service
 * intent to the service by hand.
 */
package com.albetor.sdk.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.albetor.sdk.proxy.Address;
import com.albetor.sdk.proxy.FDNProxy;
import com.albetor.sdk.proxy.FDNProxyTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProxyClientTest {

    @After
    public void stop() {
        FDNProxy.stop();
        // Runs the main-thread tasks that stop queued before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startThroughTheBoundServiceDeliversStartQuotaAndAddress() throws Exception {
        FDNProxyTest.servers();
        FDNProxyTest test = new FDNProxyTest();
        test.device();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<FDNService> service = Robolectric.buildService(FDNService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FDNService.class),
                service.get().onBind(null));
        ProxyClient.saveFDNInfo(app, FDNProxyTest.PHONE, FDNProxyTest.TOKEN);
        ProxyClient.start(app, test.callback);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FDNService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
        // Polls up to 500 times, 20 ms apart (about 10 s), running main-thread tasks until a quota
        // report arrives.
        for (int i = 0; i < 500 && test.quotas.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, test.starts.size());
        assertEquals(0, (int) test.starts.get(0));
        assertEquals(30L * 1024 * 1024, test.quotas.get(0)[0]);
        Address address = ProxyClient.getAddress();
        assertNotNull(address);
        assertEquals(FDNProxy.getAddress().toString(), address.toString());
    }
}
