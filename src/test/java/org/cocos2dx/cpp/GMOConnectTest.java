/*
 * Runs each GMOConnect call the game makes against a MbaasServer from StandIns.server() and checks
 * the answer it leaves in AppActivity's static result fields. Before each test the default zone is
 * set to Asia/Tokyo and a new AppActivity is built, whose onCreate makes the GMOConnect the tests
 * use. reply runs one call through StandIns.call and fails the test if errorCode is set; register
 * and loggedIn make a user for tests that need one. Rows that calls only read, such as notices and
 * app state, are put straight into server.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mbaas.MbaasServer;

/** Each GMOConnect job, called on the GMOConnect that AppActivity made, against the mBaaS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GMOConnectTest {
    MbaasServer server;
    GMOConnect gmo;

    @Before
    public void start() throws Exception {
        // Kept so tests can put rows directly; put returns the new row's objectId.
        server = StandIns.server();
        // Dates reach the game in GMT whatever the device's zone, and the zone stays the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Robolectric.buildActivity(AppActivity.class).setup();
        // Taken from AppActivity after setup, so the tests go through the same object the game
        // uses.
        gmo = AppActivity.gmoConnect;
    }

    static String reply(Runnable job) throws Exception {
        StandIns.call(job);
        // JUnit's assertNull(message, object): it checks errorCode and shows errorMessage as the
        // failure text.
        assertNull(AppActivity.errorMessage, AppActivity.errorCode);
        return AppActivity.successData;
    }

    JSONObject register() throws Exception {
        return new JSONObject(reply(() -> gmo.userRegistration()));
    }

    /** A new user, logged in: the answer of its registration. */
    JSONObject loggedIn() throws Exception {
        // Returns the registration answer, not the login answer, so callers get id and password.
        JSONObject user = register();
        String id = user.getString("id");
        String password = user.getString("password");
        reply(() -> gmo.login(id, password));
        return user;
    }

    @Test
    public void registrationGivesGeneratedIdAndPassword() throws Exception {
        JSONObject user = register();
        // 36 hex digits and dashes, a fixed suffix, then seven digits; the id itself is the
        // failure text.
        assertTrue(user.getString("id"), user.getString("id").matches("[0-9a-f-]{36}-2UDBF\\d{7}"));
        assertTrue(user.getString("password").matches("\\d{15}"));
        // Each group of three takes any digit first: five leading zeros come once in 100,000.
        assertFalse(user.getString("password"), user.getString("password").matches("(0\\d\\d){5}"));
    }

    @Test
    public void loginAndSearchAnswerTheUser() throws Exception {
        JSONObject user = register();
        String id = user.getString("id");
        String password = user.getString("password");

        // Login answers the same objectId as registration and a created time as yyyy-MM-dd
        // HH:mm:ss.
        JSONObject login = new JSONObject(reply(() -> gmo.login(id, password)));
        assertEquals(user.getString("objectId"), login.getString("objectId"));
        assertTrue(login.getString("created").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Formatting dates must leave the default zone set in start as it was.
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());

        JSONObject search = new JSONObject(reply(() -> gmo.search_userStatus(id, password)));
        assertEquals(id, search.getString("id"));
    }

    @Test
    public void wrongPasswordReachesErrorStatus() throws Exception {
        String id = register().getString("id");
        StandIns.call(() -> gmo.login(id, "wrong"));
        assertNull(AppActivity.successData);
        // Errors reach AppActivity as strings: code "3003" with the backend's message.
        assertEquals("3003", AppActivity.errorCode);
        assertEquals("Invalid login or password.", AppActivity.errorMessage);
    }

    @Test
    public void updateSetsIdsAndNewPassword() throws Exception {
        JSONObject user = loggedIn();
        String id = user.getString("id");
        String oldPassword = user.getString("password");

        // The answer echoes the arguments as data_object_id, pass_expiration_date and
        // campaign_object_id; the boolean isn't checked here.
        JSONObject updated = new JSONObject(reply(() -> gmo.update_userStatus("data-1", true, "2027-01-01", "camp-1")));
        assertEquals("data-1", updated.getString("data_object_id"));
        assertEquals("camp-1", updated.getString("campaign_object_id"));
        assertEquals("2027-01-01", updated.getString("pass_expiration_date"));

        // The backend keeps a new password: the old one no longer logs in.
        StandIns.call(() -> gmo.login(id, oldPassword));
        assertEquals("3003", AppActivity.errorCode);
    }

    @Test
    public void logoutAnswersEmpty() throws Exception {
        loggedIn();
        // Logout succeeds with an empty string, not null, in successData.
        assertEquals("", reply(() -> gmo.logout()));
    }

    @Test
    public void userDataIsSavedOverwrittenAndLoaded() throws Exception {
        // An empty objectId creates a row; its id comes back as udsk_doid, and the third argument
        // comes back under uc.
        JSONObject saved = new JSONObject(reply(() -> gmo.save_userData("", "al", "ch", "cc", "it", "mi", "um", "pa", "st", "sg", "lb", "as")));
        String objectId = saved.getString("udsk_doid");
        assertEquals("ch", saved.getString("uc"));

        // Passing that id overwrites the same row: the second argument now loads as al2 under uba,
        // while unchanged fields such as cc under uccp and lb under ul keep their values.
        reply(() -> gmo.save_userData(objectId, "al2", "ch2", "cc", "it", "mi", "um", "pa", "st", "sg", "lb", "as"));
        JSONObject loaded = new JSONObject(reply(() -> gmo.load_userData(objectId)));
        assertEquals(objectId, loaded.getString("udsk_doid"));
        assertEquals("al2", loaded.getString("uba"));
        assertEquals("cc", loaded.getString("uccp"));
        assertEquals("lb", loaded.getString("ul"));
    }

    @Test
    public void noticesInsideTheDatesWithImagesAreSent() throws Exception {
        // Math.random() is below 1, so the month is 1 to 9 and always one digit after "0"; e.g.
        // 0.5 gives 5.5, cast to 5, so open is 2026-05-01 00:00:00, close 2026-05-28 and date
        // 2026-05-15.
        String open = "2026-0" + (int) (Math.random() * 9 + 1) + "-01 00:00:00";
        String close = open.replace("-01 ", "-28 ");
        String date = open.replace("-01 ", "-15 ");
        // Three rows: one open on date with an image, one whose dates lie a year earlier, one open
        // on date without imgPath; only the first may come back.
        server.put("noticeData", notice(open, close, "inside.png"));
        server.put("noticeData", notice("2025-01-01 00:00:00", "2025-02-01 00:00:00", "outside.png"));
        server.put("noticeData", notice(open, close, null));

        // The answer is a JSON object keyed by position as strings, "0" first, each value an image
        // path.
        JSONObject notices = new JSONObject(reply(() -> gmo.load_noticeDatas(date)));
        assertEquals(1, notices.length());
        assertEquals("inside.png", notices.getString("0"));
    }

    /**
     * Leaves imgPath out of the row for null instead of storing a null value.
     */
    static Map<String, Object> notice(String openDate, String closeDate, String imgPath) {
        Map<String, Object> row = new HashMap<>();
        row.put("openDate", openDate);
        row.put("closeDate", closeDate);
        if (imgPath != null) {
            row.put("imgPath", imgPath);
        }
        return row;
    }

    @Test
    public void serialCodeIsSavedAndFound() throws Exception {
        // A random key keeps rows from other runs out of the search, and the apostrophe checks
        // that such a key is still found.
        String key = "it's-" + UUID.randomUUID();
        // Of the four numbers only the last, reward_number, is checked below; a new code comes
        // back with available false.
        JSONObject saved = new JSONObject(reply(() -> gmo.save_serialCode("", key, 1, 2, 3, 4)));
        assertFalse(saved.getBoolean("available"));

        JSONArray found = new JSONArray(reply(() -> gmo.search_serialCode(key)));
        assertEquals(1, found.length());
        assertEquals(saved.getString("object_id"), found.getJSONObject(0).getString("object_id"));
        assertEquals(key, found.getJSONObject(0).getString("serial_key"));
        assertEquals(4, found.getJSONObject(0).getInt("reward_number"));
        // A key with no rows answers an empty JSON array, not an error.
        assertEquals("[]", reply(() -> gmo.search_serialCode("no such key")));
    }

    @Test
    public void campaignIsCreatedSavedAndSearched() throws Exception {
        // A new campaign starts at campaign_cnt 0, under the given user_data_id.
        JSONObject created = new JSONObject(reply(() -> gmo.create_campaignID("owner-1")));
        assertEquals(0, created.getInt("campaign_cnt"));
        assertEquals("owner-1", created.getString("user_data_id"));

        String objectId = created.getString("object_id");
        String campaignId = UUID.randomUUID().toString();
        // Saving with the created object_id writes the campaign id, count 3 and owner into that
        // row; search by campaign id then finds only it, with the owner under owner_id.
        reply(() -> gmo.save_campaignID(objectId, campaignId, 3, "owner-1"));
        JSONArray found = new JSONArray(reply(() -> gmo.search_campaignID(campaignId)));
        assertEquals(1, found.length());
        assertEquals(objectId, found.getJSONObject(0).getString("object_id"));
        assertEquals(3, found.getJSONObject(0).getInt("campaign_cnt"));
        assertEquals("owner-1", found.getJSONObject(0).getString("owner_id"));
    }

    @Test
    public void onlyPresentsNotYetReceivedAreLoaded() throws Exception {
        String user = UUID.randomUUID().toString();
        // Sixth argument false marks a present not yet received; only this row both matches the
        // user and is unreceived.
        reply(() -> gmo.save_presentData("", user, 1, 10, 5, false, "gift"));
        reply(() -> gmo.save_presentData("", user, 1, 11, 5, true, "taken"));
        // This user id ends with the same UUID, yet must not match a load for user.
        reply(() -> gmo.save_presentData("", "other-" + user, 1, 12, 5, false, "other"));

        JSONArray presents = new JSONArray(reply(() -> gmo.load_presentDatas(user)));
        assertEquals(1, presents.length());
        assertEquals(10, presents.getJSONObject(0).getInt("item_id"));
        assertEquals("gift", presents.getJSONObject(0).getString("message"));
    }

    @Test
    public void appStateGivesPresentTimeInGmt() throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("status_code", "ok");
        // Date(0) is the epoch: in GMT it prints 1970-01-01 00:00:00, where Asia/Tokyo, nine hours
        // ahead, would print 09:00:00.
        row.put("present_time", new Date(0));
        row.put("is_open_campaign", true);
        // put returns the row's objectId, which load_appState takes.
        String objectId = server.put("AppStateDatas", row);

        JSONObject state = new JSONObject(reply(() -> gmo.load_appState(objectId)));
        assertEquals("ok", state.getString("status_code"));
        assertEquals("1970-01-01 00:00:00", state.getString("present_time"));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertTrue(state.getBoolean("is_open_campaign"));
    }
}
