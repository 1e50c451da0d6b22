/*
 * Checks that DomainRule survives a round trip through toJson and parse, for a regex list with one
 * entry that lacks "regular" and one entry that has it.
 */
package com.albetor.sdk.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DomainRuleTest {

    @Test
    public void aRuleWhoseRegexHasNoRegularIsSavedAndReadBack() throws Exception {
        DomainRule rule = DomainRule.parse(new JSONObject(
                "{\"domain\":\"a.example\",\"regexList\":[{\"port\":80,\"protocol\":1},{\"regular\":\"Lio=\",\"protocol\":2}]}"));
        // The entry without "regular" must read back as null rather than as text, and the other
        // entry must keep the pattern asserted below.
        DomainRule back = DomainRule.parse(rule.toJson());
        assertEquals(null, back.getRegexList().get(0).getRegular());
        assertEquals(".*", back.getRegexList().get(1).getRegular());
    }
}
