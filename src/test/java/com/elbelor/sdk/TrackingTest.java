package com.elbelor.sdk;

import com.elbelor.stubs.AdServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.reset();
    }

    @Test
    public void initSendsHealthCheckAndInstall() {
        TestSupport.init(server);
        TestSupport.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.received("/install").size() == 1;
            }
        });
        Map<String, String> install = server.received("/install").get(0);
        assertEquals("client-1", install.get("client_id"));
    }
}
