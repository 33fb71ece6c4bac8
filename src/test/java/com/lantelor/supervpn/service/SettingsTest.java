/*
 * Checks three settings rules on their own, without starting the service: how ServiceConfig merges
 * built-in and saved gateways, how Config treats a stored location out of range, and which record
 * VpnApi.speedTest picks.
 */
package com.lantelor.supervpn.service;

import static org.junit.Assert.*;

import android.app.Application;

import com.lantelor.supervpn.model.TimedRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void builtInGatewaysComeFirstThenSavedOnesOnce() {
        ServiceConfig config = new ServiceConfig(app);
        config.setVpnGateways(Arrays.asList("127.0.0.9", "203.0.113.1", "127.0.0.9", "127.0.0.8"));

        List<String> gateways = config.getVpnGateways();

        assertEquals(Arrays.asList("www.gateway.example", "203.0.113.1", "203.0.113.2", "203.0.113.3",
                "203.0.113.4", "203.0.113.5", "api.gateway.example", "127.0.0.9", "127.0.0.8"), gateways);
    }

    @Test
    public void locationOutsideTheListReadsAsGlobal() {
        // Locations 0 to 6 read back as set, while 7 and −1 read as 0. This matches the seven
        // entries the location spinner shows in MainActivityTest.
        Config config = Config.getFresh(app);
        config.setLocation(6);
        assertEquals(6, config.getLocation());

        config.setLocation(7);
        assertEquals(0, config.getLocation());
        config.setLocation(-1);
        assertEquals(0, config.getLocation());
    }

    @Test
    public void speedTestPicksAGatewayThatAnswers() {
        List<TimedRecord> records = new ArrayList<>();
        // The first name can't be resolved and the second is loopback, so only the second can
        // answer and speedTest must return it.
        for (String host : new String[]{"[no-such-gateway]", "127.0.0.1"}) {
            TimedRecord record = new TimedRecord();
            record.setGateway(host);
            records.add(record);
        }

        assertEquals("127.0.0.1", new VpnApi(app).speedTest(records).getGateway());
    }
}
